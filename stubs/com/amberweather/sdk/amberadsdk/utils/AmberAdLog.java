// Stand-in for the Amber ad SDK's log helper (com.amberweather.sdk.amberadsdk.utils.AmberAdLog):
// the real SDK cannot be had; this writes the line to the Android log.
package com.amberweather.sdk.amberadsdk.utils;

import android.util.Log;

public final class AmberAdLog {
    private static final String TAG = "AmberAdLog";

    private AmberAdLog() {
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
