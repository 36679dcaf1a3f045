/*
 * Shows the backup-and-restore screen, which reflects the Google sign-in state and whether the
 * user is pro, and wires each control to sign-in, sign-out, the pro page, auto-backup or restore.
 * BaseActivity calls updateLoginAndPro on every onStart, and logoutGoogle calls it again after
 * sign-out, so each pass rewrites visibility, text and click listeners from the current state.
 * initData only records analytics and clears a notification, and it runs again for each new
 * intent.
 */
package com.smart.irecorder.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.drive.RestoreService;
import com.smart.irecorder.view.weight.CustomDialog;

/**
 * Each listener is set inside updateLoginAndPro rather than initView, because its target depends
 * on sign-in, pro and backup state at that moment.
 */
public class BackUpRestoreActivity extends BaseActivity {


    private TextView tvGoogleStatus;
    private TextView tvSign;
    private TextView btnGoPro;
    private View llRestore;
    private View autoGoogleLogin;
    private TextView tvAutoBackupPro;
    private TextView tvRestorePro;
    private SwitchCompat switchAutoBackup;
    private View tvProDesc;


    @Override
    protected void initView() {
        // The status bar and title bar get the same dark color so they read as one header.
        setStatusBarColor(Color.parseColor("#212121"));
        findViewById(R.id.titlebar).setBackgroundColor(Color.parseColor("#212121"));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.backup_and_restore);

        tvGoogleStatus = findViewById(R.id.tv_google_status);
        tvSign = findViewById(R.id.tv_sign);
        llRestore = findViewById(R.id.ll_restore);
        autoGoogleLogin = findViewById(R.id.auto_view_google_login);
        tvAutoBackupPro = findViewById(R.id.tv_auto_backup_pro);
        tvRestorePro = findViewById(R.id.tv_restore_pro);
        switchAutoBackup = findViewById(R.id.switch_auto_backup);
        btnGoPro = findViewById(R.id.btn_gopro);
        // Each route to the pro page passes its own source tag, here "backup_gopro", and
        // "backup_restore" and "backup_auto" further down.
        btnGoPro.setOnClickListener(v -> {
            IntentUtils.goProActivity(mContext, "backup_gopro");
        });
        tvProDesc = findViewById(R.id.tv_go_pro_desc);

    }

    @Override
    protected void initData(Intent intent) {
        // The "from" extra may be absent; putting the constant first in equals keeps a null from
        // throwing, and openBackupAndRestore then receives null.
        String from = intent.getStringExtra("from");
        if ("notification_restore".equals(from)) {
            // Opening from a restore notification dismisses notification id 5 and logs the
            // notification's "type" extra.
            NotificationManagerCompat.from(this).cancel(5);
            StatisticalUtils.clickNotificationRestore(intent.getStringExtra("type"));
        }
        StatisticalUtils.openBackupAndRestore(from);
    }

    @Override
    protected void updateLoginAndPro() {
        super.updateLoginAndPro();
        Log.e("updateLoginAndPro", getClass().getName());
        // The cached last sign-in is enough to tell signed-in from signed-out; a null account
        // means signed out.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if (account == null) {
            //没有登录
            tvGoogleStatus.setText(R.string.please_sign_in);
            tvGoogleStatus.setTextColor(getResources().getColor(R.color.pink1));
            tvSign.setText(R.string.sign_in);
            // The sign button's listener is replaced on every pass, so the same button signs in
            // when signed out and signs out when signed in.
            tvSign.setOnClickListener(v -> {
                loginGoogleAndCheckDrive("backup_login");
            });
        } else {
            //已登陆
            tvGoogleStatus.setText(account.getEmail());
            tvGoogleStatus.setTextColor(Color.parseColor("#999999"));
            tvSign.setText(R.string.log_out);
            tvSign.setOnClickListener(v -> {
                logoutGoogle();
            });
        }
        // For non-pro users the auto-backup switch is hidden, the pro labels are shown, and both
        // the restore row and the auto-backup overlay lead to the pro page.
        if (!AuthUtils.isPro()) {
            tvAutoBackupPro.setVisibility(View.VISIBLE);
            tvRestorePro.setVisibility(View.VISIBLE);
            btnGoPro.setVisibility(View.VISIBLE);
            switchAutoBackup.setVisibility(View.GONE);
            llRestore.setOnClickListener(v -> {
                IntentUtils.goProActivity(mContext, "backup_restore");
            });
            autoGoogleLogin.setOnClickListener(v -> {
                IntentUtils.goProActivity(mContext, "backup_auto");
            });
            autoGoogleLogin.setVisibility(View.VISIBLE);
            tvProDesc.setVisibility(View.VISIBLE);
        } else {
            tvAutoBackupPro.setVisibility(View.GONE);
            tvRestorePro.setVisibility(View.GONE);
            btnGoPro.setVisibility(View.GONE);
            switchAutoBackup.setVisibility(View.VISIBLE);
            tvProDesc.setVisibility(View.GONE);
            // The listener is removed before setChecked(false), so this forced uncheck is neither
            // written to "open_auto_backup" nor logged; taps on restore or auto-backup then run
            // the sign-in and Drive check instead.
            if (!AuthUtils.canBackup(mContext)) {
                switchAutoBackup.setOnCheckedChangeListener(null);
                switchAutoBackup.setChecked(false);
                switchAutoBackup.setEnabled(false);
                llRestore.setOnClickListener(v -> {
                    loginGoogleAndCheckDrive("backup_other");
                });
                autoGoogleLogin.setOnClickListener(v -> {
                    loginGoogleAndCheckDrive("backup_other");
                });
                autoGoogleLogin.setVisibility(View.VISIBLE);
            } else {
                // The stored flag defaults to true when it was never set, and it is applied before
                // the new listener is attached, so restoring it does not count as a user change.
                switchAutoBackup.setChecked(SPUtils.getInstance().getBoolean("open_auto_backup", true));
                switchAutoBackup.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    SPUtils.getInstance().put("open_auto_backup", isChecked);
                    StatisticalUtils.onAuthSwitchChanged(isChecked);
                    // A backup is started only when the switch is turned on and backup is still
                    // allowed; it runs on the thread pool with argument 0.
                    if (isChecked && AuthUtils.canBackup(mContext)) {
                        ThreadPoolUtils.run(() -> RecordController.getInstance().startBackup(0));
                    }
                });
                switchAutoBackup.setEnabled(true);
                autoGoogleLogin.setVisibility(View.GONE);
                llRestore.setOnClickListener(v -> {
                    // A second tap while a restore is running shows a toast instead of starting
                    // the service again.
                    if (RestoreService.isStart()) {
                        Toast.makeText(mContext, R.string.already_restoring_now, Toast.LENGTH_SHORT).show();
                    } else {
                        RestoreService.start(mContext);
                    }
                });
            }
        }
    }


    /**
     * Asks for confirmation before signing out; both buttons log the choice with true for logout
     * and false for cancel.
     */
    private void logoutGoogle() {
        new CustomDialog(mContext).setTitle(R.string.dialog_logout_title).setMessage(R.string.dialog_logout_content)
                .setButton(R.string.dialog_cancel, (dialog, which) -> {
                    StatisticalUtils.clickCloudLogout(false);
                    dialog.dismiss();
                }, R.string.dialog_logout_button, (dialog, which) -> {
                    StatisticalUtils.clickCloudLogout(true);
                    // The completion listener is tied to this activity, and it refreshes the
                    // screen only after sign-out finishes, while the dialog is closed right away.
                    mGoogleSignInClient.signOut().addOnCompleteListener(mContext, task -> {
                        //注销后，重新更新界面
                        updateLoginAndPro();
                        FirebaseAnalytics.getInstance(mContext).setUserProperty("login_status","unlogin");
                    });
                    dialog.dismiss();
                }).show();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_back_up_restore;
    }
}
