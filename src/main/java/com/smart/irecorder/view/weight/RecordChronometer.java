/*
 * Shows elapsed recording time that can be started, paused, resumed and reset. Time is allTime,
 * the milliseconds banked by earlier runs, plus the span since startTime; in START, mHandler
 * redraws every 10 ms. onDestroy removes and nulls the handler, after which start no longer
 * schedules ticks.
 */
package com.smart.irecorder.view.weight;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class RecordChronometer extends AppCompatTextView {
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                refreshText();
                // Reschedules only while running. After onDestroy the null handler ends the loop.
                if (state == State.START && mHandler != null) {
                    sendEmptyMessageDelayed(0, 10);
                }
            }
        }
    };
    /**
     * READY before start and after stop, START while counting, PAUSE after pause; only START keeps
     * the tick loop alive.
     */
    private State state = State.READY;

    // 开始计数时的时间（单位：毫秒）
    private long startTime;

    /**
     * Milliseconds counted before the current run; pause adds the run just ended, stop zeroes it.
     */
    private long allTime;

    public RecordChronometer(@NonNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    public RecordChronometer(@NonNull Context context) {
        this(context, null, 0);
    }

    public RecordChronometer(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    private void init() {
        state = State.READY;
        refreshText();
    }

    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Resumes after a pause with allTime kept; a call while already running returns early, so the
     * start instant is not reset.
     */
    public void start() {
        if (state == State.START) {
            return;
        }
        state = State.START;
        startTime = System.currentTimeMillis();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(0, 10);
        }
    }

    /**
     * Like start, but seeds allTime so the display continues from the given milliseconds.
     */
    public void start(long startAllTime) {
        if (state == State.START) {
            return;
        }
        state = State.START;
        startTime = System.currentTimeMillis();
        allTime = startAllTime;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(0, 10);
        }
    }

    public void pause() {
        if (state != State.START) {
            return;
        }
        state = State.PAUSE;
        // The display is not refreshed here, so it stays at the last 10 ms tick.
        allTime += (System.currentTimeMillis() - startTime);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void stop() {
        state = State.READY;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        allTime = 0;
        startTime = 0;
        refreshText();
    }

    private void refreshText() {
        // startTime 0 means not started or stopped, shown as zero time.
        if (startTime == 0) {
            setText("00:00.00");
            return;
        }
        long time = allTime + (System.currentTimeMillis() - startTime);
        // e.g. 3,725,370 ms gives 1 h, 2 min, 5 s and shows 01:02:05; 65,370 ms shows 01:05.37,
        // where the last field is hundredths and appears only under an hour.
        long h = time / 1000 / 60 / 60;
        time -= h * 1000 * 60 * 60;
        long minute = time / 1000 / 60;
        time -= minute * 1000 * 60;
        long s = time / 1000;
        long ms = (time - s * 1000) / 10;
        StringBuilder builder = new StringBuilder();
        if (h > 0) {
            if (h < 10) {
                builder.append("0");
            }
            builder.append(h);
            builder.append(":");
            if (minute < 10) {
                builder.append("0");
            }
            builder.append(minute);
            builder.append(":");
            if (s < 10) {
                builder.append("0");
            }
            builder.append(s);
        } else {
            if (minute < 10) {
                builder.append("0");
            }
            builder.append(minute);
            builder.append(":");
            if (s < 10) {
                builder.append("0");
            }
            builder.append(s);
            builder.append(".");
            if (ms < 10) {
                builder.append("0");
            }
            builder.append(ms);
        }
        setText(builder.toString());
    }

    private enum State {
        READY,
        START,
        PAUSE,
    }
}
