// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * The signed-in Google account.
 */
public class GoogleSignInAccount {
    private final Account account;
    private final String email;

    /**
     * Stand-in constructor, for the sign-in screen. email is null unless the sign-in asked for it.
     */
    public GoogleSignInAccount(Account account, String email) {
        this.account = account;
        this.email = email;
    }

    public Account getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }
}
