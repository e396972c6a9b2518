// Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token needs the user first: starting the intent lets the user grant it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
