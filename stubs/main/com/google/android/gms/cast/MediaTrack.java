// Stand-in for Google Play services' com.google.android.gms.cast.MediaTrack.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A track of a media item (here: a text track such as subtitles), named by its id.
 */
public final class MediaTrack {
    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_SUBTITLES = 1;

    private final long id;
    private final int type;
    private String name;
    private int subtype;
    private String contentId;
    private String language;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * The library sends type and subtype as names such as "TEXT" and "SUBTITLES"; this stub sends
     * the raw ints.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("trackId", id)
                .put("type", type)
                .put("name", name)
                .put("subtype", subtype)
                .put("trackContentId", contentId)
                .put("language", language);
    }

    public static class Builder {
        private final MediaTrack track;

        /**
         * Unlike the library, no check is made that trackType is a valid track type.
         */
        public Builder(long trackId, int trackType) {
            track = new MediaTrack(trackId, trackType);
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setLanguage(Locale locale) {
            track.language = locale.toLanguageTag();
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
