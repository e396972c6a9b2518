package com.belbefen.apps.chrome.utils;

import android.preference.PreferenceFragment;

/**
 * Base of the app's preference screens; subclasses add their screen with
 * addPreferencesFromResource.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {
}
