package com.belbefen.apps.chrome.instagram;

/**
 * One post of an Instagram media feed: its type ("image" or "video"), caption and the default
 * rendition of its images and videos.
 */
public class Media {
    private String type;
    private String caption;
    private Renditions images;
    private Renditions videos;

    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }

    public Renditions getImages() {
        return images;
    }

    public Renditions getVideos() {
        return videos;
    }

    public static class Renditions {
        private Rendition standard_resolution;

        public Rendition getDefault() {
            return standard_resolution;
        }
    }

    public static class Rendition {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
