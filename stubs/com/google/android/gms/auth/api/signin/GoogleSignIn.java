// Stand-in for play-services-auth's GoogleSignIn (its sign-in needs Google Play services and a
// Google account, neither of which can be had). Signing in is a call the run or a test makes for
// the user: signIn(context, email, scopes...). The account lives in the SharedPreferences
// "google_sign_in_standin" (email, an id derived from the email, a random token, granted scopes).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
    /** Action of the intents the stand-in starts for sign-in and for more scopes. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of those intents: the scope URIs asked for (String[]). */
    public static final String EXTRA_SCOPES = "scopes";

    public static final String PREFS = "google_sign_in_standin";
    public static final String KEY_EMAIL = "email";
    private static final String KEY_ID = "id";
    public static final String KEY_TOKEN = "token";
    private static final String KEY_SCOPES = "scopes";

    private static final SecureRandom RANDOM = new SecureRandom();

    private GoogleSignIn() {
    }

    /**
     * Test/run hook: signs the user in as email with the given scopes granted (replacing any
     * account signed in before) and returns the account.
     */
    public static GoogleSignInAccount signIn(Context context, String email, Scope... granted) {
        Set<String> scopes = new HashSet<>();
        for (Scope scope : granted) {
            scopes.add(scope.getScopeUri());
        }
        // Emails that differ only in case get the same id here, and the id is derived from the
        // email, while a real account id is assigned by Google.
        String id = Long.toUnsignedString(UUID.nameUUIDFromBytes(
                email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
        prefs(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_ID, id)
                .putString(KEY_TOKEN, newToken())
                .putStringSet(KEY_SCOPES, scopes)
                .commit();
        return getLastSignedInAccount(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet(KEY_SCOPES, new HashSet<>())) {
            scopes.add(new Scope(uri));
        }
        return new GoogleSignInAccount(prefs.getString(KEY_ID, null), email, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Starts the consent screen for result; nothing is granted until signIn is called with the scopes. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        // The account argument is ignored here, while the real call asks for the scopes on that
        // account.
        activity.startActivityForResult(signInIntent(scopes), requestCode);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    static Intent signInIntent(Scope... scopes) {
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            uris[i] = scopes[i].getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, uris);
    }

    /** The stand-in's account store, shared with the stand-in GoogleAuthUtil. */
    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A fresh random OAuth token. */
    public static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
