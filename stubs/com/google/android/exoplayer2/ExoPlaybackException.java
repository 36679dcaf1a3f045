// Stand-in for ExoPlayer's ExoPlaybackException: a playback failure reported by the stand-in
// SimpleExoPlayer (a data source that cannot be opened or a MediaPlayer error).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
