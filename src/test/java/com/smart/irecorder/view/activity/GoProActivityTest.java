/*
 * Tests GoProActivity's price loading and purchase flow, together with how MainActivity reacts
 * once the app becomes Pro. One test opens Go Pro from the main tab before and after the prices
 * load. It shows that a purchase the store never records leaves the user free and is logged as a
 * failure. The other test records a paid monthly subscription through BillingManager and brings
 * the main screen back with the new_pro extra. It then checks the Pro dialog, the changed menu and
 * the membership screen the menu opens.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amber.lib.billing.BillingManager;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {

    @Test
    public void unpaidPurchaseKeepsUserFree() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_go_pro).performClick();
        Intent goPro = shadowOf(main).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        assertEquals("tab", goPro.getStringExtra("from"));

        // Only create runs, so the screen exists but has not started, and the prices only show
        // after start, resume and an idle looper.
        ActivityController<GoProActivity> controller = Robolectric.buildActivity(GoProActivity.class, goPro).create();
        GoProActivity activity = controller.get();
        TextView year = activity.findViewById(R.id.tv_year_price);
        TextView month = activity.findViewById(R.id.tv_month_price);
        assertEquals("-- / year", year.getText().toString());
        // before the prices have arrived a purchase is not started
        activity.findViewById(R.id.buy_yearly).performClick();
        assertEquals("Loading prices...", ShadowToast.getTextOfLatestToast());

        controller.start().resume().visible();
        // Idling the main looper lets the price lookup finish before the labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$29.99 / year", year.getText().toString());
        assertEquals("$4.99 / month", month.getText().toString());
        String desc = ((TextView) activity.findViewById(R.id.tv_price_desc)).getText().toString();
        // The description is checked by content only, and it must mention both prices.
        assertTrue(desc, desc.contains("$29.99") && desc.contains("$4.99"));

        activity.findViewById(R.id.buy_yearly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AuthUtils.isPro());
        // Looks through every StatisticalManager log line for a pro_buy_click event that reports
        // failure for the yearly product id.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticalManager")) {
            reported |= item.msg.startsWith("pro_buy_click") && item.msg.contains("status=failure")
                    && item.msg.contains("pay_id=sub_1_year_s");
        }
        assertTrue(reported);
    }

    @Test
    public void recordedPurchaseMakesAppProAndShowsNewProDialog() throws Exception {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.btn_right).performClick();
        Intent goPro = shadowOf(main).getNextStartedActivity();
        // The right-hand toolbar button opens Go Pro with from set to icon, unlike the menu entry,
        // which sends tab.
        assertEquals("icon", goPro.getStringExtra("from"));
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class, goPro).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buy_monthly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Main is paused and stopped so that the newIntent and restart below follow the path of an
        // existing activity being brought back.
        mainController.pause().stop();

        // the store's record of a paid subscription; only a test records one
        BillingManager.getInstance().recordPurchase(new Purchase(
                "{\"productId\":\"sub_1_month_s\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        // A purchase with purchaseState 0 for the monthly product is enough for AuthUtils to
        // report Pro.
        assertTrue(AuthUtils.isPro());
        // what the Go Pro screen sends to the single-task main screen after a purchase
        Intent newPro = new Intent(activity, MainActivity.class).putExtra("from", "new_pro");
        // newIntent before restart and resume mirrors the main screen being reused for the intent
        // rather than created anew.
        mainController.newIntent(newPro).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is the variant for a user who has not signed in.
        assertEquals(main.getString(R.string.dialog_buy_pro_success_content_sign_in),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_pro_membership).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_go_pro).getVisibility());
        // Pro hides the Go Pro entries and the free-time quota, and shows the membership entry
        // instead.
        assertEquals(View.GONE, main.findViewById(R.id.btn_right).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_transcribe_time_quota).getVisibility());

        // not signed in: the dialog's button starts sign-in
        dialog.findViewById(R.id.btn_go_backup).performClick();
        // When not signed in, the dialog's backup button starts Google sign-in and closes the
        // dialog.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        main.findViewById(R.id.menu_pro_membership).performClick();
        Intent membership = shadowOf(main).getNextStartedActivity();
        ProMembershipActivity screen = Robolectric.buildActivity(ProMembershipActivity.class, membership).setup().get();
        assertEquals(main.getString(R.string.membership_title),
                ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
    }
}
