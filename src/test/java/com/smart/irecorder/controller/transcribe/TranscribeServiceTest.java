/*
 * Robolectric tests of TranscribeService, which transcribes saved recordings in the background and
 * posts the outcome as notification 7. Every test first waits for the start request App.onCreate
 * makes when it resumes unfinished work, so that request cannot be mistaken for the test's own.
 * run delivers a started intent to a new service and waits until the result notification is posted
 * and the service has stopped itself. The tests check the saved transcript, the transcribe states
 * stored in the database, and how the free transcribe time is charged or refunded.
 */
package com.smart.irecorder.controller.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.TranscribeUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.service.IRecordRoomService;
import com.smart.irecorder.view.activity.Recordings;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Transcription of saved recordings in the background, as the detail screen starts it and as the app
 * resumes it at start.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscribeServiceTest {
    /**
     * The free transcribe allowance in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private static final long FREE = 15 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty database.
        Recordings.freshDatabase();
    }

    @Test
    public void savedWavStartedFromTheDetailIsTranscribed() throws Exception {
        // The resume request from startup must have been made before the queue is cleared below.
        waitForResume();
        // Two tone stretches, at 0.3-0.5 s and 0.9-1.1 s, in 2 s of 16 kHz PCM.
        byte[] pcm = new byte[64000];
        for (int i = 0; i < pcm.length / 2; i++) {
            if ((i >= 4800 && i < 8000) || (i >= 14400 && i < 17600)) {
                // A 440 Hz sine at amplitude 8000, well inside the short range.
                short value = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
                // Written low byte first, as WAV PCM stores samples.
                pcm[2 * i] = (byte) value;
                pcm[2 * i + 1] = (byte) (value >> 8);
            }
        }
        File wav = new File(FileUtils.getRecordDir(app, "record"), "talk.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // Header for the PCM byte length at 16000 Hz, followed by the samples themselves.
            out.write(WavUtils.generateHeader(pcm.length, 16000));
            out.write(pcm);
        }
        String id = onWorker(() -> RecordController.getInstance().insertOrUpdateModel(wav.getPath(), true, null));
        // The detail screen charges the free time, then starts the service.
        AuthUtils.useTranscribeTime(2000);
        // Removes the startup resume request, so the next started service is the one
        // TranscribeService.start asks for.
        shadowOf(app).clearStartedServices();
        TranscribeService.start(app, id);

        // The foreground notification is on the transcribe channel and so is the result.
        Notification done = run(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.notify_id_transcribe), done.getChannelId());
        assertEquals(app.getString(R.string.trancribe_completed), done.extras.getString(Notification.EXTRA_TITLE));
        RecordBackupModel model = onWorker(() -> RecordController.getInstance().getModelById(id));
        assertEquals(2, model.getTranscribeState());
        List<VoskFinalResult> saved = TranscribeUtils.readTranscribeFile(model.getTranscribeFile());
        assertEquals("word1 word2", saved.get(0).getText());
        // Each word's start time matches the start of its tone stretch, 0.3 s and 0.9 s.
        assertEquals(0.3, saved.get(0).getResult().get(0).getStart(), 1e-6);
        assertEquals(0.9, saved.get(0).getResult().get(1).getStart(), 1e-6);
        // After a successful run the 2000 ms charge stays: 900000 − 2000 = 898000.
        assertEquals(FREE - 2000, AuthUtils.freeTranscribeTime());
    }

    @Test
    public void runOfSeveralEndsOnlyWhenEachHasItsOutcome() throws Exception {
        waitForResume();
        // 3200 bytes is 1600 samples, 0.1 s of silence.
        File wav = new File(FileUtils.getRecordDir(app, "record"), "short.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(WavUtils.generateHeader(3200, 16000));
            out.write(new byte[3200]);
        }
        String id = onWorker(() -> RecordController.getInstance().insertOrUpdateModel(wav.getPath(), true, null));
        // The recording's turn in the update pool comes only after the record that is gone has its
        // outcome, or after a second; if the run has ended by then, it waits for the check below.
        CountDownLatch checked = new CountDownLatch(1);
        // Swaps the controller's private roomService for a proxy that passes every call to the
        // real one. Only setting this recording to state 1 is held back.
        Field room = RecordController.class.getDeclaredField("roomService");
        room.setAccessible(true);
        IRecordRoomService real = (IRecordRoomService) room.get(RecordController.getInstance());
        room.set(RecordController.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRecordRoomService.class}, (proxy, method, args) -> {
                    // args[1].equals(1) matches only the boxed Integer 1, the in-progress state.
                    if (method.getName().equals("updateTranscribeState") && id.equals(args[0]) && args[1].equals(1)) {
                        long end = System.currentTimeMillis() + 1000;
                        // Holds the update for up to 1 s while polling every 5 ms for result
                        // notification 7.
                        while (notifications.getNotification(7) == null && System.currentTimeMillis() < end) {
                            Thread.sleep(5);
                        }
                        if (notifications.getNotification(7) != null) {
                            // If the run already posted its result, the update waits until the
                            // test has read the state, so a late in-progress write cannot hide a
                            // premature end.
                            checked.await(10, TimeUnit.SECONDS);
                        }
                    }
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the real exception rather than the reflection wrapper.
                        throw e.getCause();
                    }
                }));
        shadowOf(app).clearStartedServices();
        // "gone" has no record, so the run takes in one missing id and one real one.
        TranscribeService.start(app, "gone", id);

        run(shadowOf(app).getNextStartedService());
        int state = onWorker(() -> RecordController.getInstance().getModelById(id)).getTranscribeState();
        // Released only after the state is read, so the held update cannot change what is
        // asserted.
        checked.countDown();
        // 4 is the state the real recording must hold once the run has ended.
        assertEquals(4, state);
    }

    @Test
    public void unsupportedFileLeftInProgressEndsFailedWithItsTimeRefunded() throws Exception {
        File m4a = new File(FileUtils.getRecordDir(app, "record"), "memo.m4a");
        try (FileOutputStream out = new FileOutputStream(m4a)) {
            out.write(new byte[100]);
        }
        // The shadow reports 5000 ms for the file, the same amount charged below.
        ShadowMediaMetadataRetriever.addMetadata(m4a.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // Charged and left in progress (state 1) when the app last stopped.
        String id = onWorker(() -> {
            String recordId = RecordController.getInstance().insertOrUpdateModel(m4a.getPath(), true, null);
            // State 1 is what the startup resume looks for, so this record is resumed.
            RecordController.getInstance().updateTranscribeState(recordId, 1);
            return recordId;
        });
        // The 5000 ms charge that the failure is expected to give back.
        AuthUtils.useTranscribeTime(5000);

        // The app resumes it once the model is ready.
        waitForResume();
        Notification failed = run(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.notify_id_message), failed.getChannelId());
        assertEquals("You must transcribe wav file or mp3 file", failed.extras.getString(Notification.EXTRA_TEXT));
        // The file ends in state 3 and the 5000 ms is refunded, so the free time is back to FREE.
        assertEquals(3, onWorker(() -> RecordController.getInstance().getModelById(id)).getTranscribeState());
        assertEquals(FREE, AuthUtils.freeTranscribeTime());
    }

    /** App.onCreate unpacks the model, then resumes what was left in progress. */
    private void waitForResume() throws InterruptedException {
        // Allows 20 s for App.onCreate to unpack the model. The main looper is idled on each pass
        // so work posted during startup runs.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(app).peekNextStartedService() == null) {
            if (System.currentTimeMillis() > end) {
                fail("not resumed");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the started service and returns its result notification; the service has stopped itself. */
    private Notification run(Intent started) throws InterruptedException {
        // Start id 1 with no flags, as the system first delivers a start.
        TranscribeService service = Robolectric.buildService(TranscribeService.class, started).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.notify_id_transcribe), shadowOf(service).getLastForegroundNotification().getChannelId());
        long end = System.currentTimeMillis() + 20000;
        // Both conditions are needed, because the notification can be posted before the service
        // stops itself.
        while (notifications.getNotification(7) == null || !shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                fail("no result notification");
            }
            Thread.sleep(10);
        }
        return notifications.getNotification(7);
    }

    private static <T> T onWorker(Callable<T> work) throws Exception {
        // Runs the work on a separate thread and waits for it, so database calls are not made on
        // the test thread.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }
}
