/*
 * Callbacks for speech recognition: errors, each completed segment, the last segment at stop, and
 * in-progress partial text.
 */
package com.zlw.main.recorderlib.vosk;

import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.bean.VoskPartialResult;

public interface RecognizeListener {
    void onError(Exception e);

    void onResult(VoskFinalResult voskFinalResult);

    void onFinalResult(VoskFinalResult voskFinalResult);

    void onPartialResult(VoskPartialResult voskPartialResult);
}
