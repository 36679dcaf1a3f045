/*
 * Drives BackUpRestoreActivity through sign-in and log-out, the Go Pro redirects a free user
 * meets, and the auto-backup switch of a Pro user. Each test starts after
 * DriveFixture.freshInstall, sets sign-in and Pro state through DriveFixture, and opens the screen
 * with open. It then clicks views and reads what the screen starts or shows.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.smart.irecorder.R;
import com.smart.irecorder.controller.drive.BackupService;
import com.smart.irecorder.controller.drive.DriveFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackUpRestoreActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DriveFixture.freshInstall();
    }

    @Test
    public void signInShowsTheAccountAndLogOutAfterConfirmSignsOut() {
        BackUpRestoreActivity screen = open();
        TextView status = screen.findViewById(R.id.tv_google_status);
        TextView sign = screen.findViewById(R.id.tv_sign);
        assertEquals(app.getString(R.string.please_sign_in), status.getText().toString());

        sign.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.getAction());
        // The account is recorded before the result is delivered, so it is there when the screen
        // handles the sign-in result.
        DriveFixture.signIn();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertEquals(DriveFixture.EMAIL, status.getText().toString());
        assertEquals(app.getString(R.string.log_out), sign.getText().toString());

        sign.performClick();
        // Log-out goes through a confirmation dialog, and the test presses that dialog's OK
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok).performClick();
        // Running the main looper lets work posted after the confirm finish before the account and
        // labels are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertEquals(app.getString(R.string.please_sign_in), status.getText().toString());
        assertEquals(app.getString(R.string.sign_in), sign.getText().toString());
    }

    @Test
    public void freeUserIsSentToGoProFromRestoreAndAutoBackup() {
        DriveFixture.signIn();
        BackUpRestoreActivity screen = open();
        // A free user gets no auto-backup switch, but the row around it still reacts to clicks and
        // leads to Go Pro below.
        assertEquals(View.GONE, screen.findViewById(R.id.switch_auto_backup).getVisibility());

        screen.findViewById(R.id.ll_restore).performClick();
        Intent goPro = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        // The from extra tells GoProActivity which entry point sent the user: backup_restore here,
        // and backup_auto for the auto-backup row.
        assertEquals("backup_restore", goPro.getStringExtra("from"));
        screen.findViewById(R.id.auto_view_google_login).performClick();
        assertEquals("backup_auto", shadowOf(screen).getNextStartedActivity().getStringExtra("from"));
    }

    @Test
    public void proUserTurningAutoBackupOnBacksUpWhatIsPending() throws Exception {
        DriveFixture.signIn();
        DriveFixture.makePro();
        BackUpRestoreActivity screen = open();
        SwitchCompat autoBackup = screen.findViewById(R.id.switch_auto_backup);
        // For a signed-in Pro user the switch starts checked. It is turned off first, so that
        // turning it on again can be seen to start a backup.
        assertTrue(autoBackup.isChecked());

        autoBackup.performClick();
        assertFalse(autoBackup.isChecked());
        File pending = Recordings.wav("Memo.wav", 500, 7);
        String id = Recordings.insert(pending, null);
        // With auto backup off, inserting a recording leaves its backup status at 0.
        assertEquals(0, DriveFixture.model(id).getBackupStatus());

        autoBackup.performClick();
        Intent backup = DriveFixture.startedService(BackupService.class);
        // Turning the switch back on starts BackupService with exactly the pending recording's id
        // in its ids array.
        assertArrayEquals(new String[]{id}, backup.getStringArrayExtra("ids"));
    }

    private BackUpRestoreActivity open() {
        // setup runs the activity through create, start and resume, and the from extra marks it as
        // opened from the drawer.
        return Robolectric.buildActivity(BackUpRestoreActivity.class,
                new Intent(app, BackUpRestoreActivity.class).putExtra("from", "drawer")).setup().get();
    }
}
