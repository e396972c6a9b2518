package com.belbefen.apps.chrome.utils;

import android.text.TextUtils;

/**
 * Media ids are the URIs the providers build: a parent (the id the browser subscribed to) with
 * one path segment for the item appended.
 */
public class MediaIdUtils {

    /**
     * Throws IllegalArgumentException for an id that names no item.
     */
    public static void validate(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            throw new IllegalArgumentException("Invalid media id: " + mediaId);
        }
    }

    /**
     * The item part of a media id: the id without any query, as it appears in the metadata.
     */
    public static String normalize(String mediaId) {
        if (mediaId == null) {
            return null;
        }
        int query = mediaId.indexOf('?');
        return query < 0 ? mediaId : mediaId.substring(0, query);
    }
}
