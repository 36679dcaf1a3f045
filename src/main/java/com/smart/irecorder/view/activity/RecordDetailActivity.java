/*
 * Shows one recording: it plays the audio, draws a waveform or an animated placeholder, shows the
 * transcript when there is one, and offers transcribe, share, rename, delete, backup and feedback
 * actions. initData reads the record id from the intent and subscribes to that record's LiveData
 * from RecordController. Each emission goes through dataChanged, which stores the model in mData,
 * updates the backup icon and the transcript area, and reloads the audio only when the file path
 * changes. updateLoginAndPro and hasDrive replace the subscription so the current value arrives
 * again, and hasDrive also sets needBackup so that this emission starts a backup. Player callbacks
 * drive the placeholder animation, the transcript highlight and the waveform cursor, and dragging
 * the waveform seeks the player.
 */
package com.smart.irecorder.view.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.DpMetrics;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.SystemUtil;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.common.TranscribeUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.drive.BackupService;
import com.smart.irecorder.controller.transcribe.TranscribeService;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.weight.AudioPlayView;
import com.smart.irecorder.view.weight.CustomDialog;
import com.smart.irecorder.view.weight.PlayWaveView;
import com.smart.irecorder.view.weight.RecognizePlayTextView;
import com.zlw.main.recorderlib.recorder.wave.WaveUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;
import pl.droidsonroids.gif.GifImageView;

public class RecordDetailActivity extends BaseActivity {
    private GifImageButton btnBackup;
    private ImageButton btnDelete;
    private ImageButton btnShare;
    private ImageButton btnFeedback;
    private RecognizePlayTextView rtv;
    private AudioPlayView playView;
    private PlayWaveView playWaveView;
    private TextView tvFileName;
    private CheckBox cbShowTimestamp;//显示时间戳
    /**
     * Latest model from the LiveData, or null until the first valid emission arrives. dataChanged
     * replaces it before any view is updated, because the buttons and the waveform callback read
     * it.
     */
    private RecordBackupModel mData;
    /**
     * Current subscription. Every re-subscribe removes its observers first, so only one source
     * feeds dataChanged at a time.
     */
    private LiveData<RecordBackupModel> modelByIdLive;
    /**
     * Record id taken from the intent. initData compares it with the incoming extra so that a
     * repeated delivery of the same record is skipped.
     */
    private String id;
    /**
     * Looping placeholder animation shown when there is no waveform or transcript. It runs only
     * while audio plays, and it stays null if decoding fails.
     */
    private GifDrawable gifDrawable = null;
    private GifImageView ivNoTrans;
    private WaveUtils waveUtils;
    /**
     * Set by the first PLAY event on this screen. It decides whether a back press counts toward
     * the feedback dialog.
     */
    private boolean hasPlay = false;
    /**
     * Path of the audio loaded into playView. It starts as null, so the first valid emission
     * always loads the audio.
     */
    private String currentPath;
    /**
     * The intent's "from" extra, passed to statistics. The value "done" turns on the new-record
     * counter and the one-time record logging.
     */
    private String from;
    /**
     * Set by initData for "done" opens, then cleared by the first valid emission so that the
     * record statistics are logged only once.
     */
    private boolean isFirstOpen;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_record_detail;
    }


    @Override
    protected void initView() {
        // The title is hidden because the toolbar's right-hand slots are used for four action
        // icons.
        findViewById(R.id.tv_title).setVisibility(View.GONE);

        findViewById(R.id.btn_back).setOnClickListener(view -> {
            // The persisted "record_play_count2" goes up only after audio has played here, and the
            // dialog appears only when it reaches exactly 1. Example: the first played visit moves
            // it from 0 to 1, shows the dialog and keeps the screen open; the next back press
            // moves it to 2 and finishes.
            if (hasPlay) {
                int detailPlayCount = SPUtils.getInstance().getInt("record_play_count2", 0);
                detailPlayCount++;
                SPUtils.getInstance().put("record_play_count2", detailPlayCount);
                if (detailPlayCount == 1) {
                    StatisticalUtils.feedbackDetailDialogPv();
                    showFeedbackDialog();
                    return;
                }
            }
            finish();
        });

        btnBackup = findViewById(R.id.btn_right);
        btnBackup.setVisibility(View.VISIBLE);
        btnBackup.setImageResource(R.drawable.ic_record_detail_backup);
        btnBackup.setOnClickListener(view -> {
            StatisticalUtils.clickDetailBackup();
            backup(view);
        });

        btnShare = findViewById(R.id.btn_right2);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setImageResource(R.drawable.ic_record_detail_share);
        btnShare.setOnClickListener(view -> showChooseSharePopup(view));

        btnDelete = findViewById(R.id.btn_right3);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setImageResource(R.drawable.ic_record_detail_delete);
        btnDelete.setOnClickListener(view -> {
            StatisticalUtils.clickDetailDelete();
            deleteRecord(view);
        });

        btnFeedback = findViewById(R.id.btn_right4);
        btnFeedback.setVisibility(View.VISIBLE);
        btnFeedback.setImageResource(R.drawable.ic_record_detail_feedback);
        btnFeedback.setOnClickListener(view -> {
            StatisticalUtils.feedbackDetailButtonClick();
            showFeedbackDialog();
        });

        // Opens the transcription flow, which checks quota and state before showing the language
        // sheet.
        findViewById(R.id.tv_transcribe).setOnClickListener(view -> transcribe());

        cbShowTimestamp = findViewById(R.id.cb_show_timestamp);
        cbShowTimestamp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The update runs on the thread pool. The comparison with mData skips the write when
            // dataChanged itself sets the box to the value already stored.
            ThreadPoolUtils.run(() -> {
                if (mData != null && mData.getId() != null && mData.isShowTimestamp() != isChecked) {
                    RecordController.getInstance().updateTranscribeTimestamp(mData.getId(), isChecked);
                }
            });
        });

        tvFileName = findViewById(R.id.tv_filename);
        ivNoTrans = findViewById(R.id.iv_no_trans);
        try {
            // A loop count of 0 in this GIF library means it repeats forever. Pausing at once
            // keeps it still until the first PLAY. On IOException gifDrawable stays null, and the
            // play callbacks check for that.
            gifDrawable = new GifDrawable(getResources(), R.drawable.detail_play);
            gifDrawable.setLoopCount(0);
            gifDrawable.pause();
            ivNoTrans.setImageDrawable(gifDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }

        playView = findViewById(R.id.audio_play_view);
        playView.setOnStatusChangeListener(new AudioPlayView.OnPlayChangeListener() {
            @Override
            public void onPlayStateChange(AudioPlayView.PlayState playState) {
                switch (playState) {
                    // The first PLAY sets hasPlay and reports RESULT_OK to the caller. Later PLAY
                    // events only resume the animation.
                    case PLAY:
                        if (!hasPlay) {
                            hasPlay = true;
                            setResult(RESULT_OK);
                        }

                        if (gifDrawable != null) {
                            gifDrawable.start();
                        }
                        break;
                    case PAUSE:
                        if (gifDrawable != null) {
                            gifDrawable.pause();
                        }
                        break;
                }
            }

            @Override
            public void onPlayTimeChange(long currentTime) {
                if (rtv != null) {
                    rtv.updateTime(currentTime);
                }
                if (playWaveView != null) {
                    playWaveView.setCurrentTime(currentTime);
                }
            }
        });

        tvFileName.setOnClickListener(view -> editFileName(view));

        rtv = findViewById(R.id.rtv);

        playWaveView = findViewById(R.id.play_wave_view);
        // Dragging the waveform reports a position that seeks the player. The player then reports
        // the new time back through onPlayTimeChange.
        playWaveView.setOnMoveListener(position -> {
            if (playView != null) {
                playView.moveTo(position);
            }
        });
    }


    /**
     * Checks run in this order: no model shows a toast, state 1 shows a toast, and for non-pro
     * users a quota smaller than the duration opens the upgrade dialog. Example: 300,000 ms left
     * against a 420,000 ms recording leads to showTranscribeGoProDialog, not the sheet.
     */
    private void transcribe() {
        if (mData == null) {
            Toast.makeText(mContext, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }
        int transcribeState = mData.getTranscribeState();
        if (transcribeState == 1) {
            Toast.makeText(mContext, "Already transcribe", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AuthUtils.isPro()) {
            long freeTranscribeTime = AuthUtils.freeTranscribeTime();
            if (freeTranscribeTime < mData.getDuration()) {
                showTranscribeGoProDialog();
                return;
            }
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext);
        bottomSheetDialog.setCancelable(true);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_language, null);
        // The free quota is charged here, before TranscribeService starts, and only for non-pro
        // users. The service is given the id from the intent, not the id from mData.
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            if (!AuthUtils.isPro()) {
                AuthUtils.useTranscribeTime(mData.getDuration());
            }
            TranscribeService.start(mContext, id);
        });

        // Formatting a millisecond count as a UTC time of day gives a duration clock: 3,725,000 ms
        // prints as 01:02:05. Values of 24 hours or more wrap around, so 90,000,000 ms prints as
        // 01:00:00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0")); // 设置时间格式为UTC
        TextView tvTranscribeTimeQuota = view.findViewById(R.id.tv_transcribe_time_quota);
        if (AuthUtils.isPro()) {
            tvTranscribeTimeQuota.setVisibility(View.INVISIBLE);
        } else {
            long freeTranscribeTime = AuthUtils.freeTranscribeTime();
            String timeQuota;
            // A negative quota is shown as zero. Formatting it directly would print a time late on
            // the previous day, for example -1,000 ms as 23:59:59.
            if (freeTranscribeTime < 0) {
                timeQuota = "00:00:00";
            } else {
                timeQuota = dateFormat.format(freeTranscribeTime);
            }
            String format = String.format(getString(R.string.main_transcribe_time_quota), timeQuota);
            tvTranscribeTimeQuota.setText(format);
            tvTranscribeTimeQuota.setVisibility(View.VISIBLE);
        }

        TextView tvRecordTime = view.findViewById(R.id.tv_record_time);
        // The recording length uses the same UTC clock, so the quota and the duration can be
        // compared at a glance.
        String recordTime = dateFormat.format(mData.getDuration());
        tvRecordTime.setText(recordTime);

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.show();
    }

    /**
     * Opened by transcribe when the free quota cannot cover this recording. Its message includes
     * the remaining quota, which is clamped to 00:00:00 when negative, just as on the sheet.
     */
    private void showTranscribeGoProDialog() {
        long freeTranscribeTime = AuthUtils.freeTranscribeTime();
        String timeQuota;
        if (freeTranscribeTime < 0) {
            timeQuota = "00:00:00";
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0")); // 设置时间格式为UTC
            timeQuota = dateFormat.format(freeTranscribeTime);
        }

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mContext, R.layout.dialog_transcribe_go_pro, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.transcribe_go_pro_dialog_title);
        ((TextView) view.findViewById(R.id.tv_content)).setText(String.format(getString(R.string.dialog_buy_more_time), timeQuota));
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.CENTER);
        // 设置窗口宽度为充满全屏
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog fills the screen width, keeps its content height and sits centred.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // The upgrade button opens the pro screen with the source "transcribe_async_dialog", then
        // closes the dialog.
        view.findViewById(R.id.btn_gopro).setOnClickListener(v -> {
            IntentUtils.goProActivity(mContext, "transcribe_async_dialog");
            dialog.dismiss();
        });

        view.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());

        // Back and outside touches do not close it. Only the upgrade and close buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Acts only when the stored id is empty or differs from the intent's id. A repeated delivery
     * of the same record is ignored, so counters and subscriptions are not set up again. An empty
     * id in the intent finishes the screen.
     */
    @Override
    protected void initData(Intent intent) {
        if (TextUtils.isEmpty(id) || !id.equals(intent.getStringExtra("id"))) {
            id = intent.getStringExtra("id");
            from = intent.getStringExtra("from");
            StatisticalUtils.openDetail(from);
            if (!TextUtils.isEmpty(id)) {
                // Old observers are removed so that emissions for the previous record no longer
                // reach dataChanged.
                if (modelByIdLive != null) {
                    modelByIdLive.removeObservers(mContext);
                }
                modelByIdLive = RecordController.getInstance().getModelByIdLive(id);
                modelByIdLive.observe(this, data -> {
                    dataChanged(data);
                });
                
                // Every open from "done" increments "new_record_count", for pro users too. The
                // upgrade dialog appears only for non-pro users at counts 1, 3 and 5, so the
                // second and fourth opens show nothing.
                if ("done".equals(from)) {
                    int newRecordCount = SPUtils.getInstance().getInt("new_record_count", 0);
                    newRecordCount++;
                    SPUtils.getInstance().put("new_record_count", newRecordCount);
                    if (!AuthUtils.isPro()) {
                        if (newRecordCount == 1 || newRecordCount == 3 || newRecordCount == 5) {
                            showGoProDialog();
                        }
                    }
                    isFirstOpen = true;
                }
            } else {
                finish();
            }
        }
    }

    /**
     * A null model, an empty path or a missing file ends the screen. That guard lets every later
     * line use getPath and getFile without further checks.
     */
    private void dataChanged(RecordBackupModel model) {
        if (model == null || TextUtils.isEmpty(model.getPath()) || !model.getFile().exists()) {
            finish();
            return;
        }


        // Runs for the first valid emission after a "done" open. It logs the duration in whole
        // seconds (65,400 ms becomes "65") and the extension, and for state 2 or 4 it also logs
        // the transcript type and the timestamp setting.
        if ("done".equals(from) && isFirstOpen  ) {
            isFirstOpen = false;
            StatisticalUtils.onDetailRecordTime(String.valueOf((int)(model.getDuration()/1000)));
            StatisticalUtils.onDetailRecordFormat(model.getFileExt());
            if (model.getTranscribeState()==2 || model.getTranscribeState()==4) {
                StatisticalUtils.onDetailRecordType("transcript");
                StatisticalUtils.onDetailRecordTimestamp(model.isShowTimestamp());
            } else {
                StatisticalUtils.onDetailRecordType("audio");
            }
        }

        mData = model;
        //是否展示时间戳
        rtv.showTimeStamp(mData.isShowTimestamp());
        // setChecked fires the checkbox listener. Its comparison with mData keeps this call from
        // writing the same value back.
        cbShowTimestamp.setChecked(model.isShowTimestamp());

        // WaveUtils is built once per activity. The state check in onSuccess reads mData, the
        // latest emission, so a transcription started meanwhile keeps its views.
        if (waveUtils == null) {
            // onSuccess always stores the volumes, so that loadTranscribeFile can later show them
            // through hasData. onError does nothing, so without volumes the GIF placeholder stays
            // where the waveform would be.
            waveUtils = new WaveUtils(mData, new WaveUtils.OnVolumesListener() {
                @Override
                public void onSuccess(List<Integer> volumes) {
                    playWaveView.putData(volumes);
                    if (mData.getTranscribeState()==0 || mData.getTranscribeState()==3) {
                        playWaveView.setVisibility(View.VISIBLE);
                        ivNoTrans.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String msg) {

                }
            });
        }


        // Because only a path change reloads the player, backup or transcript updates do not
        // restart playback. The file name label is refreshed only here, so it changes only when a
        // new path arrives.
        if (!model.getPath().equals(currentPath)) {
            currentPath = model.getPath();
            tvFileName.setText(model.getName());
            playView.loadAudio(currentPath);
        }

        // The backup status chooses the toolbar icon: 0 is the plain icon, 1 a looping GIF, 2 the
        // success icon and 3 the error icon. Any other value leaves the current icon.
        switch (model.getBackupStatus()) {
            case 0:
                btnBackup.setImageResource(R.drawable.ic_record_detail_backup);
                break;
            case 1:
                try {
                    GifDrawable drawable = new GifDrawable(getResources(), R.drawable.ic_record_detail_backuping);
                    drawable.setLoopCount(0);
                    btnBackup.setImageDrawable(drawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                btnBackup.setImageResource(R.drawable.ic_record_detail_backup_success);
                break;
            case 3:
                btnBackup.setImageResource(R.drawable.ic_record_detail_backup_error);
                break;
        }

        // The transcript area is rebuilt on every valid emission, after mData and the icons are
        // updated.
        loadTranscribeFile(model);

        // The needBackup flag set by hasDrive is used once, and only when the model has a user id;
        // otherwise it waits for a later emission. States 1 and 2 only show a toast, and the
        // return skips just the start below.
        if (needBackup && mData.getUserId() != null) {
            needBackup = false;
            if (mData.getBackupStatus() == 1) {
                Toast.makeText(mContext, R.string.already_backing_up_now, Toast.LENGTH_SHORT).show();
                return;
            } else if (mData.getBackupStatus() == 2) {
                Toast.makeText(mContext, R.string.already_been_backed_up, Toast.LENGTH_SHORT).show();
                return;
            }

            // Status 0 is logged as a new start and status 3 as a retry. For status 3, true is
            // passed as BackupService's retry flag along with the record id.
            if (mData.getBackupStatus() == 0) {
                StatisticalUtils.onStartBackup(false, from, 1);
            } else if (mData.getBackupStatus() == 3) {
                StatisticalUtils.onBackupRetry("detail");
            }
            BackupService.start(mContext, false, mData.getBackupStatus() == 3, mData.getId());
            // "click_detail_backup" counts the backups started from this screen.
            int cur = SPUtils.getInstance().getInt("click_detail_backup", 0);
            cur++;
            SPUtils.getInstance().put("click_detail_backup", cur);
        }
    }

    /**
     * Picks the visible views from the transcribe state. States 0 and 3, and state 2 with a
     * missing transcript file, share one layout: the no-transcript group plus the waveform if
     * volumes have arrived, otherwise the GIF. State 1 shows only the transcribing group, state 4
     * only the no-data message, and other values change nothing.
     */
    private void loadTranscribeFile(RecordBackupModel model) {
        switch (model.getTranscribeState()) {
            case 0:
            case 3:
                if (playWaveView.hasData()) {
                    playWaveView.setVisibility(View.VISIBLE);
                    ivNoTrans.setVisibility(View.GONE);
                } else {
                    playWaveView.setVisibility(View.GONE);
                    ivNoTrans.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.group_no_trans).setVisibility(View.VISIBLE);
                findViewById(R.id.group_transcribing).setVisibility(View.GONE);
                findViewById(R.id.group_transcribed).setVisibility(View.GONE);
                findViewById(R.id.tv_trans_no_data).setVisibility(View.GONE);
                break;
            case 1:
                playWaveView.setVisibility(View.GONE);
                ivNoTrans.setVisibility(View.GONE);
                findViewById(R.id.group_no_trans).setVisibility(View.GONE);
                findViewById(R.id.group_transcribing).setVisibility(View.VISIBLE);
                findViewById(R.id.group_transcribed).setVisibility(View.GONE);
                findViewById(R.id.tv_trans_no_data).setVisibility(View.GONE);
                break;
            case 2:
                if (model.getTranscribeFile().exists()) {
                    findViewById(R.id.group_no_trans).setVisibility(View.GONE);
                    findViewById(R.id.group_transcribing).setVisibility(View.GONE);
                    findViewById(R.id.group_transcribed).setVisibility(View.GONE);
                    playWaveView.setVisibility(View.GONE);
                    ivNoTrans.setVisibility(View.GONE);
                    // The file is read off the main thread while every group stays hidden. Back on
                    // the UI thread, the transcript group shows if the list has entries; a null or
                    // empty list shows the no-data message instead.
                    ThreadPoolUtils.run(() -> {
                        List list = TranscribeUtils.readTranscribeFile(model.getTranscribeFile());
                        runOnUiThread(() -> {
                            if (list != null && list.size() != 0) {
                                rtv.setResults(list);
                                findViewById(R.id.group_transcribed).setVisibility(View.VISIBLE);
                                findViewById(R.id.tv_trans_no_data).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.tv_trans_no_data).setVisibility(View.VISIBLE);
                            }
                        });
                    });
                } else {
                    if (playWaveView.hasData()) {
                        playWaveView.setVisibility(View.VISIBLE);
                        ivNoTrans.setVisibility(View.GONE);
                    } else {
                        playWaveView.setVisibility(View.GONE);
                        ivNoTrans.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.group_no_trans).setVisibility(View.VISIBLE);
                    findViewById(R.id.group_transcribing).setVisibility(View.GONE);
                    findViewById(R.id.group_transcribed).setVisibility(View.GONE);
                    findViewById(R.id.tv_trans_no_data).setVisibility(View.GONE);
                }
                break;
            case 4:
                playWaveView.setVisibility(View.GONE);
                ivNoTrans.setVisibility(View.GONE);
                findViewById(R.id.group_no_trans).setVisibility(View.GONE);
                findViewById(R.id.group_transcribing).setVisibility(View.GONE);
                findViewById(R.id.group_transcribed).setVisibility(View.GONE);
                findViewById(R.id.tv_trans_no_data).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Bottom upgrade dialog opened from initData for non-pro users. Setting lp.y to 20 dp,
     * converted to pixels, lifts it off the bottom edge.
     */
    private void showGoProDialog() {
        StatisticalUtils.onDetailProDialogShow();
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mContext, R.layout.dialog_detail_gopro, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.BOTTOM);
        // 设置窗口宽度为充满全屏，高度为包裹内容
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.y = DpMetrics.dp2px(20, mContext);
        window.setAttributes(lp);

        view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> dialog.dismiss());

        // The confirm button opens the pro screen with the source "dialog", then closes the
        // dialog.
        view.findViewById(R.id.tv_dialog_ok).setOnClickListener(v -> {
            IntentUtils.goProActivity(mContext, "dialog");
            dialog.dismiss();
        });


        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * When rtv is GONE, the audio file is shared at once with no popup. Otherwise a popup offers a
     * choice between sharing the audio and the transcript text.
     */
    private void showChooseSharePopup(View anchorView) {
        if (rtv.getVisibility() == View.GONE) {
            StatisticalUtils.clickDetailShare("audio");
            IntentUtils.shareFile(anchorView.getContext(), mData.getFile());
            return;
        }
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.layout_choose_share_popup, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvChooseAudio = popupView.findViewById(R.id.tv_choose_audio);
        TextView tvChooseText = popupView.findViewById(R.id.tv_choose_text);

        tvChooseAudio.setOnClickListener(v -> {
            StatisticalUtils.clickDetailShare("audio");
            IntentUtils.shareFile(anchorView.getContext(), mData.getFile());
            popupWindow.dismiss();
        });

        // The transcript is read, converted with the current timestamp setting and written to the
        // cache directory as the record's name plus ".txt", replacing any earlier file of that
        // name. It is then shared on the UI thread. The popup closes at once while the work goes
        // on, and an IOException shows a toast.
        tvChooseText.setOnClickListener(v -> {
            ThreadPoolUtils.run(() -> {
                try {
                    List list = TranscribeUtils.readTranscribeFile(mData.getTranscribeFile());
                    String txt = TranscribeUtils.convertTxt(list, mData.isShowTimestamp());
                    File cacheDir = FileUtils.getRecordDir(mContext, "cache");
                    File file = new File(cacheDir.getAbsolutePath() + File.separator + mData.getFileNameWithoutExt() + ".txt");
                    try (FileWriter fileWriter = new FileWriter(file)) {
                        fileWriter.write(txt);
                    }
                    runOnUiThread(() -> {
                        StatisticalUtils.clickDetailShare("transcript");
                        IntentUtils.shareFile(anchorView.getContext(), file);
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(mContext, "Could not share the transcript", Toast.LENGTH_SHORT).show());
                }
            });
            popupWindow.dismiss();
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Passing UNSPECIFIED, whose spec value is 0, measures the popup at its natural size
        // before it is shown. The measured width is needed for the x position below.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupHeight = popupView.getMeasuredHeight();
        int popupWidth = popupView.getMeasuredWidth();

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // The popup's right edge lines up with the anchor's right edge, and its top with the
        // anchor's top. Example: an anchor at x=900 with width 120 and a popup 300 wide gives
        // x=720.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0] + anchorView.getWidth() - popupWidth, location[1]);
    }

    /**
     * The first backup shows an explanation dialog. The persisted "is_first_backup" flag is
     * cleared only in its OK handler, and both paths call loginGoogleAndCheckDrive with the same
     * tag.
     */
    private void backup(View view) {
        boolean isFirstBackup = SPUtils.getInstance().getBoolean("is_first_backup", true);
        if (isFirstBackup) {
            new CustomDialog(mContext).setTitle(R.string.dialog_first_back_up_title)
                    .setMessage(R.string.dialog_first_back_up_content)
                    .setButton(R.string.dialog_ok, (dialog, v) -> {
                        loginGoogleAndCheckDrive("mannual");
                        SPUtils.getInstance().put("is_first_backup", false);
                        dialog.dismiss();
                    }).show();
            return;
        }
        loginGoogleAndCheckDrive("mannual");
    }

    /**
     * After the base handling, it subscribes again using the launching intent's id. A new LiveData
     * observer receives the current value, so dataChanged runs again with the latest model.
     */
    @Override
    protected void updateLoginAndPro() {
        super.updateLoginAndPro();
        if (modelByIdLive != null) {
            modelByIdLive.removeObservers(mContext);
        }
        String id = getIntent().getStringExtra("id");
        modelByIdLive = RecordController.getInstance().getModelByIdLive(id);
        modelByIdLive.observe(mContext, data -> {
            dataChanged(data);
        });
    }

    /**
     * Set by hasDrive and cleared by dataChanged, which starts a backup when it sees the flag.
     */
    private boolean needBackup;
    /**
     * Sets needBackup before subscribing again, so that the redelivered value reaches the backup
     * block in dataChanged.
     */
    @Override
    protected void hasDrive() {
        needBackup = true;
        if (modelByIdLive != null) {
            modelByIdLive.removeObservers(mContext);
        }
        String id = getIntent().getStringExtra("id");
        modelByIdLive = RecordController.getInstance().getModelByIdLive(id);
        modelByIdLive.observe(mContext, data -> dataChanged(data));
    }

    /**
     * After confirmation the record is deleted on the thread pool and the screen finishes without
     * waiting for it. The cancel button has no handler of its own.
     */
    private void deleteRecord(View view) {
        new CustomDialog(view.getContext()).setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.dialog_delete_content)
                .setButton(R.string.dialog_cancel, null, R.string.dialog_delete, (dialog, v1) -> {
                    ThreadPoolUtils.run(() -> RecordController.getInstance().deleteModel(mData));
                    dialog.dismiss();
                    RecordDetailActivity.this.finish();
                }).show();
    }

    /**
     * A rename is rejected with a toast when the trimmed name is empty, unchanged, or already used
     * by a file in the record directory.
     */
    private void editFileName(View view) {
        new CustomDialog(mContext).setTitle(R.string.dialog_edit_filename_title)
                .showEdit(mData.getFileNameWithoutExt(), null)
                .setButton(R.string.dialog_cancel, null, R.string.dialog_save, (dialog, v1) -> {
                    String name = dialog.getEditText().getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(mContext, R.string.toast_name_is_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (name.equals(mData.getFileNameWithoutExt())) {
                        Toast.makeText(mContext, R.string.toast_name_not_changed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The clash check looks for the new name plus the current extension: "Meeting"
                    // with extension "m4a" searches for "Meeting.m4a". A null listing counts as no
                    // clash.
                    File[] files = FileUtils.getRecordDir(mContext, "record").listFiles((dir, fileName) -> {
                        return fileName.equals(name + "." + mData.getFileExt());
                    });
                    if (files != null && files.length > 0) {
                        Toast.makeText(mContext, R.string.toast_name_is_used, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The rename runs on the thread pool. The label changes only when a later
                    // emission carries a different path.
                    ThreadPoolUtils.run(() -> RecordController.getInstance().updateModelName(mData, name));
                    StatisticalUtils.detailRename(from);
                    dialog.dismiss();
                }).show();
    }

    /**
     * Player start and stop follow the activity's visibility, and both check for a view that was
     * never bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playView != null) {
            playView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playView != null) {
            playView.onStop();
        }
    }

    /**
     * The player is released before super.onDestroy, and the exit is logged with the "from"
     * source.
     */
    @Override
    protected void onDestroy() {
        if (playView != null) {
            playView.onDestroy();
        }
        StatisticalUtils.clickDetailBack(from);
        super.onDestroy();
    }

    /**
     * Same counter rule as the toolbar back button, except that no dialog-view statistic is logged
     * here.
     */
    @Override
    public void onBackPressed() {
        if (hasPlay) {
            int detailPlayCount = SPUtils.getInstance().getInt("record_play_count2", 0);
            detailPlayCount++;
            SPUtils.getInstance().put("record_play_count2", detailPlayCount);
            if (detailPlayCount == 1) {
                showFeedbackDialog();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * For transcribe state 2 or 4, the title and the four options switch to transcript wording,
     * and the type reported is a transcription. btnGo gets no click handler from this code until
     * an option is checked.
     */
    private void showFeedbackDialog() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mContext, R.layout.dialog_feedback, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
        window.setGravity(Gravity.CENTER);
        // 设置窗口宽度为充满全屏，高度为包裹内容
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            dialog.dismiss();
        });

        TextView btnGo = view.findViewById(R.id.btn_go);
        RadioGroup rg = view.findViewById(R.id.rg);
        TextView tvDialogDesc = view.findViewById(R.id.tv_dialog_desc);
        boolean isTranscription = false;
        if (mData.getTranscribeState()==2 || mData.getTranscribeState()==4) {
            isTranscription = true;
            TextView title = view.findViewById(R.id.tv_title);
            title.setText(R.string.dialog_feedback_transcribe_title);

            RadioButton rb1 = view.findViewById(R.id.rb_1);
            rb1.setText(R.string.dialog_feedback_transcribe_type1);

            RadioButton rb2 = view.findViewById(R.id.rb_2);
            rb2.setText(R.string.dialog_feedback_transcribe_type2);

            RadioButton rb3 = view.findViewById(R.id.rb_3);
            rb3.setText(R.string.dialog_feedback_transcribe_type3);

            RadioButton rb4 = view.findViewById(R.id.rb_4);
            rb4.setText(R.string.dialog_feedback_transcribe_type4);
        }

        // A one-element array lets the listener lambda update the chosen option's text, which is
        // then passed to shareEmail.
        String[] issue = new String[]{""};
        boolean finalIsTranscription = isTranscription;
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rbClick = view.findViewById(checkedId);
            issue[0] = rbClick.getText().toString();
            // rb_4 logs "no problem" and closes the dialog. Any other option shows the description
            // and sends an email carrying that option's label.
            if (checkedId == R.id.rb_4) {
                btnGo.setText(getString(R.string.submit));
                btnGo.setEnabled(true);
                tvDialogDesc.setVisibility(View.GONE);
                btnGo.setOnClickListener(v -> {
                    StatisticalUtils.feedbackDetailSend("no problem", finalIsTranscription);
                    dialog.dismiss();
                });
            } else {
                btnGo.setText(getString(R.string.send_via_email));
                btnGo.setEnabled(true);
                tvDialogDesc.setVisibility(View.VISIBLE);
                btnGo.setOnClickListener(v -> shareEmail(dialog, issue[0], finalIsTranscription));
            }
        });

        // Back and outside touches do not close it; the close button or a send does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The body combines brand, model and Android version, the file size when a model exists, the
     * type, the issue and a prompt for the user's own description.
     */
    public void shareEmail(Dialog dialog, String issue, boolean isTranscribe) {
        StringBuilder adviceBuilder = new StringBuilder();
        adviceBuilder.append("Phone:").append(SystemUtil.getDeviceBrand()).append(" ").append(SystemUtil.getSystemModel()).
                append(",Android:").append(SystemUtil.getSystemVersion());
        if (mData != null) {
            adviceBuilder.append(",File Size:");
            adviceBuilder.append(FileUtils.getFileSize(mData.getFile()));
        }
        if (isTranscribe) {
            adviceBuilder.append(",Type:Transcription");
        } else {
            adviceBuilder.append(",Type:Audio");
        }
        adviceBuilder.append(",Issue:").append(issue)
                .append("\n").append("If there is any problem, please describe the issue here:\n");

        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list attaches the recording and, if it exists,
        // the transcript file.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "iRecorder feedback - 2.1.7");
        intent.putExtra(Intent.EXTRA_TEXT, adviceBuilder.toString());

        if (mData != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // From Android N, giving file URIs to other apps throws an exception, so content URIs
            // from FileProvider are used; older versions use plain file URIs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uris.add(FileProvider.getUriForFile(mContext, "com.smart.irecorder.fileprovider", mData.getFile()));
                if (mData.getTranscribeFile().exists()) {
                    uris.add(FileProvider.getUriForFile(mContext, "com.smart.irecorder.fileprovider", mData.getTranscribeFile()));
                }
            } else {
                uris.add(Uri.fromFile(mData.getFile()));
                if (mData.getTranscribeFile().exists()) {
                    uris.add(Uri.fromFile(mData.getTranscribeFile()));
                }
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // Statistics are logged and the dialog closes only if the chooser starts. Otherwise a
        // toast appears and the dialog stays open.
        try {
            startActivity(Intent.createChooser(intent, "Choose Email Client"));
            StatisticalUtils.feedbackDetailSend(issue, isTranscribe);
            dialog.dismiss();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
