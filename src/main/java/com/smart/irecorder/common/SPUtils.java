/*
 * Wraps the single private preferences file behind typed getters and putters; every call fetches
 * the file by name through App.getApplication().
 */
package com.smart.irecorder.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.smart.irecorder.App;

/**
 * The app's one preferences file. The SharedPreferences is looked up on each call, so it always
 * belongs to the current application.
 */
public class SPUtils {
    private static final String NAME = "irecorder_sp";
    private static final SPUtils instance = new SPUtils();

    public static SPUtils getInstance() {
        return instance;
    }

    private SPUtils() {}

    private SharedPreferences sp() {
        // Works only after App.onCreate has set the application; before that the static is null.
        return App.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read straight afterwards already sees the new value.
        sp().edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    /**
     * A missing key reads as 0.
     */
    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        // Null is allowed as the default and is returned when the key is absent.
        return sp().getString(key, defValue);
    }
}
