package com.belbefen.apps.chrome.providers;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

public interface MediaSource {

    /**
     * Called to get the iterator from this source.
     */
    Iterator<MediaMetadataCompat> iterator();

    /**
     * Called to let the source know a command has been received.
     *
     * @param command Command identifier.
     * @param extras Extra information that may be attached with the command, or null.
     */
    void onCommand(String command, Bundle extras);
}
