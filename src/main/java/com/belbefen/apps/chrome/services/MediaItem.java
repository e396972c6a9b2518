/*
 * Holds the descriptive strings of one media entry plus an int position as plain mutable fields,
 * each with a getter and a setter. Setters store values as given without checks, so every string
 * starts null and position starts at 0 until set, and any field can be set back to null.
 */
package com.belbefen.apps.chrome.services;

public class MediaItem {
    private String title;
    private String subtitle;
    private String contentId;
    private String imageUrl;
    private String contentType;

    private int position;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
