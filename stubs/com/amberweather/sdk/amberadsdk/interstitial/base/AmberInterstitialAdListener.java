// Stand-in for the Amber ad SDK's interstitial listener (the real SDK cannot be had).
// The callbacks are the ones the app's listeners override.
package com.amberweather.sdk.amberadsdk.interstitial.base;

public interface AmberInterstitialAdListener {
    void onAdRequest(AmberInterstitialAd interstitialAd);

    void onAdLoaded(AmberInterstitialAd interstitialAd);

    void onError(String message);

    void onLoggingImpression(AmberInterstitialAd interstitialAd);

    void onAdClose(AmberInterstitialAd interstitialAd);

    void onAdClicked(AmberInterstitialAd interstitialAd);
}
