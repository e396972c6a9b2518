/*
 * Settings screen whose entries are inflated from the preferences XML resource in onCreate, after
 * the base class has run its own onCreate.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.os.Bundle;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.utils.BasePreferenceFragment;

public class PreferencesFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
