/*
 * Declares a single accessor through which an implementer hands out its MediaBrowserCompat.
 */
package com.belbefen.apps.chrome.providers;

import android.support.v4.media.MediaBrowserCompat;

public interface MediaBrowserHolder {
    public MediaBrowserCompat getMediaBrowser();
}
