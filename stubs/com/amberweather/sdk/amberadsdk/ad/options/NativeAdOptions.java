// Stand-in for the Amber ad SDK's native ad options (the real SDK cannot be had).
package com.amberweather.sdk.amberadsdk.ad.options;

public class NativeAdOptions {
    public final boolean onlyAppInstallAd;

    private NativeAdOptions(boolean onlyAppInstallAd) {
        this.onlyAppInstallAd = onlyAppInstallAd;
    }

    public static class Builder {
        private boolean onlyAppInstallAd;

        public Builder setOnlyAppInstallAd(boolean onlyAppInstallAd) {
            this.onlyAppInstallAd = onlyAppInstallAd;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(onlyAppInstallAd);
        }
    }
}
