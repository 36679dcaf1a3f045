/*
 * Reads Pro status from the billing library, keeps the free-transcription meter in preferences and
 * checks the signed-in account's Drive scopes. The meter is two counters, used time and use count,
 * changed only by the synchronized methods below, so concurrent charges and refunds do not lose
 * updates.
 */
package com.smart.irecorder.common;

import android.content.Context;

import com.amber.lib.billing.BillingManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

/**
 * Pro state, the free transcription allowance and what the signed-in account may do with Drive.
 */
public class AuthUtils {
    /**
     * Free users get 15 minutes of transcription in all.
     */
    private static final long FREE_TRANSCRIBE_TIME = 15 * 60 * 1000L;

    /**
     * Pro only while the billing service holds a completed purchase.
     */
    public static boolean isPro() {
        // Any purchase in PURCHASED state counts; pending purchases and an empty list give false.
        for (Purchase purchase : BillingManager.getInstance().getPurchases()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Milliseconds of free transcription left. Negative once a charge went past the allowance;
     * callers show that as zero.
     */
    public static long freeTranscribeTime() {
        // Worked: 15 minutes is 900000 ms; after 600000 ms used this returns 300000, and after
        // 1200000 ms used it returns -300000.
        return FREE_TRANSCRIBE_TIME - SPUtils.getInstance().getLong("use_transcribe_time", 0);
    }

    /**
     * Charges one transcription of the given length.
     */
    public static synchronized void useTranscribeTime(long time) {
        // Each key is read, added to and written back; synchronizing on the class together with
        // addTranscribeTime means two charges cannot both read the same old total.
        SPUtils.getInstance().put("use_transcribe_time", SPUtils.getInstance().getLong("use_transcribe_time", 0) + time);
        SPUtils.getInstance().put("use_transcribe_count", SPUtils.getInstance().getInt("use_transcribe_count", 0) + 1);
    }

    /**
     * Gives back the time of a charged transcription that produced nothing. The use count stays.
     */
    public static synchronized void addTranscribeTime(long time) {
        SPUtils.getInstance().put("use_transcribe_time", SPUtils.getInstance().getLong("use_transcribe_time", 0) - time);
    }

    /**
     * Signed in and the Drive file scope granted.
     */
    public static boolean canBackup(Context context) {
        return hasScope(context, Scopes.DRIVE_FILE);
    }

    /**
     * Auto backup is a Pro feature and can be switched off in the backup screen.
     */
    public static boolean canAutoBackup(Context context) {
        // The switch counts as on when the key was never written.
        return isPro() && canBackup(context) && SPUtils.getInstance().getBoolean("open_auto_backup", true);
    }

    /**
     * The account still holds the full Drive scope of earlier versions.
     */
    public static boolean hasDriveFullScope(Context context) {
        return hasScope(context, Scopes.DRIVE_FULL);
    }

    private static boolean hasScope(Context context, String scope) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // With no signed-in account the result is false, and no permission check is made.
        return account != null && GoogleSignIn.hasPermissions(account, new Scope(scope));
    }
}
