/*
 * Runs the launch screen. On a first launch it shows the policy text and a start button and
 * preloads one interstitial. After the audio permission answer it records the first-open time and
 * either shows that ad or moves on. Later launches go straight to the loading view. In both paths
 * a second interstitial is requested, and a delayed message 0 on the main-thread handler opens
 * MainActivity as a 5000 ms fallback. If the second ad loads while the screen is in the
 * background, the ad is held and shown from onResume.
 */
package com.smart.irecorder.view.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.amber.lib.statistical.privacy.PrivacyManager;
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd;
import com.amberweather.sdk.amberadsdk.manager.AmberInterstitialManager;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.controller.ads.listener.CustomInterstitialAdListener;

public class SplashActivity extends BaseActivity {
    /**
     * Request code that onRequestPermissionsResult matches before calling firstStart.
     */
    private static final int REQUEST_PERMISSION = 0x123;
    /**
     * The first manager serves the first-launch ad and the second the ad requested by
     * goMainActivity. Each is destroyed before it is replaced and again in onDestroy.
     */
    private AmberInterstitialManager mInterstitialManager, mInterstitialManager2;
    /**
     * Loaded first-launch ad, held until firstStart shows it. It stays null for pro users or while
     * the request is pending, which sends firstStart straight to goMainActivity.
     */
    private AmberInterstitialAd currentAd;
    /**
     * Set only when the second ad loads while the screen is not in the foreground; onResume shows
     * it.
     */
    private AmberInterstitialAd currentAd2;
    /**
     * Statistics type reported when onResume shows the held ad, captured from the last
     * loadInterstitialAd2 call.
     */
    private StatisticalUtils.AdType currentAd2Type;
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Message 0 is the fallback. In the foreground it opens MainActivity; otherwise it
            // reposts itself every 5000 ms until the screen returns.
            if(msg.what==0){
                if(isForeground) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }else{
                    if(mHandler!=null) {
                        mHandler.sendEmptyMessageDelayed(0, 5000);
                    }
                }
            }
        }
    };

    @Override
    protected void initView() {

        // "is_first" holds the time firstStart ran, so 0 means the first start was never
        // completed.
        if (SPUtils.getInstance().getLong("is_first", 0) == 0) {
            loadInterstitialAd1();
            setPrivacyText(false);
            // onRequestPermissionsResult ignores grantResults, so both granting and denying lead
            // to firstStart.
            findViewById(R.id.btn_start).setOnClickListener((v) -> {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
            });
        } else {
            // Returning launch: skip the permission step and go straight to the loading view.
            goMainActivity(StatisticalUtils.AdType.AD_OPEN_INTERSTITIAL);
        }
    }

    /**
     * Both branches make the same call, so adType only decides which statistics type the second ad
     * reports.
     */
    private void goMainActivity(StatisticalUtils.AdType adType) {
        findViewById(R.id.layout_first).setVisibility(View.GONE);
        findViewById(R.id.gif_view).setVisibility(View.VISIBLE);
        if (adType == StatisticalUtils.AdType.AD_FIRST_OPEN_TWO) {
            loadInterstitialAd2(adType);
        }else{
            loadInterstitialAd2(adType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An ad loaded in the background is shown as soon as the screen resumes. Clearing the
        // handler first keeps the fallback from starting MainActivity a second time.
        if (currentAd2 != null) {
            mHandler.removeCallbacksAndMessages(null);
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            currentAd2.showAd();
            StatisticalUtils.adShow(currentAd2Type);
            finish();
        }
    }


    private void loadInterstitialAd2(StatisticalUtils.AdType adType) {
        // Pro users get no request, only the 5000 ms fallback.
        if(AuthUtils.isPro()){
            mHandler.sendEmptyMessageDelayed(0, 5000);
            return;
        }
        // Kept so onResume reports the held ad under the same type the listener used.
        currentAd2Type = adType;
        // The old manager is released and its held ad dropped, so an ad from a stale request is
        // never shown.
        if (mInterstitialManager2 != null) {
            mInterstitialManager2.destroy();
            currentAd2 = null;
        }
        mInterstitialManager2 = new AmberInterstitialManager(mContext, "60211", "27140", new CustomInterstitialAdListener() {
            @Override
            public void onAdRequest(AmberInterstitialAd ad) {
                super.onAdRequest(ad);
                StatisticalUtils.adRequest(adType);
            }

            @Override
            public void onAdLoaded(AmberInterstitialAd ad) {
                super.onAdLoaded(ad);
                StatisticalUtils.adLoaded(adType);

                // In the foreground the ad is shown at once and every pending message, including
                // the fallback, is removed. In the background it waits for onResume.
                if(isForeground) {
                    mHandler.removeCallbacksAndMessages(null);
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    ad.showAd();
                    StatisticalUtils.adShow(adType);
                    finish();
                }else{
                    currentAd2 = ad;
                }
            }

            @Override
            public void onAdClicked(AmberInterstitialAd ad) {
                super.onAdClicked(ad);
                StatisticalUtils.adClick(adType);
            }
        });
        mInterstitialManager2.requestAd();
        if(mHandler!=null) {
            mHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    private void loadInterstitialAd1() {
        // Pro users get no first-launch request, so currentAd stays null and firstStart goes
        // directly to goMainActivity.
        if(AuthUtils.isPro()){
            return;
        }
        if (mInterstitialManager != null) {
            mInterstitialManager.destroy();
            currentAd = null;
        }
        mInterstitialManager = new AmberInterstitialManager(mContext, "60211", "27140", new CustomInterstitialAdListener() {
            @Override
            public void onAdRequest(AmberInterstitialAd ad) {
                super.onAdRequest(ad);
                StatisticalUtils.adRequest(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
            }

            @Override
            public void onAdLoaded(AmberInterstitialAd ad) {
                super.onAdLoaded(ad);
                StatisticalUtils.adLoaded(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
                // Only stored here; firstStart shows it once the permission prompt is answered.
                currentAd = ad;

            }

            @Override
            public void onAdClicked(AmberInterstitialAd ad) {
                super.onAdClicked(ad);
                StatisticalUtils.adClick(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
            }

            // Closing the first ad continues to the loading view and the second ad.
            @Override
            public void onAdClose(AmberInterstitialAd ad) {
                super.onAdClose(ad);
                goMainActivity(StatisticalUtils.AdType.AD_FIRST_OPEN_TWO);
            }
        });
        mInterstitialManager.requestAd();
    }


    /**
     * Joins four strings and makes the second and fourth clickable. For example, with lengths 10,
     * 14, 5 and 16, the privacy span is 10–24 and the terms span is 29–45.
     */
    private void setPrivacyText(boolean isFinalPolicy) {
        TextView textView = findViewById(R.id.tv_policy);
        String policy1 , policy2 , policy3 ,policy4;
        if (isFinalPolicy) {
            policy1 = getString(R.string.splash_refused_policy1);
            policy2 = getString(R.string.splash_refused_policy2);
            policy3 = getString(R.string.splash_refused_policy3);
            policy4 = getString(R.string.splash_refused_policy4);
        } else {
            policy1 = getString(R.string.splash_policy1);
            policy2 = getString(R.string.splash_policy2);
            policy3 = getString(R.string.splash_policy3);
            policy4 = getString(R.string.splash_policy4);
        }

        String text = policy1 + policy2 + policy3 + policy4;
        int start1 = policy1.length();
        int end1 = start1 + policy2.length();
        int start2 = end1 + policy3.length();
        int end2 = start2 + policy4.length();

        SpannableString spanText = new SpannableString(text);
        spanText.setSpan(new Clickable((v) -> {
            showPrivacyDialog();
        }), start1, end1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new Clickable((v) -> {
            showTermsDialog();
        }), start2, end2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(spanText);
        // LinkMovementMethod lets taps on the ClickableSpans reach their onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Wraps a lambda as a span. ClickableSpan.onClick(View) has the same signature as
     * View.OnClickListener's, so one method serves both.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

    }


    private void showPrivacyDialog() {
        PrivacyManager.getInstance().showDescOfPrivacyDialog(mContext, new PrivacyManager.IPrivacyDialogListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismissed(int level, int status) {
                Log.d("showPrivacyDialog", "level:" + level + " status:" + status);
                // Status 1 swaps in the refused wording and status 2 restores the normal wording.
                // Any other status leaves the text as it is.
                if (status == 1) {
                    setPrivacyText(true);
                } else if (status == 2) {
                    setPrivacyText(false);
                }
            }
        });
    }

    private void showTermsDialog() {
        PrivacyManager.getInstance().showDescOfTermsDialog(mContext, null);
    }

    @Override
    protected int getContentViewId() {

        return R.layout.activity_splash;
    }

    @Override
    protected void initData(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION == requestCode) {
            firstStart();
        }
    }

    private void firstStart() {
        // At privacy level 2 or above, consent is recorded only if the user has not refused it;
        // below 2 it is recorded unconditionally.
        if (PrivacyManager.getInstance().getPrivacyLevel(SplashActivity.this) >= 2) {
            if (!PrivacyManager.getInstance().isUserRefusedAuthorizeDataCollection(SplashActivity.this)) {
                PrivacyManager.getInstance().setUserAgreeAuthorizeDataCollection(SplashActivity.this, true);
            }
        } else {
            PrivacyManager.getInstance().setUserAgreeAuthorizeDataCollection(SplashActivity.this, true);
        }
        StatisticalUtils.appFirstOpen();
        // Writing a nonzero time makes the next launch take the returning path in initView.
        SPUtils.getInstance().put("is_first", System.currentTimeMillis());
        // If the first ad has loaded it is shown, and its onAdClose continues to goMainActivity.
        // Otherwise the loading view starts directly.
        if (currentAd != null) {
            currentAd.showAd();
            StatisticalUtils.adShow(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
        } else {
            goMainActivity(StatisticalUtils.AdType.AD_FIRST_OPEN_TWO);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the handler makes the null checks stop any further rescheduling. The ad
        // managers are destroyed so their listeners let go of this screen.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        if (mInterstitialManager != null) {
            mInterstitialManager.destroy();
            mInterstitialManager = null;
        }
        if (mInterstitialManager2 != null) {
            mInterstitialManager2.destroy();
            mInterstitialManager2 = null;
        }
    }
}
