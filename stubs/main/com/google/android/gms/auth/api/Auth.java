// Stand-in for Google Play services' com.google.android.gms.auth.api.Auth.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google Sign-In: the sign-in screen (SignInHubActivity) signs in the Google account that the
 * device's AccountManager holds.
 */
public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.ClientBuilder<GoogleSignInOptions>() {
                @Override
                public Api.Client build(Context context, GoogleSignInOptions options) {
                    return new SignInClient(options);
                }
            });

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            SignInClient signIn = client.getClient(GOOGLE_SIGN_IN_API);
            return SignInHubActivity.signInIntent(client.getContext(), signIn.options);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return SignInHubActivity.signInResult(data);
        }
    };

    private Auth() {
    }

    private static final class SignInClient implements Api.Client {
        final GoogleSignInOptions options;

        SignInClient(GoogleSignInOptions options) {
            this.options = options;
        }

        /**
         * Connecting and disconnecting do nothing in this stub, whereas a Play services client
         * binds to the Google Play services app and can fail to connect.
         */
        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }
    }
}
