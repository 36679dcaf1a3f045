/*
 * Draws a similar bar waveform on a SurfaceView from its own render thread. surfaceCreated starts
 * a thread that loops while the surface exists; when started, or once after creation or reset, it
 * draws a frame, and draw pulls a new value from the WaveValueSender whenever refreshRate ms have
 * passed. Values are rescaled and clamped before entering the fixed-size Vector, newest first.
 */
package com.smart.irecorder.view.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

public class WaveView2 extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private Paint paintLine;

    private SurfaceHolder surfaceHolder;
    private volatile boolean isDrawing;
    private Canvas canvas;

    private int width, height;
    private int maxLine = 50;
    private int lineWidth, lineSpace;
    private int maxValue = 100, minValue = 3;
    private int singleValueHeight;
    private int centerY;
    private boolean isStart;
    private WaveValueSender sender;
    private int refreshRate = 60;
    private long lastAddTime;
    private Vector<Integer> values = new Vector<>();
    /**
     * Requests one frame even while stopped, so the idle bars appear after creation or reset.
     */
    boolean isJustOne;

    public WaveView2(Context context) {
        super(context);
        init();
    }

    public WaveView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setValueSender(WaveValueSender sender) {
        this.sender = sender;
    }

    /**
     * Fills with minValue so idle bars show at minimum height.
     */
    public void reset() {
        values.clear();
        for (int i = 0; i < maxLine; i++) {
            values.add(minValue);
        }
        lastAddTime = System.currentTimeMillis();
        isStart = false;
        isJustOne = true;
    }

    public void start() {
        isStart = true;
    }

    public void stop() {
        isStart = false;
    }

    private void init() {
        lineWidth = 2;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);

        paintLine = new Paint();
        paintLine.setStrokeWidth(lineWidth);
        paintLine.setAntiAlias(true);
        paintLine.setColor(Color.WHITE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        holder.setFormat(PixelFormat.TRANSLUCENT);
        isDrawing = true;
        lastAddTime = System.currentTimeMillis();
        isJustOne = true;
        new Thread(this).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        // Unlike WaveView there is no side padding; each slot is width / maxLine wide.
        singleValueHeight = height / maxValue;
        lineSpace = width / maxLine - lineWidth;
        centerY = height / 2;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Ends the render loop; the thread exits after its current pass.
        isDrawing = false;
    }

    @Override
    public void run() {
        while (isDrawing) {
            synchronized (surfaceHolder) {
                if (isStart || isJustOne) {
                    isJustOne = false;
                    draw();
                }
            }
        }
    }

    private void draw() {
        try {
            canvas = surfaceHolder.lockCanvas();
            double elapsed = System.currentTimeMillis() - lastAddTime;
            double move = elapsed / refreshRate * (lineSpace + lineWidth);
            // Sampling happens here on the render thread, so it pauses whenever drawing does.
            if (elapsed > refreshRate) {
                lastAddTime = System.currentTimeMillis();
                int value = sender.sendValue();
                Log.e("value", "" + value);
                // Values from 35 to 130 map to (value - 35) * 2, clamped to 3..100; e.g. 60 gives
                // 50, 90 gives 110 clamped to 100, and 20 or 140 fall to 3.
                if (value < 35 || value > 130) {
                    value = minValue;
                } else {
                    value = (value - 35) * 2;
                    if (value < minValue) {
                        value = minValue;
                    }
                    if (value > maxValue) {
                        value = maxValue;
                    }
                }
                values.remove(values.size() - 1);
                values.add(0, value);
                move = 0;
            }
            // SRC mode replaces every pixel, clearing the previous frame before the bars are
            // drawn.
            canvas.drawColor(0xFF171717, PorterDuff.Mode.SRC);
            for (int i = 0; i < maxLine; i++) {
                int distance = values.get(i) * singleValueHeight / 2;
                canvas.drawLine(
                        width - (i * (lineSpace + lineWidth) + (int) move),
                        centerY - distance,
                        width - (i * (lineSpace + lineWidth) + (int) move),
                        centerY + distance,
                        paintLine
                );
            }
        } catch (Exception e) {
            // Any failure, including a null canvas or an unset sender, is printed and the frame
            // skipped.
            e.printStackTrace();
        } finally {
            // Posts only when a canvas was obtained.
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public interface WaveValueSender {
        int sendValue();
    }
}
