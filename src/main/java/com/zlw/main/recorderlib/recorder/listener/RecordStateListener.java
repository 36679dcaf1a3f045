/*
 * Callback interface for recorder state changes and for failures of the microphone or of file
 * writing, each failure given as a message string.
 */
package com.zlw.main.recorderlib.recorder.listener;

import com.zlw.main.recorderlib.recorder.RecordHelper;

/**
 * Called on the main thread.
 */
public interface RecordStateListener {

    void onStateChange(RecordHelper.RecordState state);

    /**
     * The microphone could not be opened or read, or the file could not be written.
     */
    void onError(String error);
}
