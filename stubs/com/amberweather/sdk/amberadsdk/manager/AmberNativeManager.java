// Stand-in for the Amber ad SDK's native ad manager (the real SDK cannot be had).
// A request is answered "no fill" on the main thread: onNativeAdChainBeginRun, onNativeAdRequest,
// then onNativeAdFailed. No ad ever loads, so the ad slot stays empty.
package com.amberweather.sdk.amberadsdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amberweather.sdk.amberadsdk.ad.options.NativeAdOptions;
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeAd;
import com.amberweather.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.amberweather.sdk.amberadsdk.natived.helper.AmberViewBinder;

public class AmberNativeManager implements IAmberNativeManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String unitId;
    private final AmberViewBinder viewBinder;
    private final AmberNativeEventListener listener;

    public AmberNativeManager(Context context, String appId, String unitId, AmberViewBinder viewBinder,
                              AmberNativeEventListener listener) {
        this.context = context;
        this.unitId = unitId;
        this.viewBinder = viewBinder;
        this.listener = listener;
    }

    /** No ad network sits behind the stand-in to take the options. */
    public void withAdOptions(NativeAdOptions options) {
    }

    @Override
    public void requestAd() {
        handler.post(() -> {
            if (listener != null) {
                listener.onNativeAdChainBeginRun(this);
                listener.onNativeAdRequest(new AmberNativeAd(context, unitId, viewBinder));
                listener.onNativeAdFailed(AmberInterstitialManager.NO_FILL);
            }
        });
    }
}
