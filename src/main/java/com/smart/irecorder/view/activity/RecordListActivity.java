/*
 * Shows the user's backed-up recordings in a vertical list fed by a LiveData stream from
 * RecordController, with a search button, a failed-backup retry bar and a pro upgrade banner. Each
 * emission goes to onDataChanged, which pushes the list into the adapter, toggles the empty view,
 * rebuilds the retry bar through showRetry and, once per activity instance, decides on the banner.
 * onDataChanged uses the views looked up in initView without null checks, so initView has to run
 * before any emission. Counters for list opens and plays persist in SPUtils across launches, and
 * the second counted play opens a survey dialog.
 */
package com.smart.irecorder.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.drive.BackupService;
import com.smart.irecorder.controller.drive.RestoreService;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.adapter.RecordListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示录音备份列表内容
 * show backup recordList
 *
 * @see RecordListAdapter
 */
public class RecordListActivity extends BaseActivity {

    private RecyclerView rv;
    private TextView tvEmpty;
    private RecordListAdapter adapter;
    /**
     * Kept so that a later subscription can first remove this activity's observers from the
     * previous stream.
     */
    private LiveData<List<RecordBackupModel>> modelsLive;

    private View llTry;
    /**
     * Set on the first non-empty emission, so the open counter and the banner decision run at most
     * once per activity instance.
     */
    private boolean showTry;

    private View llError;
    private TextView tvError;
    private Button btnError;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_record_list;
    }

    @Override
    protected void initView() {
        setStatusBarColor(Color.parseColor("#212121"));
        findViewById(R.id.layout_title).setBackgroundColor(Color.parseColor("#212121"));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.record_list_title);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        ImageButton right = findViewById(R.id.btn_right);
        right.setImageResource(R.drawable.ic_titlebar_search);
        right.setOnClickListener(v -> {
            StatisticalUtils.clickFileSearch();
            IntentUtils.goSearch(mContext);
        });


        rv = findViewById(R.id.rv_list);
        tvEmpty = findViewById(R.id.tv_empty);
        llError = findViewById(R.id.ll__error);
        tvError = findViewById(R.id.tv_error);
        btnError = findViewById(R.id.btn_error);

        LinearLayoutManager rvManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv.setLayoutManager(rvManager);
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.rv_divider));
        rv.addItemDecoration(decoration);
        // The argument is the non-pro state as read at this moment.
        adapter = new RecordListAdapter(!AuthUtils.isPro());
        // A tapped item opens the detail screen with the model id and the source tag "list".
        adapter.setOnItemClickListener((model) -> IntentUtils.goDetailActivity(mContext, model.getId(), "list"));
        rv.setAdapter(adapter);
        llTry = findViewById(R.id.ll_try_pro);
        findViewById(R.id.btn_try).setOnClickListener(v -> IntentUtils.goProActivity(mContext, "banner"));
        // Cancel only hides the banner; showTry stays true, so later emissions in this instance do
        // not show it again.
        findViewById(R.id.btn_cancel).setOnClickListener(v -> llTry.setVisibility(View.GONE));
    }

    @Override
    protected void updateLoginAndPro() {
        super.updateLoginAndPro();
        // Removing the old observers before subscribing keeps one observer per stream, so a single
        // data change does not call onDataChanged twice.
        if (modelsLive != null) {
            modelsLive.removeObservers(this);
        }
        //数据库数据变更监听
        modelsLive = RecordController.getInstance().getModelsLive();
        modelsLive.observe(this, list -> onDataChanged(list));
    }

    @Override
    protected void initData(Intent intent) {

        // For each of the two notification sources, the matching notification id is cancelled and
        // the click is recorded with the intent's "type" extra before the open itself is logged.
        String from = intent.getStringExtra("from");
        if ("notification_backup".equals(from)) {
            NotificationManagerCompat.from(this).cancel(3);
            StatisticalUtils.clickNotificationBackup(intent.getStringExtra("type"));
        }
        if ("notification_restore".equals(from)) {
            NotificationManagerCompat.from(this).cancel(5);
            StatisticalUtils.clickNotificationRestore(intent.getStringExtra("type"));
        }
        StatisticalUtils.openList(from);

        //和数据库做链接，数据变更，以下函数会被执行
        //when database data be changed
        if (modelsLive != null) {
            modelsLive.removeObservers(this);
        }
        // This repeats the re-subscription in updateLoginAndPro, so whichever of the two runs
        // later replaces the observer rather than adding one.
        modelsLive = RecordController.getInstance().getModelsLive();
        modelsLive.observe(this, list -> onDataChanged(list));
    }


    private void onDataChanged(List<RecordBackupModel> list) {
        //更新列表数据
        //update adapter
        if (adapter != null) {
            adapter.setDatas(list);
        }
        //没有数据显示
        //show null data and empty view
        if (list.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        }
        //显示备份失败提示
        //show backup error to hint user
        if (AuthUtils.canAutoBackup(mContext)) {
            showRetry(list);
        } else {
            llError.setVisibility(View.GONE);
        }

        //专业版推广横幅
        //pro banner
        if (!showTry && list.size() > 0) {
            showTry = true;
            //记录列表打开次数,第1、3、5次对非专业版用户显示横幅
            int count = SPUtils.getInstance().getInt("open_list_count", 0) + 1;
            SPUtils.getInstance().put("open_list_count", count);
            if (!AuthUtils.isPro() && (count == 1 || count == 3 || count == 5)) {
                StatisticalUtils.onListProBannerShow();
                llTry.setVisibility(View.VISIBLE);
            } else {
                llTry.setVisibility(View.GONE);
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped while RestoreService reports it is running; otherwise clearShowRestore runs off
        // the main thread through the thread pool.
        if (!RestoreService.isStart()) {
            ThreadPoolUtils.run(() -> RecordController.getInstance().clearShowRestore());
        }
    }

    private void showRetry(List<RecordBackupModel> list) {
        // tip stays null when no item failed, which hides the bar. With several failures, it holds
        // the message of the last failed item in list order.
        String tip = null;
        List<RecordBackupModel> failedBackups = new ArrayList<>();
        for (RecordBackupModel item : list) {
            // status 3: backup failed
            if (item.getBackupStatus() == 3) {
                // Error type 1 selects the network message, 2 the storage message, and any other
                // value the unknown-error message.
                switch (item.getBackupErrorType()) {
                    case 1: {
                        tip = getString(R.string.list_banner_error_net);
                    }
                    break;

                    case 2: {
                        tip = getString(R.string.list_banner_error_storage);
                    }
                    break;

                    default: {
                        tip = getString(R.string.list_banner_error_unknown);
                    }
                    break;
                }
                failedBackups.add(item);
            }
        }
        if (!TextUtils.isEmpty(tip)) {
            tvError.setText(tip);
            // The listener captures this call's failedBackups, so a retry sends the ids of the
            // failures from the latest emission only.
            btnError.setOnClickListener(v -> {
                List<String> ids = new ArrayList<>();
                for (RecordBackupModel item : failedBackups) {
                    ids.add(item.getId());
                }
                StatisticalUtils.onBackupRetry("file");
                BackupService.start(mContext, true, true, ids.toArray(new String[0]));
            });
            llError.setVisibility(View.VISIBLE);
        } else {
            llError.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A play is counted only for request code 4097 returning RESULT_OK.
        if (4097 == requestCode && RESULT_OK == resultCode) {
            // count plays; show the questionnaire on the second one
            int playCount = SPUtils.getInstance().getInt("record_play_count", 0) + 1;
            SPUtils.getInstance().put("record_play_count", playCount);
            // The equality test shows the survey once: a stored 1 becomes 2 and shows it, and 3
            // and later never match.
            if (playCount == 2) {
                showQuestionnaireDialog();
            }
        }
    }



    private void showQuestionnaireDialog() {
        Dialog dialog = new Dialog(mContext);
        // Android requires requestWindowFeature to come before setContentView, so the title is
        // removed first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = View.inflate(mContext, R.layout.dialog_questionnaire, null);
        dialog.setContentView(root);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        dialogWindow.setGravity(Gravity.CENTER);
        // Full-width layout with center gravity stretches the dialog across the screen, while its
        // height follows the inflated layout.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        TextView btnGo = root.findViewById(R.id.btn_go);
        // Go opens the survey URL from resources in whichever app handles ACTION_VIEW, logs the
        // click and dismisses the dialog.
        btnGo.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(getString(R.string.requestionnaire_url));
            intent.setData(uri);
            startActivity(intent);
            StatisticalUtils.surveyGoClick();
            dialog.dismiss();
        });
        root.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        // Back presses and outside touches do not close it, so the dialog closes only through its
        // two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        StatisticalUtils.surveyDialogPv();
    }

}
