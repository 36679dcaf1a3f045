/*
 * Tests SplashActivity and provides helpers that SplashActivity2Test also uses. launch builds the
 * activity from a launcher intent and runs the main looper's pending work. startAndGrantMicrophone
 * and answerMicrophone act as the system permission screen: they take the pending request intent
 * and return a result with grant codes. afterLoading moves the looper clock to 50 ms before the
 * loading deadline, asserts nothing has started, then moves 100 ms more and expects the splash to
 * be finishing. State carries across these calls through the "is_first" value in SPUtils and the
 * main looper's clock.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.amber.lib.billing.BillingManager;
import com.amber.lib.statistical.privacy.PrivacyManager;
import com.android.billingclient.api.Purchase;
import com.smart.irecorder.R;
import com.smart.irecorder.common.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Opens the app as the launcher does. */
    static Activity launch(Class<? extends Activity> splash) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, splash);
        Activity activity = Robolectric.buildActivity(splash, intent).setup().get();
        // Running the looper's queued messages settles whatever the splash posted during start, so
        // callers see the screen's first real state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The start button asks for the microphone; the person allows it. */
    static void startAndGrantMicrophone(Activity activity) {
        activity.findViewById(R.id.btn_start).performClick();
        answerMicrophone(activity, true);
    }

    /** Answers the pending microphone request the way the system's permission screen does. */
    static void answerMicrophone(Activity activity, boolean grant) {
        // The permission request appears as the activity's next started intent; the check below
        // requires RECORD_AUDIO to be its first name.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.RECORD_AUDIO, names[0]);
        if (grant) {
            // The grant is applied before the result is delivered, so a permission check made
            // while handling the result already sees it granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The result carries the same names plus one code per name, the form in which the activity
        // receives a permission answer.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the splash opens once the loading time begun at {@code since} is over (none before). */
    static Intent afterLoading(Activity activity, long since, long loadingMs) {
        // Example: since = 1000, loadingMs = 5000, now = 1200 gives 1000 + 5000 - 50 - 1200 = 3750
        // ms, so the clock reaches 5950; with 100 ms more below, the start must happen between
        // 5950 and 6050.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(since + loadingMs - 50 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickLink(TextView text, int index) {
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links are expected: index 0 is the privacy policy and index 1 the terms.
        assertEquals(2, links.length);
        // The span's onClick is called directly, since a span receives no click from performClick
        // on the TextView.
        links[index].onClick(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        // The latest alert dialog is the one the preceding link click opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String linkText(TextView text, int index) {
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan link = spanned.getSpans(0, text.length(), ClickableSpan.class)[index];
        // Returns just the characters the link span covers, to check which words are clickable.
        return spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString();
    }

    @Test
    public void firstLaunchShowsPrivacyThenAsksForTheMicrophoneAndOpensMain() {
        Activity splash = launch(SplashActivity.class);
        TextView policy = splash.findViewById(R.id.tv_policy);
        assertEquals("By tapping Start you agree to our Privacy Policy and Terms of Service", policy.getText().toString());
        assertEquals("Privacy Policy", linkText(policy, 0));
        assertEquals("Terms of Service", linkText(policy, 1));
        assertTrue(splash.findViewById(R.id.btn_start).isShown());

        // the privacy link: refusing switches to the refused wording, agreeing brings the first one back
        clickLink(policy, 0);
        // The negative button refuses data collection, which switches the policy text to the
        // refused wording checked next.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(policy.getText().toString().startsWith("You declined data collection."));
        clickLink(policy, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(policy.getText().toString().startsWith("By tapping Start"));
        clickLink(policy, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);

        long granted = SystemClock.uptimeMillis();
        startAndGrantMicrophone(splash);
        // After the agreement at the second privacy dialog, the privacy manager no longer reports
        // a refusal.
        assertFalse(PrivacyManager.getInstance().isUserRefusedAuthorizeDataCollection(splash));
        assertTrue(SPUtils.getInstance().getLong("is_first", 0) > 0);
        assertEquals(View.GONE, splash.findViewById(R.id.layout_first).getVisibility());
        assertTrue(splash.findViewById(R.id.gif_view).isShown());

        Intent main = afterLoading(splash, granted, 5000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is built from the captured intent to check the first screen a new user
        // sees.
        Activity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Sign in with Google", ((TextView) home.findViewById(R.id.nav_user_name)).getText().toString());
        assertEquals("00:15:00", ((TextView) home.findViewById(R.id.tv_transcribe_time)).getText().toString());
    }

    @Test
    public void laterLaunchGoesThroughLoadingToMain() {
        SPUtils.getInstance().put("is_first", System.currentTimeMillis());
        long launched = SystemClock.uptimeMillis();
        Activity splash = launch(SplashActivity.class);
        assertFalse(splash.findViewById(R.id.btn_start).isShown());
        assertTrue(splash.findViewById(R.id.gif_view).isShown());
        assertEquals(MainActivity.class.getName(), afterLoading(splash, launched, 5000).getComponent().getClassName());
    }

    @Test
    public void proUserIsNotHeldOnTheSplash() throws Exception {
        // A subscription purchase is recorded before launch; with "is_first" also stored, the
        // splash must still open MainActivity at the 5000 ms point.
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_year_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        SPUtils.getInstance().put("is_first", System.currentTimeMillis());
        long launched = SystemClock.uptimeMillis();
        Activity splash = launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), afterLoading(splash, launched, 5000).getComponent().getClassName());
    }
}
