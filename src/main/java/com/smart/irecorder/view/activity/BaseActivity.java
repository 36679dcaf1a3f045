/*
 * Serves as the base for the app's screens: onCreate builds a Google sign-in client asking for
 * email, Drive-file and profile scopes, then calls the subclass's getContentViewId, initView and
 * initData in that order. onStart calls the updateLoginAndPro hook each time the screen returns,
 * and onNewIntent runs initData again with the new intent. loginGoogleAndCheckDrive drives a chain
 * of sign-in, then the scope request, then hasDrive; both steps return through onActivityResult,
 * and the "from" field carries the analytics tag across that round trip.
 */
package com.smart.irecorder.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.smart.irecorder.common.StatisticalUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.controller.RecordController;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The two request codes let onActivityResult tell a sign-in result from a scope-grant result.
     */
    private static final int RC_SCOPE_DRIVE = 4391;
    private static final int RC_SIGN_IN_DRIVE = 4389;
    /**
     * Holds this same activity; it is null until onCreate runs.
     */
    protected BaseActivity mContext;
    /**
     * Saved so the tag can be passed again when the sign-in result resumes the flow.
     */
    private String from;
    /**
     * google登陆的客户端
     */
    protected GoogleSignInClient mGoogleSignInClient;

    /**
     * True only between onResume and onPause.
     */
    protected boolean isForeground;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.e("baseActivity", getClass().getSimpleName() + ":onCreate");
        super.onCreate(savedInstanceState);
        mContext = this;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(
                        new Scope(Scopes.EMAIL),
                        new Scope(Scopes.DRIVE_FILE),
                        new Scope(Scopes.PROFILE)
                )
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

        // The layout must be set before initView so that findViewById works, and initView runs
        // before initData so the views exist when data arrives.
        setContentView(getContentViewId());
        initView();
        initData(getIntent());
    }

    protected abstract int getContentViewId();

    protected void setStatusBarColor(@ColorInt int color) {
        // On API levels below 21 this does nothing, and the status bar keeps its theme color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    protected abstract void initView();

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e("baseActivity", getClass().getSimpleName() + ":onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent and not the one that
        // first started the screen.
        setIntent(intent);
        initData(intent);
    }

    protected abstract void initData(Intent intent);

    @Override
    protected void onStart() {
        Log.e("baseActivity", getClass().getSimpleName() + ":onStart");
        super.onStart();
        updateLoginAndPro();
    }

    /**
     * Empty by default; subclasses override it to redraw state that depends on login or pro
     * status.
     */
    protected void updateLoginAndPro(){

    }

    /**
     * google 登陆，并检查drive权限
     */
    protected void loginGoogleAndCheckDrive(String from) {
        this.from = from;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        // With no account, the flow stops here and resumes in onActivityResult, which calls this
        // method again so the scope check runs after sign-in.
        if (account == null) {
            Intent signIn = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signIn, RC_SIGN_IN_DRIVE);
            StatisticalUtils.clickLogin(from);
            return;
        }
        Scope[] scopes = new Scope[]{
                new Scope(Scopes.DRIVE_FILE),
                new Scope(Scopes.EMAIL),
                new Scope(Scopes.PROFILE)
        };

        // If any of the three scopes is missing they are all requested, and a RESULT_OK reply
        // under RC_SCOPE_DRIVE leads to hasDrive.
        if (!GoogleSignIn.hasPermissions(account, scopes)) {
            GoogleSignIn.requestPermissions(mContext, RC_SCOPE_DRIVE, GoogleSignIn.getLastSignedInAccount(mContext), scopes);
            return;
        }
        hasDrive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in success is judged by whether a cached account now exists, not by resultCode; a
        // null data intent is ignored.
        if (requestCode == RC_SIGN_IN_DRIVE && data != null) {
            if (GoogleSignIn.getLastSignedInAccount(mContext) != null) {
                ThreadPoolUtils.run(() -> RecordController.getInstance().refreshModels());
                updateLoginAndPro();
                // Calling the method again with the account present skips sign-in and goes
                // straight to the scope check.
                loginGoogleAndCheckDrive(from);
                FirebaseAnalytics.getInstance(mContext).setUserProperty("login_status", "login");
            } else {
                FirebaseAnalytics.getInstance(mContext).setUserProperty("login_status", "unlogin");
            }
        }
        if (requestCode == RC_SCOPE_DRIVE) {
            // hasDrive runs only when the scope request returns RESULT_OK.
            if (Activity.RESULT_OK == resultCode) {
                hasDrive();
            }
        }
    }

    /**
     * Reloads the recording models on the thread pool once Drive access is confirmed; subclasses
     * may override it.
     */
    protected void hasDrive() {
        ThreadPoolUtils.run(() -> RecordController.getInstance().refreshModels());
    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }
}
