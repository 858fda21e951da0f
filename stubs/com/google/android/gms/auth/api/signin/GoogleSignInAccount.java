package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * STAND-IN for Google sign-in's signed-in account: a local account of this machine that
 * localsignin.LocalSignIn signed in (type {@link localsignin.LocalSignIn#ACCOUNT_TYPE}).
 */
public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
