// Stand-in for play-services-auth's GoogleAuthUtil, as the real GoogleAccountCredential
// (google-api-client-android) calls it: the token of the account signed in through the stand-in
// GoogleSignIn is the OAuth token the Drive client sends ("Authorization: Bearer <token>").
package com.google.android.gms.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /**
     * The stored token of the signed-in account named accountName, whatever the scope asked
     * (the scopes were granted at sign-in).
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        SharedPreferences prefs = GoogleSignIn.prefs(context);
        String email = prefs.getString(GoogleSignIn.KEY_EMAIL, null);
        String token = prefs.getString(GoogleSignIn.KEY_TOKEN, null);
        if (email == null || token == null || !email.equals(accountName)) {
            throw new GoogleAuthException("No signed-in account " + accountName);
        }
        return token;
    }

    /** Drops a token the server refused; the account gets a new one for the next getToken. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        synchronized (GoogleAuthUtil.class) {
            SharedPreferences prefs = GoogleSignIn.prefs(context);
            if (token != null && token.equals(prefs.getString(GoogleSignIn.KEY_TOKEN, null))) {
                prefs.edit().putString(GoogleSignIn.KEY_TOKEN, GoogleSignIn.newToken()).commit();
            }
        }
    }
}
