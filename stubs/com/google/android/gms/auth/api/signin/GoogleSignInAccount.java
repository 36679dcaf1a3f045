// Stand-in for play-services-auth's GoogleSignInAccount: the account signed in through the
// stand-in GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String id, String email, Set<Scope> grantedScopes) {
        this.id = id;
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new HashSet<>(grantedScopes));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    /** The part of the email before the '@'. */
    public String getDisplayName() {
        // The real account gives the profile's name instead of deriving one from the email.
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    /** No profile photo is known. */
    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
