// Stand-in for the Amber ad SDK's interstitial manager (the real SDK cannot be had).
// A request is answered "no fill" on the main thread: onAdRequest, then onError. No ad ever
// loads, so every screen takes its no-ad path.
package com.amberweather.sdk.amberadsdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd;
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAdListener;

public class AmberInterstitialManager {
    public static final String NO_FILL = "no fill";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String unitId;
    private final AmberInterstitialAdListener listener;

    public AmberInterstitialManager(Context context, String appId, String unitId, AmberInterstitialAdListener listener) {
        this.unitId = unitId;
        this.listener = listener;
    }

    public void requestAd() {
        handler.post(() -> {
            if (listener != null) {
                listener.onAdRequest(new AmberInterstitialAd(unitId));
                listener.onError(NO_FILL);
            }
        });
    }

    /** Drops answers not yet delivered. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
