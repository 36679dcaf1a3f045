// Stand-in for the Amber library's global config (com.amber.lib.config.GlobalConfig; the real
// library cannot be had): holds the application context the app hands it at start.
package com.amber.lib.config;

import android.content.Context;

public class GlobalConfig {
    private static final GlobalConfig INSTANCE = new GlobalConfig();

    private volatile Context globalContext;

    private GlobalConfig() {
    }

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public void setGlobalContext(Context context) {
        globalContext = context == null ? null : context.getApplicationContext();
    }

    public Context getGlobalContext() {
        return globalContext;
    }
}
