// Stand-in for ExoPlayer's Player interface (ExoPlayer's renderers need native/media code that a
// JVM host lacks): the states, the listener and the calls the app makes. SimpleExoPlayer hands
// them on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Called on the main thread. */
    interface EventListener {
        default void onPlaybackStateChanged(int state) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    void addListener(EventListener listener);

    void addMediaItem(MediaItem mediaItem);

    void prepare();

    void play();

    void pause();

    boolean isPlaying();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    void stop();

    void release();
}
