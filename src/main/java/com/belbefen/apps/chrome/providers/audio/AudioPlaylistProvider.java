/*
 * Lists playlists from the MediaStore playlists table, and the member tracks of one playlist when
 * the request has a path. Without a path, query stores an optional name filter in
 * playlistSelection. This class's loadMetadata then pages through playlists by name, giving each a
 * media id made of the request path plus the playlist id. With a path, that segment is parsed as
 * the playlist id, and setSource points the inherited state at the playlist members table with
 * columns in the parent's positional order. The inherited loadMetadata then lists the tracks.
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

public class AudioPlaylistProvider extends AllAudioProvider {

    private String playlistUriPrefix = "content://com.belbefen.apps.chrome.providers.local.audioPlaylist/";
    private Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    private String[] playlistProjection = new String[]{
            MediaStore.Audio.Playlists._ID,
            MediaStore.Audio.Playlists.NAME};
    /**
     * Null means no filter, so every playlist is listed.
     */
    private String playlistSelection = null;

    /**
     * These follow the positional order the parent's loadMetadata reads, with the member's audio
     * id at position 5 in the row id slot.
     */
    String[] trackColumns = new String[]{
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Media.DURATION};

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] proj = projection == null ? DEFAULT_PROJECTION : projection;
        MatrixCursor cursor = new MatrixCursor(proj);
        List<MediaMetadataCompat> tracks;
        if (TextUtils.isEmpty(uri.getPath())) {
            String sel;
            if (selectionArgs != null && selectionArgs[0] != null) {
                sel = MediaStore.Audio.Playlists.NAME + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%' ";
            } else {
                sel = null;
            }
            this.playlistSelection = sel;
            tracks = loadMetadata(getContext(), uri);
        } else {
            // The segment must parse as a long, so a non-numeric path throws
            // NumberFormatException.
            Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    Long.parseLong(uri.getPathSegments().get(0)));
            // The page parameters are copied from the request onto the members URI. The parent's
            // loadMetadata still reads paging and the media id base from the original uri.
            setSource(membersUri.buildUpon()
                    .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE,
                            uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE_SIZE))
                    .appendQueryParameter(MediaBrowserCompat.EXTRA_PAGE,
                            uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE))
                    .build(), trackColumns, selectionArgs);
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
        // Playlists come back ordered by name, with the same limit offset,count paging as the
        // parent.
        String sortby = MediaStore.Audio.Playlists.NAME + " limit ";
        if (page > 0) {
            offset += page * Integer.parseInt(pageSize);
            offset += "," + pageSize;
        } else {
            offset += pageSize;
        }
        sortby += offset;
        List<MediaMetadataCompat> tracks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(playlistsUri,
                playlistProjection,
                playlistSelection,
                null,
                sortby);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                // The media id is the request path plus the playlist id; id 7 gives <path>/7,
                // which query later parses back as the playlist to open.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(builtUri).buildUpon().appendPath(cursor.getString(0)).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(1));
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, playlistUriPrefix + cursor.getString(0));
                // No duration is stored here, so a duration column in the projection reads back as
                // 0 through getLong's default.
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "audio");
                tracks.add(builder.build());
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return tracks;
    }
}
