/*
 * Each test places a custom view alone in a bare Activity at a fixed pixel size through host,
 * feeds it data and advances the main looper. It then inspects drawn pixels, listener callbacks or
 * scroll position. Native graphics mode gives Bitmap and Canvas real pixels, so drawn output can
 * be read back. touch builds single-point events at a fixed height to play a drag.
 */
package com.smart.irecorder.view.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.smart.irecorder.model.bean.VoskFinalResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The detail screen's volume wave, for data of another rate than the 20 a second the app writes
 * and for a recording without samples, and the recording screen's live transcript as results
 * arrive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveAndTranscriptViewsTest {

    @Test
    public void barsAndDragTimeFollowTheRateOfTheDataAndEmptyDataDraws() {
        // 320 px wide, so each of 40 bars gets 320 / 40 = 8 px.
        PlayWaveView wave = host(PlayWaveView::new, 320, 100);

        // 10 loud values a second: 4 s on screen is 40 bars of 100 ms, 8 px each.
        List<Integer> volumes = new ArrayList<>();
        // The first entry is the rate in values per second, not a volume; the 40 entries after it
        // are the samples.
        volumes.add(10);
        for (int i = 0; i < 40; i++) {
            volumes.add(100);
        }
        wave.putData(volumes);
        // The view's update after putData runs on the main looper, so time is advanced before
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        // The samples fill the right half, up to the last bar.
        assertTrue(Color.alpha(bitmap.getPixel(8 * 39, 25)) > 0);

        long[] moved = {-1};
        // The captured time starts at -1, so a listener that never fires fails the assertion.
        wave.setOnMoveListener(time -> moved[0] = time);
        // The drag moves from 160 to 80, that is 80 px to the left; 80 / 320 of the 4000 ms shown
        // is 1000 ms.
        touch(wave, MotionEvent.ACTION_DOWN, 160);
        touch(wave, MotionEvent.ACTION_MOVE, 80);
        touch(wave, MotionEvent.ACTION_UP, 80);
        // A quarter of the width is a quarter of the 4 s shown.
        assertEquals(1000, moved[0]);

        List<Integer> rateOnly = new ArrayList<>();
        rateOnly.add(20);
        // A list holding only the rate has no samples; the test passes if this empty data can be
        // drawn without throwing.
        wave.putData(rateOnly);
        wave.setCurrentTime(500);
        wave.draw(new Canvas(bitmap));
    }

    @Test
    public void newTranscriptTextIsFollowedToItsLastLine() {
        RecognizeTextView transcript = host(RecognizeTextView::new, 320, 200);
        for (int i = 0; i < 30; i++) {
            // Each result carries its text and one word timed from i to i + 0.5 s; 30 of them make
            // the text taller than the 200 px view.
            transcript.addResult(new Gson().fromJson("{\"text\":\"sentence " + i + "\",\"result\":"
                    + "[{\"word\":\"sentence\",\"start\":" + i + ",\"end\":" + (i + 0.5) + ",\"conf\":1}]}", VoskFinalResult.class));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View text = transcript.getChildAt(0);
        assertTrue(text.getHeight() > transcript.getHeight());
        // The scroll at its maximum, content height minus view height, puts the last line at the
        // bottom edge.
        assertEquals(text.getHeight() - transcript.getHeight(), transcript.getScrollY());
    }

    /** The view on a screen of its own, at the given size and laid out. */
    private static <T extends View> T host(Function<Activity, T> create, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        T view = create.apply(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root);
        // Running the looper lets the layout pass finish, so the returned view already has its
        // width and height.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y = 50 is the vertical middle of the 100 px wave; only x varies between the events of a
        // drag.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
