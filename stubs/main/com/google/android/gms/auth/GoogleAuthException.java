// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException.
package com.google.android.gms.auth;

/**
 * A token could not be had, and the user cannot fix that.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
