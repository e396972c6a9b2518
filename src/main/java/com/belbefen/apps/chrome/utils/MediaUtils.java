package com.belbefen.apps.chrome.utils;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belbefen.apps.chrome.model.HistoryProvider;
import com.edevelopersmartscreen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for media files, ids, metadata and their icons. A media's type is its MIME type, which
 * the providers keep as the metadata's display subtitle.
 */
public class MediaUtils {
    private static final String TAG = Logger.tagFor(MediaUtils.class);
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The MIME type for the file name's extension, "" when it has none or it is unknown.
     */
    public static String guessMimeType(String path) {
        if (path != null && path.contains("://")) {
            path = Uri.parse(path).getPath();
        }
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? "" : type;
    }

    /**
     * The MIME type of an image, audio or video file name; "" for folders and other files.
     */
    public static String mimeTypeOf(String name, boolean isFolder) {
        String type = isFolder ? "" : guessMimeType(name);
        return type.startsWith("image") || type.startsWith("audio") || type.startsWith("video") ? type : "";
    }

    public static long durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * Seconds as H:MM:SS, the form UPnP renderers take.
     */
    public static String formatDuration(long seconds) {
        seconds = Math.max(0, seconds);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * H:MM:SS with optional fractions of a second (or MM:SS) as milliseconds; 0 when it is not a
     * time.
     */
    public static long parseTimeMs(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            double seconds = 0;
            for (String part : time.trim().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String albumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString();
    }

    /**
     * The album art URI of the audio file at path, null when the media store doesn't know it.
     */
    public static String albumArtUriForPath(Context context, String path) {
        String albumId = queryAudioColumn(context, path, MediaStore.Audio.AudioColumns.ALBUM_ID);
        return albumId == null ? null : albumArtUri(Long.parseLong(albumId));
    }

    /**
     * The media store's title of the file at path, or its file name.
     */
    public static String readTitle(Context context, String path) {
        String title = queryAudioColumn(context, path, MediaStore.Audio.AudioColumns.TITLE);
        return TextUtils.isEmpty(title) ? new File(path).getName() : title;
    }

    private static String queryAudioColumn(Context context, String path, String column) {
        String value = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{column}, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.warn(TAG, e, "Media store query failed for ", path);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * The file path of a file or media store URI (its _data column); other URIs give their path.
     */
    public static String pathOf(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.warn(TAG, e, "No path for ", uri);
            }
        }
        return uri.getPath();
    }

    /**
     * The parent of a media id (its last path segment dropped), which is the id its page is
     * cached under.
     */
    public static String stripLastSegment(String mediaId) {
        // The segments are kept as written, so the parent reads exactly as the id it came from.
        Uri uri = Uri.parse(mediaId);
        String encodedPath = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        StringBuilder parent = new StringBuilder();
        String segment = null;
        for (String part : encodedPath.split("/")) {
            if (!part.isEmpty()) {
                if (segment != null) {
                    parent.append('/').append(segment);
                }
                segment = part;
            }
        }
        return uri.buildUpon().encodedPath(parent.toString()).query(null).fragment(null).build().toString();
    }

    /**
     * The media type of an item, never null.
     */
    public static String itemSubtitle(MediaBrowserCompat.MediaItem item) {
        CharSequence subtitle = item.getDescription().getSubtitle();
        return subtitle == null ? "" : subtitle.toString();
    }

    /**
     * The media type of the metadata (its display subtitle), never null.
     */
    public static String metadataSubtitle(MediaMetadataCompat metadata) {
        String subtitle = metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
        return subtitle == null ? "" : subtitle;
    }

    /**
     * The placeholder drawable for an item without art of its own.
     */
    public static int iconForDescription(MediaDescriptionCompat description) {
        return iconForType(description.getSubtitle() == null ? "" : description.getSubtitle().toString());
    }

    public static int placeholderIconFor(MediaMetadataCompat metadata) {
        return iconForType(metadataSubtitle(metadata));
    }

    private static int iconForType(String type) {
        if (type.contains("audio")) {
            return R.drawable.music;
        } else if (type.contains("image") || type.contains("video")) {
            return R.drawable.ic_no_preview;
        }
        return R.drawable.ic_file_explorer;
    }

    /**
     * The drawable in the app's tint colour.
     */
    public static Drawable tintedDrawable(Context context, int resId) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.tint));
        return drawable;
    }

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    /**
     * The text as printable ASCII, e.g. for HTTP header values: accents are dropped from letters
     * and other characters left out. Null gives "".
     */
    public static String sanitizeAscii(String text) {
        if (text == null) {
            return "";
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
    }

    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : manufacturer + " " + model;
    }

    /**
     * The app's folder on the external storage, made when missing.
     */
    public static File appDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "MediaCast");
        dir.mkdirs();
        return dir;
    }

    /**
     * The folder subtitles are kept in, made when missing.
     */
    public static File subtitlesDir() {
        File dir = new File(appDirectory(), "subtitles");
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the art of an audio item to a file in the app's folder and returns that file: the
     * image at its art URI, else the picture embedded in the media file. When there is neither the
     * file does not exist.
     */
    public static File resolveArtwork(Context context, MediaMetadataCompat metadata) {
        File file = new File(appDirectory(), "artwork");
        file.delete();
        InputStream in = null;
        String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
        try {
            if (!TextUtils.isEmpty(artUri)) {
                in = context.getContentResolver().openInputStream(Uri.parse(artUri));
            }
        } catch (Exception e) {
            Logger.warn(TAG, e, "No art at ", artUri);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (in == null) {
                retriever.setDataSource(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture != null) {
                    in = new ByteArrayInputStream(picture);
                }
            }
            if (in != null) {
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.close();
                in.close();
            }
        } catch (Exception e) {
            Logger.warn(TAG, e, "No art for ", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        } finally {
            release(retriever);
        }
        return file;
    }

    /**
     * Newer SDKs declare that release throws IOException.
     */
    public static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Logger.warn(TAG, e, "Retriever release failed");
        }
    }

    /**
     * Adds the metadata to the history at uri (HistoryProvider's), keyed by its media URI, with
     * the time of access.
     */
    public static void saveMetadata(Context context, Uri uri, Bundle metadata) {
        ContentValues values = new ContentValues();
        CharSequence path = metadata.getCharSequence(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        values.put(HistoryProvider.HistoryColumns.MEDIA_PATH, path == null ? null : path.toString());
        values.put(HistoryProvider.HistoryColumns.MEDIA_METADATA, bundleToJson(metadata).toString());
        // Millisecond times have the same number of digits, so the text order is the time order.
        values.put(HistoryProvider.HistoryColumns.LAST_ACCESS, String.valueOf(System.currentTimeMillis()));
        try {
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            Logger.warn(TAG, e, "History insert failed");
        }
    }

    public static JSONArray bundlesToJson(List<Bundle> bundles) {
        JSONArray array = new JSONArray();
        for (Bundle bundle : bundles) {
            array.put(bundleToJson(bundle));
        }
        return array;
    }

    /**
     * The bundle's text and number values as a JSON object; other values are left out.
     */
    private static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            try {
                if (value instanceof CharSequence) {
                    json.put(key, value.toString());
                } else if (value instanceof Number) {
                    json.put(key, value);
                }
            } catch (JSONException e) {
                Logger.warn(TAG, e, "Not stored: ", key);
            }
        }
        return json;
    }
}
