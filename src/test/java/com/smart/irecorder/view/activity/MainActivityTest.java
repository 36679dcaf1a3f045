/*
 * Checks what MainActivity does when it opens and when its buttons are used. This covers the
 * drawer with account and Pro state, and the choice between plain and transcribed recording behind
 * the microphone permission. It also covers the free-time limit, one-time reminder dialogs, and a
 * recording that is already running when the screen opens. Each test begins from
 * Recordings.freshDatabase and opens the screen through open, which keeps the controller so a test
 * can pause, restart or destroy it. Small helpers click a view and name the activity it started,
 * answer the microphone request, read a TextView's text, or wait for a dialog with a given title.
 */
package com.smart.irecorder.view.activity;

import static com.smart.irecorder.view.activity.Recordings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.amber.lib.billing.BillingManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.SPUtils;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void freshDatabase() throws Exception {
        Recordings.freshDatabase();
    }

    /** Opens Main with the intent the splash sends. */
    private MainActivity open() {
        // setup runs create, start and resume, and the controller is kept in the field for the
        // lifecycle steps that tests take later.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // Idling runs whatever start-up posted to the main looper before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String opened(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        // If the click started nothing, getNextStartedActivity returns null and this line throws,
        // which fails the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Start asks for the microphone; the person answers. */
    private static void start(MainActivity main, boolean grant) {
        main.findViewById(R.id.btn_start).performClick();
        SplashActivityTest.answerMicrophone(main, grant);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The shown dialog with this title (some come from a background check). */
    private static Dialog dialogTitled(String title) {
        Dialog[] found = new Dialog[1];
        // Dialogs raised by background work can appear late, so the search repeats until a match
        // shows. When several dialogs match, the last one in the shown list wins.
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Dialogs without a title view are skipped.
                View view = dialog.findViewById(R.id.tv_dialog_title);
                if (view != null && title.equals(text(view))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void drawerShowsTheAccountAndProStateAndOpensItsScreens() throws Exception {
        MainActivity main = open();
        main.findViewById(R.id.btn_back).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames; drawing the window lets the drawer slide in
        View window = main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Each pass draws one frame and advances the looper by 50 ms, so 20 passes give the drawer
        // up to one second to open.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(Gravity.START); i++) {
            window.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Sign in with Google", text(main.findViewById(R.id.nav_user_name)));
        assertEquals(View.GONE, main.findViewById(R.id.menu_pro_membership).getVisibility());
        assertEquals(BackUpRestoreActivity.class.getName(), opened(main, R.id.menu_backup));
        assertEquals(SettingActivity.class.getName(), opened(main, R.id.menu_setting));
        assertEquals(GoProActivity.class.getName(), opened(main, R.id.menu_go_pro));
        assertEquals(FeedbackActivity.class.getName(), opened(main, R.id.menu_feedback));
        assertEquals(GoProActivity.class.getName(), opened(main, R.id.btn_right));
        assertEquals(RecordListActivity.class.getName(), opened(main, R.id.btn_right2));

        // signing in from the drawer
        main.findViewById(R.id.nav_user_name).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        // The account, with email, Drive-file and profile scopes, is signed in before the result
        // comes back, so Main finds it when handling the result.
        GoogleSignIn.signIn(main, "user@example.com", new Scope(Scopes.EMAIL), new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.PROFILE));
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals("user@example.com", text(main.findViewById(R.id.nav_user_name)));
        // Once signed in, the name row opens backup and restore instead of starting sign-in.
        assertEquals(BackUpRestoreActivity.class.getName(), opened(main, R.id.nav_user_name));

        // a purchase in go Pro brings Main back with "new_pro"
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_year_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        // Main is stopped first, so the new_pro intent arrives the way it would for a stopped
        // screen that is being reused.
        controller.pause().stop();
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("from", "new_pro"));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog newPro = ShadowDialog.getLatestDialog();
        assertTrue(newPro.isShowing());
        newPro.findViewById(R.id.btn_go_backup).performClick();
        assertFalse(newPro.isShowing());
        // With the purchase recorded, the Pro state hides the Go Pro entries and the free-time
        // quota.
        assertEquals(View.GONE, main.findViewById(R.id.btn_right).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_go_pro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_transcribe_time_quota).getVisibility());
        assertEquals(ProMembershipActivity.class.getName(), opened(main, R.id.menu_pro_membership));
    }

    @Test
    public void chosenTypeOpensItsRecordingScreenOnceTheMicrophoneIsGranted() {
        MainActivity main = open();
        start(main, true);
        assertEquals(RecordingNormalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.rb_transcript).performClick();
        start(main, true);
        // a free user's first transcription explains the free time first
        Dialog explainer = ShadowDialog.getLatestDialog();
        assertEquals("Free users can transcribe 15 minutes of recordings. Go Pro for unlimited transcription.",
                text(explainer.findViewById(R.id.tv_content)));
        // While the explainer is up, nothing has been started; pressing Got it is what opens the
        // recognising screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        explainer.findViewById(R.id.btn_got_it).performClick();
        assertEquals(RecordingRecognizeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        start(main, true);
        // The latest dialog is still the first explainer, so a second start shows no explainer and
        // goes straight on.
        assertSame(explainer, ShadowDialog.getLatestDialog());
        assertEquals(RecordingRecognizeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeUserWithTheTimeUsedUpIsOfferedGoPro() {
        // 20 minutes is 1,200,000 ms, more than the 15 free minutes, and both labels show 00:00:00
        // rather than a negative time.
        AuthUtils.useTranscribeTime(20 * 60 * 1000L);
        // Setting this flag to false skips the first-transcription explainer, so the start goes
        // straight to the time check.
        SPUtils.getInstance().put("first_transcription_click", false);
        MainActivity main = open();
        assertEquals("00:00:00", text(main.findViewById(R.id.tv_transcribe_time)));
        assertEquals("Free transcription time left: 00:00:00", text(main.findViewById(R.id.tv_transcribe_time_quota)));

        main.findViewById(R.id.rb_transcript).performClick();
        start(main, true);
        // With no time left, nothing starts and the upsell dialog appears instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell.isShowing());
        upsell.findViewById(R.id.btn_gopro).performClick();
        Intent goPro = shadowOf(main).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        // The from extra names this dialog as the way into Go Pro.
        assertEquals("main_transcribe_dialog", goPro.getStringExtra("from"));
    }

    @Test
    public void storedFlagsBringUpTheNotificationAndReAuthoriseDialogsOnce() throws Exception {
        SPUtils.getInstance().put("is_first_backup", false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // an account from before the Drive folder change
        GoogleSignIn.signIn(app, "user@example.com", new Scope(Scopes.EMAIL), new Scope(Scopes.DRIVE_FULL));
        MainActivity main = open();
        // The dialogs are found by title because they can come up in either order and after
        // start-up has finished.
        Dialog notify = dialogTitled("Turn on notifications");
        notify.findViewById(R.id.tv_dialog_ok).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        Dialog reAuthorise = dialogTitled("Sign in again");
        reAuthorise.findViewById(R.id.tv_dialog_ok).performClick();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Counts the dialogs shown so far, then destroys Main and opens a fresh one. An unchanged
        // count shows that neither reminder comes back once it has been answered.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedMicrophoneOffersTheAppSettingsOnlyWhenItCannotBeAskedAgain() {
        MainActivity main = open();
        // With the rationale flag true, the permission can still be asked for again, so a refusal
        // shows no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        start(main, false);
        assertNull(ShadowDialog.getLatestDialog());

        // With the flag false, the request can no longer be shown, so a refusal brings up the
        // microphone dialog that leads to the app settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        start(main, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Microphone permission", text(dialog.findViewById(R.id.tv_dialog_title)));
        dialog.findViewById(R.id.tv_dialog_ok).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package through a package: data URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void runningTakeBringsUpTheRecordingScreenAndGoesOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read sleeps 20 ms and hands back up to 640 bytes, so at most 32,000 bytes a second,
        // and the recorder keeps getting audio without a device. An interrupt ends the read with 0
        // bytes.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return Math.min(size, 640);
            }
        });
        RecordManager manager = RecordManager.getInstance();
        // The recorder is started before Main opens, so Main finds a take already running and
        // opens the recording screen for it.
        manager.start(false);
        try {
            MainActivity main = open();
            Intent recording = shadowOf(main).getNextStartedActivity();
            assertEquals(RecordingNormalActivity.class.getName(), recording.getComponent().getClassName());
            ActivityController<RecordingNormalActivity> screen = Robolectric.buildActivity(RecordingNormalActivity.class, recording).setup();
            // the system answers a request for a permission already granted at once
            if (shadowOf(screen.get()).peekNextStartedActivity() != null) {
                SplashActivityTest.answerMicrophone(screen.get(), true);
            }
            long duration = manager.getRecordDuration();
            // Waits until the recorded duration has moved more than 100 past its value when the
            // screen opened, which shows the take continued.
            waitFor(() -> manager.getRecordDuration() > duration + 100);
            assertEquals(RecordState.RECORDING, manager.getState());
            screen.pause().stop().destroy();
        } finally {
            // Stopping and waiting for IDLE, even when an assertion failed, keeps a running
            // recorder from carrying into the next test.
            manager.stop(false);
            waitFor(() -> manager.getState() == RecordState.IDLE);
        }
    }
}
