/*
 * Lists artists, and the tracks of one artist when the request has a path, mirroring the album
 * provider. Without a path, query stores a selection that closes the WHERE clause early to group
 * the rows. This class's loadMetadata then pages through the groups ordered by artist and builds
 * one item per group, with a media id ending in artist_id=<id>. With a path, the segment is passed
 * to the inherited setSelection, and the inherited loadMetadata, which uses AllAudioProvider's own
 * fields, lists the matching tracks.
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

import java.util.ArrayList;
import java.util.List;

public class AudioArtistProvider extends AllAudioProvider {

    private String uriPrefix = "content://com.belbefen.apps.chrome.providers.local.audioArtist/";
    private Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Thumbnail and MIME type are SQL null literals. Position 5 carries the artist id, and
     * position 4 carries a track row id.
     */
    private String[] projection = new String[]{
            MediaStore.Audio.Media.ARTIST + " as title",
            MediaStore.Audio.Media.ARTIST + " as description",
            "null" + " as thumbnail",
            MediaStore.Audio.Media._ID + " as _data",
            "null" + " as mime_type",
            MediaStore.Audio.Media.ARTIST_ID + " as _id",
            MediaStore.Audio.Media.DURATION + " as duration"};
    // The selection closes the WHERE clause early to append a GROUP BY
    private String selection = "1) GROUP BY 1,(" + 5;

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] proj = projection == null ? DEFAULT_PROJECTION : projection;
        MatrixCursor cursor = new MatrixCursor(proj);
        List<MediaMetadataCompat> tracks;
        if (TextUtils.isEmpty(uri.getPath())) {
            String sel;
            if (selectionArgs != null && selectionArgs[0] != null) {
                // The search form ends as artist LIKE '%term%') GROUP BY (2, grouping by position
                // 2, the artist name.
                sel = MediaStore.Audio.AudioColumns.ARTIST + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%')" + " GROUP BY (2";
            } else {
                // Groups by positions 1 and 5, the artist name and the constant null MIME type, so
                // rows collapse to one per artist name.
                sel = "1) GROUP BY 1,(" + 5;
            }
            this.selection = sel;
            tracks = loadMetadata(getContext(), uri);
        } else {
            // A segment such as artist_id=3, from a media id built below, becomes the WHERE clause
            // for the parent's track load.
            setSelection(uri.getPathSegments().get(0), selectionArgs);
            tracks = super.loadMetadata(getContext(), uri);
        }
        if (tracks != null) {
            for (MediaMetadataCompat track : tracks) {
                ArrayList<String> row = new ArrayList<>();
                for (String column : proj) {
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
        String builtUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        String pageSize = uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE);
        int page = Integer.parseInt(uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE));
        String offset = "";
        // Groups come back ordered by artist name and are paged like the parent: page 1 with size
        // 50 gives limit 50,50.
        String sortby = MediaStore.Audio.AudioColumns.ARTIST + " limit ";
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
                // The artist id is placed in a path segment as artist_id=<id>, the form query
                // later treats as a WHERE clause.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(builtUri).buildUpon().appendPath("artist_id=" + cursor.getString(5)).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uriPrefix + cursor.getString(5));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, cursor.getString(1));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "image");
                // The art URI comes from the thumbnail column, which is a null literal in this
                // projection.
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, cursor.getString(2));
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(6));
                tracks.add(builder.build());
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return tracks;
    }
}
