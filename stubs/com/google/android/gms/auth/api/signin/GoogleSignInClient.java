// Stand-in for play-services-auth's GoogleSignInClient: the sign-in intent (answered by a run or
// test calling GoogleSignIn.signIn) and sign-out, which forgets the stand-in's account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    /** Intent with action GoogleSignIn.ACTION_SIGN_IN and the asked scopes in GoogleSignIn.EXTRA_SCOPES. */
    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options.getScopeArray());
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().clear().commit();
        // The store is cleared at once and the Task returned has already finished, while the real
        // signOut completes later.
        return Tasks.forResult(null);
    }
}
