/*
 * Tests the live-transcription recording screen: a TwoWords source feeds the shared RecordManager,
 * the bundled Vosk model turns the tone bursts into words, and the tests check the shown text, the
 * free transcription time and the saved record. The source's limit field holds audio back, so a
 * test can catch the recognizer between a partial and a final result, or run a take of an exact
 * length. save() moves the clock past the ad retry, taps save and follows the screen to the
 * detail, reading the stored model on a worker thread. This file's own waitFor runs main-looper
 * tasks one at a time, since the recorder keeps posting to it.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.TranscribeUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.weight.RecognizeTextView;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.vosk.VoskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Live transcription of a take fed to Robolectric's AudioRecord: silence with a 440 Hz tone at 0.3-0.5 s
 * and 0.9-1.1 s (two words for the recognizer stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRecognizeActivityTest {
    /**
     * 15 minutes in milliseconds: the free transcription time the tests charge against.
     */
    private static final long FREE = 15 * 60 * 1000L;

    private final TwoWords source = new TwoWords();
    private ActivityController<RecordingRecognizeActivity> controller;
    private RecordingRecognizeActivity activity;

    @Before
    public void setUp() throws Exception {
        // A database of this test's own: an earlier test's take of the same sound has the same id.
        Recordings.freshDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> source);
        // App.onCreate unpacks the model; the screen opens once it is there.
        waitFor(() -> VoskManager.getModel() != null);
    }

    @After
    public void tearDown() {
        // Restores the full stream before stopping, so the recorder's reads no longer return zero
        // while it stops.
        source.limit = Integer.MAX_VALUE;
        RecordManager.getInstance().stop(false);
        waitFor(() -> RecordManager.getInstance().getState() == RecordState.IDLE);
        controller.destroy();
    }

    @Test
    public void liveTakeShowsWordsAndIsSavedWithItsTranscript() throws Exception {
        // Up to 1.2 s the second word is still being heard: a partial.
        source.limit = 19200;
        openAndGrantMic();
        TextView text = (TextView) ((RecognizeTextView) activity.findViewById(R.id.rtv)).getChildAt(0);
        waitFor(() -> text.getText().toString().equals("\nword1 word2\n"));
        source.limit = Integer.MAX_VALUE;
        waitFor(() -> text.getText().toString().contains("word1 word2."));
        // The final result opens with the first word's start, 0.3 s, shown as 00:00.30.
        assertEquals("00:00.30\nword1 word2.\n\n\n", text.getText().toString());
        // Turning timestamps off redraws the text without the time line and is stored on the saved
        // model.
        activity.findViewById(R.id.cb_show_timestamp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("word1 word2.\n\n\n", text.getText().toString());

        RecordBackupModel model = save();
        assertEquals(2, model.getTranscribeState());
        assertFalse(model.isShowTimestamp());
        // A fresh free time is charged with the whole take's length.
        assertEquals(FREE - model.getDuration(), AuthUtils.freeTranscribeTime());
        List<VoskFinalResult> saved = TranscribeUtils.readTranscribeFile(model.getTranscribeFile());
        assertEquals(0.3, saved.get(0).getResult().get(0).getStart(), 1e-6);
        assertEquals(0.9, saved.get(0).getResult().get(1).getStart(), 1e-6);
        // What the share and feedback jobs send.
        assertEquals("00:00.30\nword1 word2.\n\n\n\n", TranscribeUtils.convertTxt(saved, true));
    }

    @Test
    public void usedUpFreeTimeStopsTheTranscriptButRecordingGoesOn() throws Exception {
        // Only 200 ms of free time is left when the take starts.
        SPUtils.getInstance().put("use_transcribe_time", FREE - 200);
        // 32000 samples is exactly 2 s, so the duration stops at 2000 and the exact check below
        // can end.
        source.limit = 32000;
        openAndGrantMic();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.free_time_has_been_used_up_content_record),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Running out of free time pauses the take while the dialog is open.
        waitFor(() -> RecordManager.getInstance().getState() == RecordState.PAUSE);

        dialog.findViewById(R.id.tv_continue_record).performClick();
        assertFalse(dialog.isShowing());
        // Continuing records without transcription up to the source's 2 s limit.
        waitFor(() -> RecordManager.getInstance().getRecordDuration() == 2000);

        // No words reached the recognizer after the free time: audio only (state 4), nothing charged.
        RecordBackupModel model = save();
        assertEquals(4, model.getTranscribeState());
        assertEquals(200, AuthUtils.freeTranscribeTime());
    }

    @Test
    public void runningTranscriptTakeReachedFromANewMainGoesOnThere() throws Exception {
        // The screens are gone while the take lives on; Main is created anew.
        source.limit = 0;
        // The take is started straight on the recorder, with no screen, before Main exists.
        RecordManager.getInstance().start(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // A new Main that finds a take running starts the recognize screen at once.
        Intent recording = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingRecognizeActivity.class.getName(), recording.getComponent().getClassName());
        controller = Robolectric.buildActivity(RecordingRecognizeActivity.class, recording).setup();
        activity = controller.get();
        // The system answers a request for a permission already granted at once.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A request may not have been made at all, so the result is given only when one exists.
        if (request != null) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        source.limit = Integer.MAX_VALUE;
        TextView text = (TextView) ((RecognizeTextView) activity.findViewById(R.id.rtv)).getChildAt(0);
        waitFor(() -> text.getText().toString().contains("word1 word2."));
        assertEquals(RecordState.RECORDING, RecordManager.getInstance().getState());

        RecordBackupModel model = save();
        assertEquals(2, model.getTranscribeState());
        assertEquals(2, TranscribeUtils.readTranscribeFile(model.getTranscribeFile()).get(0).getResult().size());
    }

    private void openAndGrantMic() {
        controller = Robolectric.buildActivity(RecordingRecognizeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordingRecognizeActivity.class)).setup();
        activity = controller.get();
        // The screen asks for the microphone on setup; the test hands the grant straight to its
        // callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Taps save and follows the screen to the detail of the saved recording. */
    private RecordBackupModel save() throws Exception {
        // Kept so the wait below can tell the done dialog from any dialog already shown.
        Dialog before = ShadowDialog.getLatestDialog();
        // The clock moves on so that the retry of the unfilled ad (every 5 s) falls within the done
        // dialog; it must not cancel the move to the detail screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700));
        activity.findViewById(R.id.btn_save).performClick();
        // The done dialog shows once audio, volume wave and transcript are saved; the detail opens 600 ms later.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The database refuses the main thread, so the model is read on a worker.
        return Executors.newSingleThreadExecutor().submit(
                () -> RecordController.getInstance().getModelById(detail.getStringExtra("id"))).get();
    }

    /** Runs the main looper's tasks one at a time (the recorder keeps posting) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 s of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Sleeps only when the looper has nothing to run, letting the recorder's threads post
            // more work.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** 16 kHz samples up to limit (then no audio yet): silence, with the tone at 0.3-0.5 s and 0.9-1.1 s. */
    private static class TwoWords implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the test thread sets it while the recorder's thread reads it.
         */
        volatile int limit = Integer.MAX_VALUE;
        private int sample;

        @Override
        public synchronized int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
            // Hands out at most as many bytes as samples remain before limit; the math is done in
            // long so limit at Integer.MAX_VALUE cannot overflow, and at 19000 of 19200 with size
            // 1024 it gives 400 bytes.
            int n = (int) Math.min(size, Math.max(0, (limit - (long) sample) * 2));
            for (int i = 0; i < n; i += 2, sample++) {
                // 4800-8000 and 14400-17600 are 0.3-0.5 s and 0.9-1.1 s at 16 kHz.
                boolean voiced = (sample >= 4800 && sample < 8000) || (sample >= 14400 && sample < 17600);
                short value = voiced ? (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * sample / 16000)) : 0;
                audioData[offset + i] = (byte) value;
                audioData[offset + i + 1] = (byte) (value >> 8);
            }
            // Returns 0 once limit is reached, which the recorder sees as no audio yet rather than
            // an end.
            return n;
        }
    }
}
