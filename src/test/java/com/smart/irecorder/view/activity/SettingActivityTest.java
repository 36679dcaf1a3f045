/*
 * Checks that the settings screen's format choice is stored and survives a new activity instance.
 * The first instance starts on WAV and picks MP3 from the format dialog. A second, freshly built
 * instance must show MP3 again and let WAV be picked back, which is then read from SPUtils. Last,
 * each policy text must start an ACTION_VIEW intent whose data is the matching string resource.
 * chooseFormat serves both rounds: it opens the dialog and asserts which radio icon is checked
 * before the caller picks an option.
 */
package com.smart.irecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void formatChoiceIsStoredAndShownAndPolicyLinksOpenTheirPages() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView format = activity.findViewById(R.id.tv_format);
        // With nothing stored yet, the screen shows WAV.
        assertEquals("WAV", format.getText().toString());
        Dialog dialog = chooseFormat(activity, R.drawable.ic_format_radio_checked, R.drawable.ic_format_radio_uncheck);
        dialog.findViewById(R.id.rl_format_mp3).performClick();
        // Picking an option closes the dialog as well as updating the label.
        assertFalse(dialog.isShowing());
        assertEquals("MP3", format.getText().toString());

        // Opened again, the screen shows the stored choice; WAV can be chosen back.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("MP3", ((TextView) activity.findViewById(R.id.tv_format)).getText().toString());
        chooseFormat(activity, R.drawable.ic_format_radio_uncheck, R.drawable.ic_format_radio_checked)
                .findViewById(R.id.rl_format_wav).performClick();
        // The stored value is the plain label "WAV" under "setting_recording_format", the same
        // text the screen shows.
        assertEquals("WAV", SPUtils.getInstance().getString("setting_recording_format", null));

        activity.findViewById(R.id.tv_privacy_policy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(activity.getString(R.string.uri_privacy_policy), policy.getDataString());
        activity.findViewById(R.id.tv_user_agreement).performClick();
        assertEquals(activity.getString(R.string.uri_user_agreement), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the format dialog and checks which option it marks.
     */
    private static Dialog chooseFormat(SettingActivity activity, int wavIcon, int mp3Icon) {
        activity.findViewById(R.id.ll_format).performClick();
        // getLatestDialog returns the most recently shown dialog, so the click on ll_format must
        // come first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getCreatedFromResId gives the drawable resource each icon was built from, so the checked
        // and unchecked states are told apart by resource id rather than by pixels.
        assertEquals(wavIcon, shadowOf(((ImageView) dialog.findViewById(R.id.iv_format_wav)).getDrawable()).getCreatedFromResId());
        assertEquals(mp3Icon, shadowOf(((ImageView) dialog.findViewById(R.id.iv_format_mp3)).getDrawable()).getCreatedFromResId());
        return dialog;
    }
}
