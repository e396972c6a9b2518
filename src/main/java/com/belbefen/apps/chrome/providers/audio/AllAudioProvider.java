/*
 * Serves music tracks from the MediaStore external audio table as rows of a MatrixCursor, one page
 * at a time. query resets or builds the instance field selection and then calls loadMetadata.
 * loadMetadata reads selection, projection and contentUri, runs one paged MediaStore query, and
 * turns each row into a MediaMetadataCompat. query then copies the metadata values named by the
 * requested projection into the cursor. setSelection and setSource overwrite that shared state, so
 * they must run before the load they are meant for.
 */
package com.belbefen.apps.chrome.providers.audio;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.belbefen.apps.chrome.providers.AllScreenProvider;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class AllAudioProvider extends AllScreenProvider {

    private String uriPrefix = "content://com.belbefen.apps.chrome.providers.local.allAudio/";
    private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * The aliases keep the column order that loadMetadata reads by position: 0 title, 1 album, 2
     * album id, 3 file path, 4 MIME type, 5 row id, 6 duration. Any array passed to setSource must
     * keep this order.
     */
    private String[] projection = new String[]{
            MediaStore.Audio.Media.TITLE + " as title",
            MediaStore.Audio.Media.ALBUM + " as description",
            MediaStore.Audio.Media.ALBUM_ID + " as thumbnail",
            MediaStore.Audio.Media.DATA + " as _data",
            MediaStore.Audio.Media.MIME_TYPE + " as mime_type",
            MediaStore.Audio.Media._ID + " as _id",
            MediaStore.Audio.Media.DURATION + " as duration"};
    /**
     * Instance state written by query, setSelection and setSource and read by loadMetadata. Each
     * writer replaces it whole, and it stays set for later loads on the same instance.
     */
    private String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] proj = projection == null ? DEFAULT_PROJECTION : projection;
        MatrixCursor cursor = new MatrixCursor(proj);
        this.selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
        if (selectionArgs != null && selectionArgs[0] != null) {
            // A search term such as it's becomes title LIKE '%it''s%' AND (is_music != 0).
            // Doubling each quote keeps the term inside the SQL string literal.
            this.selection = MediaStore.Audio.AudioColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND (" + this.selection + ")";
        }
        // An explicit selection replaces the default filter
        if (!TextUtils.isEmpty(selection)) {
            this.selection = selection;
        }
        List<MediaMetadataCompat> tracks = loadMetadata(getContext(), uri);
        if (tracks != null) {
            for (MediaMetadataCompat track : tracks) {
                ArrayList<String> row = new ArrayList<>();
                for (String column : proj) {
                    // Duration is the only value loadMetadata stores as a long, so it is read with
                    // getLong and turned to text. Every other column name is looked up as a string
                    // key of the metadata, so projection columns must be MediaMetadataCompat keys
                    // to get a value.
                    if (column.equals(MediaMetadataCompat.METADATA_KEY_DURATION))
                        row.add(String.valueOf(track.getLong(column)));
                    else
                        row.add(track.getString(column));
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri) {
        // The media id base is the request URI up to its query string. A URI without ? makes
        // indexOf return -1 and substring throw, and a missing or non-numeric page makes parseInt
        // throw NumberFormatException.
        String builtUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        int page = Integer.parseInt(uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE));
        String offset = "";
        String sortby = MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC " + "limit ";
        // This uses SQLite's LIMIT offset,count form. Page 2 with size 20 gives date_added DESC
        // limit 40,20, which skips 40 rows; page 0 gives limit 20.
        if (page > 0) {
            offset += page * Integer.parseInt(pageSize);
            offset += "," + pageSize;
        } else {
            offset += pageSize;
        }
        sortby += offset;
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(contentUri,
                projection,
                selection,
                null,
                sortby);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                // Each item's id is the request URI path plus the track's row id from position 5.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(builtUri).buildUpon().appendPath(cursor.getString(5)).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(3));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, MediaUtils.albumArtUri(cursor.getLong(2)));
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(6));
                tracks.add(builder.build());
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return tracks;
    }

    /**
     * Sets the WHERE clause for the next loadMetadata. Subclasses pass a path segment such as
     * album_id=5 as columns, and a search term is ANDed in front of it the same way query does.
     */
    public void setSelection(String columns, String[] selectionArgs) {
        if (selectionArgs != null && selectionArgs[0] != null) {
            this.selection = MediaStore.Audio.AudioColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND (" + columns + ")";
        } else {
            this.selection = columns;
        }
    }

    /**
     * Points later loads at another table and column list, and resets selection to music rows,
     * optionally narrowed by a title search. The given columns must follow the positional order
     * loadMetadata reads.
     */
    public void setSource(Uri uri, String[] col, String[] selectionArgs) {
        projection = col;
        contentUri = uri;
        if (selectionArgs != null && selectionArgs[0] != null) {
            selection = MediaStore.Audio.AudioColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND (" + MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0)";
        } else {
            selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
        }
    }
}
