// Stand-in for the Amber ad SDK's interstitial ad (the real SDK cannot be had). The stand-in
// manager never loads one, so there is never anything to show: showAd only logs that.
package com.amberweather.sdk.amberadsdk.interstitial.base;

import com.amberweather.sdk.amberadsdk.utils.AmberAdLog;

public class AmberInterstitialAd {
    /** No ad network sits behind the stand-in. */
    public static final String PLATFORM_NONE = "none";

    private final String unitId;

    public AmberInterstitialAd(String unitId) {
        this.unitId = unitId;
    }

    public String getAdPlatformName() {
        return PLATFORM_NONE;
    }

    public void showAd() {
        AmberAdLog.w("showAd: no ad loaded for unit " + unitId);
    }
}
