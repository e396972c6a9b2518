// Stand-in for Google Play services' sign-in screen
// (com.google.android.gms.auth.api.signin.internal.SignInHubActivity).
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

/**
 * Signs in the (first) Google account that the device's AccountManager holds and finishes at
 * once: RESULT_OK with the account, or RESULT_CANCELED when the device has no Google account.
 */
public class SignInHubActivity extends Activity {
    private static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    private static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String EXTRA_STATUS = "googleSignInStatus";
    /**
     * GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
     */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static Intent signInIntent(Context context, GoogleSignInOptions options) {
        return new Intent(context, SignInHubActivity.class)
                .putExtra(EXTRA_REQUEST_EMAIL, options.isEmailRequested());
    }

    public static GoogleSignInResult signInResult(Intent data) {
        if (data == null) {
            return null;
        }
        Account account = data.getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) {
            return new GoogleSignInResult(null, new Status(data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED)));
        }
        String email = data.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? account.name : null;
        return new GoogleSignInResult(new GoogleSignInAccount(account, email), new Status(0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED));
        } else {
            // The first account is taken without asking the user, whereas Play services lets the
            // user choose when the device holds more than one Google account.
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_ACCOUNT, accounts[0])
                    .putExtra(EXTRA_REQUEST_EMAIL, getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false)));
        }
        finish();
    }
}
