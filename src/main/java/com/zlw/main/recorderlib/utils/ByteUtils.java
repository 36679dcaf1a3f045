/*
 * Decodes 32-bit little-endian integers from byte arrays, the layout WAV header fields use.
 */
package com.zlw.main.recorderlib.utils;

public class ByteUtils {

    /**
     * Four bytes, little-endian (as in a WAV header), to an int.
     */
    public static int toInt(byte[] bytes) {
        // Each byte is masked with 0xff before shifting so a negative byte cannot sign-extend;
        // {0x80, 0x3E, 0, 0} gives 16000.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }
}
