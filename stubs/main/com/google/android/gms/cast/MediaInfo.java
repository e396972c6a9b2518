// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo.
package com.google.android.gms.cast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A media item as the receiver loads it: content id (its URL), content type, stream type,
 * metadata, tracks and text track style.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final long UNKNOWN_DURATION = -1L;

    private final String contentId;
    private String contentType;
    private int streamType;
    private MediaMetadata metadata;
    private List<MediaTrack> mediaTracks;
    private TextTrackStyle textTrackStyle;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Nothing sets a duration here and the receiver stand-in does not read the media, so it stays
     * unknown.
     */
    public long getStreamDuration() {
        return UNKNOWN_DURATION;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("contentId", contentId)
                .put("contentType", contentType)
                .put("streamType", streamType);
        if (metadata != null) {
            json.put("metadata", metadata.toJson());
        }
        if (mediaTracks != null) {
            JSONArray tracks = new JSONArray();
            for (MediaTrack track : mediaTracks) {
                tracks.put(track.toJson());
            }
            json.put("tracks", tracks);
        }
        if (textTrackStyle != null) {
            json.put("textTrackStyle", textTrackStyle.toJson());
        }
        return json;
    }

    /**
     * The media of a receiver's status: only the fields that the player's status reads back.
     */
    static MediaInfo fromJson(JSONObject json) throws JSONException {
        MediaInfo info = new MediaInfo(json.getString("contentId"));
        info.contentType = json.optString("contentType", null);
        info.streamType = json.optInt("streamType");
        return info;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            info.mediaTracks = mediaTracks;
            return this;
        }

        public Builder setTextTrackStyle(TextTrackStyle textTrackStyle) {
            info.textTrackStyle = textTrackStyle;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
