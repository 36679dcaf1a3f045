/*
 * Draws a scrolling bar waveform of recent values. After start, a Timer thread asks the
 * WaveValueSender for a value every refreshRate ms, puts it at the front of the list and drops the
 * oldest, while mHandler invalidates every few milliseconds on the main thread. onDraw shifts the
 * bars by the fraction of a slot elapsed since the last value, so they glide between samples;
 * locking on values keeps both threads consistent.
 */
package com.smart.irecorder.view.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.smart.irecorder.common.DpMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaveView extends View {
    private Paint paintLine;

    private Timer timer;

    private int width, height;
    /**
     * Bar count; at the default 50 ms period, 80 bars span four seconds of values.
     */
    private int maxLine = 4 * 20;
    private int lineWidth, lineSpace;
    /**
     * Values scale against maxValue, so 100 reaches the full view height.
     */
    private int maxValue = 100, minValue = 3;
    private int singleValueHeight;
    private int centerY;
    private WaveValueSender sender;
    /**
     * Sample period in ms, used as the Timer period and for the slide offset in onDraw;
     * setRefreshRate reaches the timer only at the next start.
     */
    private int refreshRate = 1000 / 20;
    private long lastAddTime;
    private int screenSeconds = 4;
    private int volumeRate = 20;
    private long delay = 2;

    private int padding;

    private final List<Integer> values = new ArrayList<>();

    public WaveView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WaveView(@NonNull Context context) {
        this(context, null);
    }

    public WaveView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setValueSender(WaveValueSender sender) {
        this.sender = sender;
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public void reset() {
        stop();
        values.clear();
        for (int i = 0; i < maxLine; i++) {
            values.add(1);
        }
        lastAddTime = System.currentTimeMillis();
        post(this::invalidate);
    }

    public void start() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (values) {
                    lastAddTime = System.currentTimeMillis();
                    // Runs on the Timer thread, so the sender must accept calls off the main
                    // thread and be set before start.
                    int value = sender.sendValue();
                    values.add(0, value);
                    values.remove(values.size() - 1);
                }
            }
        }, 0, refreshRate);
        mHandler.sendEmptyMessageDelayed(0, delay);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        lineWidth = DpMetrics.dp2px(2.0F, getContext());

        paintLine = new Paint();
        paintLine.setStrokeWidth(lineWidth);
        paintLine.setAntiAlias(true);
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStrokeJoin(Paint.Join.MITER);

        for (int i = 0; i < maxLine; i++) {
            values.add(1);
        }
        lastAddTime = System.currentTimeMillis();
    }

    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // e.g. width 1080 and lineWidth 6 give 13 px per slot, lineSpace 7, 1040 px used and
        // padding 20 on each side.
        singleValueHeight = height / maxValue;
        lineSpace = width / maxLine - lineWidth;
        padding = (width - (lineWidth + lineSpace) * maxLine) / 2;
        centerY = height / 2;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (values) {
            double elapsed = System.currentTimeMillis() - lastAddTime;
            double move = elapsed / refreshRate * (lineSpace + lineWidth);
            // After two missed periods the offset is dropped, so bars stop sliding while values
            // stop arriving.
            if (elapsed > refreshRate * 2) {
                move = 0;
            }
            for (int i = 0; i < maxLine; i++) {
                int distance = values.get(i) * singleValueHeight / 2;
                // Bar i sits i slots left of the right edge, so index 0, the newest value, is
                // rightmost, drawn value times singleValueHeight over two above and below centerY.
                canvas.drawLine(width - (i * (lineSpace + lineWidth) + (int) move) - padding, centerY - distance, width - (i * (lineSpace + lineWidth) + (int) move) - padding, centerY + distance, paintLine);
            }
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            invalidate();
            // Reposts itself until stop or onDestroy removes pending messages.
            sendEmptyMessageDelayed(0, delay);
        }
    };

    public interface WaveValueSender {
        int sendValue();
    }
}
