// Stand-in for play-services-auth's UserRecoverableAuthException: the real
// GoogleAccountCredential (google-api-client-android) links to it. The stand-in GoogleAuthUtil
// never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that lets the user resolve the problem. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
