/*
 * Plain holder of one media entry's path, artwork, MIME type, title, album and duration.
 */
package com.belbefen.apps.chrome.model;

public class MediaMetadata {

    public String path;
    public String image;
    public String mime;
    public String title;
    public String album;
    public String duration;
}
