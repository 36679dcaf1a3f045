// Stand-in for the Amber ad SDK's native ad listener (the real SDK cannot be had).
// The callbacks are the ones the app's listener overrides.
package com.amberweather.sdk.amberadsdk.natived.base;

import com.amberweather.sdk.amberadsdk.manager.IAmberNativeManager;

public interface AmberNativeEventListener {
    void onNativeAdChainBeginRun(IAmberNativeManager manager);

    void onNativeAdRequest(AmberNativeAd nativeAd);

    void onNativeAdLoaded(AmberNativeAd nativeAd);

    void onNativeAdFailed(String message);

    void onNativeAdImpression(AmberNativeAd nativeAd);

    void onNativeAdClick(AmberNativeAd nativeAd);
}
