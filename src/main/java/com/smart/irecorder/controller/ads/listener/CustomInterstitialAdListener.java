/*
 * Supplies default handlers for six interstitial ad callbacks, each of which only writes a
 * warning-level line through the ad SDK's logger. The class is abstract, so callers subclass it
 * and override just the events they act on.
 */
package com.smart.irecorder.controller.ads.listener;

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd;
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAdListener;
import com.amberweather.sdk.amberadsdk.utils.AmberAdLog;

public abstract class CustomInterstitialAdListener implements AmberInterstitialAdListener {
    @Override
    public void onAdRequest(AmberInterstitialAd interstitialAd) {
        // Logs the serving ad platform so the request and loaded lines for one ad can be matched;
        // a null argument throws a NullPointerException here and in onAdLoaded.
        AmberAdLog.w("onAdRequest " + interstitialAd.getAdPlatformName());
    }



    @Override
    public void onAdLoaded(AmberInterstitialAd interstitialAd) {
        AmberAdLog.w("onAdLoaded " + interstitialAd.getAdPlatformName());
    }

    @Override
    public void onError(String message) {
        AmberAdLog.w("onError：" + message);
    }

    @Override
    public void onLoggingImpression(AmberInterstitialAd interstitialAd) {
        AmberAdLog.w("onLoggingImpression");
    }

    @Override
    public void onAdClose(AmberInterstitialAd interstitialAd) {
        AmberAdLog.w("onAdClose");
    }

    @Override
    public void onAdClicked(AmberInterstitialAd interstitialAd) {
        AmberAdLog.w("onAdClicked");
    }
}
