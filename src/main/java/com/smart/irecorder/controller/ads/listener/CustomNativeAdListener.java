/*
 * Supplies default handlers for six native ad callbacks, from the start of the ad chain through
 * click, each of which only writes a warning-level line through the ad SDK's logger. The class is
 * abstract, so callers subclass it and override just the events they act on.
 */
package com.smart.irecorder.controller.ads.listener;

import com.amberweather.sdk.amberadsdk.manager.IAmberNativeManager;
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.amberweather.sdk.amberadsdk.utils.AmberAdLog;

public abstract class CustomNativeAdListener implements AmberNativeEventListener {
    @Override
    public void onNativeAdChainBeginRun(IAmberNativeManager iAmberNativeManager) {
        AmberAdLog.w("onNativeAdChainBeginRun");
    }

    @Override
    public void onNativeAdRequest(AmberNativeAd nativeAd) {
        // Includes the platform name so request lines can be told apart per ad network.
        AmberAdLog.w("onNativeAdRequest " + nativeAd.getAdPlatformName());
    }

    @Override
    public void onNativeAdLoaded(AmberNativeAd nativeAd) {
        // Logs the ad's toString rather than its platform name, unlike the request callback above.
        AmberAdLog.w("onNativeAdLoaded " + nativeAd.toString());
    }

    @Override
    public void onNativeAdFailed(String message) {
        AmberAdLog.w("onNativeAdFailed " + message);
    }

    @Override
    public void onNativeAdImpression(AmberNativeAd nativeAd) {
        AmberAdLog.w("onNativeAdImpression");
    }

    @Override
    public void onNativeAdClick(AmberNativeAd nativeAd) {
        AmberAdLog.w("onNativeAdClick");
    }
}
