// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, as
// google-api-client-android's GoogleAccountCredential.getToken calls it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Hands out the token of a Google account that the device's AccountManager holds. Call it off
 * the main thread: it waits for AccountManager.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * @param scope the token type, such as "oauth2:" followed by the scopes
     * @throws UserRecoverableAuthException when the user must grant the token first
     * @throws GoogleAuthException when the device has no such account, or its authenticator fails
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        // AccountManager keys a token by its exact type: "oauth2:" and the scopes one space apart
        // (GoogleAccountCredential sends "oauth2: " with a space).
        String tokenType = scope.startsWith("oauth2:")
                ? "oauth2:" + TextUtils.join(" ", scope.substring(7).trim().split("\\s+"))
                : scope;
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (!account.name.equals(accountName)) {
                continue;
            }
            Bundle result;
            try {
                result = accountManager.getAuthToken(account, tokenType, null, false, null, null).getResult();
            } catch (OperationCanceledException | AuthenticatorException e) {
                throw new GoogleAuthException(e.getMessage());
            }
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                return token;
            }
            // The authenticator asks the user first, through this intent.
            Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        throw new GoogleAuthException("BadUsername");
    }
}
