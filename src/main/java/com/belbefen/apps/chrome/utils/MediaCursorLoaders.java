package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.belbefen.apps.chrome.model.PlaylistProvider;

public class MediaCursorLoaders {

    /**
     * Loads the app's playlists as two columns, the id and then the title.
     */
    public static Loader<Cursor> createLoader(Context context) {
        return new CursorLoader(context, PlaylistProvider.CONTENT_URI,
                new String[]{PlaylistProvider.PlaylistContract._ID, PlaylistProvider.PlaylistContract.COLUMN_TITLE},
                null, null, null);
    }
}
