/*
 * Obtains an OAuth token for the account the user signs in with and stores it in preferences,
 * using the drive scope when the incoming data URI contains the gdrive provider prefix and the
 * picasaweb scope otherwise. Control runs from onCreate through the GET_ACCOUNTS permission check,
 * then startAuthFlow builds the sign-in client and launches sign-in, then onActivityResult hands
 * the signed-in account to requestAuthToken. requestAuthToken asks AccountManager for the token,
 * saves it, notifies observers of dataUri and closes the activity. Every failure path either
 * finishes the activity or opens showErrorDialog, whose retry button re-enters the flow. dataUri,
 * read from the "DEFAULT_DATA" extra, is the shared state that every step branches on.
 */
package com.belbefen.apps.chrome.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.Collections;

public class GoogleAuthActivity extends AbstractBaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    private final int pickerRequestCode = 1001;
    /**
     * Identifies the sign-in screen's result in onActivityResult, so it has to stay distinct from
     * 100, the code used for AccountManager recovery screens.
     */
    private final int signInRequestCode = 9999;
    private Uri dataUri;
    private GoogleApiClient apiClient;
    /**
     * onRequestPermissionsResult does not compare the request code against this value, so any
     * permission result this activity receives is handled as the GET_ACCOUNTS answer.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow starts at once on creation, with no user action needed.
        checkAccountPermission();
    }

    private void startSignIn() {
        // apiClient must already be built, and startAuthFlow is the only caller, so it is never
        // null here.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        startActivityForResult(signInIntent, signInRequestCode);
    }

    @Override
    protected void readIntentExtras() {
        // The string form of this URI picks both the sign-in scope and the token type in every
        // later step.
        dataUri = getIntent().getParcelableExtra("DEFAULT_DATA");
    }

    @Override
    protected void initContent() {
    }

    private void checkAccountPermission() {
        // Below Android M, GET_ACCOUNTS is granted at install time, so no runtime request is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives asynchronously in onRequestPermissionsResult, which resumes
                // the flow.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_PERMISSIONS);
            } else {
                startAuthFlow();
            }
        } else {
            startAuthFlow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && Manifest.permission.GET_ACCOUNTS.equals(permissions[0])) {
            // Only the first entry is checked, since exactly one permission was requested.
            startAuthFlow();
        } else {
            // A denial, or empty arrays from a cancelled request, leads to the retry-or-cancel
            // dialog instead of closing the activity silently.
            showErrorDialog(getString(R.string.accounts_title), R.string.accounts);
        }
    }

    private void showErrorDialog(String title, int errorMsg) {
        // Avoids showing a dialog window for an activity that is already going away.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(getString(errorMsg));
            builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Drive retries go back through the permission check. Every other URI goes
                    // straight to sign-in again.
                    if (dataUri.toString().contains("content://com.belbefen.apps.chrome.providers.gdrive")) {
                        checkAccountPermission();
                    } else {
                        startAuthFlow();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Cancelling ends the activity with no token stored.
                    GoogleAuthActivity.this.finish();
                }
            });

            builder.show();
        }
    }

    private void startAuthFlow() {
        // Without a URI there is nothing to authorize and no way to choose a scope, so the
        // activity just closes.
        if (dataUri == null) {
            finish();
            return;
        }

        // The client is built once and then reused on retries, because enableAutoManage allows
        // only one auto-managed client per id on an activity.
        if (apiClient == null) {

            // For example, a URI starting with the gdrive provider prefix requests the drive
            // scope. The local gallery URI, or any other, requests the picasaweb scope.
            GoogleSignInOptions gso = this.dataUri.toString().contains("content://com.belbefen.apps.chrome.providers.gdrive") ? new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                    .build() : new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://picasaweb.google.com/data/"))
                    .build();

            // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
            // unresolved connection errors to onConnectionFailed.
            apiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        startSignIn();
    }


    /**
     * The token is requested asynchronously through AccountManager. With a null handler the
     * callback runs on the main thread. Passing this activity lets AccountManager show any consent
     * screen itself.
     * The activity closes from the callback, so a recovery screen can still return to it.
     */
    private void requestAuthToken(final GoogleSignInAccount account) {
        // This outer catch only covers failures while setting up the request. Failures inside the
        // callbacks are handled there.
        try {
            if (dataUri.toString().contains("content://com.belbefen.apps.chrome.providers.gdrive")) {
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton("https://www.googleapis.com/auth/drive"));
                // The token request below uses account.getAccount() directly. This name is only
                // set on the credential object.
                credential.setSelectedAccountName(account.getEmail());

                // In AccountManager, an "oauth2:" prefix followed by a scope asks for an OAuth2
                // access token for that scope.
                credential
                        .getGoogleAccountManager()
                        .getAccountManager()
                        .getAuthToken(account.getAccount(), "oauth2:https://www.googleapis.com/auth/drive", null, this, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {

                                    // The callback runs once the future is done, so getResult
                                    // returns without waiting. It throws if the user declined or
                                    // the authenticator failed.
                                    Bundle resultBundle = future.getResult();


                                    String token = resultBundle.getString(AccountManager.KEY_AUTHTOKEN);
                                    // The key is spelled "GOOGLE_DIVE_AUTH_TOKEN", and any reader
                                    // of the token must use exactly this spelling.
                                    preferences.edit().putString("GOOGLE_DIVE_AUTH_TOKEN", token).apply();

                                    preferences.edit().putString("SELECTED_ACCOUNT", account.getEmail()).apply();

                                    // Lets whatever observes dataUri reload now that a token is
                                    // available.
                                    getContentResolver().notifyChange(dataUri, null);
                                    finish();

                                } catch (UserRecoverableAuthIOException userRecoverableAuthIOException) {
                                    // The recovery screen's result comes back to onActivityResult
                                    // as request code 100.
                                    startActivityForResult(userRecoverableAuthIOException.getIntent(), 100);

                                } catch (IOException ioException) {
                                    // A network failure shows a short toast and closes the
                                    // activity.
                                    Toast.makeText(GoogleAuthActivity.this, getText(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    finish();

                                } catch (Exception ex) {

                                    // Other failures, such as a cancelled request, are only logged
                                    // before closing.
                                    Crashlytics.logException(ex);

                                    finish();
                                }
                            }
                        }, null);


                // Stops the drive path from falling through to the second token request.
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singleton("https://picasaweb.google.com/data/"));
            // This path passes "lh2" as the token type and stores the result under
            // "GOOGLE_AUTH_TOKEN". No account name is set on the credential.
            credential
                    .getGoogleAccountManager()
                    .getAccountManager()
                    .getAuthToken(account.getAccount(), "lh2", null, this, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {

                                Bundle resultBundle = future.getResult();


                                String token = resultBundle.getString(AccountManager.KEY_AUTHTOKEN);
                                preferences.edit().putString("GOOGLE_AUTH_TOKEN", token).apply();

                                getContentResolver().notifyChange(dataUri, null);
                                finish();

                            } catch (UserRecoverableAuthIOException userRecoverableAuthIOException) {
                                startActivityForResult(userRecoverableAuthIOException.getIntent(), 100);

                            } catch (IOException ioException) {
                                Toast.makeText(GoogleAuthActivity.this, getText(R.string.server_error), Toast.LENGTH_SHORT).show();
                                finish();

                            } catch (Exception ex) {

                                Crashlytics.logException(ex);

                                finish();
                            }
                        }
                    }, null);
        } catch (Exception e) {
            // Setup failures close the activity without showing any dialog.
            e.printStackTrace();
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result of a recovery screen. RESULT_OK only notifies observers and closes; no token
            // is fetched or stored on this path.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    getContentResolver().notifyChange(dataUri, null);
                    finish();
                } else {
                    showErrorDialog(getString(R.string.accounts_title), R.string.accounts);
                }
                break;
            // The token is requested only when both the activity result is RESULT_OK and the
            // sign-in result reports success.
            case signInRequestCode:
                if (resultCode == Activity.RESULT_OK) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (result != null && result.isSuccess()) {
                        requestAuthToken(result.getSignInAccount());
                    } else {
                        showErrorDialog(getString(R.string.accounts_title), R.string.accounts);
                    }
                } else {
                    showErrorDialog(getString(R.string.accounts_title), R.string.accounts);
                }
                break;
            // Other request codes are ignored.
            default:
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only a cancelled connection shows the dialog. Other error codes leave the activity as it
        // is.
        if (connectionResult.getErrorCode() == ConnectionResult.CANCELED) {
            showErrorDialog(getString(R.string.accounts_title), R.string.accounts);
        }
    }
}
