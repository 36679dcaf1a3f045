/*
 * Callback interface that delivers the finished recording file once for each successful stop.
 */
package com.zlw.main.recorderlib.recorder.listener;

import java.io.File;

/**
 * Called on the main thread once per stop(true), after the file in the record folder is closed.
 */
public interface RecordResultListener {

    void onResult(File result);
}
