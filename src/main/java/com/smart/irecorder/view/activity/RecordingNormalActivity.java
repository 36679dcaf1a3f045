/*
 * Runs one recording take on the shared RecordManager and mirrors each recorder state on the
 * chronometer, wave view and buttons. The centre button always goes through the microphone
 * permission request, and a grant lands in clickCenterBtn, which starts, pauses or resumes. The
 * recorder's listeners feed sound levels to the wave view and raw bytes to a SyncWaveThread. When
 * a saved file comes back, insertRecord stores it off the main thread, waits for the wave thread,
 * shows a short confirmation and opens the detail screen. A 100 ms main-thread poll of the audio
 * mode pauses a running take during a call and resumes it afterwards.
 */
package com.smart.irecorder.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd;
import com.amberweather.sdk.amberadsdk.manager.AmberInterstitialManager;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.IntentUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.SystemUtil;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.ads.listener.CustomInterstitialAdListener;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.smart.irecorder.view.weight.CustomDialog;
import com.smart.irecorder.view.weight.OkDialog;
import com.smart.irecorder.view.weight.RecognizeTextView;
import com.smart.irecorder.view.weight.RecordChronometer;
import com.smart.irecorder.view.weight.WaveView;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;
import com.zlw.main.recorderlib.recorder.wave.SyncWaveThread;

public class RecordingNormalActivity extends BaseActivity {
    /**
     * Request code shared by both permission requests; onRequestPermissionsResult acts only on
     * this code.
     */
    private static final int REQUEST_PERMISSION = 0x123;
    private RecordChronometer rcRecordTime;
    private WaveView mWaveView;
    private Animation mAnimation;
    private ImageButton btnStart;
    private ImageButton btnSave;
    private RecognizeTextView rtv;
    private OkDialog okDialog;
    /**
     * True only while a pause was made by the call poll, so the poll resumes takes it paused
     * itself and never one the user paused.
     */
    private boolean pauseRecord;
    private AudioManager am;
    private AmberInterstitialManager mInterstitialManager;
    private AmberInterstitialAd currentAd;
    /**
     * Set once a saved record has been stored; goDetailActivity does nothing until it is true.
     */
    private boolean hasRecord;
    /**
     * Id of a saved record whose detail screen could not open while the activity was in the
     * background; onResume retries it.
     */
    private String currentId;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_recording_normal;
    }

    @Override
    protected void initView() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // The call poll starts only when the audio service exists; its handler then
            // reschedules itself.
            mHandler2.sendEmptyMessageDelayed(1, 100);
        }
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pause_text_anim);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.record_normal_title);
        findViewById(R.id.btn_back).setOnClickListener((v) -> showCancelDialog());
        findViewById(R.id.btn_right).setVisibility(View.GONE);

        rcRecordTime = findViewById(R.id.rc_record_time);
        mWaveView = findViewById(R.id.wave);
        btnStart = findViewById(R.id.btn_start);
        btnSave = findViewById(R.id.btn_save);
        rtv = findViewById(R.id.rtv);
        rtv.showTimeStamp(true);

        // The wave view pulls the latest level from the sound field, which the sound-size listener
        // below overwrites.
        mWaveView.setValueSender(() -> sound);
        btnStart.setOnClickListener((v) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION));
        btnSave.setOnClickListener(this::clickSave);

        // All four listeners are set on the singleton here and set back to null in onDestroy.
        RecordManager.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                onStateChanged(state);
            }

            @Override
            public void onError(String error) {
                Log.e(getClass().getName(), "RecordStateError:" + error);
            }
        });

        RecordManager.getInstance().setRecordSoundSizeListener((soundSize) -> {
            Log.e("sound", "sound=" + soundSize);
            sound = soundSize;
        });
        RecordManager.getInstance().setRecordResultListener((result) -> {
            insertRecord(result.getPath());
        });
        // Bytes reach a wave thread only after clickCenterBtn has started a take from this screen.
        RecordManager.getInstance().setRecordDataListener(bytes -> {
            if (waveThread != null) {
                waveThread.addData(bytes);
            }
        });

        // The recorder may already be running or paused when this screen opens, so the views are
        // synced to its current state first.
        onStateChanged(RecordManager.getInstance().getState());
        loadInterstitialAd();
        // Asking at once means a grant starts recording immediately and a denial closes the
        // screen. A take already running or paused is left as it is.
        if (RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
        }
    }

    @Override
    protected void initData(Intent intent) {
        if (intent.getBooleanExtra("isOther", false)) {
            Toast.makeText(mContext, "Recoding now", Toast.LENGTH_SHORT).show();
        }
    }

    private SyncWaveThread waveThread;

    /**
     * Runs on the pool: the file is stored through RecordController and the model is read back for
     * its id and duration. With a wave thread, the UI step waits for stopSafe's callback; without
     * one it is posted directly. Both branches run the same UI step: reuse the loading OkDialog
     * that clickSave may have shown, or create one, switch it to ok, then after 600 ms dismiss it,
     * set hasRecord and open the detail screen.
     */
    private void insertRecord(String resultPath) {
        ThreadPoolUtils.run(() -> {
            String id = RecordController.getInstance().insertOrUpdateModel(resultPath, true, null);
            RecordBackupModel modelById = RecordController.getInstance().getModelById(id);
            if (waveThread != null) {
                // The callback is wrapped in runOnUiThread, so the dialog work runs on the main
                // thread whichever thread stopSafe calls it from.
                waveThread.stopSafe(modelById.getId(), modelById.getDuration(), () -> runOnUiThread(() -> {
                    // A null mHandler means onDestroy has already run, so nothing is shown.
                    if (mContext == null || mContext.isFinishing() || mHandler == null) return;
                    if (okDialog != null) {
                        okDialog.ok();
                    } else {
                        okDialog = new OkDialog(mContext);
                        okDialog.ok();
                        okDialog.show();
                    }
                    // The 600 ms delay keeps the confirmation visible before the screen is left.
                    mHandler.postDelayed(() -> {
                        if (okDialog != null) {
                            okDialog.dismiss();
                            okDialog = null;
                        }
                        hasRecord = true;
                        goDetailActivity(id);
                    }, 600);
                }));
            } else {
                runOnUiThread(() -> {
                    if (mContext == null || mContext.isFinishing() || mHandler == null) return;
                    if (okDialog != null) {
                        okDialog.ok();
                    } else {
                        okDialog = new OkDialog(mContext);
                        okDialog.ok();
                        okDialog.show();
                    }
                    mHandler.postDelayed(() -> {
                        if (okDialog != null) {
                            okDialog.dismiss();
                            okDialog = null;
                        }
                        hasRecord = true;
                        goDetailActivity(id);
                    }, 600);
                });
            }
        });
    }

    /**
     * Starting level the wave view reads until the first sound-size callback replaces it.
     */
    private int sound = 3;

    /**
     * Main-thread handler for the delayed move to the detail screen and for ad reloads; it is
     * nulled in onDestroy, and its users check for null.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The ad callbacks cancel only this reload, never the pending move to the detail screen.
     */
    private final Runnable loadAdTask = this::loadInterstitialAd;
    // Polls the audio mode to pause recording during a call and resume it afterwards
    private Handler mHandler2 = new Handler(Looper.getMainLooper()) {
        // Message 1 is the only one handled. In a call or communication mode a running take is
        // paused and flagged; otherwise a take paused by that flag is resumed. The message is
        // reposted every 100 ms whatever the mode, so polling continues until onDestroy clears the
        // handler.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (am != null) {
                    if (am.getMode() == AudioManager.MODE_IN_CALL || am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
                            pauseRecord = true;
                            RecordManager.getInstance().pause();
                            Toast.makeText(mContext, RecordingNormalActivity.this.getString(R.string.call_pause), Toast.LENGTH_SHORT).show();
                        }
                    } else if (pauseRecord && RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
                        pauseRecord = false;
                        RecordManager.getInstance().resume();
                        Toast.makeText(mContext, RecordingNormalActivity.this.getString(R.string.call_end_resume), Toast.LENGTH_SHORT).show();
                    }
                }
                mHandler2.sendEmptyMessageDelayed(1, 100);
            }
        }
    };

    /**
     * IDLE, STOP and FINISH reset the chronometer, the wave and the start icon. RECORDING and
     * PAUSE also set the save icon, which the reset case leaves unchanged.
     */
    private void onStateChanged(RecordHelper.RecordState state) {
        switch (state) {
            case IDLE:
            case STOP:
            case FINISH:
                rcRecordTime.clearAnimation();
                rcRecordTime.stop();
                mWaveView.reset();
                btnStart.setImageResource(R.drawable.home_start_record);
                break;
            case RECORDING:
                rcRecordTime.clearAnimation();
                // Starting from the recorder's own duration keeps the time correct after a resume
                // or when a running take is reopened.
                rcRecordTime.start(RecordManager.getInstance().getRecordDuration());
                mWaveView.start();
                btnStart.setImageResource(R.drawable.home_pause_record);
                btnSave.setImageResource(R.drawable.home_save_record);
                break;
            case PAUSE:
                // The blinking animation runs only while paused; every other state clears it.
                rcRecordTime.startAnimation(mAnimation);
                rcRecordTime.pause();
                mWaveView.stop();
                btnStart.setImageResource(R.drawable.home_resume_record);
                btnSave.setImageResource(R.drawable.home_save_record);
                break;
        }
    }

    /**
     * Skipped for pro users. Any previous manager is destroyed and its ad dropped before a new one
     * is built, so currentAd only ever refers to an ad from the live manager. A loaded ad is kept
     * in currentAd for goDetailActivity to show.
     */
    private void loadInterstitialAd() {
        if (AuthUtils.isPro()) return;
        if (mInterstitialManager != null) {
            mInterstitialManager.destroy();
            currentAd = null;
        }
        mInterstitialManager = new AmberInterstitialManager(mContext, "YOUR_AD_APP_ID", "YOUR_AD_UNIT_ID", new CustomInterstitialAdListener() {
            @Override
            public void onAdRequest(AmberInterstitialAd amberInterstitialAd) {
                super.onAdRequest(amberInterstitialAd);
                StatisticalUtils.adRequest(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
            }

            @Override
            public void onAdLoaded(AmberInterstitialAd amberInterstitialAd) {
                super.onAdLoaded(amberInterstitialAd);
                StatisticalUtils.adLoaded(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
                RecordingNormalActivity.this.currentAd = amberInterstitialAd;
            }

            @Override
            public void onAdClicked(AmberInterstitialAd amberInterstitialAd) {
                super.onAdClicked(amberInterstitialAd);
                StatisticalUtils.adClick(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
            }

            @Override
            public void onError(String s) {
                super.onError(s);
                // After an error a reload is tried in 5000 ms; removing the pending task first
                // keeps at most one reload queued.
                if (mHandler != null) {
                    mHandler.removeCallbacks(loadAdTask);
                    mHandler.postDelayed(loadAdTask, 5000);
                }
            }

            @Override
            public void onAdClose(AmberInterstitialAd amberInterstitialAd) {
                super.onAdClose(amberInterstitialAd);
                // After the ad closes, a fresh one is requested 100 ms later, so another ad can be
                // ready.
                if (mHandler != null) {
                    mHandler.removeCallbacks(loadAdTask);
                    mHandler.postDelayed(loadAdTask, 100);
                }
            }
        });
        mInterstitialManager.requestAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries a move to the detail screen that was deferred while the screen was in the
        // background.
        if (!TextUtils.isEmpty(currentId)) {
            goDetailActivity(currentId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rcRecordTime != null) {
            rcRecordTime.onDestroy();
        }
        if (mWaveView != null) {
            mWaveView.onDestroy();
        }
        // The singleton outlives this screen, so its listeners are cleared to stop callbacks into
        // a destroyed activity.
        RecordManager.getInstance().setRecordStateListener(null);
        RecordManager.getInstance().setRecordSoundSizeListener(null);
        RecordManager.getInstance().setRecordResultListener(null);
        RecordManager.getInstance().setRecordDataListener(null);

        // Clearing the messages also ends the call poll; callbacks that run later find mHandler
        // null and return.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mHandler2.removeCallbacksAndMessages(null);
        mHandler2 = null;
        // The ad manager's listener holds this screen, so the manager goes with it.
        if (mInterstitialManager != null) {
            mInterstitialManager.destroy();
            mInterstitialManager = null;
        }

    }

    private void goDetailActivity(String id) {
        if (!TextUtils.isEmpty(id) && hasRecord) {
            // isForeground comes from BaseActivity. In the background the id is parked in
            // currentId for onResume.
            if (isForeground) {
                currentId = null;
                IntentUtils.goDetailActivity(mContext, id, "done");
                // The stored count plus one; it is only read here, never incremented. No ad is
                // shown when this is 1, 3 or 5: a stored 0 gives 1, so no ad; a stored 1 gives 2,
                // so a loaded ad is shown.
                int recordNumber = SPUtils.getInstance().getInt("new_record_count", 0) + 1;
                if (currentAd != null && !AuthUtils.isPro() && recordNumber != 1 && recordNumber != 3 && recordNumber != 5) {
                    StatisticalUtils.adShow(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
                    currentAd.showAd();
                }
                // Finishing after opening the detail screen keeps back navigation from returning
                // to this finished take.
                finish();
            } else {
                currentId = id;
            }
        }
    }

    private void clickSave(View v) {
        // Saving applies only to a running or paused take; otherwise the button opens the
        // recordings list.
        if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING
                || RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
            long duration = RecordManager.getInstance().getRecordDuration();
            String lastFormat = SPUtils.getInstance().getString("setting_recording_format", getString(R.string.format_wav));
            // 15 * 60 * 1000 is 900000 ms. A WAV take of 16 minutes shows a loading dialog that
            // insertRecord later switches to ok; an MP3 take of the same length shows none.
            if (duration > 15 * 60 * 1000 && getString(R.string.format_wav).equals(lastFormat)) {
                okDialog = new OkDialog(mContext);
                okDialog.load();
                okDialog.show();
            }
            // Logged in whole seconds; integer division drops the remainder.
            StatisticalUtils.clickBtnSave(duration / 1000, false);
            RecordManager.getInstance().stop(true);
        } else {
            IntentUtils.goListActivity(mContext, "main");
        }
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void showCancelDialog() {
        // Discarding stops without saving, cancels the wave thread and closes the screen.
        new CustomDialog(mContext).setTitle(R.string.dialog_discard_recording_title).dismissEdit().setButton(R.string.dialog_cancel, null, R.string.dialog_discard, (dialog, btn) -> {
            StatisticalUtils.clickBtnDelete(false);
            RecordManager.getInstance().stop(false);
            if (waveThread != null) {
                waveThread.cancel();
            }
            dialog.dismiss();
            finish();
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION == requestCode) {
            // An empty result array counts as a denial, so the screen closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                clickCenterBtn();
            } else {
                finish();
            }
        }
    }

    /**
     * The microphone check comes first; the call and communication mode checks are skipped when
     * the audio service is missing.
     */
    private boolean canRecord() {
        boolean valid = SystemUtil.validateMicAvailability(mContext);
        if (!valid) return false;
        if (am != null && am.getMode() == AudioManager.MODE_IN_CALL) {
            return false;
        }
        return am == null || am.getMode() != AudioManager.MODE_IN_COMMUNICATION;
    }

    private void clickCenterBtn() {
        // The same button starts from IDLE, pauses while RECORDING and resumes from PAUSE.
        if (RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE) {
            if (canRecord()) {
                String lastFormat = SPUtils.getInstance().getString("setting_recording_format", getString(R.string.format_wav));
                // A stored value that is neither WAV nor MP3 leaves the recorder's format as it
                // was.
                if (getString(R.string.format_wav).equals(lastFormat)) {
                    RecordManager.getInstance().changeFormat(RecordConfig.RecordFormat.WAV);
                } else if (getString(R.string.format_mp3).equals(lastFormat)) {
                    RecordManager.getInstance().changeFormat(RecordConfig.RecordFormat.MP3);
                }

                // Each take gets a new wave thread built from the recorder's sample rate, and it
                // is started before the recorder so it is already running when bytes arrive.
                waveThread = new SyncWaveThread(RecordManager.getInstance().getRecordConfig().getSampleRate(), 20);
                waveThread.start();
                StatisticalUtils.clickBtnRecord(false);
                RecordManager.getInstance().start(false);
            } else {
                Toast.makeText(mContext, RecordingNormalActivity.this.getString(R.string.audio_is_occupied), Toast.LENGTH_SHORT).show();
                // A busy microphone at start closes the screen; on resume it only shows the toast.
                finish();
            }

        } else if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
            StatisticalUtils.clickBtnPause(false);
            RecordManager.getInstance().pause();
        } else if (RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
            if (canRecord()) {
                StatisticalUtils.clickBtnResume(false);
                RecordManager.getInstance().resume();
            } else {
                Toast.makeText(mContext, RecordingNormalActivity.this.getString(R.string.audio_is_occupied), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
