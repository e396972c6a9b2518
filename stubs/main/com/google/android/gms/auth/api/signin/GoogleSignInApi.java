// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    /**
     * The sign-in screen, to start for a result.
     */
    Intent getSignInIntent(GoogleApiClient client);

    /**
     * Reads that result's data; null when there is none.
     */
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
