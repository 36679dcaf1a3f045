/*
 * Runs the RecordManager singleton end to end on Robolectric's AudioRecord, fed by Source. setUp
 * installs listeners that collect states, errors, result files and delivered PCM into this
 * instance's fields. The tests check four cases: the saved WAV equals exactly what the source
 * handed out, a discard leaves no files, MP3 output is a sequence of well-formed frames carrying
 * the tone, and a read error pauses while keeping the data. Recording runs off the test thread, so
 * each step waits by polling duration or state with waitFor. tearDown stops, waits for IDLE and
 * resets format and listeners, because the singleton outlives each test.
 */
package com.zlw.main.recorderlib;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.sciss.jump3r.lowlevel.LameDecoder;

/**
 * Takes recorded from samples this test hands to Robolectric's AudioRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

    /**
     * The same instance serves every test, which is why tearDown must bring it back to IDLE and
     * WAV.
     */
    private final RecordManager manager = RecordManager.getInstance();
    private final List<RecordState> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<File> results = new ArrayList<>();
    /**
     * Gathers every chunk passed to the data listener, in order, to compare with the source's
     * bytes.
     */
    private final ByteArrayOutputStream delivered = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        manager.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordState state) {
                states.add(state);
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
        manager.setRecordResultListener(results::add);
        manager.setRecordDataListener(data -> delivered.write(data, 0, data.length));
    }

    @After
    public void tearDown() {
        // stop(false) is the discarding stop, as discardLeavesNoFile shows, so a test that ends
        // mid-recording leaves no file behind.
        manager.stop(false);
        waitFor(() -> manager.getState() == RecordState.IDLE);
        manager.changeFormat(RecordConfig.RecordFormat.WAV);
        manager.setRecordStateListener(null);
        manager.setRecordResultListener(null);
        manager.setRecordDataListener(null);
    }

    @Test
    public void savedWavHoldsExactlyTheSamplesReadWhileRecording() throws Exception {
        Source source = new Source(-1, false);
        // Every AudioRecord created from here on reads its samples from this source.
        ShadowAudioRecord.setSourceProvider(record -> source);
        manager.start(false);
        // The format is changed after start, yet the file saved below still ends in .wav, so the
        // change does not apply to a recording already under way.
        manager.changeFormat(RecordConfig.RecordFormat.MP3);
        waitFor(() -> manager.getRecordDuration() >= 200);

        manager.pause();
        // The read under way when pause() came may still land.
        Thread.sleep(200);
        // Bytes handed out and duration are sampled once the pause has settled; both must stay
        // fixed over the next 300 ms.
        int readBeforePause = source.bytes().length;
        long durationAtPause = manager.getRecordDuration();
        Thread.sleep(300);
        assertEquals(readBeforePause, source.bytes().length);
        assertEquals(durationAtPause, manager.getRecordDuration());

        manager.resume();
        waitFor(() -> manager.getRecordDuration() >= durationAtPause + 200);
        manager.stop(true);
        waitFor(() -> states.contains(RecordState.IDLE));

        // FINISH appears only because stop(true) saves; a discard goes straight from STOP to IDLE.
        assertEquals(Arrays.asList(RecordState.RECORDING, RecordState.PAUSE, RecordState.RECORDING,
                RecordState.STOP, RecordState.FINISH, RecordState.IDLE), states);
        assertEquals(1, results.size());
        File file = results.get(0);
        assertEquals(FileUtils.getRecordDir(App.getApplication(), "record"), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));

        byte[] pcm = source.bytes();
        byte[] wav = Files.readAllBytes(file.toPath());
        // The 44-byte header is read little-endian, the byte order WAV uses.
        ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size excludes the 8 bytes of "RIFF" and the size field itself.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        // Format 1 is PCM, with 1 channel at 16000 Hz.
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        // Byte rate is 16000 samples * 2 bytes = 32000, and block align is 2 bytes of 16-bit mono.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(pcm.length, header.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        assertArrayEquals(pcm, delivered.toByteArray());
        // 16000 samples/s * 2 bytes = 32 bytes per ms; for example, 16000 PCM bytes give 500 ms.
        assertEquals(pcm.length / 32, WavUtils.getWavDuration(file.getPath()));
        assertEquals(0, manager.getRecordDuration());
        // The cache directory is empty again once the file is saved.
        assertEquals(0, FileUtils.getRecordDir(App.getApplication(), "cache").list().length);
    }

    @Test
    public void discardLeavesNoFile() {
        ShadowAudioRecord.setSourceProvider(record -> new Source(-1, false));
        manager.start(false);
        waitFor(() -> manager.getRecordDuration() >= 100);
        manager.stop(false);
        waitFor(() -> states.contains(RecordState.IDLE));

        assertEquals(Arrays.asList(RecordState.RECORDING, RecordState.STOP, RecordState.IDLE), states);
        assertTrue(results.isEmpty());
        assertEquals(0, FileUtils.getRecordDir(App.getApplication(), "record").list().length);
        assertEquals(0, FileUtils.getRecordDir(App.getApplication(), "cache").list().length);
    }

    @Test
    public void savedMp3IsAnMp3StreamOfTheRecordedSound() throws Exception {
        Source source = new Source(-1, true);
        ShadowAudioRecord.setSourceProvider(record -> source);
        manager.changeFormat(RecordConfig.RecordFormat.MP3);
        // start(true) turns transcription on, as isTranscript confirms.
        manager.start(true);
        assertTrue(manager.isTranscript());
        waitFor(() -> manager.getRecordDuration() >= 500);
        manager.stop(true);
        waitFor(() -> states.contains(RecordState.IDLE));

        assertEquals(1, results.size());
        File file = results.get(0);
        assertTrue(file.getName().endsWith(".mp3"));
        // Every frame: MPEG-2 Layer III, 16000 Hz, mono; the frames fill the file exactly.
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // Bitrates in kbps by the header's 4-bit bitrate index for MPEG-2 Layer III.
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        int offset = 0;
        while (offset < mp3.length) {
            assertEquals(0xff, mp3[offset] & 0xff);
            // The mask 0xfe drops the protection bit, leaving the sync bits, MPEG-2 and Layer III.
            assertEquals(0xf2, mp3[offset + 1] & 0xfe);
            // Sample-rate index 2 means 16000 Hz in MPEG-2, and channel mode 3 checked next means
            // mono.
            assertEquals(2, (mp3[offset + 2] >> 2) & 3);
            assertEquals(3, (mp3[offset + 3] >> 6) & 3);
            // Frame length is 72 * bitrate / sample rate plus the padding bit; for example, index
            // 4 is 32 kbps, giving 72 * 32000 / 16000 = 144 bytes, or 145 with padding.
            offset += 72 * kbps[(mp3[offset + 2] >> 4) & 0xf] * 1000 / 16000 + ((mp3[offset + 2] >> 1) & 1);
            frames++;
        }
        assertEquals(mp3.length, offset);
        int samples = source.bytes().length / 2;
        // Each MPEG-2 Layer III frame holds 576 samples, so the frames must cover every sample
        // read.
        assertTrue(frames * 576 >= samples);

        // Decoded, the stream carries the 440 Hz tone of amplitude 8000 (mean |sample| 2 * 8000 / pi).
        LameDecoder decoder = new LameDecoder(file.getPath());
        // Room for up to 1152 samples * 2 channels * 2 bytes.
        ByteBuffer frame = ByteBuffer.allocate(1152 * 2 * 2);
        long sum = 0;
        int count = 0;
        for (int i = 0; i < samples / 576; i++) {
            // The buffer is zeroed so a short decode cannot leave the previous frame's samples in
            // the sum.
            Arrays.fill(frame.array(), (byte) 0);
            decoder.decode(frame, true);
            // The first two and last two frames are left out, keeping only frames away from the
            // stream's edges.
            if (i >= 2 && i < samples / 576 - 2) {
                for (int k = 0; k < 576; k++) {
                    sum += Math.abs(frame.order(ByteOrder.LITTLE_ENDIAN).getShort(2 * k));
                    count++;
                }
            }
        }
        decoder.close();
        double meanAbs = sum / (double) count;
        // 2 * 8000 / pi is about 5093, and the mean may be off by less than 500.
        assertTrue("mean " + meanAbs, Math.abs(meanAbs - 2 * 8000 / Math.PI) < 500);
    }

    @Test
    public void readErrorReportsAndPausesKeepingWhatWasRecorded() throws Exception {
        // The first 10 reads work; calls 3, 6 and 9 return empty, so at most 7 reads of 600 bytes,
        // 4200 bytes, arrive before every read fails.
        Source source = new Source(10, false);
        ShadowAudioRecord.setSourceProvider(record -> source);
        manager.start(false);
        // A failing read is reported once through onError and moves the manager to PAUSE, not to
        // STOP.
        waitFor(() -> states.contains(RecordState.PAUSE));

        assertEquals(1, errors.size());
        assertEquals(RecordState.PAUSE, manager.getState());
        manager.stop(true);
        waitFor(() -> states.contains(RecordState.IDLE));
        byte[] wav = Files.readAllBytes(results.get(0).toPath());
        // The saved payload holds every byte read before the error.
        assertArrayEquals(source.bytes(), Arrays.copyOfRange(wav, 44, wav.length));
    }

    /**
     * 16-bit samples (a counting ramp, or a 440 Hz tone of amplitude 8000) handed out in pieces
     * shorter than asked, with an empty read every third call; after failAfter calls (if >= 0)
     * every read fails.
     */
    private static class Source implements ShadowAudioRecord.AudioRecordSource {
        private final ByteArrayOutputStream handedOut = new ByteArrayOutputStream();
        private final int failAfter;
        private final boolean tone;
        /**
         * calls counts every read, including empty and failing ones, and decides both the empty
         * reads and the failure.
         */
        private int calls;
        /**
         * The sample index carries over between reads, so the ramp or tone continues without a
         * jump.
         */
        private int sample;

        Source(int failAfter, boolean tone) {
            this.failAfter = failAfter;
            this.tone = tone;
        }

        @Override
        public synchronized int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
            calls++;
            if (failAfter >= 0 && calls > failAfter) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            // Checked after the failure test, so once failing, a read never returns 0 instead.
            if (calls % 3 == 0) {
                return 0;
            }
            // At most 600 bytes, 300 samples, per read, which is shorter than any larger request.
            int n = Math.min(size, 600);
            for (int i = 0; i < n; i += 2, sample++) {
                // The ramp wraps through the short cast; the tone is sampled at 16000 Hz.
                short value = tone ? (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * sample / 16000)) : (short) sample;
                // Low byte first, the little-endian order the WAV payload is compared in.
                audioData[offset + i] = (byte) value;
                audioData[offset + i + 1] = (byte) (value >> 8);
            }
            // Only the n bytes returned are recorded, so bytes() is exactly what the recorder
            // received.
            handedOut.write(audioData, offset, n);
            return n;
        }

        synchronized byte[] bytes() {
            return handedOut.toByteArray();
        }
    }
}
