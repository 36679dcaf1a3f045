/*
 * Loads one shared Vosk model from the app's bundled assets and hands it to new SyncRecognize
 * instances.
 */
package com.zlw.main.recorderlib.vosk;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import org.vosk.Model;
import org.vosk.android.StorageService;

public class VoskManager {
    private static final String TAG = "VoskManager";
    private static Model sModel;

    /**
     * Unpacking runs asynchronously. The callback gets true once the model is stored in sModel, or
     * false if unpacking or loading fails.
     */
    public static void init(Context context, ValueCallback<Boolean> valueCallback) {
        StorageService.unpack(context, "model-en-us", "model",
                (model) -> {
                    sModel = model;
                    valueCallback.onReceiveValue(true);
                },
                (exception) -> valueCallback.onReceiveValue(false));
    }

    public static Model getModel() {
        return sModel;
    }

    /**
     * Returns null until init has succeeded, so callers must check the result.
     */
    public static SyncRecognize createRec(RecognizeListener listener, long currTime) {
        if (sModel == null) {
            Log.e(TAG, "model is not init");
            return null;
        }
        return new SyncRecognize(sModel, listener, currTime);
    }

}
