/*
 * Lists image and video files from the external MediaStore files table one page at a time, and
 * gives subclasses its filters. query rebuilds the shared selection field from a search term or a
 * caller selection. loadMetadata then runs that selection, newest first, with a LIMIT window taken
 * from the URI's page parameters, and turns each row into MediaMetadataCompat. applyFilter and
 * configureQuery overwrite the same field, so whichever runs last before loadMetadata decides what
 * is read.
 */
package com.belbefen.apps.chrome.providers.image;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.belbefen.apps.chrome.providers.AllScreenProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  Search and load files from mediastore, query is used to filter results
 */
public class ImageVideoProvider extends AllScreenProvider{
    private String baseUri = "content://com.belbefen.apps.chrome.providers.local" + ".imageVideo";
    private Uri contentUri = MediaStore.Files.getContentUri("external");
    /**
     * loadMetadata reads these columns by position, 0 through 6, so their order must hold.
     */
    private String[] projection = new String[]{
            MediaStore.Files.FileColumns.TITLE + " as title",
            MediaStore.Video.VideoColumns.DESCRIPTION + " as description",
            MediaStore.Files.FileColumns.DATA + " as thumbnail",
            MediaStore.Files.FileColumns.DATA + " as _data",
            MediaStore.Files.FileColumns.MIME_TYPE + " as mime_type",
            MediaStore.Files.FileColumns._ID + " as _id",
            MediaStore.Video.VideoColumns.DURATION + " as duration"
    };
    private String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
            + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ( projection == null)
            projection = DEFAULT_PROJECTION;
        MatrixCursor cursor = new MatrixCursor(projection);

        // The selection is reset on every call so an earlier search term does not carry over.
        this.selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        // A search term wraps the type test. For "cat" the result is title LIKE '%cat%' AND (image
        // or video type).
        if(selectionArgs != null && selectionArgs[0] != null)
            this.selection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND ("+this.selection+")";
        // A non-empty caller selection replaces both the default and the search filter.
        if(!TextUtils.isEmpty(selection))
            this.selection = selection;

        List<MediaMetadataCompat> list = loadMetadata(getContext(), uri);

        if(list != null) {
            for (MediaMetadataCompat m : list) {
                ArrayList<String> row = new ArrayList<>();
                for (String column : projection) {
                    if (column.equals(MediaMetadataCompat.METADATA_KEY_DURATION))
                        row.add(String.valueOf(m.getLong(column)));
                    else
                        row.add(m.getString(column));
                }
                cursor.addRow(row);
            }
        }

        return cursor;
    }


    @Override
    protected List<MediaMetadataCompat> loadMetadata(Context context,Uri uri){
        // Page size and page index must be integer query parameters, because a missing or
        // non-numeric value makes parseInt throw. Parsing the page size and formatting it again
        // puts only an int into the ordering text.
        String pageSize = String.valueOf(Integer.parseInt(uri.getQueryParameter(MediaBrowser.EXTRA_PAGE_SIZE)));
        int offset = Integer.parseInt(uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE));
        String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC limit " + pageSize;
        // The LIMIT rides inside the sort-order argument. Page 0 gives "limit N". Page 2 with size
        // 20 gives start 40, so "limit 40,20" skips the first 40 rows.
        if(offset>0) {
            int start = offset * Integer.parseInt(pageSize);
            String end = pageSize;
            order =  MediaStore.Files.FileColumns.DATE_ADDED + " DESC limit " + start + "," + end;
        }

        // The URI must contain a '?'. The id prefix is the part before the query string.
        final String baseUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        final ArrayList<MediaMetadataCompat> list = new ArrayList<>();
        Cursor cursor  = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                null,
                order);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                // The media id is the base URI with the row's _id appended.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(baseUri).buildUpon().appendPath(cursor.getString(5)).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                // The media URI is the plain file path from _data.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(3));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION , cursor.getString(1));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));
                // new File throws when _data is null, and the item is then kept without art.
                try {
                    builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, Uri.fromFile(new File(cursor.getString(2))).toString());
                }catch(Exception ignored){

                }
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(6));
                list.add(builder.build());
            }
            while (cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();

        return list;
    }

    /**
     * albumName is inserted unquoted as an SQL expression and ANDed with the image-or-video test.
     * For "bucket_id=7" the result is bucket_id=7 and (image or video type). A search term then
     * wraps this with a title LIKE clause.
     */
    public void applyFilter(String albumName,String[] selectionArgs){
        selection = albumName + " and (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
             +  MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
            " OR "+MediaStore.Files.FileColumns.MEDIA_TYPE+"="+MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO+")";
        if(selectionArgs != null && selectionArgs[0] != null)
         selection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND ("+selection+")";
    }

    /**
     * Replaces the source URI and projection and sets a selection on IS_MUSIC, optionally with a
     * title search. A projection passed here must keep the column positions loadMetadata reads.
     */
    public void configureQuery(Uri contentUri, String[] projection, String[] selectionArgs){
        this.projection = projection;
        this.contentUri = contentUri;
        if(selectionArgs == null || selectionArgs[0] == null)
            selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
        else
            selection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND (" + MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0)";
    }

}
