/*
 * Scores a block of 16-bit little-endian PCM as an integer from 3 to 100. The sum of squared
 * samples is divided by the byte count and taken as 10·log10, then mapped by 2 × (volume − 35) and
 * clamped.
 */
package com.zlw.main.recorderlib.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 计算
 */
public class Calculate {

    /**
     * 获取音量值
     */
    public static int getDb(byte[] buffers) {
        short[] shorts = bytesToShort(buffers);
        long v = 0;
        for (int i = 0; i < shorts.length; i++) {
            v += shorts[i] * shorts[i];
        }
        double mean = v / (double) buffers.length;
        double volume = 10 * Math.log10(mean);

        // Example: mean 100000 gives volume 50 and db 30. Silence gives mean 0, log10 −Infinity
        // and so 3; volumes from 85 to 130 all give 100.
        double db = 2 * (volume - 35);
        if (volume < 35 || volume > 130) {
            db = 3;
        }
        if (db < 3) {
            db = 3;
        }
        // 限制最大值为100
        if (db > 100) {
            db = 100;
        }
        return (int) db;
    }

    private static short[] bytesToShort(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            // An odd final byte is left out.
            short[] arr = new short[bytes.length / 2];
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer sbuffer = buffer.asShortBuffer();
            sbuffer.get(arr);
            return arr;
        }
    }
}
