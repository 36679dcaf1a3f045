/*
 * Runs the app's home screen: a navigation drawer, title-bar buttons, and a start button that asks
 * for the microphone and then opens a normal or transcription recording screen. The choice between
 * the two follows the radio group. updateLoginAndPro redraws the drawer header and pro-only
 * controls from the Google sign-in account and AuthUtils.isPro. onStart refreshes the remaining
 * free transcription time and may offer notification settings. Several one-time prompts are gated
 * by SharedPreferences flags through SPUtils, each cleared before or as it is shown so it appears
 * once. These prompts are the drive re-authorization dialog, the first-transcription tip, the
 * notification prompt and a questionnaire. Back presses close the drawer or send the user to the
 * home screen.
 */
package com.smart.irecorder.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.DpMetrics;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.model.db.BackupModel;
import com.smart.irecorder.view.weight.CustomDialog;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends BaseActivity {
    /**
     * Request code matched in onRequestPermissionsResult for the microphone request started by the
     * start button.
     */
    private static final int REQUEST_PERMISSION = 291;
    /**
     * Request code passed to the notification-settings screen and matched in onActivityResult to
     * log whether notifications were then turned on.
     */
    private static final int REQUEST_NOTIFICATION = 293;
    private DrawerLayout drawer;
    private ImageButton ib_right;
    private ImageView iv_user_head;
    private TextView tv_user_name;
    private ImageView iv_user_pro_status;
    private TextView tv_transcribe_time;
    private TextView tv_transcribe_time_quota;
    private GoogleSignInAccount mAccount;
    /**
     * Recording mode picked in the radio group; false (the default) starts a normal recording,
     * true a transcription recording.
     */
    private boolean isTranscript;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        //Drawer相关
        drawer = findViewById(R.id.drawer_layout);
        // The toolbar argument is null; the menu button below opens the drawer itself, and the
        // toggle is only attached as a drawer listener.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                MainActivity.this, drawer, null, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                StatisticalUtils.onDrawerOpen();
            }
        });
        toggle.syncState();
        //XML相关
        ImageButton ib_back = findViewById(R.id.btn_back);
        ib_back.setImageResource(R.drawable.ic_titlebar_menu);
        ib_back.setOnClickListener(v -> {
            drawer.openDrawer(Gravity.START);
        });
        ib_right = findViewById(R.id.btn_right);
        ib_right.setImageResource(R.drawable.ic_titlebar_pro);
        int padding = DpMetrics.dp2px(4,mContext);
        ib_right.setPadding(padding,padding,padding,padding);
        ib_right.setOnClickListener(v -> {
            IntentUtils.goProActivity(mContext,"icon");
        });
        ImageButton ib_list = findViewById(R.id.btn_right2);
        ib_list.setImageResource(R.drawable.ic_file_list);
        ib_list.setVisibility(View.VISIBLE);
        ib_list.setOnClickListener(v -> {
            IntentUtils.goListActivity(mContext,"main");
        });

        ImageButton ib_start = findViewById(R.id.btn_start);
        RadioGroup rg = findViewById(R.id.rg_choose_type);
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            isTranscript = (checkedId == R.id.rb_transcript);
        });
        ib_start.setOnClickListener(v->{
            // Every tap requests RECORD_AUDIO; the recording screen is only opened from
            // onRequestPermissionsResult, whether or not the permission was already granted.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
        });
        iv_user_head = findViewById(R.id.nav_user_head);
        tv_user_name = findViewById(R.id.nav_user_name);
        iv_user_pro_status = findViewById(R.id.nav_user_pro_status);
        findViewById(R.id.menu_backup).setOnClickListener(v->{
            StatisticalUtils.clickCloudTab();
            IntentUtils.goBackupRestoreActivity(mContext,"backup_btn");
        });
        findViewById(R.id.menu_setting).setOnClickListener(v->{
            startActivity(new Intent(mContext, SettingActivity.class));
        });
        findViewById(R.id.menu_go_pro).setOnClickListener(v->{
            IntentUtils.goProActivity(mContext,"tab");
        });
        findViewById(R.id.menu_pro_membership).setOnClickListener(v->{
            IntentUtils.goProMembershipActivity(mContext);
        });
        findViewById(R.id.menu_feedback).setOnClickListener(v->{
            IntentUtils.goFeedbackActivity(mContext);
        });

        findViewById(R.id.tv_transcribe_time_gopro).setOnClickListener(v -> {
            IntentUtils.goProActivity(mContext,"time_upgrade");
        });
        tv_transcribe_time = findViewById(R.id.tv_transcribe_time);
        tv_transcribe_time_quota = findViewById(R.id.tv_transcribe_time_quota);
        //首次启动时统计是否有系统录音机
        if (SPUtils.getInstance().getBoolean("first_check_sound_recorder", true)) {
            SPUtils.getInstance().put("first_check_sound_recorder", false);
            StatisticalUtils.hasSystemRecorder(IntentUtils.hasSoundRecorder(mContext));
        }

        //一次性弹窗
        if (!SPUtils.getInstance().getBoolean("show_upload_new_drive", false)) {
            SPUtils.getInstance().put("show_upload_new_drive", true);
            ThreadPoolUtils.run(()->{
                List<BackupModel> backupModels = RecordController.getInstance().getAllBackupModel();
                // The re-authorization dialog appears if any backup record exists or the account
                // already has full Drive scope; the records are cleared on the worker thread
                // before the dialog is posted to the UI thread.
                if ((backupModels != null && backupModels.size()>0) || AuthUtils.hasDriveFullScope(mContext)) {
                    //清除所有备份信息
                    RecordController.getInstance().clearAllBackupModel();
                    runOnUiThread(()->{
                        showReAuthorizeDialog();
                    });
                }
            });
        }
        // If a recording is already in progress and the microphone is still granted, go straight
        // to the screen of that take.
        if (RecordManager.getInstance().getState() != RecordHelper.RecordState.IDLE &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            //当前正在录音，跳转录音界面
            Intent intent = new Intent(mContext, RecordManager.getInstance().isTranscript()
                    ? RecordingRecognizeActivity.class : RecordingNormalActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void initData(Intent intent) {
        // A from of "new_pro" comes from GoProActivity after a purchase and shows the success
        // dialog; any other value is logged as the open source, and a missing or empty one counts
        // as "icon".
        String from = intent.getStringExtra("from");
        if ("new_pro".equals(from)) {
            showNewProDialog();
        } else {
            if (!TextUtils.isEmpty(from)) {
                StatisticalUtils.appOpen(from);
            } else {
                StatisticalUtils.appOpen("icon");
            }
        }
    }

    @Override
    protected void updateLoginAndPro() {
        super.updateLoginAndPro();
        //更新登陆状态，或用户名
        Log.e("updateLoginAndPro",this.getClass().getName());
        // Reads the last signed-in Google account again on each call, so the header reflects
        // sign-in or sign-out done on other screens.
        mAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        if (mAccount == null) {
            iv_user_head.setImageResource(R.drawable.ic_default_head);
            tv_user_name.setText(R.string.sign_in_with_google);
            // With no account, tapping the head or the name starts the Google sign-in and Drive
            // check, tagged "drawer".
            iv_user_head.setOnClickListener(v->{
                loginGoogleAndCheckDrive("drawer");
            });
            tv_user_name.setOnClickListener(v->{
                loginGoogleAndCheckDrive("drawer");
            });
        } else {
            Glide.with(mContext).load(mAccount.getPhotoUrl())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()).error(R.drawable.ic_default_head).placeholder(R.drawable.ic_default_head))
                    .into(iv_user_head);
            tv_user_name.setText(mAccount.getEmail());
            // When signed in, both header views open the backup screen, each tagged with its own
            // source for analytics.
            iv_user_head.setOnClickListener(v->{
                IntentUtils.goBackupRestoreActivity(mContext,"avater");
            });
            tv_user_name.setOnClickListener(v->{
                IntentUtils.goBackupRestoreActivity(mContext,"name");
            });
        }
        // Pro users lose the title-bar pro button, the go-pro menu entry and every free-time quota
        // view, and gain the membership entry; the else branch restores exactly the opposite set.
        if (AuthUtils.isPro()) {
            ib_right.setVisibility(View.GONE);
            iv_user_head.setBackgroundResource(R.drawable.bg_header_pro);
            iv_user_pro_status.setImageResource(R.drawable.ic_user_pro);
            findViewById(R.id.menu_pro_membership).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_go_pro).setVisibility(View.GONE);
            findViewById(R.id.tv_transcribe_time_gopro).setVisibility(View.GONE);
            findViewById(R.id.menu_transcribe_time).setVisibility(View.GONE);
            tv_transcribe_time_quota.setVisibility(View.GONE);
        } else {
            ib_right.setVisibility(View.VISIBLE);
            iv_user_head.setBackgroundResource(R.drawable.bg_header_free);
            iv_user_pro_status.setImageResource(R.drawable.ic_user_free);
            findViewById(R.id.menu_pro_membership).setVisibility(View.GONE);
            findViewById(R.id.menu_go_pro).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_transcribe_time_gopro).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_transcribe_time).setVisibility(View.VISIBLE);
            tv_transcribe_time_quota.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatisticalUtils.onMainResume();
        // Called on every start, but it only shows anything while its first-time flag is still
        // set.
        showNotifyDialog();
        // Recomputed on every start so the free time reflects transcriptions made in other
        // screens.
        refreshTranscribeTime();
    }

    private void refreshTranscribeTime() {
        // Treated as milliseconds by the formatter below; any negative value is shown as zero.
        long transcribeTime = AuthUtils.freeTranscribeTime();
        if (transcribeTime < 0) {
            tv_transcribe_time.setText("00:00:00");
            tv_transcribe_time_quota.setText(String.format(getString(R.string.main_transcribe_time_quota), "00:00:00"));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // Formatting in GMT+0 makes the millisecond count read as a duration rather than a
            // local clock time; for example, 900,000 ms shows as 00:15:00. The HH field wraps, so
            // values of 24 hours or more lose whole days.
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            String time = format.format(transcribeTime);
            tv_transcribe_time.setText(time);
            tv_transcribe_time_quota.setText(String.format(getString(R.string.main_transcribe_time_quota), time));
        }
    }

    private void showNotifyDialog() {
        // The prompt waits until "is_first_backup" is false, then clears its own flag, so the
        // notification check runs once whatever its result.
        if (SPUtils.getInstance().getBoolean("is_first_set_notify", true) &&
                !SPUtils.getInstance().getBoolean("is_first_backup", true)) {
            SPUtils.getInstance().put("is_first_set_notify", false);
            if (!NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
                StatisticalUtils.onNotificationPermission(false);
                // The dialog is only shown when notifications are off; when they are on, the
                // result is just logged.
                new CustomDialog(mContext)
                        .setTitle(R.string.dialog_go_notify_title)
                        .setMessage(R.string.dialog_go_notify_content)
                        .setButton(R.string.dialog_cancel, null, R.string.dialog_turn_on, (dlg, v) -> {
                            // Opened with REQUEST_NOTIFICATION so onActivityResult can log the
                            // state after the user returns.
                            IntentUtils.gotoNotificationSetting(mContext,REQUEST_NOTIFICATION);
                            dlg.dismiss();
                        }).show();
            } else {
                StatisticalUtils.onNotificationPermission(true);
            }
        }
    }

    private void showNewProDialog() {
        Dialog mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mDialogView = View.inflate(mContext, R.layout.dialog_new_pro, null);
        mDialog.setContentView(mDialogView);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        TextView tv_content = mDialogView.findViewById(R.id.tv_content);
        TextView btnGoBackup = mDialogView.findViewById(R.id.btn_go_backup);
        // Users who cannot back up yet are offered sign-in; the others get a background model
        // refresh and a button that only closes the dialog.
        if (!AuthUtils.canBackup(mContext)) {
            tv_content.setText(R.string.dialog_buy_pro_success_content_sign_in);
            btnGoBackup.setText(getString(R.string.sign_in).toUpperCase());
            btnGoBackup.setOnClickListener(v->{
                loginGoogleAndCheckDrive("success_dialog");
                mDialog.dismiss();
            });
        } else {
            ThreadPoolUtils.run(()->{
                RecordController.getInstance().refreshModels();
            });
            btnGoBackup.setOnClickListener(v -> {
                mDialog.dismiss();
            });
        }
        mDialogView.findViewById(R.id.btn_close).setOnClickListener(v->{
            mDialog.dismiss();
        });
        // Cancel and outside touches are disabled, so the dialog can only be left through its
        // close or action button.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Transcription runs through up to three gates in order: the one-time tip for free
                // users, the free-time check, and then the recording screen.
                if (isTranscript) {
                    // The first-click flag is cleared even for pro users, who never see the tip; a
                    // free user sees it once and the recording continues from its button.
                    if (SPUtils.getInstance().getBoolean("first_transcription_click", true)) {
                        SPUtils.getInstance().put("first_transcription_click", false);
                        if (!AuthUtils.isPro()) {
                            showFirstTranscribeDialog();
                            return;
                        }
                    }
                    long transcribeTime = AuthUtils.freeTranscribeTime();
                    // Free users with zero or negative free time get the upgrade dialog instead;
                    // pro users skip this check.
                    if (!AuthUtils.isPro() && transcribeTime <= 0) {
                        showGoProDialog("main_transcribe_dialog");
                        return;
                    }
                    Intent intent = new Intent(mContext,RecordingRecognizeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext,RecordingNormalActivity.class);
                    startActivity(intent);
                }
                // Runs after either recording screen is started, to suppress the switch animation;
                // the early returns above skip it.
                overridePendingTransition(0,0);
            } else {
                // After a denial, false here means the system will not show its prompt again, so
                // the user is sent to a dialog that leads to the app settings instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,Manifest.permission.RECORD_AUDIO)) {
                    showPermissionDialog();
                }
            }
        }
    }
    private void showFirstTranscribeDialog() {
        Dialog mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mDialogView = View.inflate(mContext, R.layout.dialog_first_transcribe, null);
        mDialog.setContentView(mDialogView);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // The number 15 is inserted into the tip text, which is then parsed as HTML so its markup
        // is styled.
        String content = String.format(getString(R.string.dialog_first_transcription_content), 15);
        Spanned premium_text = Html.fromHtml(content);
        ((TextView) mDialogView.findViewById(R.id.tv_content)).setText(premium_text);
        mDialogView.findViewById(R.id.btn_got_it).setOnClickListener(v->{
            mDialog.dismiss();
            // Repeats the free-time check after the tip is dismissed, since this path bypasses the
            // one in onRequestPermissionsResult.
            long transcribeTime = AuthUtils.freeTranscribeTime();
            if (!AuthUtils.isPro() && transcribeTime <= 0) {
                showGoProDialog("main_transcribe_dialog");
                return;
            }
            Intent intent = new Intent(mContext,RecordingRecognizeActivity.class);
            startActivity(intent);
            overridePendingTransition(0,0);
        });
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    /**
     * The from tag is passed on to GoProActivity for its analytics.
     */
    private void showGoProDialog(String from) {
        Dialog mGoProDialog = new Dialog(mContext);
        mGoProDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mGoProView = View.inflate(mContext, R.layout.dialog_transcribe_go_pro, null);
        mGoProDialog.setContentView(mGoProView);
        Window window = mGoProDialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        mGoProView.findViewById(R.id.btn_gopro).setOnClickListener(v->{
            // Starts GoProActivity without waiting for a result; the new pro state is picked up
            // later through updateLoginAndPro.
            IntentUtils.goProActivity(mContext,from);
            mGoProDialog.dismiss();
        });
        mGoProView.findViewById(R.id.btn_close).setOnClickListener(v->{
            mGoProDialog.dismiss();
        });
        mGoProDialog.setCancelable(false);
        mGoProDialog.setCanceledOnTouchOutside(false);
        mGoProDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_NOTIFICATION == requestCode) {
            StatisticalUtils.onNotificationGuideOn(NotificationManagerCompat.from(mContext).areNotificationsEnabled());
        }
        // Each RESULT_OK for request 4097 increments a stored count; only the step to exactly 2
        // shows the questionnaire, so it appears once.
        if (4097 == requestCode && Activity.RESULT_OK == resultCode) {
            int playCount = SPUtils.getInstance().getInt("record_play_count", 0);
            playCount ++;
            SPUtils.getInstance().put("record_play_count",playCount);
            if (playCount == 2) {
                showQuestionnaireDialog();
            }
        }
    }

    private void showQuestionnaireDialog() {
        Dialog mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mDialogView = View.inflate(mContext, R.layout.dialog_questionnaire, null);
        mDialog.setContentView(mDialogView);
        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        mDialogView.findViewById(R.id.btn_go).setOnClickListener(v->{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The questionnaire address comes from a string resource and is opened in whatever app
            // handles ACTION_VIEW.
            Uri content_url = Uri.parse(getString(R.string.requestionnaire_url));
            intent.setData(content_url);
            startActivity(intent);
            StatisticalUtils.surveyGoClick();
            mDialog.dismiss();
        });
        mDialogView.findViewById(R.id.btn_close).setOnClickListener(v -> {
            mDialog.dismiss();
        });
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        // The view is logged right after show, each time the dialog appears.
        StatisticalUtils.surveyDialogPv();
    }

    private void showReAuthorizeDialog() {
        new CustomDialog(mContext)
                .setTitle(R.string.dialog_reauthorize_title)
                .setMessage(getString(R.string.dialog_reauthorize_content)+ "Recordings will be saved to the new iRecorder folder.")
                .setButton("OK", new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(CustomDialog dialog, View v) {
                        // Choosing OK starts sign-in with the "new_drive" tag; the dialog has no
                        // cancel button.
                        loginGoogleAndCheckDrive("new_drive");
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showPermissionDialog() {
        new CustomDialog(mContext)
                .setTitle(R.string.dialog_permission_title)
                .setMessage(R.string.dialog_permission_content)
                .setButton(R.string.dialog_cancel, null, R.string.dialog_ok, (dlg, v) -> {
                    IntentUtils.gotoAppDetail(mContext);
                    dlg.dismiss();
                })
                .show();
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it brings up the home screen, so this
        // activity stays in its task instead of finishing.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers();
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }
}
