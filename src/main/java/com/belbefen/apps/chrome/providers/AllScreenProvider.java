/*
 * Base content provider that serves a list of media items as a read-only cursor. Query asks the
 * subclass's loadMetadata for MediaMetadataCompat items under the requested Uri and copies the
 * requested keys of each item into a MatrixCursor row. onCreate loads the default shared
 * preferences into a field that subclasses read, so it must run before any query. Insert, update,
 * delete and getType change nothing, and call answers every method name with an empty Bundle.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AllScreenProvider extends ContentProvider {
    public static final String METHOD_GET_PROVIDER_BUNDLE = "getProviderBundle";

    /**
     * Columns used when query gets a null projection; each name is a MediaMetadataCompat key, so a
     * cell holds that key's value for one item.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
            MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
            MediaMetadataCompat.METADATA_KEY_ART_URI,
            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
            MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
            MediaMetadataCompat.METADATA_KEY_DURATION
    };

    /**
     * Filled in onCreate and shared with subclasses, which read stored account and token values
     * from it.
     */
    protected SharedPreferences preferences;

    @Override
    public Bundle call(String method, String request, Bundle args) {
        final Bundle out = new Bundle();
        // Both branches return the same empty Bundle, so no method name yields any data.
        if (!TextUtils.equals(method, METHOD_GET_PROVIDER_BUNDLE)) {
            return out;
        }

        return out;
	}

	@Override
	public boolean onCreate() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return true;
	}

	protected boolean isAvailable() {
		return true;
	}

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection falls back to DEFAULT_PROJECTION, and the cells of each row follow the
        // order of cols.
        String[] cols = projection == null ? DEFAULT_PROJECTION : projection;
        MatrixCursor cursor = new MatrixCursor(cols);
        // A null list from the subclass, for example after it started a sign-in screen, makes
        // query return null rather than an empty cursor.
        List<MediaMetadataCompat> metadataCompats = loadMetadata(getContext(), uri);
        if (metadataCompats != null) {
            for (MediaMetadataCompat media : metadataCompats) {
                List<String> row = new ArrayList<>();
                for (String col : cols) {
                    // Duration is stored as a long, so it is read with getLong and written as
                    // text, and an item without one gives "0". Every other column uses getString,
                    // which gives null for keys the item lacks.
                    if (col.equals(MediaMetadataCompat.METADATA_KEY_DURATION))
                        row.add(String.valueOf(media.getLong(col)));
                    else
                        row.add(media.getString(col));
                }
                cursor.addRow(row);
            }
        } else {
            cursor = null;
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns the items under uri, or null when nothing can be shown and query should return a
     * null cursor.
     */
    protected abstract List<MediaMetadataCompat> loadMetadata(Context context, Uri uri);
}
