/*
 * Builds and reads the 44-byte header that precedes 16-bit mono PCM in a WAV file. generateHeader
 * writes every field little-endian through a ByteBuffer, so the sizes it writes are the same bytes
 * getWavDuration later reads back through ByteUtils.toInt at offsets 28 and 40. The header must be
 * written with the final data size, because getWavDuration derives the length only from that field
 * and the byte rate, never from the actual file length.
 */
package com.zlw.main.recorderlib.recorder.wav;

import com.zlw.main.recorderlib.utils.ByteUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 44-byte header of a PCM WAV file (16-bit mono), as TranscribeService and WaveUtils read it.
 */
public class WavUtils {

    public static final int HEADER_SIZE = 44;

    /**
     * Header for dataSize bytes of 16-bit mono PCM at sampleRate.
     */
    public static byte[] generateHeader(long dataSize, int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its own 8-byte id and size fields, so it is
        // dataSize + 36; for example, 32000 data bytes give 32036.
        header.putInt((int) (dataSize + HEADER_SIZE - 8));
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk body is 16 bytes long, followed by format 1 (plain PCM) and a channel
        // count of 1.
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) 1);
        header.putInt(sampleRate);
        // Each mono 16-bit sample takes 2 bytes, so the byte rate is sampleRate × 2 (16000 Hz
        // gives 32000 bytes per second) and the block align is 2.
        header.putInt(sampleRate * 2);
        header.putShort((short) 2);
        header.putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt((int) dataSize);
        return header.array();
    }

    /**
     * Duration in ms from the header's data size and byte rate; 0 when the file has no such header.
     */
    public static long getWavDuration(String path) {
        byte[] header = new byte[HEADER_SIZE];
        try (InputStream in = new FileInputStream(path)) {
            // A single read may return fewer bytes than asked for, so the loop keeps reading until
            // all 44 bytes are in; hitting end of stream first means the file is too short and the
            // duration is 0.
            int read = 0;
            while (read < HEADER_SIZE) {
                int n = in.read(header, read, HEADER_SIZE - read);
                if (n < 0) {
                    return 0;
                }
                read += n;
            }
        } catch (IOException e) {
            return 0;
        }
        // The byte rate sits at offset 28 and the data size at offset 40; masking with 0xffffffffL
        // reads them as unsigned, so sizes above 2 GiB do not turn negative.
        long byteRate = ByteUtils.toInt(new byte[]{header[28], header[29], header[30], header[31]}) & 0xffffffffL;
        long dataSize = ByteUtils.toInt(new byte[]{header[40], header[41], header[42], header[43]}) & 0xffffffffL;
        // A zero byte rate would divide by zero, so it counts as no usable header.
        if (byteRate == 0) {
            return 0;
        }
        // Multiplying before dividing keeps the milliseconds; integer division then truncates, so
        // 48000 data bytes at 32000 bytes per second give 1500 ms, and 40000 bytes give 1250 ms.
        return dataSize * 1000 / byteRate;
    }
}
