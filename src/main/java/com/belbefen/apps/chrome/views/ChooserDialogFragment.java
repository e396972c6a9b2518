package com.belbefen.apps.chrome.views;

import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * The app's route chooser: the media router's chooser, listing the routes that match the selector
 * it is given.
 */
public class ChooserDialogFragment extends MediaRouteChooserDialogFragment {

    public ChooserDialogFragment() {
    }
}
