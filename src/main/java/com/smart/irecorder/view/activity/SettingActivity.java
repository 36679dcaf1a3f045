/*
 * Shows the settings screen: the stored recording format, a picker to change it, and two links
 * that open in an external viewer. The format lives under "setting_recording_format" with the WAV
 * string as default, the same key RecordingNormalActivity reads when it starts a take. The format
 * field caches that value for the label and for marking the picker's current choice.
 */
package com.smart.irecorder.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;

public class SettingActivity extends BaseActivity {
    private String format;
    private TextView tvFormat;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.settings);
        findViewById(R.id.btn_back).setOnClickListener((v) -> finish());
        findViewById(R.id.btn_right).setVisibility(View.GONE);


        // Read once here, and then kept in step by the picker's click handlers.
        format = SPUtils.getInstance().getString("setting_recording_format", getString(R.string.format_wav));
        tvFormat = findViewById(R.id.tv_format);
        tvFormat.setText(format);
        findViewById(R.id.ll_format).setOnClickListener((v) -> showChooseFormat());
        findViewById(R.id.tv_privacy_policy).setOnClickListener(v -> {
            // Each link is opened by whichever app handles ACTION_VIEW for the URI.
            Uri uri = Uri.parse(getString(R.string.uri_privacy_policy));
            Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(privacyPolicyIntent);
        });
        findViewById(R.id.tv_user_agreement).setOnClickListener(v -> {
            Uri uri = Uri.parse(getString(R.string.uri_user_agreement));
            Intent agreementIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(agreementIntent);
        });

    }

    /**
     * A new dialog is built on each call. A stored value matching neither format leaves both radio
     * images as the layout defines them. Either row saves the choice, updates the label, logs it
     * and dismisses the dialog.
     */
    private void showChooseFormat() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background lets the inflated layout draw its own look inside the window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View contentView = View.inflate(mContext, R.layout.dialog_choose_format, null);
        if (getString(R.string.format_wav).equals(format)) {
            ((ImageView) contentView.findViewById(R.id.iv_format_wav)).setImageResource(R.drawable.ic_format_radio_checked);
            ((ImageView) contentView.findViewById(R.id.iv_format_mp3)).setImageResource(R.drawable.ic_format_radio_uncheck);
        } else if (getString(R.string.format_mp3).equals(format)) {
            ((ImageView) contentView.findViewById(R.id.iv_format_wav)).setImageResource(R.drawable.ic_format_radio_uncheck);
            ((ImageView) contentView.findViewById(R.id.iv_format_mp3)).setImageResource(R.drawable.ic_format_radio_checked);
        }
        contentView.findViewById(R.id.rl_format_wav).setOnClickListener((v -> {
            format = getString(R.string.format_wav);
            // Saved at once; it takes effect at the next take started from the idle state, when
            // the format is read.
            SPUtils.getInstance().put("setting_recording_format", format);
            tvFormat.setText(format);
            StatisticalUtils.clickSettingsFormat(format);
            dialog.dismiss();
        }));
        contentView.findViewById(R.id.rl_format_mp3).setOnClickListener((v -> {
            format = getString(R.string.format_mp3);
            SPUtils.getInstance().put("setting_recording_format", format);
            tvFormat.setText(format);
            StatisticalUtils.clickSettingsFormat(format);
            dialog.dismiss();
        }));
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        // Side padding on the decor view keeps the full-width dialog off the screen edges.
        int padding = dialog.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_content_pading);
        window.getDecorView().setPadding(padding, 0, padding, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.show();
    }

    @Override
    protected void initData(Intent intent) {

    }
}
