// Stand-in for ExoPlayer's SimpleExoPlayer (ExoPlayer's renderers need native/media code that a
// JVM host lacks): a small player handing on to android.media.MediaPlayer. States follow
// ExoPlayer's: IDLE, BUFFERING while preparing, READY, ENDED on completion, IDLE again after an
// error or stop(). Listener calls are posted to the main thread in the order they happen.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    /** What ExoPlayer answers for a duration not yet known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private MediaItem mediaItem;
    private MediaPlayer mediaPlayer;
    /** True once mediaPlayer has been prepared (READY or ENDED). */
    private boolean prepared;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeekMs;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;

    private SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** One item at a time: the app builds a player per file. */
    @Override
    public void addMediaItem(MediaItem mediaItem) {
        // Replaces any earlier item, whereas ExoPlayer's addMediaItem appends the item to the
        // playlist.
        this.mediaItem = mediaItem;
    }

    @Override
    public void prepare() {
        if (state != STATE_IDLE || mediaItem == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> setState(STATE_ENDED));
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
            return true;
        });
        setState(STATE_BUFFERING);
        try {
            player.setDataSource(context, mediaItem.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException("Cannot open " + mediaItem.uri, e));
        }
    }

    private void onPrepared() {
        prepared = true;
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
        }
        pendingSeekMs = 0;
        setState(STATE_READY);
        if (playWhenReady) {
            startPlayer();
        }
    }

    @Override
    public void play() {
        playWhenReady = true;
        if (state == STATE_READY && !mediaPlayer.isPlaying()) {
            startPlayer();
        }
    }

    private void startPlayer() {
        mediaPlayer.start();
        applyPlaybackParameters();
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (state == STATE_READY && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    /** Seeking out of ENDED makes the player READY again, as in ExoPlayer. */
    @Override
    public void seekTo(long positionMs) {
        if (!prepared) {
            pendingSeekMs = positionMs;
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (state == STATE_ENDED) {
            setState(STATE_READY);
            if (playWhenReady) {
                startPlayer();
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    @Override
    public long getDuration() {
        if (!prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    /** Changes speed and pitch only; a paused player stays paused until play(). */
    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        if (state == STATE_READY && mediaPlayer.isPlaying()) {
            applyPlaybackParameters();
        }
    }

    private void applyPlaybackParameters() {
        // MediaPlayer starts playing when given a speed while paused, so this runs only while playing.
        mediaPlayer.setPlaybackParams(new PlaybackParams()
                .setSpeed(playbackParameters.speed)
                .setPitch(playbackParameters.pitch));
    }

    /** Back to IDLE, keeping the media item and playWhenReady; prepare() may be called again. */
    @Override
    public void stop() {
        releasePlayer();
        setState(STATE_IDLE);
    }

    /** No listener is called after this. */
    @Override
    public void release() {
        releasePlayer();
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        for (EventListener listener : listeners) {
            mainHandler.post(() -> listener.onPlayerError(error));
        }
        setState(STATE_IDLE);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        pendingSeekMs = 0;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (EventListener listener : listeners) {
            mainHandler.post(() -> listener.onPlaybackStateChanged(newState));
        }
    }
}
