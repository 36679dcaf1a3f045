/*
 * Thin wrappers over android.util.Log that format the message first, with a null format logging an
 * empty string.
 */
package com.zlw.main.recorderlib.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Log with String.format arguments; a null format logs an empty message.
 */
public class Logger {

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void e(Throwable tr, String tag, String format, Object... args) {
        Log.e(tag, format(format, args), tr);
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        // With no arguments the format is logged verbatim, so a stray % cannot throw; Locale.US
        // keeps numbers formatted the same on every device.
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
