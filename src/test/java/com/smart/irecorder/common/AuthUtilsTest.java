/*
 * Exercises the app's entitlement rules under Robolectric. The first test covers the transcription
 * time budget: charging, refunding, and the statistics kept in SPUtils. The second test steps one
 * user through Drive sign-in scopes, a pending and then a completed subscription purchase, and the
 * auto-backup setting. It uses each step to check whether inserting a recording starts
 * BackupService. Recordings are inserted through RecordController on a worker thread, and each
 * check looks at and then clears the services Robolectric recorded as started.
 */
package com.smart.irecorder.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amber.lib.billing.BillingManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.drive.BackupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilsTest {
    private static final long MINUTE = 60 * 1000L;

    @Test
    public void freeTimeIsChargedRefundedAndMayGoNegative() {
        // Free time starts at 15 minutes; two 10-minute charges give 15 − 20 = −5 minutes, so the
        // balance is allowed to go below zero.
        assertEquals(15 * MINUTE, AuthUtils.freeTranscribeTime());
        AuthUtils.useTranscribeTime(10 * MINUTE);
        AuthUtils.useTranscribeTime(10 * MINUTE);
        assertEquals(-5 * MINUTE, AuthUtils.freeTranscribeTime());
        // a transcription that failed gives its time back
        AuthUtils.addTranscribeTime(10 * MINUTE);
        assertEquals(5 * MINUTE, AuthUtils.freeTranscribeTime());
        // what the purchase statistics report
        assertEquals(10 * MINUTE, SPUtils.getInstance().getLong("use_transcribe_time"));
        assertEquals(2, SPUtils.getInstance().getInt("use_transcribe_count", 0));
    }

    @Test
    public void newRecordingIsAutoBackedUpOnlyForProWithDriveAndTheSettingOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Backup needs a signed-in account with the Drive file scope: email and profile alone are
        // not enough, and the file scope alone does not count as full Drive scope.
        assertFalse(AuthUtils.canBackup(app));
        GoogleSignIn.signIn(app, "someone@example.com", new Scope(Scopes.EMAIL), new Scope(Scopes.PROFILE));
        assertFalse(AuthUtils.canBackup(app));
        GoogleSignIn.signIn(app, "someone@example.com", new Scope(Scopes.EMAIL), new Scope(Scopes.DRIVE_FILE));
        assertTrue(AuthUtils.canBackup(app));
        assertFalse(AuthUtils.hasDriveFullScope(app));

        // free user: the recording is kept but not sent
        insertRecording(app, "free.m4a", "free take");
        // The user is not Pro yet, so the insert must not start BackupService even though Drive
        // access is in place.
        assertFalse(startedBackup(app));

        // In the purchase JSON, purchaseState 4 is a pending payment and 0 a completed one; only
        // the completed yearly subscription makes isPro true.
        BillingManager.getInstance().recordPurchase(new Purchase("{\"productId\":\"sub_1_month_s\",\"purchaseState\":4}", ""));
        assertFalse("a pending payment is not Pro", AuthUtils.isPro());
        BillingManager.getInstance().recordPurchase(new Purchase("{\"productId\":\"sub_1_year_s\",\"purchaseState\":0}", ""));
        assertTrue(AuthUtils.isPro());
        insertRecording(app, "pro.m4a", "pro take");
        assertTrue(startedBackup(app));

        // Turning open_auto_backup off vetoes auto-backup even for a Pro user who has Drive
        // access.
        SPUtils.getInstance().put("open_auto_backup", false);
        assertFalse(AuthUtils.canAutoBackup(app));
    }

    private static void insertRecording(Application app, String name, String content) throws Exception {
        // The file goes into the app's record folder first, so the model built from its path
        // points at real content.
        File file = new File(FileUtils.getRecordDir(app, "record"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        // the database refuses the main thread
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the insert has finished and rethrows any failure from it, so the
            // row exists when the caller checks the started services.
            worker.submit(() -> RecordController.getInstance().insertOrUpdateModel(file.getPath(), true, null)).get();
        } finally {
            worker.shutdown();
        }
    }

    private static boolean startedBackup(Application app) {
        boolean started = false;
        // Only the component class is compared, so any BackupService start counts, whatever its
        // extras.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            started |= BackupService.class.getName().equals(intent.getComponent().getClassName());
        }
        // Clearing the list lets the next check see only services started after this one.
        shadowOf(app).clearStartedServices();
        return started;
    }
}
