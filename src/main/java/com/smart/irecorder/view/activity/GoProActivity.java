/*
 * Shows the subscription purchase screen with a yearly and a monthly plan and runs the purchase
 * through BillingManager. initView sets the two product ids and shows "--" placeholder prices.
 * initData then queries both products, keeps their SkuDetails and fills in the real prices when
 * the query answers. A buy button is held back with a toast until its own SkuDetails has arrived.
 * On success, the purchase either returns RESULT_OK to the caller or opens MainActivity with from
 * "new_pro". Time spent on the screen is logged when it is destroyed.
 */
package com.smart.irecorder.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.amber.lib.billing.BillingManager;
import com.amber.lib.billing.callback.IPurchaseResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smart.irecorder.R;
import com.smart.irecorder.common.StatisticalUtils;

import java.util.ArrayList;
import java.util.List;

public class GoProActivity extends BaseActivity {
    /**
     * Source tag from the launching intent; it is passed into every analytics call and picks the
     * success path in buyPro.
     */
    private String from;
    /**
     * Null until the price query returns this product; buyPro treats null as "prices still
     * loading".
     */
    private SkuDetails yearlyDetail;
    private SkuDetails monthlyDetail;
    private String yearlyId;
    private String monthlyId;
    private TextView tvYearPrice;
    private TextView tvMonthPrice;
    private TextView tvPriceDesc;

    /**
     * Set when the instance is constructed, so onDestroy measures the time from construction, not
     * from the first draw.
     */
    private long createTime = System.currentTimeMillis();

    @Override
    protected int getContentViewId() {
        return R.layout.activity_go_pro;
    }

    @Override
    protected void initView() {
        setStatusBarColor(getResources().getColor(R.color.bg_window));
        // The ids are assigned here and read by initData, so initView must run before initData or
        // the query list would hold nulls.
        yearlyId = "sub_1_year_s";
        monthlyId = "sub_1_month_s";
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.buy_yearly).setOnClickListener(v -> buyPro(yearlyId));
        findViewById(R.id.buy_monthly).setOnClickListener(v -> buyPro(monthlyId));
        TextView tvPolicy = findViewById(R.id.tv_policy);
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvYearPrice = findViewById(R.id.tv_year_price);
        tvMonthPrice = findViewById(R.id.tv_month_price);
        tvPriceDesc = findViewById(R.id.tv_price_desc);
        // Placeholder text so the labels are not empty before the asynchronous price query
        // answers.
        tvYearPrice.setText(String.format(getString(R.string.price_yearly), "--"));
        tvMonthPrice.setText(String.format(getString(R.string.price_monthly), "--"));
        tvPriceDesc.setText(String.format(getString(R.string.price_desc),"--","--"));
    }

    @Override
    protected void initData(Intent intent) {
        from = intent.getStringExtra("from");
        StatisticalUtils.openGoPro(from);
        List<String> skuList = new ArrayList<>();
        skuList.add(yearlyId);
        skuList.add(monthlyId);
        // Asks for both ids under the "subs" type; each returned entry is matched to a plan by its
        // sku string, and entries matching neither id are ignored.
        BillingManager.getInstance().querySkuDetailsAsync("subs", skuList, (billingResult, skuDetails) -> {
            for (SkuDetails detail : skuDetails) {
                if (yearlyId.equals(detail.getSku())) {
                    yearlyDetail = detail;
                    String price = yearlyDetail.getPrice();
                    tvYearPrice.setText(String.format(getString(R.string.price_yearly), price));
                } else if (monthlyId.equals(detail.getSku())) {
                    monthlyDetail = detail;
                    String price = monthlyDetail.getPrice();
                    tvMonthPrice.setText(String.format(getString(R.string.price_monthly), price));
                }
            }
            // The combined description needs both prices, so it stays on "--" until both details
            // have arrived, even across separate callbacks.
            if (yearlyDetail != null && monthlyDetail != null) {
                tvPriceDesc.setText(String.format(getString(R.string.price_desc), yearlyDetail.getPrice(),monthlyDetail.getPrice()));
            }
        });

    }

    private void buyPro(String skuid) {
        // Only the two known ids are guarded; any other sku goes straight to the purchase flow.
        if (yearlyId.equals(skuid) ) {
            if (yearlyDetail == null) {
                Toast.makeText(mContext,"Loading prices...",Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (monthlyId.equals(skuid)) {
            if (monthlyDetail == null) {
                Toast.makeText(mContext,"Loading prices...",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        BillingManager.getInstance().initiatePurchaseFlow(mContext, skuid, new IPurchaseResponseListener() {
            @Override
            public void onSuccess(int i, List<Purchase> list) {
                // A successful purchase is logged as both a buy click with result true and a buy
                // success.
                StatisticalUtils.clickBuyPro(from,skuid,true);
                StatisticalUtils.buyProSuccess(from,skuid);
                //跳转到主页面并刷新Pro状态
                if ("transcribe_dialog".equals(from)) {
                    // Callers that opened this screen from the transcribe dialog get RESULT_OK
                    // back instead of a new main screen.
                    setResult(Activity.RESULT_OK);
                } else {
                    Context context = GoProActivity.this.mContext;
                    Intent intent = new Intent(context, MainActivity.class);
                    // MainActivity.initData sees "new_pro" and shows its purchase-success dialog
                    // instead of logging an app open.
                    intent.putExtra("from", "new_pro");
                    startActivity(intent);
                }
                FirebaseAnalytics.getInstance(mContext).setUserProperty("pro_type","pro");
                // Runs on both success paths, so this screen always closes after a purchase
                // succeeds.
                finish();
            }

            @Override
            public void onFailure(int i) {
                // Failure only logs the click with result false; the screen stays open so the user
                // can try again.
                StatisticalUtils.clickBuyPro(from,skuid,false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Integer division truncates to whole seconds; for example, 95,400 ms becomes 95.
        long stayTime = (System.currentTimeMillis() - createTime)/1000;
        StatisticalUtils.onProStayTime(stayTime);
    }
}
