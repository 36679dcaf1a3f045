/*
 * Exercises the recordings list under Robolectric. Recordings come either from the real normal
 * recording screen with a synthetic AudioRecord source or from the Recordings helper. Every list
 * is opened through open(), which first destroys the one opened before, so only one list is alive
 * at a time. The tests check row order and fields, the empty view, the pro banner that depends on
 * how many times the list has been opened, the ad row, play counting from the detail screen's
 * results and the survey dialog, the effect of a pro purchase, the auto-backup error bar and its
 * retry, and notification clearing when the list is reached through AppReceive.
 */
package com.smart.irecorder.view.activity;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.amber.lib.billing.BillingManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.smart.irecorder.R;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.drive.BackupService;
import com.smart.irecorder.controller.receiver.AppReceive;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;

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

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * tearDown stops RecordManager and waits for IDLE, so a recording left running by one test cannot
 * carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list currently open, if any. close() tears it down before another is built.
     */
    private ActivityController<RecordListActivity> opened;

    @Before
    public void setUp() throws Exception {
        Recordings.freshDatabase();
    }

    @After
    public void tearDown() {
        RecordManager.getInstance().stop(false);
        waitFor(() -> RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE);
    }

    @Test
    public void listsRecordingsMadeInTheAppAndFilesDroppedIntoTheFolder() throws Exception {
        int[] sample = {0};
        // Each read returns at most 640 bytes of a changing byte ramp, so the recorder receives
        // non-silent data in small chunks.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                int n = Math.min(size, 640);
                for (int i = 0; i < n; i++) {
                    audioData[offset + i] = (byte) (sample[0]++ * 7);
                }
                return n;
            }
        });
        // Both recordings go through the real recording screen. The second one is newer, so it is
        // listed first.
        String first = record();
        String second = record();
        File dropped = Recordings.wav("Interview.wav", 3000, 5);
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        // The dropped file's modification time is what the row shows as its creation time.
        assertTrue(dropped.setLastModified(format.parse("2021.03.04 05:06:07").getTime()));

        RecordListActivity list = open(new Intent(app, RecordListActivity.class).putExtra("from", "main"));
        RecyclerView rv = list.findViewById(R.id.rv_list);
        // the folder was read on opening; a free user gets the ad row (no fill) before the recordings
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        // Rows only become children once the RecyclerView is measured and laid out.
        layout(rv);
        assertEquals(0, ((ViewGroup) rv.getChildAt(0).findViewById(R.id.native_ad_group)).getChildCount());
        // newest first
        assertEquals(name(second), text(rv.getChildAt(1), R.id.tv_record_name));
        assertEquals(name(first), text(rv.getChildAt(2), R.id.tv_record_name));
        View row = rv.getChildAt(3);
        assertEquals("Interview.wav", text(row, R.id.tv_record_name));
        assertEquals("2021.03.04 05:06:07", text(row, R.id.tv_record_create_time));
        assertEquals("00:00:03", text(row, R.id.tv_record_length));
        // A recording stored without a transcript has its transcribe marker hidden; compare the
        // empty-transcript row later, where it shows.
        assertEquals(View.GONE, row.findViewById(R.id.tv_transcribe).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_try_pro).getVisibility());

        row.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        // The row opens the detail screen for a result and passes the recording's id in the "id"
        // extra.
        assertEquals(4097, detail.requestCode);
        assertEquals(RecordDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("Interview.wav", name(detail.intent.getStringExtra("id")));
    }

    /**
     * Covers the empty list, the banner across five openings, play counting up to the survey, and
     * a pro user on an opening that would otherwise show the banner.
     */
    @Test
    public void emptyViewProBannerAdRowAndQuestionnaireFollowTheirRules() throws Exception {
        RecordListActivity empty = open(new Intent(app, RecordListActivity.class).putExtra("from", "main"));
        waitFor(() -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.rv_list).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.ll_try_pro).getVisibility());
        // Closing here matters because open() counts on only one live list.
        close();

        // an empty transcript counts as transcribed (state 4)
        Recordings.insert(Recordings.wav("Memo.wav", 1000, 3), Collections.emptyList());
        // Two items: the ad row and Memo.wav.
        List<Integer> banner = new ArrayList<>();
        RecordListActivity list = null;
        for (int i = 0; i < 5; i++) {
            list = open(new Intent(app, RecordListActivity.class).putExtra("from", "main"));
            RecyclerView rv = list.findViewById(R.id.rv_list);
            waitFor(() -> rv.getAdapter().getItemCount() == 2);
            banner.add(list.findViewById(R.id.ll_try_pro).getVisibility());
        }
        // the empty opening was not counted: 1st, 3rd and 5th opening with recordings
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE), banner);
        RecyclerView rv = list.findViewById(R.id.rv_list);
        layout(rv);
        View row = rv.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_transcribe).getVisibility());

        // plays are counted from the detail screen's RESULT_OK; the second one asks for the survey
        play(list, row, Activity.RESULT_CANCELED);
        // Only RESULT_OK counts: after one cancelled play and one OK play there is still no
        // dialog.
        play(list, row, Activity.RESULT_OK);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        play(list, row, Activity.RESULT_OK);
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        survey.findViewById(R.id.btn_go).performClick();
        assertEquals(list.getString(R.string.requestionnaire_url), shadowOf(list).getNextStartedActivity().getDataString());
        assertFalse(survey.isShowing());
        // Later plays show no new dialog once the survey has been answered.
        play(list, row, Activity.RESULT_OK);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Pro users get neither the ad row nor the banner, even on a 5th opening
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_year_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        // The count is set to 4 so this opening would be the 5th, one on which a free user sees
        // the banner. A single item means the ad row is gone too.
        SPUtils.getInstance().put("open_list_count", 4);
        RecordListActivity pro = open(new Intent(app, RecordListActivity.class).putExtra("from", "main"));
        RecyclerView proRv = pro.findViewById(R.id.rv_list);
        waitFor(() -> proRv.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, pro.findViewById(R.id.ll_try_pro).getVisibility());
    }

    /**
     * Sets up a pro, signed-in user with three recordings in mixed backup states and two posted
     * notifications, then reaches the list through AppReceive and checks the error bar, its retry
     * and which notifications get cleared.
     */
    @Test
    public void autoBackupErrorBarRetriesTheFailedIdsAndNotificationsAreCleared() throws Exception {
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_year_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        // The Drive file scope is granted along with email and profile.
        GoogleSignIn.signIn(app, "user@example.com", new Scope(Scopes.EMAIL), new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.PROFILE));
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            File file = Recordings.wav("take" + i + ".wav", 500, i + 1);
            // Modification times one second apart fix the list order: take2, take1, take0.
            assertTrue(file.setLastModified(1600000000000L + i * 1000));
            ids[i] = Recordings.insert(file, null);
        }
        // Backup states are written on the worker thread: take0 backed up with a remote id, take1
        // and take2 failed with different error texts.
        Recordings.onWorker(() -> {
            RecordController.getInstance().updateBackup(ids[0], 2, 0, null, "drive0", "take0.wav");
            RecordController.getInstance().updateBackup(ids[1], 3, 1, "timeout", null, null);
            RecordController.getInstance().updateBackup(ids[2], 3, 2, "quota", null, null);
            return null;
        });
        NotificationManagerCompat notifications = NotificationManagerCompat.from(app);
        // One notification posted under ids 3 and 5; the backup route is expected to clear 3 and
        // the restore route 5.
        Notification notice = new NotificationCompat.Builder(app, app.getString(R.string.notify_id_message))
                .setSmallIcon(R.mipmap.ic_launcher).build();
        notifications.notify(3, notice);
        notifications.notify(5, notice);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // a tap on the backup notification reaches the list through AppReceive
        RecordListActivity list = open(fromNotification("notification_backup"));
        View bar = list.findViewById(R.id.ll__error);
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(manager).getNotification(3));
        assertNotNull(shadowOf(manager).getNotification(5));
        // newest first: take2 (storage), take1 (network), take0 (backed up); the last failure names the error
        assertEquals(list.getString(R.string.list_banner_error_net), text(list.getWindow().getDecorView(), R.id.tv_error));
        RecyclerView rv = list.findViewById(R.id.rv_list);
        layout(rv);
        assertEquals(R.drawable.item_backup_error, icon(rv.getChildAt(0)));
        assertEquals(R.drawable.item_backup_success, icon(rv.getChildAt(2)));

        // Empties the queue of services started while the recordings were stored, so the next
        // started service is the retry.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop the services started while storing the recordings
        }
        list.findViewById(R.id.btn_error).performClick();
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), retry.getComponent().getClassName());
        // The retry carries only the failed ids, newest first, and is marked as a retry.
        assertArrayEquals(new String[]{ids[2], ids[1]}, retry.getStringArrayExtra("ids"));
        assertTrue(retry.getBooleanExtra("is_retry", false));

        // with auto backup switched off the bar stays hidden; the restore notification is cleared
        SPUtils.getInstance().put("open_auto_backup", false);
        // Three items with no ad row, since the user is still pro.
        RecordListActivity restored = open(fromNotification("notification_restore"));
        RecyclerView restoredRv = restored.findViewById(R.id.rv_list);
        waitFor(() -> restoredRv.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, restored.findViewById(R.id.ll__error).getVisibility());
        assertNull(shadowOf(manager).getNotification(5));
    }

    /**
     * Calls AppReceive directly with the go-to-list action and returns the activity intent it
     * starts, so the list is opened with exactly the extras the receiver sets.
     */
    private Intent fromNotification(String from) {
        new AppReceive().onReceive(app, new Intent(AppReceive.RECEIVE_GO_LIST).putExtra("from", from).putExtra("type", "fail"));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Closes the list opened before, as leaving it would, and opens a new one.
     */
    private RecordListActivity open(Intent intent) {
        // setup() carries the new list through create, start and resume.
        close();
        opened = Robolectric.buildActivity(RecordListActivity.class, intent).setup();
        return opened.get();
    }

    private void close() {
        if (opened != null) {
            // Takes the old list through the full teardown, as leaving it would.
            opened.pause().stop().destroy();
            opened = null;
        }
    }

    /**
     * Taps the row, answers the detail screen's request with the given result code and idles the
     * main looper so the list handles the result before returning.
     */
    private static void play(RecordListActivity list, View row, int result) {
        row.performClick();
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(detail.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(View row) {
        // Reads back which drawable resource the backup icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_backup)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the normal recording screen, lets it record a moment and saves; returns the id the
     * screen hands to the detail screen.
     */
    private String record() {
        // The screen requests RECORD_AUDIO on setup. The permission is granted on the application,
        // and then the grant result is delivered to the screen.
        ActivityController<RecordingNormalActivity> controller = Robolectric.buildActivity(RecordingNormalActivity.class).setup();
        RecordingNormalActivity screen = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Drops the activity started during setup, so the next one read is the one started after
        // saving.
        shadowOf(screen).getNextStartedActivity();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Records for at least 300 ms so the saved file has content.
        waitFor(() -> RecordManager.getInstance().getRecordDuration() >= 300);
        screen.findViewById(R.id.btn_save).performClick();
        // Saving finishes asynchronously; each poll idles the looper 100 ms until the screen has
        // started its next activity.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        String id = shadowOf(screen).getNextStartedActivity().getStringExtra("id");
        controller.pause().stop().destroy();
        return id;
    }

    private static void layout(RecyclerView rv) {
        // A fixed 1080 by 1920 size so that all rows in these tests fit on screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    private static String name(String id) throws Exception {
        // getModelById is read on the worker, like the other database reads in these tests.
        return Recordings.onWorker(() -> RecordController.getInstance().getModelById(id)).getName();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
