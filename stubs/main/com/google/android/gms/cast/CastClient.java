// Part of the stand-in for Google Play services' Cast API (no such public class): one
// GoogleApiClient's connection to a Cast device; the state the device would hold is shared by
// every connection to that device.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device: the running receiver application, the device volume and, for the media
 * namespace, the receiver's media session (LOAD, PLAY, PAUSE, SEEK, STOP, GET_STATUS,
 * EDIT_TRACKS_INFO). Each media request is answered on the main looper with a MEDIA_STATUS (or
 * INVALID_REQUEST) message to the callbacks registered on that namespace.
 */
final class CastClient implements Api.Client {
    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    /**
     * CastStatusCodes.APPLICATION_NOT_RUNNING.
     */
    private static final int APPLICATION_NOT_RUNNING = 2005;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CastDevice device;
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
    private final Receiver state;

    /**
     * What the device holds whichever sender is connected, so every client of the same device
     * sees one application, volume and media session.
     */
    private static final Map<String, Receiver> RECEIVERS = new HashMap<>();

    private static final class Receiver {
        String applicationId;
        double volume = 1.0;

        // The receiver's media session; media is null when there is none.
        JSONObject media;
        int mediaSessionId;
        String playerState;
        JSONArray activeTrackIds;
        long position;
        long positionTime;
    }

    CastClient(CastDevice device) {
        this.device = device;
        synchronized (RECEIVERS) {
            Receiver receiver = RECEIVERS.get(device.getDeviceId());
            if (receiver == null) {
                receiver = new Receiver();
                RECEIVERS.put(device.getDeviceId(), receiver);
            }
            state = receiver;
        }
    }

    @Override
    public void connect() {
    }

    /**
     * The device keeps its application and media running; only this client's message callbacks
     * go.
     */
    @Override
    public void disconnect() {
        callbacks.clear();
    }

    PendingResult<Cast.ApplicationConnectionResult> launchApplication(String applicationId) {
        // Launching another application ends the media session of the one running.
        if (!applicationId.equals(state.applicationId)) {
            state.applicationId = applicationId;
            state.media = null;
        }
        BasePendingResult<Cast.ApplicationConnectionResult> result = new BasePendingResult<>();
        final Status status = new Status(0);
        result.setResult(new Cast.ApplicationConnectionResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
        return result;
    }

    PendingResult<Status> stopApplication() {
        BasePendingResult<Status> result = new BasePendingResult<>();
        result.setResult(new Status(state.applicationId == null ? APPLICATION_NOT_RUNNING : 0));
        state.applicationId = null;
        state.media = null;
        return result;
    }

    /**
     * Messages reach the running application only; media messages are answered by its media
     * session.
     */
    PendingResult<Status> sendMessage(String namespace, final String message) {
        BasePendingResult<Status> result = new BasePendingResult<>();
        if (state.applicationId == null) {
            result.setResult(new Status(APPLICATION_NOT_RUNNING));
            return result;
        }
        if (MEDIA_NAMESPACE.equals(namespace)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receiveMedia(message);
                }
            });
        }
        result.setResult(new Status(0));
        return result;
    }

    void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
        if (callback == null) {
            callbacks.remove(namespace);
        } else {
            callbacks.put(namespace, callback);
        }
    }

    double getVolume() {
        return state.volume;
    }

    /**
     * The device keeps its volume within 0.0 to 1.0.
     */
    void setVolume(double volume) {
        if (Double.isNaN(volume) || Double.isInfinite(volume)) {
            throw new IllegalArgumentException("Volume cannot be " + volume);
        }
        state.volume = Math.max(0.0, Math.min(1.0, volume));
    }

    private void receiveMedia(String message) {
        String reply;
        try {
            reply = answer(new JSONObject(message)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed media message " + message, e);
        }
        // Without a callback on the namespace the answer is lost, as on the network.
        Cast.MessageReceivedCallback callback = callbacks.get(MEDIA_NAMESPACE);
        if (callback != null) {
            callback.onMessageReceived(device, MEDIA_NAMESPACE, reply);
        }
    }

    private JSONObject answer(JSONObject request) throws JSONException {
        long requestId = request.optLong("requestId");
        String type = request.getString("type");
        if (type.equals("LOAD")) {
            state.media = request.getJSONObject("media");
            state.mediaSessionId++;
            state.activeTrackIds = new JSONArray();
            state.position = 0;
            state.positionTime = SystemClock.elapsedRealtime();
            state.playerState = request.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
        } else if (!type.equals("GET_STATUS")) {
            if (state.media == null || request.optLong("mediaSessionId", -1) != state.mediaSessionId) {
                return invalidRequest(requestId, "INVALID_MEDIA_SESSION_ID");
            }
            switch (type) {
                case "PLAY":
                    setPlayerState("PLAYING");
                    break;
                case "PAUSE":
                    setPlayerState("PAUSED");
                    break;
                case "SEEK":
                    // A position before the start plays from the start.
                    state.position = Math.max(0, (long) (request.getDouble("currentTime") * 1000));
                    state.positionTime = SystemClock.elapsedRealtime();
                    String resumeState = request.optString("resumeState");
                    if (resumeState.equals("PLAYBACK_START")) {
                        setPlayerState("PLAYING");
                    } else if (resumeState.equals("PLAYBACK_PAUSE")) {
                        setPlayerState("PAUSED");
                    }
                    break;
                case "STOP":
                    // The last status shows the session idle; after it there is no session.
                    setPlayerState("IDLE");
                    JSONObject status = status(requestId);
                    state.media = null;
                    return status;
                case "EDIT_TRACKS_INFO":
                    JSONArray ids = request.getJSONArray("activeTrackIds");
                    for (int i = 0; i < ids.length(); i++) {
                        if (!hasTrack(ids.getLong(i))) {
                            return invalidRequest(requestId, "INVALID_PARAMS");
                        }
                    }
                    state.activeTrackIds = ids;
                    break;
                default:
                    return invalidRequest(requestId, "INVALID_COMMAND");
            }
        }
        return status(requestId);
    }

    private boolean hasTrack(long trackId) throws JSONException {
        JSONArray tracks = state.media.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            if (tracks.getJSONObject(i).getLong("trackId") == trackId) {
                return true;
            }
        }
        return false;
    }

    private void setPlayerState(String playerState) {
        state.position = currentPosition();
        state.positionTime = SystemClock.elapsedRealtime();
        state.playerState = playerState;
    }

    private long currentPosition() {
        return state.position + (state.playerState.equals("PLAYING") ? SystemClock.elapsedRealtime() - state.positionTime : 0);
    }

    private JSONObject status(long requestId) throws JSONException {
        JSONArray statuses = new JSONArray();
        if (state.media != null) {
            statuses.put(new JSONObject()
                    .put("mediaSessionId", state.mediaSessionId)
                    .put("playerState", state.playerState)
                    .put("currentTime", currentPosition() / 1000.0)
                    .put("activeTrackIds", state.activeTrackIds)
                    .put("media", state.media));
        }
        return new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId).put("status", statuses);
    }

    private static JSONObject invalidRequest(long requestId, String reason) throws JSONException {
        return new JSONObject().put("type", "INVALID_REQUEST").put("requestId", requestId).put("reason", reason);
    }
}
