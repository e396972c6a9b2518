/*
 * Handles Dropbox sign-in. On create it asks the Dropbox Auth helper for an OAuth2 token: if one
 * is present it is saved and a client is built, otherwise the sign-in flow starts. When the user
 * returns, onResume reads the token, stores it under DROPBOX_TOKEN, notifies observers of the
 * passed URI and finishes. The screen sets no layout of its own, and initContent is empty.
 */
package com.belbefen.apps.chrome.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.edevelopersmartscreen.R;

public class DropboxActivity extends AbstractBaseActivity {

    private DbxClientV2 dbxClient;
    private Uri dataUri;
    private String accessToken;


    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        // The notifyChange in onResume uses this URI; without the extra there is nothing to notify.
        dataUri = intent.getParcelableExtra("DEFAULT_DATA");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            preferences.edit().putString("DROPBOX_TOKEN", accessToken).apply();
            initDropboxClient(accessToken);
        } else {
            // Leaves this activity for sign-in; the result is read through Auth.getOAuth2Token
            // when it resumes.
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
        }
    }

    private void initDropboxClient(final String accessToken) {
        // The client is built only once, so later calls keep the first token.
        if (dbxClient == null) {
            DbxRequestConfig requestConfig =
                    DbxRequestConfig.newBuilder(getString(R.string.app_name))
                            .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                            .build();
            dbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }


    private DbxClientV2 getDbxClient() {
        if (dbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return dbxClient;
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        accessToken = Auth.getOAuth2Token();
        // onResume also runs right after onCreate, so when a token is already available the
        // activity finishes at once.
        if (!TextUtils.isEmpty(accessToken)) {
            preferences.edit().putString("DROPBOX_TOKEN", accessToken).apply();
            if (dataUri != null) getContentResolver().notifyChange(dataUri, null);
            finish();
        }

    }
}
