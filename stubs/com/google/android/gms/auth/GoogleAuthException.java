// Stand-in for play-services-auth's GoogleAuthException (play-services-auth is not used: its
// sign-in needs Google Play services). Thrown by the stand-in GoogleAuthUtil.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
