/*
 * Turns the history rows of HistoryProvider into media items, one per row in cursor order. Each
 * row's mediaMetadata column holds a JSON object whose keys are copied into a MediaMetadataCompat.
 * The item's id is then replaced by a Uri on this provider that ends in the row's position.
 */
package com.belbefen.apps.chrome.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.model.HistoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RecentProvider extends AllScreenProvider {
    private String baseUri = "content://com.belbefen.apps.chrome.providers.recent";

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        List<MediaMetadataCompat> list = new ArrayList<>();
        // Only column 0, the JSON metadata, is read below.
        String[] projection = new String[] {"mediaMetadata", "mediaPath", "lastAccess"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(HistoryProvider.CONTENT_URI, projection, null, null, null);
        // A null or empty cursor gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // list.size() before the add is the row's position, so ids run 0, 1, 2 in cursor
                // order.
                MediaMetadataCompat metadata = parseMetadata(cursor.getString(0), list.size());
                list.add(metadata);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return list;
    }

    public MediaMetadataCompat parseMetadata(String metadata, int id) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        try {
            JSONObject jsonObject = new JSONObject(metadata);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Duration and track number are stored as longs, and every other key as a string.
                if (key.equals(MediaMetadataCompat.METADATA_KEY_DURATION) || key.equals(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
                    builder.putLong(key, jsonObject.getLong(key));
                else
                    builder.putString(key, jsonObject.getString(key));
                // The id is written after every key, so any id in the JSON is overwritten and row
                // 3 ends with .../recent/3. An empty JSON object gets no id.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(baseUri).buildUpon()
                        .appendPath(String.valueOf(id))
                        .toString());
            }
        } catch (Exception e) {
            // Bad JSON is logged, and the keys read before the error are kept, so the row still
            // gives an item.
            Crashlytics.logException(e);
        }
        return builder.build();
    }
}
