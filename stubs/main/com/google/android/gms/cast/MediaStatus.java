// Stand-in for Google Play services' com.google.android.gms.cast.MediaStatus.
package com.google.android.gms.cast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiver's media session as its last status message gave it.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final long mediaSessionId;
    private final int playerState;
    private final long streamPosition;
    private final long[] activeTrackIds;
    private final MediaInfo mediaInfo;

    MediaStatus(JSONObject json) throws JSONException {
        mediaSessionId = json.getLong("mediaSessionId");
        String state = json.getString("playerState");
        // Only these four state strings are mapped, and anything else gives PLAYER_STATE_UNKNOWN;
        // the stub reads no idle reason, volume or other fields the library keeps.
        playerState = state.equals("IDLE") ? PLAYER_STATE_IDLE
                : state.equals("PLAYING") ? PLAYER_STATE_PLAYING
                : state.equals("PAUSED") ? PLAYER_STATE_PAUSED
                : state.equals("BUFFERING") ? PLAYER_STATE_BUFFERING
                : PLAYER_STATE_UNKNOWN;
        streamPosition = (long) (json.getDouble("currentTime") * 1000);
        JSONArray ids = json.optJSONArray("activeTrackIds");
        if (ids == null) {
            activeTrackIds = null;
        } else {
            activeTrackIds = new long[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                activeTrackIds[i] = ids.getLong(i);
            }
        }
        JSONObject media = json.optJSONObject("media");
        mediaInfo = media == null ? null : MediaInfo.fromJson(media);
    }

    /**
     * Package-private here, unlike the library, where getMediaSessionId is public.
     */
    long getMediaSessionId() {
        return mediaSessionId;
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * In milliseconds, as of the status message.
     */
    public long getStreamPosition() {
        return streamPosition;
    }

    /**
     * The ids of the active tracks, or null when none are active.
     */
    public long[] getActiveTrackIds() {
        return activeTrackIds;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
