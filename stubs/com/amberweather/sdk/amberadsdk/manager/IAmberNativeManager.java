// Stand-in for the Amber ad SDK's native-manager interface (the real SDK cannot be had).
package com.amberweather.sdk.amberadsdk.manager;

public interface IAmberNativeManager {
    void requestAd();
}
