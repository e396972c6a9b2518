/*
 * Mutable holder for one MediaObject, which stays null until setMedia is called.
 */
package com.belbefen.apps.chrome.model;

import com.belbefen.apps.chrome.utils.MediaObject;

public class MediaObjectHolder {

    private MediaObject media;

    public MediaObject getMedia() {
        return media;
    }

    public void setMedia(MediaObject media) {
        this.media = media;
    }
}
