/*
 * Checks that Mp3toPcmUtils passes on every decoded byte, including the bytes the decoder still
 * holds when input runs out. A fake MP3 track of 5000 known bytes is registered with
 * ShadowMediaExtractor for a path. A ShadowMediaCodec decoder is installed that hands each input
 * buffer back one call late. initMediaDecode must report the track's sample rate, and
 * srcAudioFormatToPCMHigherApi must call completed() and deliver exactly the original bytes
 * through onPcmData.
 */
package com.zlw.main.recorderlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * MP3 decoding as transcription and the wave view use it, through the MediaCodec shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp3toPcmUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void framesTheDecoderStillHoldsAtTheEndAreDelivered() throws Exception {
        // Casting wraps i * 7 into a byte (i = 40 gives 280, stored as 24), so the 5000 bytes vary
        // along their length instead of all being zero. The comparison at the end therefore checks
        // content as well as length.
        byte[] samples = new byte[5000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        String path = new File(temp.getRoot(), "take.mp3").getPath();
        // Declares the track as MPEG audio at 16000 Hz with one channel, with the samples as its
        // data, for the path the utility opens next.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16000, 1), samples);
        // Like a real decoder it hands each buffer out one buffer late; the end of stream flushes it.
        byte[][] held = {new byte[0]};
        // Input and output buffers are 1024 bytes each. The lambda receives each input buffer
        // together with the output buffer to fill.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            // Emits what the previous call kept, then keeps this call's input. The first call
            // emits the empty array, so every buffer comes out one call after it went in.
            out.put(held[0]);
            held[0] = new byte[in.remaining()];
            in.get(held[0]);
        }));

        Mp3toPcmUtils utils = new Mp3toPcmUtils();
        // 16000 is the sample rate set on the track format above.
        assertEquals(16000, utils.initMediaDecode(path));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        boolean[] completed = {false};
        // The assertions right after this call need it to finish decoding and call completed()
        // before it returns.
        utils.srcAudioFormatToPCMHigherApi(new Mp3toPcmUtils.ConvertListener() {
            @Override
            public void onPcmData(byte[] data) {
                pcm.write(data, 0, data.length);
            }

            @Override
            public void completed() {
                completed[0] = true;
            }
        });
        assertTrue(completed[0]);
        // Equal length and content mean the last buffer, which the decoder held until end of
        // stream, was delivered too.
        assertArrayEquals(samples, pcm.toByteArray());
    }
}
