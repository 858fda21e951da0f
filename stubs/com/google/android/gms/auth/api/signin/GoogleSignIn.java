package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import localsignin.LocalSignIn;

/**
 * STAND-IN for Google sign-in's entry point, over the local sign-in service (localsignin.LocalSignIn): the
 * client, and the account that the sign-in screen's result names (a failed task when the screen was left
 * without signing in).
 */
public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = LocalSignIn.signedInAccount(data);
        if (name == null) {
            // A screen left without signing in gives CANCELED here, where Play services gives
            // SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
        }
        return Tasks.forResult(new GoogleSignInAccount(new Account(name, LocalSignIn.ACCOUNT_TYPE)));
    }
}
