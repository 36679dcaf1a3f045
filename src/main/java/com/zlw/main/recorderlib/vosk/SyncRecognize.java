/*
 * Feeds recorded audio chunks to a Vosk recognizer on one background thread and reports parsed
 * results to a listener. Each chunk queued by addData either completes a segment, delivered
 * through onResult, or yields partial text, delivered through onPartialResult. Word start and end
 * times are shifted by the recording start time. pause flushes the current segment and keeps the
 * recognizer open; stop flushes the last segment through onFinalResult, closes the recognizer and
 * shuts the worker down, so the object cannot be reused.
 */
package com.zlw.main.recorderlib.vosk;

import android.util.Log;

import com.google.gson.Gson;
import com.smart.irecorder.model.bean.VoskFinalResult;
import com.smart.irecorder.model.bean.VoskPartialResult;
import com.zlw.main.recorderlib.RecordManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.vosk.Model;
import org.vosk.Recognizer;

public class SyncRecognize {

    // Offset in seconds added to the word timestamps reported by the recognizer
    private double startTime;
    private RecognizeListener mListener;
    /**
     * A single worker runs tasks in submission order, so chunks reach the recognizer in recording
     * order, and pause or stop see every chunk queued before them.
     */
    private ExecutorService recognizeService = Executors.newSingleThreadExecutor();
    private Recognizer rec;

    /**
     * currTime is in milliseconds: 5000 gives a 5.0 second offset, so a word the recognizer places
     * at 1.2 s is reported at 6.2 s. The sample rate comes from the recorder config and must match
     * the bytes passed to addData.
     */
    public SyncRecognize(Model model, RecognizeListener listener, long currTime) {
        mListener = listener;
        startTime = currTime / 1000.0;
        if (rec == null) {
            int sampleRate = RecordManager.getInstance().getRecordConfig().getSampleRate();
            rec = new Recognizer(model, sampleRate);
        }
    }


    /**
     * Returns at once. The array is kept by reference until its task runs, so the caller should
     * not refill it before then. After stop, the shut-down executor throws
     * RejectedExecutionException here.
     */
    public void addData(byte[] bytes) {
        Log.e("addData", bytes.length + "");
        recognizeService.execute(new RecognizeRunnable(bytes));
    }

    class RecognizeRunnable implements Runnable {
        private byte[] data;

        public RecognizeRunnable(byte[] data) {
            this.data = data;
        }

        @Override
        public void run() {
            if (rec != null) {
                synchronized (rec) {
                    // True when the recognizer ends a segment at a pause in speech, and getResult
                    // then returns that segment as JSON. Otherwise only the partial text so far is
                    // read.
                    if (rec.acceptWaveForm(data, data.length)) {
                        if (mListener != null) {
                            String voskStr = rec.getResult();
                            VoskFinalResult result = new Gson().fromJson(voskStr, VoskFinalResult.class);
                            if (result == null || result.getResult() == null) {
                                mListener.onResult(null);
                            } else {
                                for (VoskFinalResult.VoskResult voskResult : result.getResult()) {
                                    voskResult.setStart(voskResult.getStart() + startTime);
                                    voskResult.setEnd(voskResult.getEnd() + startTime);
                                }

                                mListener.onResult(result);
                            }
                        }
                    } else {
                        if (mListener != null) {
                            String voskStr = rec.getPartialResult();
                            VoskPartialResult partialResult = new Gson().fromJson(voskStr, VoskPartialResult.class);
                            if (partialResult == null) {
                                mListener.onResult(null);
                            } else {
                                mListener.onPartialResult(partialResult);
                            }
                        }
                    }
                }
            }
        }
    }

    public void stop() {
        // Runs after every chunk already queued, so the final result covers all audio before the
        // recognizer is closed.
        recognizeService.execute(() -> {
            if (rec != null) {
                synchronized (rec) {
                    if (mListener != null) {
                        String voskStr = rec.getResult();
                        VoskFinalResult result = new Gson().fromJson(voskStr, VoskFinalResult.class);
                        if (result == null || result.getResult() == null) {
                            mListener.onFinalResult(null);
                        } else {
                            for (VoskFinalResult.VoskResult voskResult : result.getResult()) {
                                voskResult.setStart(voskResult.getStart() + startTime);
                                voskResult.setEnd(voskResult.getEnd() + startTime);
                            }
                            mListener.onFinalResult(result);
                        }
                        rec.close();
                        rec = null;
                    }
                }
            }
        });
        // The worker thread ends once the tasks queued so far have run.
        recognizeService.shutdown();
    }

    public void pause() {
        // Flushes what the recognizer holds as a completed segment through onResult. Unlike stop,
        // the recognizer and worker stay alive, so addData can continue afterward.
        recognizeService.execute(() -> {
            if (rec != null) {
                synchronized (rec) {
                    if (mListener != null) {
                        String voskStr = rec.getResult();
                        VoskFinalResult result = new Gson().fromJson(voskStr, VoskFinalResult.class);
                        if (result == null || result.getResult() == null) {
                            mListener.onResult(null);
                        } else {
                            for (VoskFinalResult.VoskResult voskResult : result.getResult()) {
                                voskResult.setStart(voskResult.getStart() + startTime);
                                voskResult.setEnd(voskResult.getEnd() + startTime);
                            }
                            mListener.onResult(result);
                        }
                    }
                }
            }
        });

    }
}
