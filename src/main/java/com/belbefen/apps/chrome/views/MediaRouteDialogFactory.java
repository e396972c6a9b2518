package com.belbefen.apps.chrome.views;

import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * Gives the cast button the app's own chooser.
 */
public class MediaRouteDialogFactory extends android.support.v7.app.MediaRouteDialogFactory {

    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new ChooserDialogFragment();
    }
}
