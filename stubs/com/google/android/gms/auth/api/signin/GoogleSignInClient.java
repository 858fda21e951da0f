package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import localsignin.LocalSignIn;

/**
 * STAND-IN for Google sign-in's client, over the local sign-in service (localsignin.LocalSignIn): the intent
 * that opens its sign-in screen, and sign-out.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return LocalSignIn.signInIntent(options.scopes);
    }

    public Task<Void> signOut() {
        // Signs out at once; Play services' task completes asynchronously.
        LocalSignIn.signOut();
        return Tasks.forResult(null);
    }
}
