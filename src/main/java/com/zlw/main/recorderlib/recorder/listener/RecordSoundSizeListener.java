/*
 * Callback interface reporting a loudness level for each chunk read from the microphone.
 */
package com.zlw.main.recorderlib.recorder.listener;

/**
 * Called on the main thread for every chunk read, with its level from Calculate.getDb (3..100).
 */
public interface RecordSoundSizeListener {

    void onSoundSize(int soundSize);
}
