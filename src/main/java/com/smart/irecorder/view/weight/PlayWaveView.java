/*
 * Draws volume samples as a row of vertical bars that scrolls past a fixed center line as the play
 * position, in ms, changes. putData loads the samples, whose first element gives the sample rate.
 * setCurrentTime moves the position during playback but is ignored while the user drags, and a
 * drag turns pixels into ms and reports the final time to MoveListener on release. refreshValues
 * rebuilds the maxLine visible bars from volumes and currentTime, onMeasure derives bar spacing
 * and side padding from the width, and onDraw shifts the bars by the fraction of a sample
 * interval.
 */
package com.smart.irecorder.view.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.smart.irecorder.common.DpMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示音量的波形
 */
public class PlayWaveView extends View {

    private Paint paintLine;
    /**
     * Samples are scaled against 100, so a value of 100 fills the full view height.
     */
    private int maxValue = 100;
    private List<Integer> values;
    private int singleValueHeight;
    private int width;
    private int height;
    private int lineWidth = 2;
    private int lineSpace;
    private int maxLine;
    private int centerY;
    private int touchStartX;
    private long currentTime;
    private int refreshRate;
    private int volumeRate;
    private int screenSeconds;
    private MoveListener listener;
    private List<Integer> volumes;
    private int padding;
    private boolean isPress;

    public PlayWaveView(Context context) {
        this(context, null);
    }

    public PlayWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        screenSeconds = 4;
        volumeRate = 20;
        // Default: 20 samples per second over 4 seconds gives 80 bar slots, each 50 ms wide. The
        // list starts with 80 zeros, so onDraw can index every slot before any data arrives.
        maxLine = volumeRate * screenSeconds;
        refreshRate = 1000 / volumeRate;

        lineWidth = DpMetrics.dp2px(2, getContext());
        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStrokeJoin(Paint.Join.MITER);
        paintLine.setStrokeWidth(lineWidth);

        values = new ArrayList<>();
        for (int i = 0; i < maxLine; i++) {
            values.add(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isPress = true;
                touchStartX = (int) event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger moving left gives a positive delta, which moves the position later.
                int moveX = (int) (touchStartX - event.getRawX());
                touchStartX = (int) event.getRawX();
                moveX(moveX);
                break;
            // Falls through on purpose: a release first reports the position and then, like a
            // cancel, clears isPress 30 ms later.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onMove(currentTime);
                }
            case MotionEvent.ACTION_CANCEL:
                postDelayed(() -> isPress = false, 30);
                break;
        }
        return true;
    }

    public void putData(List<Integer> volumes) {
        this.volumes = volumes;
        // The first element is read as samples per second and removed from the passed list itself,
        // so the list must not be empty. maxLine becomes that rate times 4, each bar stands for
        // 1000 / rate ms, and the bar slots are measured again for the new count.
        int value = volumes.get(0);
        volumes.remove(0);
        maxLine = value * screenSeconds;
        refreshRate = 1000 / value;
        currentTime = 0;
        refreshValues();
        requestLayout();
        invalidate();
    }

    public void setCurrentTime(long progress) {
        // While a drag is in progress, playback updates are dropped so they don't pull the bars
        // away from the finger.
        if (isPress) {
            return;
        }
        currentTime = progress;
        if (volumes == null) {
            return;
        }
        // progress 进度大于最大显示时间
        if (progress > refreshRate * (volumes.size() - 1)) {
            currentTime = refreshRate * (volumes.size() - 1);
        }
        refreshValues();
        invalidate();
    }

    private void moveX(int moveX) {
        // The view's width spans maxLine × refreshRate ms. With 80 slots of 50 ms that is 4000 ms,
        // so a 100 px drag on a 1000 px view moves the position by 400 ms.
        double intervalTime = (double) (maxLine * refreshRate * moveX) / width;
        currentTime = (long) (currentTime + intervalTime);
        if (volumes == null) {
            return;
        }
        if (currentTime < 0) {
            currentTime = 0;
        }
        // progress 进度大于最大显示时间
        if (currentTime > refreshRate * (volumes.size() - 1)) {
            currentTime = refreshRate * (volumes.size() - 1);
        }
        refreshValues();
        invalidate();
    }

    private void refreshValues() {
        values.clear();
        double ceil = (double) currentTime / refreshRate;
        ceil = Math.ceil(ceil);
        // The lower bound comes last, so a list with no samples gives 0, not -1.
        if (ceil > volumes.size() - 1) {
            ceil = volumes.size() - 1;
        }
        if (ceil < 0) {
            ceil = 0;
        }

        // Whichever branch runs, slot maxLine / 2 ends up holding volumes[ceil]. Example: 80
        // slots, currentTime 120 ms at 50 ms gives ceil 3 and k −37, so 37 zeros and samples 0–2
        // fill slots 0–39, and sample 3 lands in slot 40.
        int j = maxLine / 2;
        int k = (int) (ceil - j);
        if (k < 0) {
            for (int i = 0; i < -k; i++) {
                values.add(0);
            }
            for (Integer integer : volumes) {
                if (values.size() >= j) {
                    break;
                }
                values.add(integer);
            }
        } else {
            for (int i = k; i < ceil; i++) {
                values.add(volumes.get(i));
            }
        }

        // Samples from ceil onward fill the right half until the slots or the samples run out, and
        // zeros pad the rest.
        for (int i = (int) ceil; i < volumes.size(); i++) {
            if (values.size() >= maxLine) {
                break;
            }
            values.add(volumes.get(i));
        }
        while (values.size() < maxLine) {
            values.add(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Integer division: a 250 px height gives 2 px per volume unit, and each bar reaches value
        // × that / 2 above and below centerY.
        singleValueHeight = height / maxValue;
        int singleWidth = width / maxLine;
        lineSpace = singleWidth - lineWidth;
        int totalWidth = ((lineSpace + lineWidth) * maxLine);
        // Centers the bars, for example 1000 px width and 80 slots give a 12 px pitch, 960 px of
        // bars and 20 px of padding on each side.
        padding = (width - totalWidth) / 2;
        centerY = height / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The position within the current sample interval moves every bar left by that fraction of
        // one pitch. On an exact nonzero boundary a whole pitch is used instead, so motion stays
        // continuous: at 150 ms sample 3 sits one pitch left of the center slot, and at 151 ms
        // sample 4 takes that slot, shifted by 1/50 of a pitch.
        double moveX = currentTime % refreshRate;
        if (currentTime != 0 && moveX == 0) {
            moveX = refreshRate;
        }
        moveX = (moveX / refreshRate) * (lineWidth + lineSpace);

        int i;
        paintLine.setColor(0xFF5F5F5F);
        // Slots up to and including the center are drawn in one color and the remaining slots in
        // another. The center line is drawn last, on top of the bars.
        for (i = 0; i <= maxLine / 2; i++) {
            int value = (values.get(i) * singleValueHeight) / 2;
            canvas.drawLine((lineSpace + lineWidth) * i - (int) moveX + padding, centerY - value,
                    (lineSpace + lineWidth) * i - (int) moveX + padding, centerY + value, paintLine);
        }
        paintLine.setColor(0xFFDCDCDC);
        for (int j = maxLine / 2 + 1; j < maxLine; j++) {
            int value = (values.get(j) * singleValueHeight) / 2;
            canvas.drawLine((lineSpace + lineWidth) * j - (int) moveX + padding, centerY - value,
                    (lineSpace + lineWidth) * j - (int) moveX + padding, centerY + value, paintLine);
        }
        paintLine.setColor(0x88D0D0D0);
        canvas.drawLine(width / 2f, 0, width / 2f, height, paintLine);
    }

    public void setOnMoveListener(MoveListener listener) {
        this.listener = listener;
    }

    public boolean hasData() {
        // True only after putData leaves at least one sample behind the rate element.
        return (volumes != null && volumes.size() > 0);
    }

    public interface MoveListener {
        void onMove(long time);
    }

}
