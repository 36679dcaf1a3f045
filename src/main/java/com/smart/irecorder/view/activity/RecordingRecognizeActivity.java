/*
 * Records audio while transcribing it live, then saves the take and its transcript and moves to
 * the detail screen. A tap or the screen's first launch asks for microphone permission, and
 * clickCenterBtn starts, pauses or resumes the shared RecordManager from the grant result. Each
 * audio chunk from the data listener goes to the wave thread and, within the free-time limit, to
 * the recognizer. Saving stops the recorder; its result listener stops the recognizer, whose final
 * result calls insertRecord. insertRecord persists on a worker thread, shows a confirmation, and
 * opens the detail screen 600 ms later, sometimes behind an interstitial ad. A handler polls the
 * audio mode every 100 ms to pause recording during calls and resume it afterwards.
 */
package com.smart.irecorder.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.bean.VoskPartialResult;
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
import com.zlw.main.recorderlib.vosk.RecognizeListener;
import com.zlw.main.recorderlib.vosk.SyncRecognize;
import com.zlw.main.recorderlib.vosk.VoskManager;

import java.util.List;

public class RecordingRecognizeActivity extends BaseActivity {
	/**
	 * Request codes that tell the permission result apart from the upgrade screen's result in
	 * onRequestPermissionsResult and onActivityResult.
	 */
	private static final int REQUEST_PERMISSION = 291;
	private static final int REQUEST_GO_PRO = 292;
	private RecordChronometer rcRecordTime;
	private ImageButton btnStart;
	
	private WaveView mWaveView;
	private Animation mAnimation;
	/**
	 * Runs the delayed move to the detail screen and the ad reloads; onDestroy sets it to null,
	 * which is why every poster checks it first.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The ad callbacks cancel only this reload, never the pending move to the detail screen.
	 */
	private final Runnable loadAdTask = this::loadInterstitialAd;
	//通话时暂停录音，通话结束后恢复录音
	private Handler mHandler2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (am != null) {
					if ((am.getMode() == AudioManager.MODE_IN_CALL)
							|| (am.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
						if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
							// pauseRecord marks a pause made by this loop, so only those pauses
							// are resumed automatically; a pause the user made stays paused after
							// a call.
							pauseRecord = true;
							RecordManager.getInstance().pause();
							Toast.makeText(mContext, getString(R.string.call_pause), Toast.LENGTH_SHORT).show();
						}
					} else {
						if (pauseRecord && RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
							pauseRecord = false;
							RecordManager.getInstance().resume();
							Toast.makeText(mContext, getString(R.string.call_end_resume), Toast.LENGTH_SHORT).show();
						}
					}
				}
				// Re-posting on every tick keeps the check running about ten times a second until
				// onDestroy clears this handler's queue.
				mHandler2.sendEmptyMessageDelayed(1, 100);
			}
		}
	};
	
	private ImageButton btnSave;
	private SyncWaveThread waveThread;
	private RecognizeTextView rtv;
	
	private AmberInterstitialManager mInterstitialManager;
	private AmberInterstitialAd currentAd;
	private OkDialog okDialog;
	/**
	 * Detail-screen id held back while the screen is not in the foreground; onResume retries it.
	 */
	private String currentId;
	private CheckBox cbShowTimestamp;
	
	private TextView tvChooseLanguage;
	private TextView tvStatus;
	private SyncRecognize rec;
	private String currentPath;
	/**
	 * goDetailActivity refuses to navigate until the save path sets this.
	 */
	private boolean hasRecord;
	/**
	 * Compared with getRecordDuration, so it uses the same unit; it is only loaded for non-pro
	 * users.
	 */
	private long freeTranscribeTime;
	/**
	 * Keeps the upgrade dialog to one showing per screen, although the data listener checks the
	 * limit on every chunk.
	 */
	private boolean hasShowGopro;
	private AudioManager am;
	private boolean pauseRecord;
	/**
	 * Latest sound level from the recorder, read by the wave view through its value sender.
	 */
	private int sound = 3;
	
	@Override
	protected void initView() {
		// The audio manager feeds both the call polling and canRecord; polling starts only when
		// the service exists.
		am = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		if (am != null) {
			mHandler2.sendEmptyMessageDelayed(1, 100);
		}

		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pause_text_anim);
		TextView tvTitle = findViewById(R.id.tv_title);

		tvTitle.setText(R.string.transcript);
		findViewById(R.id.btn_back).setOnClickListener(v -> {
			// Any state but IDLE means a take exists, so leaving goes through the discard dialog.
			if (RecordManager.getInstance().getState() != RecordHelper.RecordState.IDLE) {
				showCancelDialog();
			} else {
				finish();
			}
		});
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		rcRecordTime = findViewById(R.id.rc_record_time);
		mWaveView = findViewById(R.id.wave);
		btnStart = findViewById(R.id.btn_start);
		btnSave = findViewById(R.id.btn_save);
		rtv = findViewById(R.id.rtv);
		tvStatus = findViewById(R.id.tv_status);
		// Timestamps start on, and the checkbox mirrors and then drives that setting; its state is
		// also what insertRecord stores.
		rtv.showTimeStamp(true);
		tvChooseLanguage = findViewById(R.id.tv_choose_language);
		tvChooseLanguage.setOnClickListener(v -> {
			StatisticalUtils.onTranscriptRealtimeLanguage();
			Toast.makeText(mContext, R.string.only_support_english, Toast.LENGTH_SHORT).show();
		});

		cbShowTimestamp = findViewById(R.id.cb_show_timestamp);
		cbShowTimestamp.setChecked(rtv.isShowTimestamp());
		cbShowTimestamp.setOnCheckedChangeListener((buttonView, isChecked) -> rtv.showTimeStamp(isChecked));
		mWaveView.setValueSender(() -> sound);
		btnStart.setOnClickListener(v -> {
			// Every tap goes through a permission request, and clickCenterBtn runs only from a
			// grant, so a denial at any tap closes the screen.
			ActivityCompat.requestPermissions(RecordingRecognizeActivity.this,
					new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);

		});
		btnSave.setOnClickListener(v -> clickSave(v));
		// Listeners go on a singleton that outlives this screen; onDestroy clears all four.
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
		RecordManager.getInstance().setRecordSoundSizeListener(soundSize -> sound = soundSize);
		// With a recognizer, currentPath must be set before rec.stop, because onFinalResult reads
		// it to save; without one, the audio is saved with no transcript.
		RecordManager.getInstance().setRecordResultListener(result -> {
			if (rec != null) {
				currentPath = result.getPath();
				rec.stop();
			} else {
				insertRecord(result.getPath(), cbShowTimestamp.isChecked(), null);
			}
		});
		// Called per audio chunk; UI changes are posted with runOnUiThread. The wave thread gets
		// every chunk, even past the free limit.
		RecordManager.getInstance().setRecordDataListener(data -> {
			if (waveThread!=null) {//录音
				waveThread.addData(data);
			}
			// Example: with freeTranscribeTime 60000 and duration reaching 60000, every later
			// chunk returns here, so audio recorded after continuing is never transcribed.
			if (!AuthUtils.isPro() && freeTranscribeTime <= RecordManager.getInstance().getRecordDuration()) {
				if (!hasShowGopro) {
					hasShowGopro = true;
					runOnUiThread(() -> showGoProDialog("transcribe_dialog"));
				}
				return;
			}
			
			if (rec != null) {
				runOnUiThread(() -> tvStatus.setText(R.string.prepared_to_transcribe));
				rec.addData(data);
			} else {
				// A missing recognizer is created lazily; the chunk that triggered it is not
				// recognized.
				createRec();
			}
		});
		// The current record duration is passed to the recognizer, so one created mid-take gets
		// the elapsed time.
		createRec();
		if (!AuthUtils.isPro()) {
			freeTranscribeTime = AuthUtils.freeTranscribeTime();
		}
		// Brings the widgets in line with the recorder's current state, which need not be IDLE
		// when this screen opens during a take.
		onStateChanged(RecordManager.getInstance().getState());
		// Loaded early so an ad can be ready by the time goDetailActivity runs.
		loadInterstitialAd();
		// Recording starts from the permission result, not from here; a denial closes the screen.
		// A take already running or paused is left as it is.
		if (RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE) {
			ActivityCompat.requestPermissions(RecordingRecognizeActivity.this,
					new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
		}
	}
	
	private void createRec() {
		// Replaces the shared recognizer; callbacks post view updates with runOnUiThread, and
		// empty texts are ignored.
		rec = VoskManager.createRec(new RecognizeListener() {
			@Override
			public void onPartialResult(VoskPartialResult v) {
				if (v != null && !TextUtils.isEmpty(v.getPartial())) {
					runOnUiThread(() -> {
						tvStatus.setVisibility(View.GONE);
						rtv.addPartial(v);
					});
					Log.i("RecognizeListener", "onPartialResult: " + v.getPartial());
				}
			}
			
			@Override
			public void onResult(VoskFinalResult v) {
				if (v != null && !TextUtils.isEmpty(v.getText())) {
					runOnUiThread(() -> {
						tvStatus.setVisibility(View.GONE);
						rtv.addResult(v);
					});
					Log.i("RecognizeListener", "onResult: " + v.getText());
				}
			}
			
			@Override
			public void onFinalResult(VoskFinalResult v) {
				// With text, the result is added before insertRecord runs on the UI thread, so
				// getResults includes it; without text, the current results are saved from the
				// callback's own thread.
				if (v != null && !TextUtils.isEmpty(v.getText())) {
					runOnUiThread(() -> {
						tvStatus.setVisibility(View.GONE);
						rtv.addResult(v);
						insertRecord(currentPath, cbShowTimestamp.isChecked(), rtv.getResults());
					});
					Log.i("RecognizeListener", "onFinalResult: " + v.getText());
				}else {
					insertRecord(currentPath, cbShowTimestamp.isChecked(), rtv.getResults());
				}
				
			}
			
			@Override
			public void onError(Exception e) {
				Log.i("RecognizeListener", "onError: " + e);
			}
		}, RecordManager.getInstance().getRecordDuration());
	}
	
	private void goProActivity(String from) {
		// Recording is paused before leaving; a RESULT_OK from the upgrade screen shows
		// showNewProDialog.
		if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
			RecordManager.getInstance().pause();
		}
		Intent intent = new Intent(mContext, GoProActivity.class);
		intent.putExtra("from", from);
		startActivityForResult(intent, REQUEST_GO_PRO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_GO_PRO == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				showNewProDialog();
			}
		}
	}
	
	/**
	 * Pauses recording and offers upgrade, continue (resumes only if paused) or close (leaves it
	 * paused); the dialog cannot be cancelled, so one of these must be tapped.
	 */
	private void showGoProDialog(String from) {
		if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
			RecordManager.getInstance().pause();
		}
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = View.inflate(mContext, R.layout.dialog_transcribe_go_pro, null);
		dialog.setContentView(view);
		final Window window = dialog.getWindow();
		window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		view.findViewById(R.id.btn_gopro).setOnClickListener(v -> {
			goProActivity(from);
			dialog.dismiss();
		});
		view.findViewById(R.id.tv_continue_record).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.tv_content)).setText(R.string.free_time_has_been_used_up_content_record);
		view.findViewById(R.id.tv_continue_record).setOnClickListener(v -> {
			if (RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
				RecordManager.getInstance().resume();
			}
			dialog.dismiss();
		});
		view.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Confirmation after a successful upgrade; both buttons only dismiss it.
	 */
	private void showNewProDialog() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = View.inflate(mContext, R.layout.dialog_new_pro, null);
		dialog.setContentView(view);
		final Window window = dialog.getWindow();
		window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_window_bg));
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		
		view.findViewById(R.id.btn_go_backup).setOnClickListener(v -> {
			dialog.dismiss();
		});
		view.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	@Override
	protected int getContentViewId() {
		return R.layout.activity_recording_recognize;
	}
	
	@Override
	protected void initData(Intent intent) {
		// The "isOther" extra only triggers a toast.
		if (intent.getBooleanExtra("isOther", false)) {
			Toast.makeText(mContext, "Recoding now", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the thread pool. textCount sums the sizes of each result's getResult list; for
	 * example, entries of 3 and 4 give 7. A null list gives 0.
	 */
	private void insertRecord(String path, boolean isShowTimestamp, List<VoskFinalResult> resultList) {
		ThreadPoolUtils.run(() -> {
			int textCount = 0;
			if (resultList != null) {
				for (VoskFinalResult vfr : resultList) {
					textCount += vfr.getResult().size();
				}
			}
			// The model is read back by the returned id to get the duration used for statistics
			// and free-time charging.
			String id = RecordController.getInstance().insertOrUpdateModel(path, isShowTimestamp, resultList);
			RecordBackupModel recordBackupModel = RecordController.getInstance().getModelById(id);
			StatisticalUtils.onTranscriptRealtimeResult(recordBackupModel.getDuration(), textCount);
			// No wave thread means no take was started here, so free time is charged directly;
			// otherwise the wave thread is stopped with the id and duration and charging waits for
			// its callback.
			if (waveThread == null) {	//没录音
				if (resultList != null && resultList.size() > 0) {
					// Free time is charged only when results exist; a save without a recognizer
					// (null list) or with no text costs nothing.
					AuthUtils.useTranscribeTime(recordBackupModel.getDuration());
				}
				runOnUiThread(() -> {
					// The screen may have finished while the worker ran; touching dialogs then is
					// skipped.
					if (mContext == null || mContext.isFinishing()) {
						return;
					}
					// Reuses the loading dialog clickSave may have shown for a long WAV take and
					// switches it to its done state.
					if (okDialog != null) {
						okDialog.ok();
					} else {
						okDialog = new OkDialog(mContext);
						okDialog.ok();
						okDialog.show();
					}
					// mHandler is null after onDestroy, so the navigation is then skipped.
					if (mHandler != null) {
						mHandler.postDelayed(() -> {
							//跳转详情页
							if (okDialog != null) {
								okDialog.dismiss();
								okDialog = null;
							}
							hasRecord = true;
							goDetailActivity(recordBackupModel.getId());
						}, 600);
					}
				});
			} else {    //录音
				waveThread.stopSafe(recordBackupModel.getId(), recordBackupModel.getDuration(), () -> {
					if (resultList != null && resultList.size() > 0) {
						AuthUtils.useTranscribeTime(recordBackupModel.getDuration());
					}
					runOnUiThread(() -> {
						if (mContext == null || mContext.isFinishing()) {
							return;
						}
						if (okDialog != null) {
							okDialog.ok();
						} else {
							okDialog = new OkDialog(mContext);
							okDialog.ok();
							okDialog.show();
						}
						if (mHandler != null) {
							mHandler.postDelayed(() -> {
								//跳转详情页
								if (okDialog != null) {
									okDialog.dismiss();
									okDialog = null;
								}
								hasRecord = true;
								goDetailActivity(recordBackupModel.getId());
							}, 600);
						}
					});
				});
			}
		});
	}
	
	private void onStateChanged(RecordHelper.RecordState state) {
		// Status text first: paused, loading while no recognizer exists, or ready; a pause also
		// pauses the recognizer.
		if (state == RecordHelper.RecordState.PAUSE) {
			if (rec != null) {
				rec.pause();
			}
			tvStatus.setText(R.string.paused);
		}else {
			if (rec == null) {
				tvStatus.setText(R.string.loading_vosk);
			}else if (rec != null) {
				tvStatus.setText(R.string.prepared_to_transcribe);
			}
		}
		
		switch (state) {
			case RECORDING:
				rcRecordTime.clearAnimation();
				// Starting from the current duration lets a resumed or reopened take continue its
				// count.
				rcRecordTime.start(RecordManager.getInstance().getRecordDuration());
				mWaveView.start();
				
				btnStart.setImageResource(R.drawable.home_pause_record);
				btnSave.setImageResource(R.drawable.home_save_record);
				break;
			case IDLE:
			case STOP:
			case FINISH:
				rcRecordTime.clearAnimation();
				rcRecordTime.stop();
				mWaveView.reset();
				
				btnStart.setImageResource(R.drawable.home_start_record);
				break;
			case PAUSE:
				// The time blinks while paused.
				rcRecordTime.startAnimation(mAnimation);
				rcRecordTime.pause();
				mWaveView.stop();
				
				btnStart.setImageResource(R.drawable.home_resume_record);
				btnSave.setImageResource(R.drawable.home_save_record);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Pro users get no ads. An older manager is destroyed and currentAd cleared, so only one
	 * manager exists and a stale ad is never shown.
	 */
	private void loadInterstitialAd() {
		if (AuthUtils.isPro()) {
			return;
		}
		if (mInterstitialManager != null) {
			mInterstitialManager.destroy();
			currentAd = null;
		}
		mInterstitialManager = new AmberInterstitialManager(mContext,
				"YOUR_AMBER_APP_ID",
				"YOUR_AMBER_UNIT_ID",
				new CustomInterstitialAdListener() {
					@Override
					public void onAdRequest(AmberInterstitialAd amberInterstitialAd) {
						super.onAdRequest(amberInterstitialAd);
						StatisticalUtils.adRequest(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
					}
					
					@Override
					public void onAdLoaded(AmberInterstitialAd amberInterstitialAd) {
						super.onAdLoaded(amberInterstitialAd);
						StatisticalUtils.adLoaded(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
						currentAd = amberInterstitialAd;
					}
					
					@Override
					public void onAdClicked(AmberInterstitialAd amberInterstitialAd) {
						super.onAdClicked(amberInterstitialAd);
						StatisticalUtils.adClick(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
					}
					
					@Override
					public void onError(@Nullable String s) {
						super.onError(s);
						if (mHandler != null) {
							// Drops a pending reload before queueing this one, so reloads do not pile
							// up; a load error retries after 5 s.
							mHandler.removeCallbacks(loadAdTask);
							mHandler.postDelayed(loadAdTask, 5000);
						}
					}
					
					@Override
					public void onAdClose(AmberInterstitialAd amberInterstitialAd) {
						super.onAdClose(amberInterstitialAd);
						if (mHandler != null) {
							mHandler.removeCallbacks(loadAdTask);
							// A closed ad is replaced after 100 ms so the next show has a fresh
							// one.
							mHandler.postDelayed(loadAdTask, 100);
						}
					}
				});
		mInterstitialManager.requestAd();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Completes a navigation deferred while the screen was in the background.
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
		// Cleared because the singleton recorder would otherwise keep calling into this destroyed
		// screen.
		RecordManager.getInstance().setRecordStateListener(null);
		RecordManager.getInstance().setRecordSoundSizeListener(null);
		RecordManager.getInstance().setRecordResultListener(null);
		RecordManager.getInstance().setRecordDataListener(null);
		mHandler.removeCallbacksAndMessages(null);
		// Nulling the handler makes later insertRecord and ad callbacks skip posting.
		mHandler = null;
		
		mHandler2.removeCallbacksAndMessages(null);
		mHandler2 = null;
		// The ad manager's listener holds this screen, so the manager goes with it.
		if (mInterstitialManager != null) {
			mInterstitialManager.destroy();
			mInterstitialManager = null;
		}
	}
	
	/**
	 * 跳转至详情页
	 */
	private void goDetailActivity(String currentId) {
		// Nothing happens until a save has completed.
		if (TextUtils.isEmpty(currentId) || !hasRecord) {
			return;
		}
		if (isForeground) {
			// Clearing the id stops onResume from navigating twice.
			this.currentId = null;
			IntentUtils.goDetailActivity(mContext,currentId,"done");
			// The stored count plus one is only read here. Example: stored 1 gives 2 and the ad
			// may show; stored 0, 2 or 4 gives 1, 3 or 5 and the ad is skipped.
			int recordCount = SPUtils.getInstance().getInt("new_record_count", 0) + 1;
			if (currentAd != null && !AuthUtils.isPro() && recordCount != 1 && recordCount != 3 && recordCount != 5) {
				StatisticalUtils.adShow(StatisticalUtils.AdType.AD_RECORD_INTERSTITIAL);
				currentAd.showAd();
			}
			// The screen always closes after navigating, whether or not an ad was shown.
			finish();
		} else {
			// Kept for onResume when the screen is not in the foreground.
			this.currentId = currentId;
		}
	}
	
	/**
	 * During a take this saves; otherwise it opens the recording list.
	 */
	private void clickSave(View v) {
		if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING ||
				RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
			long duration = RecordManager.getInstance().getRecordDuration();
			String format = SPUtils.getInstance().getString("setting_recording_format", getString(R.string.format_wav));
			// A WAV take longer than 15 × 60 × 1000 = 900000 ms shows a loading dialog; for
			// example, a 20-minute WAV does, a 10-minute one does not. insertRecord later switches
			// it to done.
			if (duration > 15 * 60 * 1000 && getString(R.string.format_wav).equals(format)) {
				okDialog = new OkDialog(mContext);
				okDialog.load();
				okDialog.show();
			}
			StatisticalUtils.clickBtnSave(duration / 1000, true);
			// Stopping with true leads to the result listener, which continues the save.
			RecordManager.getInstance().stop(true);
		} else {
			IntentUtils.goListActivity(mContext,"main");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unlike the title-bar back button, the back key always asks, even when idle.
		showCancelDialog();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Closes without a transition animation.
		overridePendingTransition(0, 0);
	}
	
	private void showCancelDialog() {
		new CustomDialog(mContext)
				.setTitle(R.string.dialog_discard_recording_title)
				.dismissEdit()
				.setButton(R.string.dialog_cancel, null, R.string.dialog_discard,
						(dialog, view) -> {
							StatisticalUtils.clickBtnDelete(true);
							
							// Stopped with false, unlike save's true, and the wave thread is
							// cancelled rather than stopped with an id.
							RecordManager.getInstance().stop(false);
							
							if (waveThread!=null) {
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
			// An empty result array, as from an interrupted request, counts as a denial and closes
			// the screen.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				clickCenterBtn();
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Recording needs a free microphone and an audio mode that is neither in-call nor
	 * in-communication.
	 */
	private boolean canRecord() {
		if (!SystemUtil.validateMicAvailability(mContext)) {
			return false;
		}
		if (am != null && (am.getMode() == AudioManager.MODE_IN_CALL)) {
			return false;
		}
		if (am != null && (am.getMode() == AudioManager.MODE_IN_COMMUNICATION)) {
			return false;
		}
		return true;
	}
	
	private void clickCenterBtn() {
		if (RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE) {
			if (canRecord()) {
				// WAV and MP3 settings map to formats; any other value keeps the recorder's
				// current format.
				String setRecordFormatText = SPUtils.getInstance().getString("setting_recording_format", getString(R.string.format_wav));
				if (getString(R.string.format_wav).equals(setRecordFormatText)) {
					RecordManager.getInstance().changeFormat(RecordConfig.RecordFormat.WAV);
				} else if (getString(R.string.format_mp3).equals(setRecordFormatText)) {
					RecordManager.getInstance().changeFormat(RecordConfig.RecordFormat.MP3);
				}
				// The wave thread is created and started before the recorder so the data listener
				// can feed it from the first chunk.
				waveThread = new SyncWaveThread(RecordManager.getInstance().getRecordConfig().getSampleRate(), 20);
				waveThread.start();

				StatisticalUtils.clickBtnRecord(true);
				RecordManager.getInstance().start(true);
			} else {
				Toast.makeText(mContext, getString(R.string.audio_is_occupied), Toast.LENGTH_SHORT).show();
				// On first start a busy microphone closes the screen; on resume it only shows a
				// toast.
				finish();
			}
		} else if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
			
			StatisticalUtils.clickBtnPause(true);
			RecordManager.getInstance().pause();
		} else if (RecordManager.getInstance().getState() == RecordHelper.RecordState.PAUSE) {
			if (canRecord()) {
				
				StatisticalUtils.clickBtnResume(true);
				RecordManager.getInstance().resume();
			} else {
				Toast.makeText(mContext, getString(R.string.audio_is_occupied), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
