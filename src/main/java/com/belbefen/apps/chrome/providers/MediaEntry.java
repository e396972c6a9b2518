/*
 * Pairs a fixed media ID with replaceable metadata; equality and hashing use only the ID, so
 * entries with different metadata still match in sets and maps.
 */
package com.belbefen.apps.chrome.providers;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

/**
 * Mutable {@link MediaMetadataCompat} for a given media ID.
 */
public class MediaEntry {

    public final String mediaId;
    public MediaMetadataCompat metadata;

    public MediaEntry(String id, MediaMetadataCompat metadata) {
        this.metadata = metadata;

        this.mediaId = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The exact class check means a subclass instance never equals a MediaEntry.
        if (obj == null || obj.getClass() != MediaEntry.class) {
            return false;
        }

        MediaEntry other = (MediaEntry) obj;
        return (TextUtils.equals(mediaId, other.mediaId));
    }

    @Override
    public int hashCode() {
        return mediaId.hashCode();
    }
}
