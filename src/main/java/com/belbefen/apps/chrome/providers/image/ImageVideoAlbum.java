/*
 * Lists image and video albums (MediaStore buckets), or the items inside one album, as cursor
 * rows. query picks the mode from the URI path. With no path it sets albumSelection and calls this
 * class's loadMetadata, which merges a grouped image query with a grouped video query. With a path
 * it passes the first segment to applyFilter and uses the parent's paged file listing.
 * albumSelection is shared state, so it must be set before loadMetadata reads it.
 */
package com.belbefen.apps.chrome.providers.image;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  Returns a unique list of image and video albums as browsable urls
 */
public class ImageVideoAlbum extends ImageVideoProvider{
    private String albumBaseUri = "content://com.belbefen.apps.chrome.providers.local.imageVideoAlbum/";
    private Uri albumUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * loadMetadata reads these by position: title at 0, description at 1, thumbnail path at 2,
     * MIME type at 4 and bucket id at 5.
     */
    private String[] albumProjection = new String[]{
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " as title",
            "null as description",
            MediaStore.Images.ImageColumns.DATA + " as thumbnail",
            MediaStore.Audio.AudioColumns.DATA + " as _data",
            MediaStore.Images.ImageColumns.MIME_TYPE + " as mime_type",
            MediaStore.Images.ImageColumns.BUCKET_ID + " as bucket_id"
    };
    // The selection closes its own parentheses so that rows are grouped into one per album
    private String albumSelection = "1" + ") GROUP BY 1,(2";
    private String albumSortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;

    /**
     * Each metadata entry becomes one row, with values taken in the order of the requested
     * columns. Duration is read with getLong because it is stored as a long, and columns an entry
     * lacks come out null.
     */
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ( projection == null)
            projection = DEFAULT_PROJECTION;
        MatrixCursor cursor = new MatrixCursor(projection);
        List<MediaMetadataCompat> list;
        if(TextUtils.isEmpty(uri.getPath())) {

            // A search term narrows albums by display name, and quotes are doubled so Mom's
            // becomes LIKE '%Mom''s%'. The same trailing ") GROUP BY 1,(2" keeps the grouping.
            if(selectionArgs != null && selectionArgs[0] != null)
                albumSelection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " LIKE '%" + selectionArgs[0].replace("'", "''") + "%'" + ") GROUP BY 1,(2";
            else
                albumSelection = "1" + ") GROUP BY 1,(2";

            list = loadMetadata(getContext(), uri);

        }else{
            // The segment is used verbatim as an SQL condition. An album id ends in
            // "bucket_id=<id>", so opening it yields "bucket_id=<id> and (image or video type)".
            String albumName = uri.getPathSegments().get(0);
            applyFilter(albumName,selectionArgs);
            // super is explicit so the parent's paged files query runs instead of the album
            // grouping. That query needs page and page-size parameters in the URI.
            list = super.loadMetadata(getContext(), uri);

        }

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
    protected List<MediaMetadataCompat> loadMetadata(Context context, Uri uri){

        // The URI must contain a '?', since the id prefix is everything before it.
        final String baseUri = uri.toString().substring(0, uri.toString().indexOf("?"));
        final ArrayList<MediaMetadataCompat> list = new ArrayList<>();
        Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                albumProjection, albumSelection, null, albumSortOrder);
        Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                albumProjection, albumSelection, null, albumSortOrder);



        // Images come first, then videos, so a bucket holding both kinds yields two entries with
        // the same id.
        Cursor cursor = new MergeCursor(new Cursor[]{imageCursor,videoCursor});
        if (cursor.moveToFirst()) {
            do {
                MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                // An id such as "<request>/bucket_id=42" comes back to query as the album path.
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Uri.parse(baseUri).buildUpon().appendPath("bucket_id="  + cursor.getString(5)).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, cursor.getString(0));
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, albumBaseUri + cursor.getString(5));
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION , cursor.getString(1));
                // The art is the file path of whichever row the grouping kept for the album.
                builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, Uri.fromFile(new File(cursor.getString(2))).toString());
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, cursor.getString(4));
                list.add(builder.build());
            }
            while (cursor.moveToNext());
        }
        // Closing the MergeCursor closes both cursors it wraps.
        cursor.close();
        if(videoCursor != null)
            videoCursor.close();

        return list;
    }


}
