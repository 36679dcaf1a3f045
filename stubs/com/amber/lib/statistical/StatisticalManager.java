// Stand-in for the Amber statistics library (com.amber.lib.statistical.StatisticalManager; the
// real library cannot be had): events are written to the Android log, nothing is sent anywhere.
package com.amber.lib.statistical;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatisticalManager {
    private static final String TAG = "StatisticalManager";
    private static final StatisticalManager INSTANCE = new StatisticalManager();

    private StatisticalManager() {
    }

    public static StatisticalManager getInstance() {
        return INSTANCE;
    }

    public void sendAllEvent(Context context, String event, Map<String, String> params) {
        Log.d(TAG, event + " " + params);
    }
}
