// Stand-in for the Amber privacy library (com.amber.lib.statistical.privacy.PrivacyManager; the
// real library cannot be had). The user's answer on data collection is kept in SharedPreferences;
// the policy and terms are shown as plain dialogs with agree / refuse buttons.
package com.amber.lib.statistical.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class PrivacyManager {
    /**
     * The stand-in knows no region, so it treats every user as one whose consent is asked for.
     */
    public static final int PRIVACY_LEVEL_ASK_CONSENT = 2;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_REFUSED = 1;
    public static final int STATUS_AGREED = 2;

    private static final String PREFS = "privacy_standin";
    private static final String KEY_AGREE = "agree_data_collection";
    private static final PrivacyManager INSTANCE = new PrivacyManager();

    public interface IPrivacyDialogListener {
        void onShow();

        void onDismissed(int level, int status);
    }

    private PrivacyManager() {
    }

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    public int getPrivacyLevel(Context context) {
        return PRIVACY_LEVEL_ASK_CONSENT;
    }

    /** True only after the user has answered no; no answer yet is not a refusal. */
    public boolean isUserRefusedAuthorizeDataCollection(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(KEY_AGREE) && !prefs.getBoolean(KEY_AGREE, false);
    }

    public void setUserAgreeAuthorizeDataCollection(Context context, boolean agree) {
        prefs(context).edit().putBoolean(KEY_AGREE, agree).apply();
    }

    /** The privacy policy; agreeing or refusing records the answer on data collection. */
    public void showDescOfPrivacyDialog(Context context, IPrivacyDialogListener listener) {
        showDialog(context, "Privacy Policy",
                "This app may collect anonymous usage data to improve the service. "
                        + "Do you agree to this data collection?",
                true, listener);
    }

    /** The terms of use; the answer is only reported to the listener. */
    public void showDescOfTermsDialog(Context context, IPrivacyDialogListener listener) {
        showDialog(context, "Terms of Use",
                "By using this app you accept its terms of use.",
                false, listener);
    }

    private void showDialog(Context context, String title, String text, boolean recordsConsent,
                            IPrivacyDialogListener listener) {
        final int[] status = {STATUS_NONE};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Agree", (d, which) -> {
                    status[0] = STATUS_AGREED;
                    if (recordsConsent) {
                        setUserAgreeAuthorizeDataCollection(context, true);
                    }
                })
                .setNegativeButton("Refuse", (d, which) -> {
                    status[0] = STATUS_REFUSED;
                    if (recordsConsent) {
                        setUserAgreeAuthorizeDataCollection(context, false);
                    }
                })
                .create();
        if (listener != null) {
            dialog.setOnShowListener(d -> listener.onShow());
            dialog.setOnDismissListener(d -> listener.onDismissed(getPrivacyLevel(context), status[0]));
        }
        dialog.show();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
