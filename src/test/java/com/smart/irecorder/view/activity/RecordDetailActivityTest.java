/*
 * Drives the recording detail screen end to end under Robolectric. Each test stores a recording
 * through the shared Recordings helper on a fresh database and registers data with the
 * MediaPlayer, MediaExtractor or MediaCodec shadows so playback and decoding have something to
 * read. It then opens the screen with an id and a "from" extra and acts through clicks, synthetic
 * touches and the popup and dialog shadows. Background loading is polled with Recordings.waitFor,
 * while playback time is moved forward by idling the main looper for fixed durations. The MP3 test
 * first records through RecordManager with a synthetic AudioRecord source and decodes with a
 * jump3r-backed codec, so the screen builds its wave file from real MP3 frames.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.view.weight.RecognizePlayTextView;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * The detail screen opened as the list opens it, for recordings stored as the recording screens
 * store them (the MP3 made by the app's recorder, without the wave file the screens add).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailActivityTest {

    /** A transcript as the recognizer gives it: "one" at 1.0-1.5 s, "two" at 6.0-6.5 s. */
    private static List<VoskFinalResult> words() {
        // The generic list type is passed through a TypeToken because Gson cannot recover the
        // element type from an erased ArrayList. Times are in seconds, so a play position of 1.2 s
        // lies inside "one" (1.0 to 1.5) and one of 6.2 s lies inside "two" (6.0 to 6.5).
        return new Gson().fromJson("[{\"text\":\"one two\",\"result\":["
                + "{\"word\":\"one\",\"start\":1.0,\"end\":1.5,\"conf\":1.0},"
                + "{\"word\":\"two\",\"start\":6.0,\"end\":6.5,\"conf\":1.0}]}]",
                new TypeToken<ArrayList<VoskFinalResult>>() {}.getType());
    }

    /**
     * Shared by the file and shadow lookups; the shadows key on the same application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty database so that row ids and stored files from one test
        // are not seen by the next.
        Recordings.freshDatabase();
    }

    /**
     * Plays a 10 s recording and follows the time label and the highlighted transcript word
     * through play, forward, back, a seek-bar tap, a speed change and a volume change, then
     * pauses.
     */
    @Test
    public void playSeekAndSpeedOnAWavWithTheTranscriptFollowing() throws Exception {
        File wav = Recordings.wav("talk.wav", 10000, 1);
        String id = Recordings.insert(wav, words());
        // ShadowMediaPlayer only prepares data sources that have registered info, and the key must
        // be the same Uri-based source the screen passes to the player. The 10000 ms duration is
        // what appears as 00:00:10.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(wav)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        RecordDetailActivity activity = open(id);
        TextView total = activity.findViewById(R.id.tv_play_total_time);
        TextView current = activity.findViewById(R.id.tv_play_current_time);
        RecognizePlayTextView rtv = activity.findViewById(R.id.rtv);
        // Both the duration and the transcript load asynchronously, so the test polls for them
        // before clicking anything.
        Recordings.waitFor(() -> "00:00:10".equals(total.getText().toString()) && rtv.isShown());
        // The title is hidden here; the backup button still ends the title bar.
        View backup = activity.findViewById(R.id.btn_right);
        // The button's right edge equals its parent's width, so it sits flush with the end of the
        // bar even with the title gone.
        assertEquals(((View) backup.getParent()).getWidth(), backup.getRight());

        activity.findViewById(R.id.iv_player_play).performClick();
        // Starting playback sets RESULT_OK, which is the result the list screen counts as a play.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 1200 ms of looper time shows as 00:00:01 because the label drops the fraction. The same
        // 1.2 s position falls inside the timing of "one".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("00:00:01", current.getText().toString());
        Recordings.waitFor(() -> "one".equals(highlighted(rtv)));

        // The asserted labels fit a fixed step: from 1.2 s, forward shows 00:00:06, inside "two",
        // and back returns to 00:00:01.
        activity.findViewById(R.id.iv_player_forward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:00:06", current.getText().toString());
        Recordings.waitFor(() -> "two".equals(highlighted(rtv)));
        activity.findViewById(R.id.iv_player_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:00:01", current.getText().toString());

        // a touch at a quarter of the seek bar
        SeekBar seek = activity.findViewById(R.id.seek_play);
        // Targets the point a quarter of the way along the track inside the padding. A quarter of
        // 10 s is 2.5 s, which shows as 00:00:02.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 4f;
        touch(seek, MotionEvent.ACTION_DOWN, x);
        touch(seek, MotionEvent.ACTION_UP, x);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:00:02", current.getText().toString());

        // Picking 1.5x has to close the popup and relabel the speed button.
        activity.findViewById(R.id.tv_player_speed).performClick();
        PopupWindow speeds = shadowOf(app).getLatestPopupWindow();
        speeds.getContentView().findViewById(R.id.tv_1_5x).performClick();
        assertFalse(speeds.isShowing());
        assertEquals("1.5x", ((TextView) activity.findViewById(R.id.tv_player_speed)).getText().toString());

        activity.findViewById(R.id.iv_player_volume).performClick();
        // The volume popup's seek bar is read from the latest popup window, so it must be taken
        // right after the click that opens it.
        SeekBar volume = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.seek);
        volume.setProgress(2);
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Progress is an offset from the stream's minimum, so progress 2 means a stream volume of
        // min + 2.
        assertEquals(2 + audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second click pauses playback, so another 1000 ms of looper time leaves the label at
        // 00:00:02.
        activity.findViewById(R.id.iv_player_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:00:02", current.getText().toString());
    }

    /**
     * Holds on to the ActivityController so the test can drive pause, stop, start and resume and
     * check the wake lock taken when playback starts.
     */
    @Test
    public void leavingWhilePlayingLetsTheScreenLockGoAndComingBackTakesItAgain() throws Exception {
        File wav = Recordings.wav("walk.wav", 10000, 5);
        String id = Recordings.insert(wav, null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(wav)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent intent = new Intent(app, RecordDetailActivity.class).putExtra("id", id).putExtra("from", "list");
        ActivityController<RecordDetailActivity> screen = Robolectric.buildActivity(RecordDetailActivity.class, intent).setup();
        TextView total = screen.get().findViewById(R.id.tv_play_total_time);
        Recordings.waitFor(() -> "00:00:10".equals(total.getText().toString()));
        screen.get().findViewById(R.id.iv_player_play).performClick();
        // ShadowPowerManager records the wake lock most recently created, which here is the one
        // the play click acquired.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The lock must be released on leaving and held again on return, while playback is still
        // under way.
        screen.pause().stop();
        assertFalse(lock.isHeld());
        screen.start().resume();
        assertTrue(lock.isHeld());
    }

    /**
     * Records a real MP3 that has no wave file yet and checks that opening it decodes the audio
     * into a .wave summary that the waveform view uses for drag-seeking.
     */
    @Test
    public void mp3RecordedWithoutAWaveFileGetsItsWaveAndDraggingItSeeks() throws Exception {
        File mp3 = recordMp3();
        String id = Recordings.insert(mp3, null);
        File volumeDir = FileUtils.getRecordDir(app, "volume");
        assertFalse(new File(volumeDir, id + ".wave").exists());
        // The player shadow is keyed by the Uri form of the path, while the extractor below is
        // keyed by the plain path. Both are registered because the screen reaches the file both
        // ways.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(mp3)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // 16000 Hz mono matches the rate the synthetic source in recordMp3 is written for.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 16000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), format, Files.readAllBytes(mp3.toPath()));
        // The input and output buffer sizes are 1024 and 64 KiB. One decoded MPEG frame of 1152
        // mono samples takes 2304 bytes, so several frames fit in one output buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(1024, 64 * 1024, new Mp3Decoder()));

        RecordDetailActivity activity = open(id);
        View wave = activity.findViewById(R.id.play_wave_view);
        Recordings.waitFor(wave::isShown);
        // The no-transcript marker stays hidden once the waveform is shown.
        assertFalse(activity.findViewById(R.id.iv_no_trans).isShown());
        File waveFile = new File(volumeDir, id + ".wave");
        assertTrue(waveFile.exists());
        // Only the .wave summary is left in the volume folder; no .wav file appears next to it.
        assertFalse(new File(volumeDir, id + ".wav").exists());
        // 20 values a second after the rate: loud while the tone sounded (first second), quiet after
        String[] values = new String(Files.readAllBytes(waveFile.toPath()), "UTF-8").split(",");
        // The first value is the rate, 20 per second, so values[10] comes from the first second,
        // when the tone sounded, and values[30] comes from after it.
        assertEquals("20", values[0]);
        assertTrue(values.length > 30);
        assertTrue(Integer.parseInt(values[10]) > 60);
        assertEquals("3", values[30]);

        // dragging 1/4 of the width to the left moves a quarter of the 4 s shown: 1 s on
        touch(wave, MotionEvent.ACTION_DOWN, wave.getWidth() / 2f);
        // Moving from half to a quarter of the width is a drag of a quarter of the width to the
        // left. Progress is checked to within 60 ms of 1000.
        touch(wave, MotionEvent.ACTION_MOVE, wave.getWidth() / 4f);
        touch(wave, MotionEvent.ACTION_UP, wave.getWidth() / 4f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seek_play)).getProgress(), 60);
    }

    /**
     * Renames through the filename dialog, checking three refused names first, then deletes and
     * checks that every file tied to the id is gone.
     */
    @Test
    public void renameThenDelete() throws Exception {
        File wav = Recordings.wav("take.wav", 2000, 2);
        // A second file exists so that "other" is a name already in use, and so that the delete
        // can be shown to leave it alone.
        Recordings.wav("other.wav", 1000, 3);
        String id = Recordings.insert(wav, words());
        RecordDetailActivity activity = open(id);
        TextView name = activity.findViewById(R.id.tv_filename);
        File volumeDir = FileUtils.getRecordDir(app, "volume");
        // The test waits for the .wave summary as well as the name, because the delete step later
        // checks that this file is removed.
        Recordings.waitFor(() -> "take.wav".equals(name.getText().toString()) && new File(volumeDir, id + ".wave").exists());

        name.performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        TextView edit = dialog.findViewById(R.id.et_dialog_edit);
        assertEquals("take", edit.getText().toString());
        // Each refused name is paired by index with its toast: a blank name, the unchanged name
        // and a taken name. After each refusal the dialog must stay open.
        String[] refused = {" ", "take", "other"};
        int[] toasts = {R.string.toast_name_is_empty, R.string.toast_name_not_changed, R.string.toast_name_is_used};
        for (int i = 0; i < refused.length; i++) {
            edit.setText(refused[i]);
            dialog.findViewById(R.id.tv_dialog_ok).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        edit.setText("meeting");
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The extension is kept: "meeting" becomes meeting.wav on disk, and the database path
        // follows the file.
        Recordings.waitFor(() -> "meeting.wav".equals(name.getText().toString()));
        File renamed = new File(wav.getParentFile(), "meeting.wav");
        assertTrue(renamed.exists());
        assertFalse(wav.exists());
        // Database reads go through onWorker rather than the test thread.
        assertEquals(renamed.getPath(), Recordings.onWorker(() -> RecordController.getInstance().getModelNoBackupById(id)).getPath());

        // Confirming the delete finishes the screen at once, while the recording, the transcript
        // .dat and the .wave are removed in the background, so the test polls for them.
        activity.findViewById(R.id.btn_right3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
        File transcript = new File(FileUtils.getRecordDir(app, "transcribe"), id + ".dat");
        Recordings.waitFor(() -> !renamed.exists() && !transcript.exists() && !new File(volumeDir, id + ".wave").exists());
        assertNull(Recordings.onWorker(() -> RecordController.getInstance().getModelNoBackupById(id)));
        assertTrue(new File(wav.getParentFile(), "other.wav").exists());
    }

    /**
     * Turns the timestamp box off, checks that the setting is saved on the record, then shares as
     * text and checks that the text file leaves out the timestamps.
     */
    @Test
    public void sharesTheTranscriptAsTextAsTheStoredTimestampBoxSays() throws Exception {
        String id = Recordings.insert(Recordings.wav("notes.wav", 2000, 4), words());
        RecordDetailActivity activity = open(id);
        RecognizePlayTextView rtv = activity.findViewById(R.id.rtv);
        // With timestamps on, each sentence is preceded by its start time, "00:01.00" for a start
        // of 1.0 s.
        Recordings.waitFor(() -> rtv.isShown() && rtv.getText().toString().startsWith("00:01.00\none two."));
        activity.findViewById(R.id.cb_show_timestamp).performClick();
        Recordings.waitFor(() -> rtv.getText().toString().startsWith("one two."));
        assertFalse(Recordings.onWorker(() -> RecordController.getInstance().getModelNoBackupById(id)).isShowTimestamp());
        activity.findViewById(R.id.btn_right2).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_choose_text).performClick();
        // A one-element array lets the polling lambda hand the started intent out, since a local
        // variable captured by the lambda must be effectively final.
        Intent[] started = new Intent[1];
        Recordings.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.smart.irecorder.fileprovider/cache/notes.txt", uri.toString());
        File txt = new File(FileUtils.getRecordDir(app, "cache"), "notes.txt");
        // The file name comes from the recording name with .txt in place of .wav.
        assertEquals("one two.\n\n\n\n", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
    }

    /**
     * Opens the screen with the extras the list uses, and with setup() carrying it through create,
     * start and resume.
     */
    private RecordDetailActivity open(String id) {
        Intent intent = new Intent(app, RecordDetailActivity.class).putExtra("id", id).putExtra("from", "list");
        return Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get();
    }

    /** Two seconds through the app's recorder as MP3: a loud 440 Hz tone for a second, then silence. */
    private File recordMp3() {
        // The sample counter is a one-element array so the source callback can advance it across
        // reads.
        List<File> result = new ArrayList<>();
        RecordManager manager = RecordManager.getInstance();
        int[] sample = {0};
        // Each read fills the buffer with 16-bit little-endian samples: a 440 Hz sine of amplitude
        // 20000 for the first 16000 samples, one second at 16 kHz, and zero after that.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i += 2, sample[0]++) {
                    short value = sample[0] < 16000 ? (short) (20000 * Math.sin(2 * Math.PI * 440 * sample[0] / 16000)) : 0;
                    audioData[offset + i] = (byte) value;
                    audioData[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        // The result listener collects the finished file. The finally block removes it and
        // switches the format back to WAV even if a wait fails.
        manager.setRecordResultListener(result::add);
        try {
            manager.changeFormat(RecordConfig.RecordFormat.MP3);
            manager.start(false);
            // Recording continues until 2000 ms have passed. stop(true) then finishes the file and
            // delivers it to the listener asynchronously, hence the second wait.
            Recordings.waitFor(() -> manager.getRecordDuration() >= 2000);
            manager.stop(true);
            Recordings.waitFor(() -> !result.isEmpty());
        } finally {
            manager.setRecordResultListener(null);
            manager.changeFormat(RecordConfig.RecordFormat.WAV);
        }
        return result.get(0);
    }

    /** MPEG audio decoding for the MediaCodec shadow, by jump3r's decoder: MP3 bytes in, 16-bit PCM out. */
    private static class Mp3Decoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * The two arrays hold one decoded frame per channel; 1152 is the sample count of an MPEG
         * Layer III frame.
         */
        private final MPGLib mpg = new MPGLib();
        private final MPGLib.mpstr_tag stream;
        private final short[] left = new short[1152];
        private final short[] right = new short[1152];

        /**
         * The decoder and interface modules must be wired to each other before hip_decode_init
         * creates the stream state.
         */
        Mp3Decoder() {
            Interface intf = new Interface();
            Common common = new Common();
            mpg.setModules(intf, common);
            intf.setModules(new VBRTag(), common);
            stream = mpg.hip_decode_init();
        }

        /**
         * Receives one input buffer at a time and writes every frame it can decode from it. Bytes
         * of a partial frame stay in the stream state until the next call.
         */
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            byte[] mp3 = new byte[in.remaining()];
            in.get(mp3);
            // The first call takes all the new bytes and returns the sample count of one frame, or
            // a value of 0 or less when no full frame is ready.
            int n = mpg.hip_decode1_headers(stream, mp3, mp3.length, left, right, new MP3Data());
            while (n > 0) {
                for (int i = 0; i < n; i++) {
                    // Only the left channel is written, since the source is mono. The bytes are
                    // reversed because the ByteBuffer is big-endian by default and the output PCM
                    // must be little-endian.
                    out.putShort(Short.reverseBytes(left[i]));
                }
                // Calling again with no input drains the frames already buffered, until no
                // complete frame remains.
                n = mpg.hip_decode1_headers(stream, new byte[0], 0, left, right, new MP3Data());
            }
        }
    }

    /**
     * Returns the text under the first foreground span with exactly this color. It returns null
     * when the text has no spans or no span with that color.
     */
    private static String highlighted(RecognizePlayTextView rtv) {
        if (!(rtv.getText() instanceof Spanned)) {
            return null;
        }
        Spanned text = (Spanned) rtv.getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == 0xFFF24361) {
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            }
        }
        return null;
    }

    /**
     * Sends one event at the given x and at half the view's height, with the down time and event
     * time both set to now. The event is recycled after dispatch.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
