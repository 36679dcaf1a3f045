/*
 * Robolectric tests of RestoreService against the Drive replacement. setUp gives every test a
 * signed-in Pro user and an empty app, with Drive serving a temporary folder. The first test backs
 * up two recordings through BackupService, wipes the app, restores from the backup screen and
 * compares files, rows and notifications. The others cover failure and retry from the result
 * notification, and a sticky restart with no intent. Notification 5 carries the result and 4 is
 * the foreground progress notification.
 */
package com.smart.irecorder.controller.drive;

import static com.smart.irecorder.controller.drive.DriveFixture.model;
import static com.smart.irecorder.controller.drive.DriveFixture.notifications;
import static com.smart.irecorder.view.activity.Recordings.onWorker;
import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.drive.standin.DriveStandInServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.smart.irecorder.R;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.activity.BackUpRestoreActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File driveDir;
    private DriveStandInServer drive;
    /**
     * Kept in a field so tearDown can destroy a service a test left running.
     */
    private ServiceController<RestoreService> restore;

    @Before
    public void setUp() throws Exception {
        driveDir = temp.newFolder("drive");
        // Also wipes the database and recording folders, so each test starts empty.
        drive = DriveFixture.proUserWithDrive(driveDir);
    }

    @After
    public void tearDown() {
        // Stays null in any test that never starts the restore service.
        if (restore != null) {
            restore.destroy();
        }
        DriveFixture.stopDrive(drive);
    }

    @Test
    public void backedUpRecordingsComeBackOnAFreshInstall() throws Exception {
        File meeting = Recordings.wav("Meeting.wav", 1000, 3);
        String meetingId = Recordings.insert(meeting, null);
        // Inserting the first recording makes the app ask for a BackupService start; that start is
        // run here.
        ServiceController<BackupService> backup = DriveFixture.runStartedService(BackupService.class);
        File lecture = Recordings.wav("Lecture.wav", 1500, 5);
        List<VoskFinalResult> transcript = new Gson().fromJson("[{\"text\":\"hello\",\"result\":[]}]",
                new TypeToken<List<VoskFinalResult>>() {}.getType());
        // Inserted with a transcript so a transcript file also has to be backed up and restored.
        String lectureId = onWorker(() -> RecordController.getInstance().insertOrUpdateModel(lecture.getPath(), false, transcript));
        // The second backup request reaches the same running service as start id 2, as the system
        // would deliver a start to a live service.
        backup.withIntent(DriveFixture.startedService(BackupService.class)).startCommand(0, 2);
        // Status 2 is the value both rows must reach before anything is read; it is checked again
        // after the restore.
        waitFor(() -> model(meetingId).getBackupStatus() == 2 && model(lectureId).getBackupStatus() == 2);
        // Bytes, Drive id and creation time are taken now because freshInstall deletes them.
        byte[] meetingBytes = Files.readAllBytes(meeting.toPath());
        byte[] lectureBytes = Files.readAllBytes(lecture.toPath());
        byte[] transcriptBytes = Files.readAllBytes(model(lectureId).getTranscribeFile().toPath());
        String meetingDriveId = model(meetingId).getDriveId();
        long meetingCreated = model(meetingId).getCreateTime();

        DriveFixture.freshInstall();
        // Shows the wipe really removed the recording file.
        assertFalse(meeting.exists());
        BackUpRestoreActivity screen = Robolectric.buildActivity(BackUpRestoreActivity.class,
                new Intent(app, BackUpRestoreActivity.class).putExtra("from", "drawer")).setup().get();
        screen.findViewById(R.id.ll_restore).performClick();
        // The tap only asks for a start; the service runs once the fixture delivers the request.
        restore = DriveFixture.runStartedService(RestoreService.class);
        assertEquals(app.getString(R.string.toast_start_restoring), ShadowToast.getTextOfLatestToast());
        // A second tap while the service runs must not start another restore; only the toast
        // changes.
        screen.findViewById(R.id.ll_restore).performClick();
        assertEquals(app.getString(R.string.already_restoring_now), ShadowToast.getTextOfLatestToast());

        waitFor(() -> notifications().getNotification(5) != null);
        Notification done = notifications().getNotification(5);
        assertEquals(app.getString(R.string.restore_completed), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.restore_has_restored), done.extras.getString(Notification.EXTRA_TEXT));
        // The foreground notification stays on id 4 while the result is posted under id 5.
        assertEquals(4, shadowOf(restore.get()).getLastForegroundNotificationId());
        // Two recordings restored gives the progress text "2/2".
        assertEquals("2/2", DriveFixture.text(shadowOf(restore.get()).getLastForegroundNotification(), R.id.tv_progress));
        File recordDir = FileUtils.getRecordDir(app, "record");
        assertArrayEquals(meetingBytes, Files.readAllBytes(new File(recordDir, "Meeting.wav").toPath()));
        assertArrayEquals(lectureBytes, Files.readAllBytes(new File(recordDir, "Lecture.wav").toPath()));
        RecordBackupModel restoredMeeting = model(meetingId);
        assertEquals(2, restoredMeeting.getBackupStatus());
        assertEquals(meetingDriveId, restoredMeeting.getDriveId());
        assertTrue(restoredMeeting.isShowRestore());
        // The restore keeps the original creation time instead of stamping a new one.
        assertEquals(meetingCreated, restoredMeeting.getCreateTime());
        RecordBackupModel restoredLecture = model(lectureId);
        assertArrayEquals(transcriptBytes, Files.readAllBytes(restoredLecture.getTranscribeFile().toPath()));
        assertEquals(2, restoredLecture.getTranscribeState());
        assertFalse(restoredLecture.isShowTimestamp());
        assertTrue(restoredLecture.isShowRestore());
    }

    @Test
    public void retryWhileSignedOutEndsWithTheNoAuthResult() throws Exception {
        // With the server down, the first attempt fails with a network error.
        drive.stop();
        RecordController.getInstance().startRestore();
        restore = DriveFixture.runStartedService(RestoreService.class);
        waitFor(() -> notifications().getNotification(5) != null);
        Notification failed = notifications().getNotification(5);
        // Destroyed as the system would after the service stops itself, so the retry starts a new
        // instance.
        restore.destroy();
        // Signing out before the retry means the second attempt hits the missing-account path, not
        // the network.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();

        // Clicks the retry view in a layout inflated from the old notification.
        DriveFixture.view(failed, R.id.tv_retry).performClick();
        restore = DriveFixture.runStartedService(RestoreService.class);
        waitFor(() -> notifications().getNotification(5) != null);
        // With no signed-in account the text is the unknown-error string, not the network one.
        assertEquals(app.getString(R.string.restore_unknown_error), DriveFixture.text(notifications().getNotification(5), R.id.tv_content));
        assertTrue(shadowOf(restore.get()).isStoppedBySelf());
    }

    @Test
    public void systemRestartWithoutAnIntentStopsTheService() {
        // The process was killed mid-restore and the system brings the sticky service back.
        restore = Robolectric.buildService(RestoreService.class).create();
        // A null intent is what the system passes when it restarts a sticky service; the service
        // must stop itself.
        restore.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restore.get()).isStoppedBySelf());
    }

    @Test
    public void failedRestoreIsRetriedFromTheNotification() throws Exception {
        drive.stop();
        RecordController.getInstance().startRestore();
        restore = DriveFixture.runStartedService(RestoreService.class);
        waitFor(() -> notifications().getNotification(5) != null);
        Notification failed = notifications().getNotification(5);
        assertEquals(app.getString(R.string.restore_net_error), DriveFixture.text(failed, R.id.tv_content));
        // the system ends the service once it has stopped itself
        restore.destroy();
        // Once destroyed, isStart reports false, so a later retry is not treated as already
        // running.
        assertFalse(RestoreService.isStart());
        // tapping the notification opens the backup screen, which clears it
        failed.contentIntent.send();
        // Runs the posted work so the activity start can be read from the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BackUpRestoreActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(BackUpRestoreActivity.class, open).setup();
        // Setting up the backup screen removes result notification 5.
        assertNull(notifications().getNotification(5));

        // Restarted on the same folder, so the earlier backup data is still there; startDrive sets
        // the root URL again.
        drive = DriveFixture.startDrive(driveDir);
        DriveFixture.view(failed, R.id.tv_retry).performClick();
        restore = DriveFixture.runStartedService(RestoreService.class);
        waitFor(() -> notifications().getNotification(5) != null);
        assertEquals(app.getString(R.string.restore_completed),
                notifications().getNotification(5).extras.getString(Notification.EXTRA_TITLE));
    }
}
