/*
 * Lists videos from the MediaStore video table, newest first, one page at a time. query rebuilds
 * videoSelection from a MIME-type prefix test and an optional title search, and a non-empty caller
 * selection can replace it. It then calls loadMetadata, which applies the page window and turns
 * each row into metadata. The rows are laid out in the caller's projection as in the parent. This
 * class uses its own URI, projection, selection and ordering fields rather than the parent's.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Search and load videos from mediaStore, query is used to filter results
 */
public class VideoProvider extends ImageVideoProvider{
    private String videoBaseUri = "content://com.belbefen.apps.chrome.providers.local" + ".video";
    private Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Video _id is aliased bucket_id and read at position 5 to build the media id. Duration is
     * read at position 6.
     */
    private String[] videoProjection = new String[]{
            MediaStore.Images.ImageColumns.TITLE + " as title",
            "null as description",
            MediaStore.Images.ImageColumns.DATA + " as thumbnail",
            MediaStore.Audio.AudioColumns.DATA + " as _data",
            MediaStore.Images.ImageColumns.MIME_TYPE + " as mime_type",
            MediaStore.Images.ImageColumns._ID + " as bucket_id",
            MediaStore.Video.VideoColumns.DURATION + " as duration"
    };
    /**
     * Matches any MIME type beginning with "video".
     */
    private String videoSelection = MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'video%'";
    /**
     * query's sortOrder parameter shadows this field and is not passed on, so loadMetadata always
     * orders by this field.
     */
    private String sortOrder = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";


    /**
     * Being synchronized, concurrent calls on one instance run one at a time, so the
     * videoSelection set here is the one loadMetadata reads.
     */
    @Nullable
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ( projection == null)
            projection = DEFAULT_PROJECTION;
        MatrixCursor cursor = new MatrixCursor(projection);

        // The selection is reset each call so a previous search term or caller selection does not
        // persist.
        videoSelection = MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'video%'";
        if(selectionArgs != null && selectionArgs[0] != null)
            videoSelection = MediaStore.Files.FileColumns.TITLE + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + " AND ("+videoSelection+")";
        // A non-empty caller selection replaces both the MIME test and the search term.
        if(!TextUtils.isEmpty(selection))
            this.videoSelection = selection;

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
        final String baseUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        // Both page parameters are required integers. For page 1 with size 25 the ordering becomes
        // "date_added DESC limit 25,25".
        String pageSize = String.valueOf(Integer.parseInt(uri.getQueryParameter(MediaBrowser.EXTRA_PAGE_SIZE)));
        int offset = Integer.parseInt(uri.getQueryParameter(MediaBrowserCompat.EXTRA_PAGE));
        String order = sortOrder + " limit " + pageSize;
        if(offset>0) {
            int start = offset * Integer.parseInt(pageSize);
            String end = pageSize;
            order = sortOrder + " limit " + start + "," + end;
        }

        final ArrayList<MediaMetadataCompat> list = new ArrayList<>();
        Cursor cursor  = context.getContentResolver().query(
                videoContentUri,
                videoProjection,
                videoSelection,
                null,
                order);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                // The media id is the URI before '?' plus the video's _id.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(baseUri).buildUpon().appendPath(cursor.getString(5)).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, cursor.getString(3));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION , cursor.getString(1));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));
                // A null _data makes new File throw, and the video is then listed without art.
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

}
