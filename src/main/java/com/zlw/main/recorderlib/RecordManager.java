/*
 * Singleton front for one RecordConfig and one RecordHelper: the configuration is read at start,
 * and every control and listener call is passed on to the helper. start and changeFormat
 * synchronize on this object, so a format change cannot slip in while a take is starting.
 */
package com.zlw.main.recorderlib;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

/**
 * The one recorder of the app, shared by the recording screens, the receiver and the recognizer.
 * The data listener is called on the recording thread, the others on the main thread; each setter
 * takes null.
 */
public class RecordManager {

    /**
     * Volatile for the double-checked lazy initialization, so no thread sees a half-built
     * instance.
     */
    private static volatile RecordManager instance;

    private final RecordConfig recordConfig = new RecordConfig();
    private final RecordHelper recordHelper = new RecordHelper();
    /**
     * Whether the current (or last) take was started by the live-transcript screen.
     */
    private volatile boolean transcript;

    private RecordManager() {
    }

    public static RecordManager getInstance() {
        if (instance == null) {
            synchronized (RecordManager.class) {
                // Second check inside the lock, so two threads that both saw null still create
                // only one instance.
                if (instance == null) {
                    instance = new RecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a take in the configured format; ignored unless IDLE.
     */
    public synchronized void start(boolean isTranscript) {
        // Checked here as well as in the helper, so a start that would be ignored does not
        // overwrite transcript.
        if (recordHelper.getState() != RecordHelper.RecordState.IDLE) {
            return;
        }
        // Set before the helper starts, so listeners reacting to RECORDING already see the right
        // flag.
        transcript = isTranscript;
        recordHelper.start(recordConfig.getFormat(), recordConfig.getSampleRate());
    }

    public boolean isTranscript() {
        return transcript;
    }

    /**
     * Pause, resume and stop are not synchronized here; the helper's own lock orders them.
     */
    public void pause() {
        recordHelper.pause();
    }

    public void resume() {
        recordHelper.resume();
    }

    /**
     * save: the file goes to the record folder and the result listener gets it; otherwise nothing
     * is kept. Either way the state returns to IDLE.
     */
    public void stop(boolean save) {
        recordHelper.stop(save);
    }

    public RecordHelper.RecordState getState() {
        return recordHelper.getState();
    }

    public long getRecordDuration() {
        return recordHelper.getRecordDuration();
    }

    /**
     * Only while IDLE; the format of a running take does not change.
     */
    public synchronized void changeFormat(RecordConfig.RecordFormat format) {
        if (recordHelper.getState() == RecordHelper.RecordState.IDLE) {
            recordConfig.setFormat(format);
        }
    }

    /**
     * Returned live: calling setFormat on it directly skips the IDLE check in changeFormat.
     */
    public RecordConfig getRecordConfig() {
        return recordConfig;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        recordHelper.setRecordStateListener(listener);
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        recordHelper.setRecordSoundSizeListener(listener);
    }

    public void setRecordResultListener(RecordResultListener listener) {
        recordHelper.setRecordResultListener(listener);
    }

    public void setRecordDataListener(RecordDataListener listener) {
        recordHelper.setRecordDataListener(listener);
    }
}
