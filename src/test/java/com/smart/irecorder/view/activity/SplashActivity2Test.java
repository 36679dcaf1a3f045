/*
 * Runs SplashActivity2 through the helpers of SplashActivityTest on its two launch paths. With no
 * "is_first" value stored, the start button asks for the microphone; granting it stores a positive
 * "is_first" value and shows an animated GIF. With a value stored beforehand, the start button and
 * policy text stay hidden and a loading image with an animation shows instead. On both paths,
 * MainActivity must start only after 5000 ms from the time taken just before the action, and the
 * splash must be finishing.
 */
package com.smart.irecorder.view.activity;

import static com.smart.irecorder.view.activity.SplashActivityTest.afterLoading;
import static com.smart.irecorder.view.activity.SplashActivityTest.launch;
import static com.smart.irecorder.view.activity.SplashActivityTest.startAndGrantMicrophone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity2Test {

    @Test
    public void firstLaunchPlaysTheGifAfterTheMicrophoneThenOpensMain() {
        Activity splash = launch(SplashActivity2.class);
        TextView policy = splash.findViewById(R.id.tv_policy);
        assertEquals("By tapping Start you agree to our Privacy Policy and Terms of Service", policy.getText().toString());

        // The time is read before the grant, because afterLoading counts the 5000 ms from this
        // point.
        long granted = SystemClock.uptimeMillis();
        startAndGrantMicrophone(splash);
        assertTrue(SPUtils.getInstance().getLong("is_first", 0) > 0);
        GifImageView gif = splash.findViewById(R.id.gif_view);
        assertTrue(gif.isShown());
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        assertEquals(MainActivity.class.getName(), afterLoading(splash, granted, 5000).getComponent().getClassName());
    }

    @Test
    public void laterLaunchTurnsTheSpinnerThenOpensMain() {
        // Storing "is_first" before launch is what selects the later-launch path.
        SPUtils.getInstance().put("is_first", System.currentTimeMillis());
        long launched = SystemClock.uptimeMillis();
        Activity splash = launch(SplashActivity2.class);
        assertFalse(splash.findViewById(R.id.btn_start).isShown());
        assertFalse(splash.findViewById(R.id.tv_policy).isShown());
        ImageView spinner = splash.findViewById(R.id.iv_loading);
        assertTrue(spinner.isShown());
        // A non-null animation shows the spinner was started, not only made visible.
        assertNotNull(spinner.getAnimation());
        // drawn below the title, not over it
        assertTrue(spinner.getTop() >= ((ViewGroup) splash.findViewById(R.id.layout_first)).getBottom());
        assertEquals(MainActivity.class.getName(), afterLoading(splash, launched, 5000).getComponent().getClassName());
    }
}
