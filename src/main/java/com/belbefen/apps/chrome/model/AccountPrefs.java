/*
 * Stores the signed-in account in the private "DEFAULT" preferences file: access token, id, user
 * name and display name, each read back as null when absent. One editor, created in the
 * constructor, is reused for every write, and each write commits synchronously before returning.
 */
package com.belbefen.apps.chrome.model;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountPrefs {

    private static final String PREFS_NAME = "DEFAULT";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public AccountPrefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void saveAccount(String accessToken, String id, String username, String name) {
        // All four values go into one commit, so readers see either the old account or the new
        // one, never a mix.
        editor.putString(KEY_ID, id);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.putString(KEY_USERNAME, username);
        editor.commit();
    }

    public void saveAccessToken(String accessToken) {
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.commit();
    }

    public void clearAccount() {
        // Putting null is the same as removing the key, so afterwards the getters fall back to
        // their null default.
        editor.putString(KEY_ID, null);
        editor.putString(KEY_NAME, null);
        editor.putString(KEY_ACCESS_TOKEN, null);
        editor.putString(KEY_USERNAME, null);
        editor.commit();
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, null);
    }

    public String getId() {
        return preferences.getString(KEY_ID, null);
    }

    public String getName() {
        return preferences.getString(KEY_NAME, null);
    }

    public String getAccessToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }
}
