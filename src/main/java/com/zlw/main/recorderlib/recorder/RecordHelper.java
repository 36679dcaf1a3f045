/*
 * State machine and capture loop for one recording at a time. start, pause, resume and stop only
 * change state under lock and wake the worker. RecordThread does all the microphone and file work:
 * it opens a new AudioRecord for each RECORDING stretch through recordSegment and feeds every
 * chunk to a WAV or MP3 writer. Once the state is STOP, the thread closes the writer, keeps or
 * deletes the file, and posts FINISH (only with a saved file), then the result, then IDLE. Errors
 * never throw to callers; they arrive as onError on the state listener.
 */
package com.zlw.main.recorderlib.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;
import com.zlw.main.recorderlib.utils.Calculate;
import com.zlw.main.recorderlib.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records one take at a time on its own thread: 16-bit mono PCM from the microphone, written to a
 * temporary file in the "cache" folder and moved into the "record" folder on stop(true), or deleted
 * on stop(false). The microphone is released while paused. The data listener is called on the
 * recording thread as each chunk is read; every other listener on the main thread, in the order the
 * events happened.
 */
public class RecordHelper {

    private static final String TAG = RecordHelper.class.getSimpleName();
    /**
     * Reads per second of audio (40 ms chunks).
     */
    private static final int READS_PER_SECOND = 25;
    /**
     * LAME bit rate in kbit/s. At 16000 Hz mono, 32 kbit/s is 4000 bytes of MP3 per second,
     * against 32000 bytes of PCM.
     */
    private static final int MP3_BIT_RATE = 32;
    /**
     * LAME's middle quality.
     */
    private static final int MP3_QUALITY = 5;

    /**
     * IDLE goes to RECORDING, which alternates with PAUSE, then to STOP, then to FINISH (saved
     * takes only) and back to IDLE. Only the record thread moves past STOP, so start is refused
     * until the previous take is fully closed.
     */
    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    /**
     * Guards state, save and the waits; every state change happens while holding it.
     */
    private final Object lock = new Object();
    /**
     * Volatile so the capture loop and getRecordDuration can read it without taking lock.
     */
    private volatile RecordState state = RecordState.IDLE;
    /**
     * Whether the take being stopped is kept (stop(true)).
     */
    private boolean save;
    /**
     * Bytes of PCM per second at 2 bytes per mono sample, so 32000 at 16000 Hz.
     */
    private volatile int byteRate;
    /**
     * PCM bytes written in this take; only the record thread adds to it.
     */
    private volatile long recordedBytes;

    /**
     * Each listener is volatile and is read once into a local before use, so a listener set to
     * null between the check and the call cannot throw.
     */
    private volatile RecordStateListener stateListener;
    private volatile RecordSoundSizeListener soundSizeListener;
    private volatile RecordResultListener resultListener;
    private volatile RecordDataListener dataListener;

    public RecordState getState() {
        return state;
    }

    /**
     * Milliseconds of audio recorded in this take (pauses hold no audio); 0 when IDLE.
     */
    public long getRecordDuration() {
        if (state == RecordState.IDLE || byteRate == 0) {
            return 0;
        }
        // Worked: 64000 bytes at 32000 bytes/s is 2000 ms. The check on byteRate avoids dividing
        // by zero before the first start.
        return recordedBytes * 1000 / byteRate;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public void setRecordDataListener(RecordDataListener listener) {
        dataListener = listener;
    }

    /**
     * Starts a take in the given format; ignored unless IDLE.
     */
    public void start(RecordConfig.RecordFormat format, int sampleRate) {
        synchronized (lock) {
            if (state != RecordState.IDLE) {
                return;
            }
            // Reset here as well, so a new take never inherits the previous take's save flag or
            // byte count.
            save = false;
            recordedBytes = 0;
            // Must be set before the thread starts, because the capture loop divides by it.
            byteRate = sampleRate * 2;
            // RECORDING is set before the thread exists, so the thread's first waitWhilePaused
            // sends it straight into recordSegment.
            setState(RecordState.RECORDING);
            new RecordThread(format, sampleRate).start();
        }
    }

    public void pause() {
        synchronized (lock) {
            if (state == RecordState.RECORDING) {
                // The capture loop sees PAUSE after its current read, leaves recordSegment and
                // releases the microphone; the thread then waits on lock.
                setState(RecordState.PAUSE);
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            if (state == RecordState.PAUSE) {
                setState(RecordState.RECORDING);
                lock.notifyAll();
            }
        }
    }

    /**
     * Ends the take; the record thread then saves (save) or deletes the file and returns to IDLE.
     */
    public void stop(boolean save) {
        synchronized (lock) {
            if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
                this.save = save;
                setState(RecordState.STOP);
                // Wakes a thread that is paused so it can finish; a thread that is recording
                // notices STOP after its current read.
                lock.notifyAll();
            }
        }
    }

    /**
     * Callers hold lock, so the posted notices keep the order of the changes.
     */
    private void setState(RecordState newState) {
        state = newState;
        // Captures newState rather than reading state later, so each notice reports its own change
        // even if more changes follow before it runs.
        post(() -> {
            RecordStateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChange(newState);
            }
        });
    }

    private void post(Runnable runnable) {
        // A new Handler on the main looper for each post; the looper's queue keeps the posting
        // order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void postError(String error) {
        Logger.d(TAG, "error: %s", error);
        post(() -> {
            RecordStateListener listener = stateListener;
            if (listener != null) {
                listener.onError(error);
            }
        });
    }

    private class RecordThread extends Thread {
        private final RecordConfig.RecordFormat format;
        private final int sampleRate;
        private final String name;

        RecordThread(RecordConfig.RecordFormat format, int sampleRate) {
            super("RecordThread");
            this.format = format;
            this.sampleRate = sampleRate;
            this.name = "Recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        }

        @Override
        public void run() {
            File tmpFile = null;
            File result = null;
            try {
                // The temporary name keeps half-written audio out of the record folder until the
                // take is kept.
                tmpFile = new File(FileUtils.getRecordDir(App.getApplication(), "cache"), name + format.getExtension() + ".tmp");
                // Opening the writer can throw IOException, for example when the MP3 parameters
                // are refused; that skips the loop and is reported by the catch.
                AudioFileWriter writer = format == RecordConfig.RecordFormat.MP3
                        ? new Mp3Writer(tmpFile, sampleRate) : new WavWriter(tmpFile, sampleRate);
                try {
                    // One recordSegment per RECORDING stretch: a pause ends a segment and resume
                    // starts the next one, all written into the same writer.
                    while (waitWhilePaused()) {
                        recordSegment(writer);
                    }
                } finally {
                    // Always closed, so the WAV header is rewritten or the MP3 flushed even when a
                    // segment throws.
                    writer.close();
                }
                boolean keep;
                synchronized (lock) {
                    keep = save;
                }
                if (keep) {
                    File target = newRecordFile();
                    // If the rename fails, the temp file is deleted below and nothing is saved.
                    if (tmpFile.renameTo(target)) {
                        result = target;
                    } else {
                        postError("cannot move the recording to " + target);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Logger.e(e, TAG, "recording failed");
                postError("recording failed: " + e);
            }
            if (tmpFile != null) {
                // After a successful rename the temp path no longer exists; otherwise this removes
                // a discarded or failed take.
                tmpFile.delete();
            }
            synchronized (lock) {
                if (result != null) {
                    // FINISH, the result and IDLE are posted in that order under lock, so the
                    // result listener runs before any listener sees IDLE.
                    setState(RecordState.FINISH);
                    File file = result;
                    post(() -> {
                        RecordResultListener listener = resultListener;
                        if (listener != null) {
                            listener.onResult(file);
                        }
                    });
                }
                setState(RecordState.IDLE);
                recordedBytes = 0;
            }
        }

        /**
         * Blocks while paused; false once the take is stopped.
         */
        private boolean waitWhilePaused() {
            synchronized (lock) {
                // A loop rather than a single wait, so a spurious wakeup while still paused waits
                // again.
                while (state == RecordState.PAUSE) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the take and keeps the interrupt flag set; the file is
                        // then kept or dropped according to the save flag as it stands.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return state == RecordState.RECORDING;
            }
        }

        /**
         * Reads the microphone until the state leaves RECORDING, then releases it.
         */
        private void recordSegment(AudioFileWriter writer) throws IOException {
            // 16000 / 25 * 2 = 1280 bytes: 640 samples, or 40 ms, per read.
            int chunkSize = sampleRate / READS_PER_SECOND * 2;
            int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            byte[] buffer = new byte[chunkSize];
            AudioRecord audioRecord = null;
            try {
                // The buffer is twice the larger of the system minimum and one chunk, so the
                // device can keep buffering while a chunk is being written.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunkSize) * 2);
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    fail("microphone not initialized");
                    return;
                }
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    fail("microphone busy");
                    return;
                }
                long startNanos = System.nanoTime();
                long segmentBytes = 0;
                // Read without lock because state is volatile; a pause or stop is seen after the
                // current read returns, so at most one more chunk is written.
                while (state == RecordState.RECORDING) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // Negative values are AudioRecord error codes; a read error ends the segment
                    // through fail.
                    if (read < 0) {
                        fail("microphone read error " + read);
                        return;
                    }
                    if (read == 0) {
                        // Zero bytes means nothing was ready yet; the short sleep avoids spinning.
                        sleepMs(10);
                        continue;
                    }
                    // The copy is trimmed to the bytes read, because buffer is reused by the next
                    // read while listeners may keep the array.
                    byte[] data = Arrays.copyOf(buffer, read);
                    writer.write(data);
                    // Counted only after a successful write, so the duration matches what the file
                    // holds.
                    recordedBytes += read;
                    int soundSize = Calculate.getDb(data);
                    RecordDataListener listener = dataListener;
                    if (listener != null) {
                        // Runs on this thread before the next read, so a slow listener delays
                        // capture.
                        listener.onData(data);
                    }
                    post(() -> {
                        RecordSoundSizeListener sizeListener = soundSizeListener;
                        if (sizeListener != null) {
                            sizeListener.onSoundSize(soundSize);
                        }
                    });
                    // A microphone blocks until audio is there; a source that answers at once is
                    // held to real time.
                    segmentBytes += read;
                    // Worked: after 25 chunks (32000 bytes, 1000 ms of audio) with 400 ms elapsed,
                    // aheadMs is 600 and the loop sleeps that long.
                    long aheadMs = segmentBytes * 1000 / byteRate - (System.nanoTime() - startNanos) / 1000000;
                    if (aheadMs > 0) {
                        sleepMs(aheadMs);
                    }
                }
            } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                // Constructing or starting AudioRecord throws these for bad parameters or a
                // missing permission; the take then pauses or ends through fail.
                Logger.e(e, TAG, "microphone");
                fail("microphone unavailable: " + e.getMessage());
            } finally {
                if (audioRecord != null) {
                    // Stopped only when started, because stopping an uninitialized recorder throws
                    // IllegalStateException.
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    // Released on every exit, so a pause frees the microphone for other apps.
                    audioRecord.release();
                }
            }
        }

        /**
         * Reports the error; what was recorded stays, paused, for the user to save or discard. A
         * take with nothing recorded ends.
         */
        private void fail(String error) {
            postError(error);
            synchronized (lock) {
                // Only a running take changes; if the user already paused or stopped, that choice
                // stands.
                if (state == RecordState.RECORDING) {
                    // With nothing recorded, the state goes to STOP with save false, so the thread
                    // exits and deletes the empty file.
                    if (recordedBytes == 0) {
                        save = false;
                        setState(RecordState.STOP);
                    } else {
                        // Paused, so the thread waits in waitWhilePaused; resume retries the
                        // microphone, and stop saves or discards the take.
                        setState(RecordState.PAUSE);
                    }
                }
            }
        }

        private void sleepMs(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so a later wait in waitWhilePaused sees it.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Recording_yyyyMMdd_HHmmss.ext (start time) in the record folder, with _1, _2... if taken.
         */
        private File newRecordFile() {
            File dir = FileUtils.getRecordDir(App.getApplication(), "record");
            File file = new File(dir, name + format.getExtension());
            // Worked: if name.wav exists it tries name_1.wav, then name_2.wav, until a name is
            // free.
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, name + "_" + i + format.getExtension());
            }
            return file;
        }
    }

    /**
     * Both writers take raw 16-bit little-endian mono PCM; close must run once to finish the file.
     */
    private interface AudioFileWriter {
        void write(byte[] pcm) throws IOException;

        void close() throws IOException;
    }

    /**
     * PCM after a 44-byte header that close() fills in.
     */
    private static class WavWriter implements AudioFileWriter {
        private final RandomAccessFile file;
        private final int sampleRate;
        private long dataSize;

        WavWriter(File path, int sampleRate) throws IOException {
            this.sampleRate = sampleRate;
            file = new RandomAccessFile(path, "rw");
            // Truncates anything left from an earlier file at this path before writing.
            file.setLength(0);
            // Written now with size 0 to reserve the header bytes, so the PCM starts at the right
            // offset.
            file.write(WavUtils.generateHeader(0, sampleRate));
        }

        @Override
        public void write(byte[] pcm) throws IOException {
            file.write(pcm);
            dataSize += pcm.length;
        }

        @Override
        public void close() throws IOException {
            try {
                file.seek(0);
                // The sizes are known only at the end, which is why the file is opened for random
                // access.
                file.write(WavUtils.generateHeader(dataSize, sampleRate));
            } finally {
                file.close();
            }
        }
    }

    /**
     * MPEG-2 Layer III, mono, constant bit rate, encoded as the chunks arrive. jump3r's encoder
     * core is wired here as its LameEncoder does, since that class's javax.sound types do not
     * exist on Android.
     */
    private static class Mp3Writer implements AudioFileWriter {
        /**
         * The encoder state lives in flags; lame and flags are used only by the record thread.
         */
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        /**
         * Reused for every encode call and sized by jump3r's LAME_MAXMP3BUFFER constant.
         */
        private final byte[] mp3Buffer = new byte[Lame.LAME_MAXMP3BUFFER];
        private final OutputStream out;

        Mp3Writer(File path, int sampleRate) throws IOException {
            GainAnalysis gainAnalysis = new GainAnalysis();
            BitStream bitStream = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePvt = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3Tag = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpgLib = new MPGLib();
            Interface decoderInterface = new Interface();
            Common common = new Common();
            // The modules reference one another, so they are all created first and then linked;
            // the linking is finished before lame_init runs.
            lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3Tag.setModules(bitStream, version);
            presets.setModules(lame);
            quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
            quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePvt);
            vbrTag.setModules(lame, bitStream, version);
            mpgLib.setModules(decoderInterface, common);
            decoderInterface.setModules(vbrTag, common);

            // lame_init returns default flags; the fields below override them before
            // lame_init_params validates the setup.
            flags = lame.lame_init();
            flags.num_channels = 1;
            flags.in_samplerate = sampleRate;
            flags.mode = MPEGMode.MONO;
            flags.brate = MP3_BIT_RATE;
            flags.quality = MP3_QUALITY;
            id3Tag.id3tag_init(flags);
            // No ID3 tag in the stream: the file is MP3 frames only.
            flags.write_id3tag_automatic = false;
            flags.findReplayGain = true;
            // A negative result means LAME refused the parameters; the IOException aborts the take
            // before the output file is opened.
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("MP3 parameters refused");
            }
            out = new BufferedOutputStream(new FileOutputStream(path));
        }

        @Override
        public void write(byte[] pcm) throws IOException {
            // 16-bit little-endian samples, scaled to the encoder's 32-bit input.
            int[] samples = new int[pcm.length / 2];
            for (int i = 0; i < samples.length; i++) {
                // Worked: the little-endian bytes 0x34, 0x12 (0x1234) become 0x12340000, and 0xFF,
                // 0xFF (-1) become 0xFFFF0000, which is -65536, because the high byte's sign ends
                // up in the top bits.
                samples[i] = (pcm[2 * i] & 0xff) << 16 | pcm[2 * i + 1] << 24;
            }
            // The same array fills both channel arguments, and the count passed is in samples, not
            // bytes.
            int size = lame.lame_encode_buffer_int(flags, samples, samples, samples.length, mp3Buffer, 0, mp3Buffer.length);
            if (size < 0) {
                throw new IOException("MP3 encoding failed: " + size);
            }
            // An encode call may return 0 while LAME gathers a full frame, and then nothing is
            // written.
            out.write(mp3Buffer, 0, size);
        }

        @Override
        public void close() throws IOException {
            try {
                // The flush writes out the last partial frame still held in the encoder.
                int size = lame.lame_encode_flush(flags, mp3Buffer, 0, mp3Buffer.length);
                out.write(mp3Buffer, 0, size);
            } finally {
                // Frees the encoder and closes the file even when the flush fails.
                lame.lame_close(flags);
                out.close();
            }
        }
    }
}
