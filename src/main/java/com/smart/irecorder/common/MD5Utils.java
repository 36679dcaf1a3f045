/*
 * Hashes a file's bytes with MD5 and renders the digest as hex.
 */
package com.smart.irecorder.common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {

    /**
     * Lower-case hex MD5 of the file's content (32 characters), so the same audio keeps its id
     * under any name or folder. Null when the file cannot be read.
     */
    public static String getMD5Three(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so a large recording is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking turns a negative byte into the range 0 to 255, so -1 prints as "ff"
                // rather than as a sign-extended value.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // A missing file, a read error and an unavailable algorithm all end here; callers must
            // handle null.
            e.printStackTrace();
            return null;
        }
    }
}
