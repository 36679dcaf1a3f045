/*
 * Plays one local audio file at a time through an ExoPlayer and shows it as a player bar, with
 * play/pause, 5-second skip, a seek bar, a speed popup and a volume popup. loadAudio builds a
 * fresh player for the given path. When that player reports STATE_READY, it sets isPrepared, fills
 * in the total time and seek range, and starts a main-thread Handler loop. The loop pushes the
 * position into the seek bar, the time text and the listener. Every button waits for isPrepared. A
 * screen wake lock is taken on play and dropped on pause, end, error and stop, and a volume
 * broadcast receiver keeps the icons in step with the system media volume. The host must forward
 * onStart, onStop and onDestroy.
 */
package com.smart.irecorder.view.weight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.smart.irecorder.R;
import com.smart.irecorder.common.StatisticalUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AudioPlayView extends FrameLayout {

    private SeekBar seekPlay;
    private TextView tvCurrentTime, tvTotalTime;
    private ImageButton ivPlay, ivBack, ivForward, ivVolume;
    private TextView tvSpeed;

    /**
     * Main-thread poller whose message code is the position in ms; set to null in onDestroy so the
     * loop can tell it must stop.
     */
    private Handler mHandler;
    private BroadcastReceiver volumeReceiver;
    /**
     * These two point at the views of the most recent volume popup, and stay set after it is
     * dismissed; they are null until the popup first opens, which is why the receiver checks them.
     */
    private ImageView ivPopVolume;
    private VerticalSeekBar volumeSeek;
    /**
     * Wake locks count references by default; each acquire and release here is guarded by isHeld,
     * so the count stays at 0 or 1.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Replaced on each loadAudio; null before the first load and after onDestroy.
     */
    private ExoPlayer mediaPlayer;
    /**
     * True from STATE_READY until the next loadAudio or a playback error; most controls do nothing
     * while it is false.
     */
    private boolean isPrepared;
    /**
     * Not live state: only a snapshot taken by onStop for onStart to read.
     */
    private boolean isPlaying;
    /**
     * Formats a millisecond count as elapsed time, for example 3725000 ms gives 01:02:05; HH is
     * hour of day, so a length of 25 hours would show as 01.
     */
    private SimpleDateFormat sdf_hms;

    /**
     * Bounds of STREAM_MUSIC; the UI works with offsets from minVolume, so its range is 0 to
     * maxVolume - minVolume.
     */
    private int currentVolume, maxVolume, minVolume;
    /**
     * View id of the speed option to highlight in the popup; it must exist in the speed popup
     * layout.
     */
    private int currentSpeedId = R.id.tv_1x;
    /**
     * Kept across loadAudio calls and reapplied on each play.
     */
    private float currentSpeed = 1.0f;
    private AudioManager mAudioManager;

    public AudioPlayView(Context context) {
        this(context, null);
    }

    public AudioPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so each instance registers its own volume receiver and needs
     * its own onDestroy.
     */
    public AudioPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        sdf_hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // With a zero offset, formatting a millisecond count as a date gives elapsed time instead
        // of the local clock time.
        sdf_hms.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and SCREEN_DIM keeps it on,
        // dimmed, while held; no timeout is given, so only the release paths end it.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, context.getString(R.string.app_name));

        // Built on the main looper, so handleMessage may touch views; positions are cast to int
        // for the message code, which limits them to Integer.MAX_VALUE ms.
        mHandler = new Handler(Looper.getMainLooper()) {
            // Last position shown; it is not reset by loadAudio.
            private int lastProgress;

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message code carries the playback position in milliseconds. Only one poll is
                // ever queued, because each step clears the queue before posting the next one 10
                // ms later. If the position has not moved (paused, or still at 0 against the
                // initial lastProgress of 0), the UI is left alone and polling goes on. Polling
                // ends only when a changed position arrives while not prepared, or once onDestroy
                // nulls mHandler.
                if (lastProgress == msg.what && mediaPlayer != null) {
                    //位置未变化，继续轮询
                    if (null != mHandler) {
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.sendEmptyMessageDelayed((int) mediaPlayer.getCurrentPosition(), 10);
                    }
                    return;
                }

                // A changed position reaches the UI only while prepared and with the seek bar in
                // place.
                if (isPrepared && mediaPlayer != null && seekPlay != null) {
                    Log.e("handleMessage", msg.what + "");
                    // Stored first, so the next poll at the same position takes the early branch
                    // above.
                    lastProgress = msg.what;
                    seekPlay.setProgress(lastProgress);
                    if (null != listener) {
                        // The listener gets the position in ms on the main thread, at most about
                        // every 10 ms.
                        listener.onPlayTimeChange(lastProgress);
                    }
                    tvCurrentTime.setText(sdf_hms.format(lastProgress));
                    if (null != mHandler) {
                        mHandler.removeCallbacksAndMessages(null);
                        // The position read now is shown on the next tick, so the display trails
                        // playback by one poll.
                        mHandler.sendEmptyMessageDelayed((int) mediaPlayer.getCurrentPosition(), 10);
                    }
                }
            }
        };

        //监听音量广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        volumeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                    // A missing extra gives -1, which never matches STREAM_MUSIC, so the broadcast
                    // is ignored.
                    int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                    if (stream == AudioManager.STREAM_MUSIC) {
                        //说明是多媒体音量的变化，我们需要当前音量值
                        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (volumeSeek != null) {
                            volumeSeek.setProgressAndThumb(currentVolume - minVolume);
                        }
                        // Same three thresholds as at startup and in showVolumePop, so a change
                        // must be made in all three places; with min 0 and max 15: 0 gives
                        // volume0, 1 to 6 give volume1 (15 / 2 is 7 in integer division), 7 to 15
                        // give volume2.
                        if (currentVolume - minVolume == 0) {
                            ivVolume.setImageResource(R.drawable.ic_player_volume0);
                            if (ivPopVolume != null) {
                                ivPopVolume.setImageResource(R.drawable.ic_pop_volume0);
                            }
                        } else if (currentVolume - minVolume < (maxVolume - minVolume) / 2) {
                            ivVolume.setImageResource(R.drawable.ic_player_volume1);
                            if (ivPopVolume != null) {
                                ivPopVolume.setImageResource(R.drawable.ic_pop_volume1);
                            }
                        } else {
                            ivVolume.setImageResource(R.drawable.ic_player_volume2);
                            if (ivPopVolume != null) {
                                ivPopVolume.setImageResource(R.drawable.ic_pop_volume2);
                            }
                        }
                    }
                }
            }
        };
        // This registration is undone only in onDestroy. That method must run once per view: a
        // second unregister of the same receiver throws IllegalArgumentException.
        getContext().registerReceiver(volumeReceiver, filter);

        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // getStreamMinVolume exists only from API 28; earlier releases use 0 as the floor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            minVolume = mAudioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        } else {
            minVolume = 0;
        }

        // Attaches the layout to this FrameLayout, so the findViewById calls below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_audio_player, this);
        seekPlay = findViewById(R.id.seek_play);
        tvCurrentTime = findViewById(R.id.tv_play_current_time);
        tvTotalTime = findViewById(R.id.tv_play_total_time);
        ivPlay = findViewById(R.id.iv_player_play);
        ivBack = findViewById(R.id.iv_player_back);
        ivForward = findViewById(R.id.iv_player_forward);
        ivVolume = findViewById(R.id.iv_player_volume);
        if (currentVolume - minVolume == 0) {
            ivVolume.setImageResource(R.drawable.ic_player_volume0);
        } else if (currentVolume - minVolume < (maxVolume - minVolume) / 2) {
            ivVolume.setImageResource(R.drawable.ic_player_volume1);
        } else {
            ivVolume.setImageResource(R.drawable.ic_player_volume2);
        }
        tvSpeed = findViewById(R.id.tv_player_speed);

        // All five buttons go through onClick, which branches on the view id.
        ivPlay.setOnClickListener(v -> onClick(v));
        ivBack.setOnClickListener(v -> onClick(v));
        ivForward.setOnClickListener(v -> onClick(v));
        ivVolume.setOnClickListener(v -> onClick(v));
        tvSpeed.setOnClickListener(v -> onClick(v));

        seekPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from the poll loop also fire this callback; fromUser keeps
                // them from seeking the player to where it already is.
                if (fromUser && isPrepared && null != mediaPlayer) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Every button, the popups included, is ignored until the player is prepared; each id is
     * tested separately.
     */
    private void onClick(View v) {
        if (isPrepared && null != mediaPlayer) {
            if (v.getId() == R.id.iv_player_play) {
                // Branches on the player's own state, not on the isPlaying field.
                if (mediaPlayer.isPlaying()) {
                    if (null != mWakeLock && mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    mediaPlayer.pause();
                    ivPlay.setImageResource(R.drawable.ic_player_play);
                    if (null != listener) {
                        listener.onPlayStateChange(PlayState.PAUSE);
                    }
                } else {
                    // Each loadAudio builds a fresh player at 1x, so the chosen speed has to be
                    // reapplied on every play. It is set while still paused, so a player that does
                    // not yet report playing is not paused again.
                    setPlaySpeed(currentSpeed);
                    mediaPlayer.play();
                    if (null != mWakeLock && !mWakeLock.isHeld()) {
                        mWakeLock.acquire();
                    }
                    ivPlay.setImageResource(R.drawable.ic_player_pause);
                    if (null != listener) {
                        listener.onPlayStateChange(PlayState.PLAY);
                    }
                    StatisticalUtils.clickDetailCallback();
                }
            }

            if (v.getId() == R.id.iv_player_back) {
                // Clamped at the start, for example 3000 ms back 5000 gives -2000 and seeks to 0.
                long seekTo = mediaPlayer.getCurrentPosition() - 5 * 1000;
                mediaPlayer.seekTo(seekTo < 0 ? 0 : seekTo);
                StatisticalUtils.clickDetailBackwards();
            }

            if (v.getId() == R.id.iv_player_forward) {
                long currentPosition = mediaPlayer.getCurrentPosition();
                long total = mediaPlayer.getDuration();
                // No clamp at the end: at 57000 ms of 60000, 62000 is not below the duration, so
                // nothing moves, though the event is still logged.
                long seekTo = (currentPosition + 5 * 1000);
                if (seekTo < total) {
                    mediaPlayer.seekTo(seekTo);
                }

                StatisticalUtils.clickDetailForwards();
            }

            if (v.getId() == R.id.iv_player_volume) {
                showVolumePop();
                StatisticalUtils.clickDetailVoice();
            }

            if (v.getId() == R.id.tv_player_speed) {
                showSpeedPop();
            }
        }
    }

    /**
     * Builds a new popup on each open and colours the current speed option.
     */
    private void showSpeedPop() {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_player_speed_pop, null);
        PopupWindow popupWindow = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tv0_5x = inflate.findViewById(R.id.tv_0_5x);
        TextView tv0_75x = inflate.findViewById(R.id.tv_0_75x);
        TextView tv1x = inflate.findViewById(R.id.tv_1x);
        TextView tv1_25x = inflate.findViewById(R.id.tv_1_25x);
        TextView tv1_5x = inflate.findViewById(R.id.tv_1_5x);
        TextView tv2x = inflate.findViewById(R.id.tv_2x);

        TextView textView = inflate.findViewById(currentSpeedId);
        textView.setTextColor(Color.parseColor("#f24361"));

        tv0_5x.setOnClickListener(v -> onSpeedPopClick(v, popupWindow));
        tv0_75x.setOnClickListener(v -> onSpeedPopClick(v, popupWindow));
        tv1x.setOnClickListener(v -> onSpeedPopClick(v, popupWindow));
        tv1_25x.setOnClickListener(v -> onSpeedPopClick(v, popupWindow));
        tv1_5x.setOnClickListener(v -> onSpeedPopClick(v, popupWindow));
        tv2x.setOnClickListener(v -> onSpeedPopClick(v, popupWindow));

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // measure(0, 0) passes UNSPECIFIED specs, giving the popup's natural size before it is
        // shown.
        inflate.measure(0, 0);
        int measuredHeight = inflate.getMeasuredHeight();
        int measuredWidth = inflate.getMeasuredWidth();
        int[] location = new int[2];
        tvSpeed.getLocationOnScreen(location);
        // Centres the popup on the speed label and lines up its bottom edge with the label's
        // bottom; a label at y 1000, 100 tall, with a popup 400 tall gives y 700.
        popupWindow.showAtLocation(tvSpeed, Gravity.NO_GRAVITY, location[0] + tvSpeed.getWidth() / 2 - measuredWidth / 2, location[1] + tvSpeed.getHeight() - measuredHeight);
    }

    /**
     * Turns the option label into a speed, for example "1.25x" gives 1.25f; a label that is not a
     * number plus "x" makes parseFloat throw NumberFormatException.
     */
    private void onSpeedPopClick(View v, PopupWindow popupWindow) {
        TextView textView = (TextView) v;
        String sp = textView.getText().toString()
                .replace("x", "");

        StatisticalUtils.clickDetailSpeed(sp);

        float speed = Float.parseFloat(sp);
        // The choice is kept only if applied; if the player is no longer prepared, the old speed
        // stays, yet the popup still closes and the event is still logged.
        if (setPlaySpeed(speed)) {
            currentSpeed = speed;
            currentSpeedId = v.getId();
            tvSpeed.setText(textView.getText());
        }
        popupWindow.dismiss();
    }

    /**
     * Stores the popup views in fields so the volume receiver can move the slider while it is
     * open.
     */
    private void showVolumePop() {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_player_volume_pop, null);
        volumeSeek = inflate.findViewById(R.id.seek);
        ivPopVolume = inflate.findViewById(R.id.iv_pop_volume);
        if (currentVolume - minVolume == 0) {
            ivPopVolume.setImageResource(R.drawable.ic_pop_volume0);
        } else if (currentVolume - minVolume < (maxVolume - minVolume) / 2) {
            ivPopVolume.setImageResource(R.drawable.ic_pop_volume1);
        } else {
            ivPopVolume.setImageResource(R.drawable.ic_pop_volume2);
        }
        // Zero-based slider: with min 1 and max 15 it runs 0 to 14, and a volume of 8 shows as 7.
        volumeSeek.setMax(maxVolume - minVolume);
        // Set before the listener is attached, so opening the popup does not write the volume
        // back.
        volumeSeek.setProgress(currentVolume - minVolume);
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds minVolume back to turn the slider offset into a stream level;
                // FLAG_PLAY_SOUND gives an audible cue.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress + minVolume, AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        PopupWindow popupWindow = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        inflate.measure(0, 0);
        int measuredHeight = inflate.getMeasuredHeight();
        int measuredWidth = inflate.getMeasuredWidth();
        int[] location = new int[2];
        ivVolume.getLocationOnScreen(location);
        popupWindow.showAtLocation(ivVolume, Gravity.NO_GRAVITY, location[0] + ivVolume.getWidth() / 2 - measuredWidth / 2, location[1] + ivVolume.getHeight() - measuredHeight);
    }

    private int dp2px(float dp) {
        // Truncates toward zero, for example 10 dp at density 2.75 gives 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * The path is read as a local file. The previous player is released, so its listener and state
     * go with it. Only a later STATE_READY restarts polling.
     */
    public void loadAudio(String path) {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        ivPlay.setImageResource(R.drawable.ic_player_play);
        // The new player is not ready until it reports STATE_READY.
        isPrepared = false;

        mediaPlayer = new SimpleExoPlayer.Builder(getContext())
                .build();

        mediaPlayer.addListener(new Player.EventListener() {
            // Stops the current player and clears isPrepared, so the controls stay inert until the
            // next loadAudio.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (null != mWakeLock && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mediaPlayer.stop();
                isPrepared = false;
                ivPlay.setImageResource(R.drawable.ic_player_play);
                if (null != listener) {
                    listener.onPlayStateChange(PlayState.PAUSE);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                String stateString = "";
                switch (state) {
                    case Player.STATE_BUFFERING:
                        stateString = "ExoPlayer.STATE_BUFFERING -";
                        break;
                    case Player.STATE_ENDED:
                        stateString = "ExoPlayer.STATE_ENDED     -";

                        if (null != mWakeLock && mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }
                        // Pause before the seek keeps the rewind from starting playback; the seek
                        // takes the player back through buffering to READY, which restarts
                        // polling.
                        if (null != mediaPlayer) {
                            mediaPlayer.pause();
                            mediaPlayer.seekTo(0);
                        }
                        ivPlay.setImageResource(R.drawable.ic_player_play);
                        if (null != listener) {
                            listener.onPlayStateChange(PlayState.PAUSE);
                        }
                        break;
                    case Player.STATE_IDLE:
                        stateString = "ExoPlayer.STATE_IDLE      -";
                        break;
                    // Runs on every entry into READY, after seeks too, so duration, range and
                    // polling are set again each time.
                    case Player.STATE_READY:
                        stateString = "ExoPlayer.STATE_READY     -";

                        tvTotalTime.setText(sdf_hms.format(mediaPlayer.getDuration()));
                        // The int cast limits the seek range to Integer.MAX_VALUE ms.
                        seekPlay.setMax((int) mediaPlayer.getDuration());
                        isPrepared = true;
                        if (mHandler != null) {
                            mHandler.removeCallbacksAndMessages(null);
                            // Seeds the loop with the current position.
                            mHandler.sendEmptyMessageDelayed((int) mediaPlayer.getCurrentPosition(), 10);
                        }
                        break;
                    default:
                        stateString = "UNKNOWN_STATE             -";
                        break;
                }
                Log.d("onPlaybackStateChanged", "changed state to " + stateString);
            }
        });

        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(path)));

        mediaPlayer.addMediaItem(mediaItem);
        // Loading is asynchronous; READY arrives later through the listener above.
        mediaPlayer.prepare();
    }

    /**
     * Resumes only if onStop found audio playing and the player is still prepared.
     */
    public void onStart() {
        if (isPlaying && isPrepared) {
            if (mediaPlayer != null) {
                mediaPlayer.play();
                if (null != mWakeLock && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
                if (listener != null) {
                    listener.onPlayStateChange(PlayState.PLAY);
                }
            }
        }
    }

    /**
     * Records whether audio was playing so that onStart resumes only in that case. The wake lock
     * is released while paused here and taken again by onStart.
     */
    public void onStop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                isPlaying = true;
                mediaPlayer.pause();
                if (null != mWakeLock && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                if (listener != null) {
                    listener.onPlayStateChange(PlayState.PAUSE);
                }
            } else {
                isPlaying = false;
            }
        }
    }

    /**
     * Intended to run once, as the last call. After it the receiver is gone and the handler is
     * null, so polling cannot restart.
     */
    public void onDestroy() {
        getContext().unregisterReceiver(volumeReceiver);
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != mWakeLock && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Pitch is held at 1, so only tempo changes. Returns false when not prepared, so callers can
     * keep their old selection.
     */
    private boolean setPlaySpeed(float speed) {
        if (isPrepared && null != mediaPlayer) {
            // Read before the change, because the existing comment's pause depends on the earlier
            // state.
            boolean playing = mediaPlayer.isPlaying();
            PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1f);
            mediaPlayer.setPlaybackParameters(playbackParameters);
            if (!playing) {
                //原来是暂停状态则保持暂停
                mediaPlayer.pause();
            }
            return true;
        }
        return false;
    }

    private OnPlayChangeListener listener;

    /**
     * Holds one listener, and a new call replaces the last; null turns callbacks off, since every
     * call site checks for it.
     */
    public void setOnStatusChangeListener(OnPlayChangeListener listener) {
        this.listener = listener;
    }

    public long getDuration() {
        // Returns 0 when no player has been loaded, or after onDestroy.
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    /**
     * Time is in ms and passed on without clamping; ignored before the player is ready.
     */
    public void moveTo(long time) {
        if (isPrepared && null != mediaPlayer) {
            mediaPlayer.seekTo(time);
        }
    }

    public enum PlayState {
        PLAY, PAUSE
    }

    /**
     * Both callbacks must be implemented; they are called on the main thread, with times in ms.
     */
    public abstract static class OnPlayChangeListener {
        public abstract void onPlayStateChange(PlayState state);

        public abstract void onPlayTimeChange(long time);
    }
}
