// Stand-in for the Amber ad SDK's native ad (the real SDK cannot be had). Its view is the
// binder's layout, inflated empty: no ad content exists behind the stand-in.
package com.amberweather.sdk.amberadsdk.natived.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd;
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder;

public class AmberNativeAd {
    private final Context context;
    private final String unitId;
    private final AmberViewBinder viewBinder;

    public AmberNativeAd(Context context, String unitId, AmberViewBinder viewBinder) {
        this.context = context;
        this.unitId = unitId;
        this.viewBinder = viewBinder;
    }

    public String getAdPlatformName() {
        return AmberInterstitialAd.PLATFORM_NONE;
    }

    public View getAdView(ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public String toString() {
        return "AmberNativeAd{unit=" + unitId + ", platform=" + getAdPlatformName() + "}";
    }
}
