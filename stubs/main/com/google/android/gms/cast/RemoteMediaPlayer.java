// Stand-in for Google Play services' com.google.android.gms.cast.RemoteMediaPlayer.
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls the media session of the receiver application. Each command is a JSON request on the
 * media namespace, sent through Cast.CastApi; its result comes when the receiver answers, which
 * reaches this player only once it is registered on its namespace with
 * Cast.CastApi.setMessageReceivedCallbacks. Each MEDIA_STATUS answer replaces the media status
 * and is reported to the OnStatusUpdatedListener.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;
    /**
     * CastStatusCodes.INVALID_REQUEST: the receiver refused the request.
     */
    private static final int INVALID_REQUEST = 2001;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    /**
     * The requests sent and not answered yet.
     */
    final Requests zzerv = new Requests();
    private long lastRequestId;
    private MediaStatus mediaStatus;
    private long statusTime;
    private OnStatusUpdatedListener statusListener;

    public String getNamespace() {
        return CastClient.MEDIA_NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    /**
     * Null until the receiver reports a media session, and again once it has none.
     */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public long getStreamDuration() {
        MediaInfo mediaInfo = mediaStatus == null ? null : mediaStatus.getMediaInfo();
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    /**
     * The last reported position, moved on by the time since that report while playing.
     */
    public long getApproximateStreamPosition() {
        if (mediaStatus == null) {
            return 0;
        }
        long position = mediaStatus.getStreamPosition();
        if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - statusTime;
        }
        return position;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        try {
            return send(client, "LOAD", "media", mediaInfo.toJson(), "autoplay", autoplay);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return send(client, "PLAY");
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return send(client, "PAUSE");
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return send(client, "STOP");
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return send(client, "GET_STATUS");
    }

    /**
     * position is in milliseconds; resumeState is 0 (unchanged) or a RESUME_STATE_ value.
     */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) {
        return send(client, "SEEK", "currentTime", position / 1000.0, "resumeState",
                resumeState == RESUME_STATE_PLAY ? "PLAYBACK_START"
                        : resumeState == RESUME_STATE_PAUSE ? "PLAYBACK_PAUSE" : null);
    }

    /**
     * Makes exactly these tracks active; an empty array turns all off.
     */
    public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
        JSONArray ids = new JSONArray();
        for (long trackId : trackIds) {
            ids.put(trackId);
        }
        return send(client, "EDIT_TRACKS_INFO", "activeTrackIds", ids);
    }

    /**
     * fields are name, value pairs added to the request; a null value is left out.
     */
    private PendingResult<MediaChannelResult> send(GoogleApiClient client, String type, Object... fields) {
        long requestId = ++lastRequestId;
        try {
            JSONObject request = new JSONObject().put("type", type).put("requestId", requestId);
            if (mediaStatus != null) {
                request.put("mediaSessionId", mediaStatus.getMediaSessionId());
            }
            for (int i = 0; i < fields.length; i += 2) {
                request.put((String) fields[i], fields[i + 1]);
            }
            new zza(this, client).send(request.toString(), requestId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return zzerv.add(requestId);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            JSONObject reply = new JSONObject(message);
            long requestId = reply.optLong("requestId");
            if (reply.getString("type").equals("MEDIA_STATUS")) {
                JSONArray statuses = reply.getJSONArray("status");
                mediaStatus = statuses.length() == 0 ? null : new MediaStatus(statuses.getJSONObject(0));
                statusTime = SystemClock.elapsedRealtime();
                if (statusListener != null) {
                    statusListener.onStatusUpdated();
                }
                zzerv.zzc(requestId, 0);
            } else {
                zzerv.zzc(requestId, INVALID_REQUEST);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed media message " + message, e);
        }
    }

    /**
     * Sends one of the player's requests; a send that fails (zzbi) ends the request with the
     * send's status code.
     */
    static final class zza {
        final RemoteMediaPlayer this$0;
        private final GoogleApiClient client;

        zza(RemoteMediaPlayer player, GoogleApiClient client) {
            this.this$0 = player;
            this.client = client;
        }

        void send(String message, long requestId) {
            Cast.CastApi.sendMessage(client, CastClient.MEDIA_NAMESPACE, message)
                    .setResultCallback(new zzbi(this, requestId));
        }
    }

    static final class Requests {
        private final Map<Long, BasePendingResult<MediaChannelResult>> pending = new HashMap<>();

        BasePendingResult<MediaChannelResult> add(long requestId) {
            BasePendingResult<MediaChannelResult> result = new BasePendingResult<>();
            pending.put(requestId, result);
            return result;
        }

        /**
         * Ends the request with this status code; an id that is not pending is ignored.
         */
        void zzc(long requestId, int statusCode) {
            BasePendingResult<MediaChannelResult> result = pending.remove(requestId);
            if (result != null) {
                final Status status = new Status(statusCode);
                result.setResult(new MediaChannelResult() {
                    @Override
                    public Status getStatus() {
                        return status;
                    }
                });
            }
        }
    }
}
