/*
 * Robolectric tests of the AppReceive broadcast receiver, which turns notification actions into
 * activity starts. The receive helper sends the action the way a notification's PendingIntent
 * does, runs the main looper and returns the activity intent that was started. With no recording
 * running, each action opens its own screen with the "from" and "type" extras. While a recording
 * runs, every action leads back to the recording screen.
 */
package com.smart.irecorder.controller.receiver;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.smart.irecorder.view.activity.BackUpRestoreActivity;
import com.smart.irecorder.view.activity.RecordListActivity;
import com.smart.irecorder.view.activity.RecordingRecognizeActivity;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppReceiveTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Stops any recording and waits for IDLE, so a recording from one test cannot change where
        // the next test's actions go.
        RecordManager.getInstance().stop(false);
        waitFor(() -> RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE);
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        // The "from" and "type" extras must be passed through unchanged to the screen that opens.
        Intent list = receive(AppReceive.RECEIVE_GO_LIST, "notification_backup", "fail");
        assertEquals(RecordListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("notification_backup", list.getStringExtra("from"));
        assertEquals("fail", list.getStringExtra("type"));
        // Compared as a whole, so the intent must carry FLAG_ACTIVITY_NEW_TASK and no other flag,
        // since it is started from a receiver.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, list.getFlags());

        Intent backup = receive(AppReceive.RECEIVE_GO_BACKUP_AND_RESTORE, "notification_restore", "done");
        assertEquals(BackUpRestoreActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals("notification_restore", backup.getStringExtra("from"));
    }

    @Test
    public void whileARecordingRunsActionsReturnToIt() {
        // Waits for RECORDING because the start is asynchronous and the receiver decides by this
        // state.
        RecordManager.getInstance().start(true);
        waitFor(() -> RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING);

        Intent record = receive(AppReceive.RECEIVE_GO_RECORD, "notification_record", null);
        assertEquals(RecordingRecognizeActivity.class.getName(), record.getComponent().getClassName());
        // The record action itself gets no isOther flag.
        assertFalse(record.hasExtra("isOther"));

        Intent intent = receive(AppReceive.RECEIVE_GO_LIST, "notification_backup", "done");
        assertEquals(RecordingRecognizeActivity.class.getName(), intent.getComponent().getClassName());
        // Any other action while recording opens the recording screen with isOther true and keeps
        // its own "from".
        assertTrue(intent.getBooleanExtra("isOther", false));
        assertEquals("notification_backup", intent.getStringExtra("from"));
    }

    /**
     * Sends the action as a notification's PendingIntent does and returns the screen it opens.
     */
    private Intent receive(String action, String from, String type) {
        // The explicit component sends the broadcast to AppReceive alone. A null type still puts a
        // "type" extra holding null.
        app.sendBroadcast(new Intent(app, AppReceive.class).setAction(action).putExtra("from", from).putExtra("type", type));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the receiver started no activity.
        return shadowOf(app).getNextStartedActivity();
    }
}
