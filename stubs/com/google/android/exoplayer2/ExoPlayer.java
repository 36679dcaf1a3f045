// Stand-in for ExoPlayer's ExoPlayer interface (see Player); SimpleExoPlayer implements it.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
}
