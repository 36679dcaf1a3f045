/*
 * Drives the normal recording screen end to end under Robolectric. Each test opens the screen,
 * answers its microphone request through the activity-result path, lets the shared RecordManager
 * read from one Speech source, and then checks the screen, the saved files and the database.
 * RecordManager is a singleton that outlives each test, so setUp gives every test a fresh database
 * and tearDown stops the recorder and waits for IDLE before the next test begins. Speech keeps
 * every byte it hands out, so the saved audio can be compared with what was really read. Waits go
 * through Recordings.waitFor, which idles the main looper between checks while the recorder's own
 * threads run.
 */
package com.smart.irecorder.view.activity;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.smart.irecorder.App;
import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.db.RecordModel;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;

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
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Takes recorded on the normal recording screen from a speech-like signal fed to Robolectric's
 * AudioRecord: 16 kHz syllables of a 440 Hz tone (200 ms) with 100 ms of silence between them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingNormalActivityTest {

    /**
     * One source per test instance; its sample counter and byte log carry across every AudioRecord
     * the recorder opens during the test.
     */
    private final Speech speech = new Speech();
    private ActivityController<RecordingNormalActivity> screen;
    private RecordingNormalActivity activity;

    @Before
    public void setUp() throws Exception {
        Recordings.freshDatabase();
        // Granting at application level lets permission checks pass; the screen still posts its
        // own request, which grantMic answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every AudioRecord gets the same Speech, so a pause and a resume continue one unbroken
        // stream of samples.
        ShadowAudioRecord.setSourceProvider(record -> speech);
    }

    @After
    public void tearDown() {
        // Destroyed, the screen takes its listeners off the shared recorder.
        if (screen != null) {
            // The full lifecycle order is needed because destroy is legal only after pause and
            // stop.
            screen.pause().stop().destroy();
        }
        // Stopping without saving and waiting for IDLE leaves the singleton ready for the next
        // test's start.
        RecordManager.getInstance().stop(false);
        waitFor(() -> RecordManager.getInstance().getState() == RecordState.IDLE);
    }

    @Test
    public void wavTakeWithPauseIsSavedWithItsWaveAndOpensItsDetail() throws Exception {
        open();
        TextView timer = activity.findViewById(R.id.rc_record_time);
        // 400 ms covers at least one syllable and one gap, since the cycle is 300 ms.
        waitFor(() -> RecordManager.getInstance().getRecordDuration() >= 400);
        // The newest bar of the wave view follows the level: a syllable is loud, a gap quiet.
        waitFor(() -> newestBar() > 60);
        waitFor(() -> newestBar() < 10);

        // While recording, the start button pauses the take; tapStart also answers the permission
        // request the button sends.
        tapStart();
        // The timer gets an animation only while paused, so this marks that the pause has reached
        // the screen.
        waitFor(() -> timer.getAnimation() != null);
        assertEquals(RecordState.PAUSE, RecordManager.getInstance().getState());
        Thread.sleep(200);
        // Between the two sleeps no bytes may be read and the shown time may not move, which shows
        // the pause truly stops capture.
        int readAtPause = speech.bytes().length;
        String timeAtPause = tick(timer);
        Thread.sleep(200);
        assertEquals(readAtPause, speech.bytes().length);
        assertEquals(timeAtPause, tick(timer));

        tapStart();
        // Resuming removes the timer's animation; the shown time may stay equal but never go back.
        waitFor(() -> timer.getAnimation() == null);
        assertTrue(tick(timer).compareTo(timeAtPause) >= 0);
        waitFor(() -> RecordManager.getInstance().getRecordDuration() >= 800);
        activity.findViewById(R.id.btn_save).performClick();
        // The done dialog shows its tick once the file is written; the detail screen is started
        // 600 ms later, hence the idleFor.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.iv_ok).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The database refuses the main thread, so the lookup runs on a worker.
        RecordModel model = Recordings.onWorker(() -> RecordController.getInstance().getModelNoBackupById(detail.getStringExtra("id")));
        File file = model.getFile();
        assertEquals(FileUtils.getRecordDir(App.getApplication(), "record"), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        byte[] pcm = speech.bytes();
        byte[] wav = Files.readAllBytes(file.toPath());
        // A WAV file here is a 44-byte header plus PCM, so the body must equal every byte Speech
        // handed out: nothing lost or repeated across the pause.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        // 16 kHz, 16-bit mono is 32 bytes per millisecond, so 25600 bytes give a duration of 800.
        assertEquals(pcm.length / 32, model.getDuration());
        assertEquals(file.lastModified(), model.getCreateTime());

        // One level per 50 ms after the rate: 74 for a syllable, 3 for silence.
        File wave = new File(FileUtils.getRecordDir(App.getApplication(), "volume"), model.getId() + ".wave");
        // The wave file is ASCII levels separated by commas.
        String[] levels = new String(Files.readAllBytes(wave.toPath()), "US-ASCII").split(",");
        // One leading entry plus one level per started 1600-byte (50 ms) block: 27200 bytes give 1
        // + 17 = 18 levels.
        assertEquals(1 + (pcm.length + 1599) / 1600, levels.length);
        assertEquals("20", levels[0]);
        // Only full blocks are checked; each 300 ms cycle is six blocks, four voiced and two
        // silent, so k = 4 and 5 are quiet.
        for (int k = 0; k < pcm.length / 1600; k++) {
            assertEquals(k % 6 < 4 ? 74 : 3, Integer.parseInt(levels[k + 1]));
        }
    }

    @Test
    public void mp3ChosenInSettingsIsRecordedAsMp3OfTheTakesLength() throws Exception {
        // Choosing MP3 in the format dialog stores the setting that the recording screen reads
        // when it opens.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_format).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_format_mp3).performClick();

        open();
        // 600 ms of audio gives enough frames for the length checks below.
        waitFor(() -> RecordManager.getInstance().getRecordDuration() >= 600);
        // The clock moves on so that the retry of the unfilled ad (every 5 s) falls within the done
        // dialog; it must not cancel the move to the detail screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700));
        activity.findViewById(R.id.btn_save).performClick();
        // The platform reads an MP3's length from its frames; Robolectric's retriever is told it here,
        // before the screen gets the saved file.
        File dir = FileUtils.getRecordDir(App.getApplication(), "record");
        // Polls up to 2000 times 5 ms, about 10 s, for the encoder to write the file, since the
        // metadata must be set before the screen reads it.
        for (int i = 0; dir.list().length == 0; i++) {
            assertTrue("no file saved", i < 2000);
            Thread.sleep(5);
        }
        File file = dir.listFiles()[0];
        assertTrue(file.getName().endsWith(".mp3"));
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // MPEG-2 Layer III, 16000 Hz, mono, 32 kbit/s: 144-byte frames of 576 samples (36 ms).
        for (int offset = 0; offset < mp3.length; offset += 144) {
            assertEquals(0xff, mp3[offset] & 0xff);
            assertEquals(0xf2, mp3[offset + 1] & 0xfe);
            assertEquals(0x48, mp3[offset + 2] & 0xfc);
            // The top two bits of the fourth header byte are the channel mode; 3 means mono.
            assertEquals(3, (mp3[offset + 3] >> 6) & 3);
        }
        // A file that is whole frames only means no tag or partial frame was written.
        assertEquals(0, mp3.length % 144);
        long frames = mp3.length / 144;
        int samples = speech.bytes().length / 2;
        // The stream covers the take, plus at most the encoder's delay and padding.
        assertTrue(frames * 576 >= samples);
        assertTrue(frames * 576 <= samples + 3 * 576);
        // 576 samples at 16 kHz is 36 ms, so 20 frames are told as 720 ms, which the saved model
        // must then report.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(frames * 36));

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        RecordModel model = Recordings.onWorker(() -> RecordController.getInstance().getModelNoBackupById(detail.getStringExtra("id")));
        assertEquals(file, model.getFile());
        assertEquals(frames * 36, model.getDuration());
    }

    @Test
    public void saveBeforeStartingOpensTheListAndDiscardLeavesNothing() throws Exception {
        // Without an answer to the microphone request the take has not started yet.
        openWithoutAnswer();
        activity.findViewById(R.id.btn_save).performClick();
        // Save on an unstarted take does not save; it opens the recording list instead.
        assertEquals(RecordListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        grantMic();
        waitFor(() -> RecordManager.getInstance().getRecordDuration() >= 300);
        // Back during a take asks before discarding; the dialog title tells it from other dialogs.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_discard_recording_title),
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
        // Discard stops the recorder in the background, so the checks wait until it is IDLE.
        waitFor(() -> RecordManager.getInstance().getState() == RecordState.IDLE);

        // Record, cache and volume folders must all be empty, and no record may be stored.
        assertEquals(0, FileUtils.getRecordDir(App.getApplication(), "record").list().length);
        assertEquals(0, FileUtils.getRecordDir(App.getApplication(), "cache").list().length);
        assertEquals(0, FileUtils.getRecordDir(App.getApplication(), "volume").list().length);
        assertTrue(Recordings.onWorker(() -> RecordController.getInstance().getRecordByTranscribeState(0)).isEmpty());
    }

    @Test
    public void callPausesAndResumesOnlyAPauseItMade() {
        // Robolectric's AudioManager lets the test change the mode the screen watches for calls.
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        open();
        waitFor(() -> RecordManager.getInstance().getRecordDuration() >= 100);

        // Entering a call pauses a running take and says so; the 100 ms idle lets the screen's
        // check run.
        am.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(RecordState.PAUSE, RecordManager.getInstance().getState());
        assertEquals(activity.getString(R.string.call_pause), ShadowToast.getTextOfLatestToast());
        // Leaving the call resumes only because the call made that pause.
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(RecordState.RECORDING, RecordManager.getInstance().getState());
        assertEquals(activity.getString(R.string.call_end_resume), ShadowToast.getTextOfLatestToast());

        // A pause the user made stays through a call; resuming during the call is refused.
        tapStart();
        assertEquals(RecordState.PAUSE, RecordManager.getInstance().getState());
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Start during a call is refused with a toast and the take stays paused.
        tapStart();
        assertEquals(activity.getString(R.string.audio_is_occupied), ShadowToast.getTextOfLatestToast());
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the call ends the user's own pause stays; the screen neither resumes nor closes.
        assertEquals(RecordState.PAUSE, RecordManager.getInstance().getState());
        assertFalse(activity.isFinishing());
    }

    /**
     * Opens the screen as Main does and answers its microphone request with a grant.
     */
    private void open() {
        openWithoutAnswer();
        grantMic();
        waitFor(() -> RecordManager.getInstance().getState() == RecordState.RECORDING);
    }

    /**
     * setup runs create, start and resume, so the screen has already posted its microphone
     * request.
     */
    private void openWithoutAnswer() {
        screen = Robolectric.buildActivity(RecordingNormalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecordingNormalActivity.class)).setup();
        activity = screen.get();
    }

    /**
     * The start button asks for the microphone each time; the system answers with the grant.
     */
    private void tapStart() {
        activity.findViewById(R.id.btn_start).performClick();
        grantMic();
    }

    /**
     * Skips other started-for-result intents until the permission request; one must be pending,
     * since the loop reads each request's intent.
     */
    private void grantMic() {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
        // Builds the result the platform returns for a permission request: the names and one grant
        // per name, in the same order.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /**
     * Lets the timer refresh and returns what it shows.
     */
    private static String tick(TextView timer) {
        // 10 ms of looper time runs the timer's pending refresh before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return timer.getText().toString();
    }

    /**
     * Height of the newest (rightmost) bar the wave view draws, in value units.
     */
    private int newestBar() {
        View wave = activity.findViewById(R.id.wave);
        Canvas canvas = new Canvas();
        wave.draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent bar = shadowOf(canvas).getDrawnLine(0);
        // The bar's length is divided by one hundredth of the view height, giving its height on a
        // 0-100 scale.
        return Math.round((bar.stopY - bar.startY) / (wave.getHeight() / 100));
    }

    /**
     * Speech-like 16 kHz samples: 200 ms syllables of a 440 Hz tone of amplitude 8000, 100 ms apart;
     * keeps all it hands out.
     */
    private static class Speech implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Written and read under the object's lock, since the recorder reads on its own thread
         * while the test calls bytes.
         */
        private final ByteArrayOutputStream handedOut = new ByteArrayOutputStream();
        /**
         * Counts samples across calls, so the tone's phase and the 300 ms cycle carry on from one
         * buffer to the next.
         */
        private int sample;

        @Override
        public synchronized int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i += 2, sample++) {
                // A cycle is 4800 samples (300 ms); its first 3200 (200 ms) are tone, the rest
                // silence.
                boolean voiced = sample % 4800 < 3200;
                short value = voiced ? (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * sample / 16000)) : 0;
                // Samples are written little-endian, low byte first, as 16-bit PCM is stored.
                audioData[offset + i] = (byte) value;
                audioData[offset + i + 1] = (byte) (value >> 8);
            }
            // Every byte handed out is logged so the tests can compare it with the saved file.
            handedOut.write(audioData, offset, size);
            return size;
        }

        synchronized byte[] bytes() {
            return handedOut.toByteArray();
        }
    }
}
