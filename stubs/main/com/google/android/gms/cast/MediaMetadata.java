// Stand-in for Google Play services' com.google.android.gms.cast.MediaMetadata.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Describes a media item: its type, text fields by key and its images.
 */
public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final int MEDIA_TYPE_PHOTO = 4;

    private static final String KEY_PREFIX = "com.google.android.gms.cast.metadata.";
    public static final String KEY_TITLE = KEY_PREFIX + "TITLE";

    private final int mediaType;
    private final Map<String, String> strings = new LinkedHashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * No check is made here on the key's type; the library throws IllegalArgumentException when a
     * key that holds another kind of value is given a string.
     */
    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    /**
     * As the media channel carries it: a key KEY_PREFIX + "TITLE" is sent as "title".
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("metadataType", mediaType);
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            // Unlike the library, which sends each known key under its own JSON name, this stub
            // strips the prefix and lowercases the rest, so every key must carry KEY_PREFIX.
            json.put(entry.getKey().substring(KEY_PREFIX.length()).toLowerCase(Locale.ROOT), entry.getValue());
        }
        JSONArray imageArray = new JSONArray();
        for (WebImage image : images) {
            imageArray.put(image.toJson());
        }
        return json.put("images", imageArray);
    }
}
