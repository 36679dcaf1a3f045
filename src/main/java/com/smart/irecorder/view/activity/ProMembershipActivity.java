/*
 * Shows the pro membership screen with a dark status bar and title bar, and a back button that
 * finishes it. It logs an analytics event when its views are built and reads nothing from the
 * launching intent.
 */
package com.smart.irecorder.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.StatisticalUtils;

public class ProMembershipActivity extends BaseActivity {
    @Override
    protected int getContentViewId() {
        return R.layout.activity_pro_membership;
    }

    @Override
    protected void initView() {
        // The same hex color is parsed for the status bar and the title bar so the two match.
        setStatusBarColor(Color.parseColor("#212121"));
        findViewById(R.id.title_bar).setBackgroundColor(Color.parseColor("#212121"));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.membership_title);
        findViewById(R.id.btn_back).setOnClickListener(view->{
            finish();
        });
        StatisticalUtils.openProMembership();
    }

    @Override
    protected void initData(Intent intent) {

    }
}
