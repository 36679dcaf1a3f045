/*
 * Runs the launch screen with a gated handoff to MainActivity. Message 2 on the main-thread
 * handler sets canShowAd2 after a delay. Message 0 (fallback) and message 1 (show the second
 * interstitial) act only when the screen is in the foreground and that flag is set; otherwise they
 * repost themselves every 1000 ms. On a first launch both interstitials are requested up front,
 * and after the audio permission answer the first ad is shown or the loading step starts.
 * Returning launches request the second ad and start a spinner at once. Two Firebase user
 * properties are set from pro status and the last Google sign-in.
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.amber.lib.statistical.privacy.PrivacyManager;
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialAd;
import com.amberweather.sdk.amberadsdk.manager.AmberInterstitialManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smart.irecorder.R;
import com.smart.irecorder.common.AuthUtils;
import com.smart.irecorder.common.SPUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.controller.ads.listener.CustomInterstitialAdListener;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SplashActivity2 extends BaseActivity {
    /**
     * Request code that onRequestPermissionsResult checks before calling firstStart.
     */
    private static final int REQUEST_PERMISSION = 0x123;
    /**
     * The first manager serves the first-launch ad and the second the ad handed off with
     * MainActivity. Both are released in onDestroy.
     */
    private AmberInterstitialManager mInterstitialManager, mInterstitialManager2;
    /**
     * First-launch ad, kept until firstStart shows it; null for pro users or while the request is
     * pending.
     */
    private AmberInterstitialAd currentAd;
    private AmberInterstitialAd currentAd2;
    /**
     * Stays false until message 2 fires: 5000 ms after goMainActivity on a first launch, 1000 ms
     * on a returning one. Both handoff messages wait for it.
     */
    private boolean canShowAd2;
    /**
     * Read once in initView. firstStart does not update it, so goMainActivity still takes the
     * first-launch branch in the same run.
     */
    private long firstTime;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Log.e("handleMessage", "message:" + msg.what);
            // Message 0 is the fallback that opens MainActivity without an ad. It is posted only
            // if the second ad had not loaded when goMainActivity ran.
            if (msg.what == 0) {
                if (isForeground&&canShowAd2) {
                    startActivity(new Intent(SplashActivity2.this, MainActivity.class));
                    finish();
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                }
            } else if (msg.what == 1) {
                // Message 1 opens MainActivity and shows the loaded second ad, retrying each
                // second until both conditions hold.
                if (isForeground&&canShowAd2) {
                    startActivity(new Intent(SplashActivity2.this, MainActivity.class));
                    currentAd2.showAd();
                    StatisticalUtils.adShow(currentAd2Type);
                    finish();
                } else {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }else if (msg.what == 2) {
                canShowAd2 = true;
            }
        }
    };
    /**
     * Statistics type reported when message 1 shows the second ad.
     */
    private StatisticalUtils.AdType currentAd2Type;

    @Override
    protected void initView() {

        // Pro status is recorded as a Firebase user property before any ad decision.
        if(AuthUtils.isPro()){
            FirebaseAnalytics.getInstance(mContext).setUserProperty("pro_type", "pro");
        }else{
            FirebaseAnalytics.getInstance(mContext).setUserProperty("pro_type", "free");
        }

        // A null last-signed-in account means no Google sign-in, so the property is set to
        // "unlogin".
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        if(googleSignInAccount!=null){
            FirebaseAnalytics.getInstance(mContext).setUserProperty("login_status","login");
        }else{
            FirebaseAnalytics.getInstance(mContext).setUserProperty("login_status","unlogin");
        }

        firstTime =  SPUtils.getInstance().getLong("is_first", 0);
        // On a first launch both ads are requested here. The second can then load while the
        // permission prompt and first ad are on screen.
        if (firstTime == 0) {
            loadInterstitialAd1();
            loadInterstitialAd2(StatisticalUtils.AdType.AD_FIRST_OPEN_TWO);

            setPrivacyText(false);
            findViewById(R.id.btn_start).setOnClickListener((v) -> {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
            });
        } else {
            // Returning launch: request the ad before goMainActivity, so the fallback there is
            // skipped if the ad is already loaded.
            loadInterstitialAd2(StatisticalUtils.AdType.AD_OPEN_INTERSTITIAL);
            goMainActivity();
        }
    }

    /**
     * Builds the policy line from four strings, with the second opening the privacy dialog and the
     * fourth the terms dialog. Span offsets are running sums of the preceding string lengths.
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
        // Without LinkMovementMethod, taps on the ClickableSpans would not be dispatched.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adapts a lambda to ClickableSpan. Its onClick(View) matches View.OnClickListener, so one
     * method implements both.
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
                // Status 1 shows the refused wording and status 2 the normal wording; other
                // statuses change nothing.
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
        // At privacy level 2 or above, consent is recorded only when the user has not refused;
        // below level 2 it is recorded unconditionally.
        if (PrivacyManager.getInstance().getPrivacyLevel(SplashActivity2.this) >= 2) {
            if (!PrivacyManager.getInstance().isUserRefusedAuthorizeDataCollection(SplashActivity2.this)) {
                PrivacyManager.getInstance().setUserAgreeAuthorizeDataCollection(SplashActivity2.this, true);
            }
        } else {
            PrivacyManager.getInstance().setUserAgreeAuthorizeDataCollection(SplashActivity2.this, true);
        }
        StatisticalUtils.appFirstOpen();
        // Only the next launch sees this value; this run keeps firstTime at 0.
        SPUtils.getInstance().put("is_first", System.currentTimeMillis());
        // A loaded first ad is shown, and its onAdClose later calls goMainActivity. Without one,
        // the loading step starts now.
        if (currentAd != null) {
            currentAd.showAd();
            StatisticalUtils.adShow(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
        } else {
            goMainActivity();
        }
    }

    /**
     * Shows the loading view, then schedules the gate and, if no second ad yet, the fallback. For
     * example, on a returning launch with the ad loading at 3000 ms: the flag is set at 1000 ms,
     * message 1 acts at 3000 ms, and removeMessages(0) drops the 5000 ms fallback. If the ad only
     * loads at 7000 ms, MainActivity has already been opened at 5000 ms.
     */
    private void goMainActivity() {
        Log.e("handleMessage", "message:start");
        if(firstTime==0) {
            findViewById(R.id.layout_first).setVisibility(View.GONE);
            GifImageView gifImageView = findViewById(R.id.gif_view);
            gifImageView.setVisibility(View.VISIBLE);
            // If the gif fails to load, the view stays empty but the handler messages below are
            // still posted.
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(getResources(), R.drawable.app_start_loading);
                // Plays the gif once instead of looping.
                gifDrawable.setLoopCount(1);
                gifImageView.setImageDrawable(gifDrawable);
                Log.e("gif","duration:"+gifDrawable.getDuration());
            } catch (IOException e) {
                e.printStackTrace();
            }
            gifImageView.setVisibility(View.VISIBLE);

            if (mHandler != null) {
                // The 5000 ms gate on a first launch lets the single gif play before any handoff.
                mHandler.sendEmptyMessageDelayed(2, 5000);
                if (currentAd2 == null) {
                    mHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        }else{
            findViewById(R.id.btn_start).setVisibility(View.GONE);
            findViewById(R.id.tv_policy).setVisibility(View.GONE);

            ImageView imageView = findViewById(R.id.iv_loading);
            // Spins the image about its center, 500 ms per turn with linear speed, repeating
            // without end.
            RotateAnimation rotateAnimation = new RotateAnimation(0F, 359F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(500);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            imageView.setVisibility(View.VISIBLE);
            imageView.startAnimation(rotateAnimation);
            if (mHandler != null) {
                // The gate on a returning launch is shorter, at 1000 ms.
                mHandler.sendEmptyMessageDelayed(2, 1000);
                if (currentAd2 == null) {
                    mHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        }
    }

    private void loadInterstitialAd1() {
        // Pro users get no first ad, so firstStart moves straight to goMainActivity.
        if(AuthUtils.isPro()){
            return;
        }
        if (mInterstitialManager != null) {
            mInterstitialManager.destroy();
            currentAd = null;
        }
        mInterstitialManager = new AmberInterstitialManager(mContext, "60211", "27149", new CustomInterstitialAdListener() {
            @Override
            public void onAdRequest(AmberInterstitialAd ad) {
                super.onAdRequest(ad);
                StatisticalUtils.adRequest(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
            }

            @Override
            public void onAdLoaded(AmberInterstitialAd ad) {
                super.onAdLoaded(ad);
                StatisticalUtils.adLoaded(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
                currentAd = ad;

            }

            @Override
            public void onAdClicked(AmberInterstitialAd ad) {
                super.onAdClicked(ad);
                StatisticalUtils.adClick(StatisticalUtils.AdType.AD_FIRST_OPEN_ONE);
            }

            @Override
            public void onAdClose(AmberInterstitialAd ad) {
                super.onAdClose(ad);
                goMainActivity();
            }
        });
        mInterstitialManager.requestAd();
    }

    private void loadInterstitialAd2(StatisticalUtils.AdType adType) {
        // Pro users get no second ad. currentAd2 stays null, so goMainActivity still posts the
        // fallback message 0.
        if(AuthUtils.isPro()){
            return;
        }
        currentAd2Type = adType;
        if (mInterstitialManager2 != null) {
            mInterstitialManager2.destroy();
            currentAd2 = null;
        }
        // AD_FIRST_OPEN_TWO and any other type each use their own unit id.
        mInterstitialManager2 = new AmberInterstitialManager(mContext, "60211", (adType == StatisticalUtils.AdType.AD_FIRST_OPEN_TWO) ? "27150" : "27151", new CustomInterstitialAdListener() {
            @Override
            public void onAdRequest(AmberInterstitialAd ad) {
                super.onAdRequest(ad);
                StatisticalUtils.adRequest(adType);
            }

            @Override
            public void onAdLoaded(AmberInterstitialAd ad) {
                super.onAdLoaded(ad);
                StatisticalUtils.adLoaded(adType);
                // After storing the ad, the fallback is cancelled and message 1 takes over.
                // Message 1 still waits on the foreground and on canShowAd2.
                currentAd2 = ad;
                if (mHandler != null) {
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onAdClicked(AmberInterstitialAd ad) {
                super.onAdClicked(ad);
                StatisticalUtils.adClick(adType);
            }
        });
        mInterstitialManager2.requestAd();
    }

    @Override
    protected void onDestroy() {
        // The handler is cleared and nulled before super.onDestroy, so pending or reposting
        // messages stop through the null checks. Destroying the managers releases their listeners
        // that refer to this screen.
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
        super.onDestroy();
    }

}
