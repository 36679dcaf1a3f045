/*
 * Drives BackupService and RestoreService against a Drive server started by DriveFixture, whose
 * files are stored in a per-test temporary folder. Each test inserts WAV recordings into the
 * database through Recordings or RecordController and starts the service with the intents the app
 * itself fired. It then polls with waitFor until the model's backup status or a notification
 * settles. Backup status 2 marks a finished upload and 3 a failed one, with getBackupErrorType
 * telling network, 1, from other causes, 3. Notification id 3 carries the final result, id 2 the
 * foreground progress and id 5 the end of a restore.
 */
package com.smart.irecorder.controller.drive;

import static com.smart.irecorder.controller.drive.DriveFixture.model;
import static com.smart.irecorder.controller.drive.DriveFixture.notifications;
import static com.smart.irecorder.view.activity.Recordings.onWorker;
import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.services.drive.Drive;
import com.google.drive.standin.DriveStandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.model.service.RecordDriveServiceImpl;
import com.smart.irecorder.view.activity.Recordings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    /**
     * A fresh folder per test keeps the Drive server's stored files from leaking between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File driveDir;
    private DriveStandInServer drive;

    @Before
    public void setUp() throws Exception {
        driveDir = temp.newFolder("drive");
        // The user is made Pro with Drive access, and the server is started over driveDir, so
        // backups are allowed from the first insert.
        drive = DriveFixture.proUserWithDrive(driveDir);
    }

    @After
    public void tearDown() {
        // The field is stopped rather than the server first created, because the retry test
        // replaces it with a restarted server.
        DriveFixture.stopDrive(drive);
    }

    @Test
    public void autoBackupUploadsRecordingsWithTranscriptAndDriveNamesFollowRename() throws Exception {
        // Meeting is inserted before the service exists, and Lecture after it has started, so one
        // run must take in both the queued file and a new start.
        File meeting = Recordings.wav("Meeting.wav", 1000, 3);
        String meetingId = Recordings.insert(meeting, null);
        ServiceController<BackupService> service = DriveFixture.runStartedService(BackupService.class);
        File lecture = Recordings.wav("Lecture.wav", 1500, 5);
        List<VoskFinalResult> transcript = new Gson().fromJson(
                "[{\"text\":\"hello there\",\"result\":[{\"word\":\"hello\",\"start\":0.5,\"end\":0.9,\"conf\":1}]}]",
                new TypeToken<List<VoskFinalResult>>() {}.getType());
        // The insert runs off the main thread with a transcript, so the model also gets a
        // transcription file to back up.
        String lectureId = onWorker(() -> RecordController.getInstance().insertOrUpdateModel(lecture.getPath(), false, transcript));
        // The second start command, with startId 2, carries the start the Lecture insert
        // requested.
        service.withIntent(DriveFixture.startedService(BackupService.class)).startCommand(0, 2);

        waitFor(() -> model(meetingId).getBackupStatus() == 2 && model(lectureId).getBackupStatus() == 2);
        Map<String, JsonObject> files = DriveFixture.driveFiles(driveDir);
        // Four Drive files: both WAVs, the transcription .dat in its own folder, and a plain-text
        // export of the transcript next to the Lecture audio.
        assertEquals(4, files.size());
        JsonObject meetingOnDrive = files.get("iRecorder/Meeting.wav");
        assertArrayEquals(Files.readAllBytes(meeting.toPath()), DriveFixture.content(meetingOnDrive));
        JsonObject properties = meetingOnDrive.getAsJsonObject("appProperties");
        // appProperties tie each Drive file to its model: md5 holds the model id, and createTime
        // holds the local file's lastModified in milliseconds.
        assertEquals(meetingId, properties.get("md5").getAsString());
        assertEquals("true", properties.get("iRecorder").getAsString());
        assertEquals(String.valueOf(meeting.lastModified()), properties.get("createTime").getAsString());
        JsonObject lectureOnDrive = files.get("iRecorder/Lecture.wav");
        assertArrayEquals(Files.readAllBytes(lecture.toPath()), DriveFixture.content(lectureOnDrive));
        JsonObject data = files.get("iRecorder Transcription Data/" + lectureId + ".dat");
        // Transcript files reuse the model id with a .dat or .txt suffix as their md5, so they
        // cannot collide with the audio entry.
        assertEquals(lectureId + ".dat", data.getAsJsonObject("appProperties").get("md5").getAsString());
        assertEquals("false", data.getAsJsonObject("appProperties").get("showTimestamp").getAsString());
        assertArrayEquals(Files.readAllBytes(model(lectureId).getTranscribeFile().toPath()), DriveFixture.content(data));
        JsonObject text = files.get("iRecorder/Lecture.txt");
        assertEquals(lectureId + ".txt", text.getAsJsonObject("appProperties").get("md5").getAsString());
        // The text export is the transcript's text with a period added and followed by blank
        // lines.
        assertEquals("hello there.\n\n\n\n", new String(DriveFixture.content(text), StandardCharsets.UTF_8));

        RecordBackupModel backedUp = model(lectureId);
        // The model keeps the Drive id and name of its upload, which the rename below relies on.
        assertEquals(lectureOnDrive.get("id").getAsString(), backedUp.getDriveId());
        assertEquals("Lecture.wav", backedUp.getDriveFileName());
        waitFor(() -> notifications().getNotification(3) != null);
        Notification done = notifications().getNotification(3);
        assertEquals(app.getString(R.string.backup_completed), done.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(done.getChannelId()));
        // Progress runs as a foreground notification with id 2; "2/2" shows both files counted in
        // the same run before the service stops itself.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("2/2", DriveFixture.text(shadowOf(service.get()).getLastForegroundNotification(), R.id.tv_progress));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // renamed on the detail screen: the Drive copies follow
        onWorker(() -> {
            // Renaming goes through RecordController on a worker thread, and the Drive copies must
            // already be renamed when it returns.
            RecordController.getInstance().updateModelName(backedUp, "Lecture 2");
            return null;
        });
        files = DriveFixture.driveFiles(driveDir);
        // The ids stay the same, showing the existing Drive files were renamed rather than
        // uploaded again.
        assertEquals(lectureOnDrive.get("id"), files.get("iRecorder/Lecture 2.wav").get("id"));
        assertEquals(text.get("id"), files.get("iRecorder/Lecture 2.txt").get("id"));
        assertEquals("Lecture 2.wav", model(lectureId).getDriveFileName());
    }

    @Test
    public void startsHandledTogetherUploadEachRecordingOnceIntoOneFolderAndAllComeBack() throws Exception {
        // Six recordings found at once: the app asks for one start per new file, then one for all.
        for (int i = 0; i < 6; i++) {
            Recordings.wav("Memo" + i + ".wav", 200, i + 2);
        }
        onWorker(() -> {
            RecordController.getInstance().refreshModels();
            return null;
        });
        // Seven started-service intents are expected: one per new file plus one covering them all.
        Intent[] starts = new Intent[7];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = DriveFixture.startedService(BackupService.class);
        }
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create();
        for (int i = 0; i < starts.length; i++) {
            // Every start is delivered in a row with startIds 1 to 7, before the first upload can
            // finish.
            service.withIntent(starts[i]).startCommand(0, i + 1);
        }
        waitFor(() -> notifications().getNotification(3) != null);
        // One "iRecorder" folder holding each recording once.
        assertEquals(7, driveDir.list((dir, name) -> name.endsWith(".json")).length);
        // driveFiles lists files only, so exactly six recordings are on Drive.
        assertEquals(6, DriveFixture.driveFiles(driveDir).size());

        // After a fresh install, restore must bring all six recordings back into the record
        // folder; notification 5 marks the end of the restore.
        DriveFixture.freshInstall();
        RecordController.getInstance().startRestore();
        DriveFixture.runStartedService(RestoreService.class);
        waitFor(() -> notifications().getNotification(5) != null);
        assertEquals(6, FileUtils.getRecordDir(app, "record").list().length);
    }

    @Test
    public void failedUploadIsRetriedFromTheNotification() throws Exception {
        // With the server stopped before the upload, the request cannot connect, and the failure
        // is classed as a network error, type 1.
        drive.stop();
        File meeting = Recordings.wav("Meeting.wav", 1000, 3);
        String id = Recordings.insert(meeting, null);
        DriveFixture.runStartedService(BackupService.class);

        waitFor(() -> model(id).getBackupStatus() == 3);
        assertEquals(1, model(id).getBackupErrorType());
        waitFor(() -> notifications().getNotification(3) != null);
        Notification failed = notifications().getNotification(3);
        // The failure notification uses the channel whose id is the notify_id_message string, and
        // its text names the network error.
        assertEquals(app.getString(R.string.notify_id_message), failed.getChannelId());
        assertEquals(app.getString(R.string.notify_backup_net_error), DriveFixture.text(failed, R.id.tv_content));

        // The server is restarted over the same folder, and the retry button in the failure
        // notification's view is clicked, which starts BackupService again.
        drive = DriveFixture.startDrive(driveDir);
        DriveFixture.view(failed, R.id.tv_retry).performClick();
        DriveFixture.runStartedService(BackupService.class);
        // Starting the retry clears the failure notification before the upload succeeds.
        assertNull(notifications().getNotification(3));
        waitFor(() -> model(id).getBackupStatus() == 2);
        assertTrue(DriveFixture.driveFiles(driveDir).containsKey("iRecorder/Meeting.wav"));
    }

    @Test
    public void stopDuringAnUploadEndsTheRunAfterThatFile() throws Exception {
        // Two recordings are queued; the stop intent is captured before the start intent so that
        // each can be delivered at a chosen moment.
        String one = Recordings.insert(Recordings.wav("One.wav", 500, 3), null);
        String two = Recordings.insert(Recordings.wav("Two.wav", 500, 4), null);
        shadowOf(app).clearStartedServices();
        BackupService.stop(app);
        Intent stop = DriveFixture.startedService(BackupService.class);
        BackupService.start(app, false, false, one, two);
        Intent start = DriveFixture.startedService(BackupService.class);
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create();
        Thread[] worker = new Thread[1];
        // RecordController's driveService is swapped by reflection for a subclass that delivers
        // the stop command from inside the first folder lookup, which runs on the upload thread.
        Field drives = RecordController.class.getDeclaredField("driveService");
        drives.setAccessible(true);
        drives.set(RecordController.getInstance(), new RecordDriveServiceImpl() {
            @Override
            public String getDirId(Drive driveService, String dirName) throws IOException {
                // Only the first lookup acts, so the stop is delivered once and the upload thread
                // is recorded for the join below.
                if (worker[0] == null) {
                    // The user stops the backup as the first upload begins.
                    worker[0] = Thread.currentThread();
                    // The stop reaches the service, with startId 2, while the first file's upload
                    // is under way.
                    service.get().onStartCommand(stop, 0, 2);
                }
                return super.getDirId(driveService, dirName);
            }
        });
        service.withIntent(start).startCommand(0, 1);

        waitFor(() -> worker[0] != null);
        // Joining the upload thread, for up to 20 s, lets the run finish before the assertions.
        worker[0].join(20000);
        // The file in progress still completes with status 2, the second is never uploaded and
        // stays at 1, and a stopped run posts no result notification.
        assertEquals(2, model(one).getBackupStatus());
        assertEquals(1, model(two).getBackupStatus());
        assertEquals(1, DriveFixture.driveFiles(driveDir).size());
        assertNull(notifications().getNotification(3));
    }

    @Test
    public void driveErrorWithoutDetailsFailsTheFileAsOther() throws Exception {
        // A Drive answer that is not JSON, as a proxy in the way may send.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "Forbidden".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            // The irecorder.drive.rootUrl property points the app's Drive client at the refusing
            // server for this test.
            System.setProperty("irecorder.drive.rootUrl", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            String id = Recordings.insert(Recordings.wav("Memo.wav", 500, 8), null);
            DriveFixture.runStartedService(BackupService.class);

            waitFor(() -> notifications().getNotification(3) != null);
            assertEquals(3, model(id).getBackupStatus());
            // An HTTP error with no JSON details is classed as other, type 3, and the notification
            // shows the unknown-error text.
            assertEquals(3, model(id).getBackupErrorType());
            assertEquals(app.getString(R.string.notify_backup_unknown_error), DriveFixture.text(notifications().getNotification(3), R.id.tv_content));
        } finally {
            // The server is stopped in finally so that a failed assertion does not leave the port
            // bound.
            refusing.stop(0);
        }
    }

    @Test
    public void recordingGoneBeforeItsUploadFailsAsOther() throws Exception {
        File memo = Recordings.wav("Memo.wav", 500, 7);
        String id = Recordings.insert(memo, null);
        // The row stays while its file is deleted, so the upload finds nothing to read.
        assertTrue(memo.delete());
        DriveFixture.runStartedService(BackupService.class);

        waitFor(() -> notifications().getNotification(3) != null);
        assertEquals(3, model(id).getBackupStatus());
        // A missing local file is classed as other, type 3, not as a network error.
        assertEquals(3, model(id).getBackupErrorType());
        assertEquals(app.getString(R.string.notify_backup_unknown_error), DriveFixture.text(notifications().getNotification(3), R.id.tv_content));
    }
}
