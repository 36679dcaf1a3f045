/*
 * Resolves the app's private folders and formats file sizes for display.
 */
package com.smart.irecorder.common;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * The app's folders under its files directory: "record", "transcribe", "volume" and "cache".
     * The folder is created when missing.
     */
    public static File getRecordDir(Context context, String name) {
        // Under getFilesDir, so the folders are private to the app and are removed with it.
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * File length for people: 512 gives "512B", 1536 gives "1.50KB".
     */
    public static String getFileSize(File file) {
        // A missing file has length 0 and shows as "0B".
        long size = file.length();
        // Two decimals, using the default locale's separator. Units are binary, so 1048576 bytes
        // gives "1.00MB".
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }
}
