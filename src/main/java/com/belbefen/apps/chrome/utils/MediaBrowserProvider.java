package com.belbefen.apps.chrome.utils;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Provides access to the {@link MediaBrowserCompat}.
 */
public interface MediaBrowserProvider {
	MediaBrowserCompat getMediaBrowser();
}
