/*
 * Casts media to a Roku receiver by launching a channel on the device and posting playback
 * commands to paths under baseUrl, which is derived from the device's image URL. A playback
 * request first launches the channel through getSessionStatus. On success, playMedia posts the
 * media, its title and this device's status-server address; a failed launch attempts an install
 * and opens a dialog. Each command runs off the main thread, records the expected state in
 * stateBuilder and answers its callback through getStatus or buildStatusBundle. Receiver reports
 * arrive through onStatus and onPlaybackStatus, which update position, subtitle track and state
 * and then ask the media session to fetch fresh status.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter.ControlRequestCallback;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.DialogActivity;
import com.belbefen.apps.chrome.utils.LocalAddressResolver;
import com.belbefen.apps.chrome.utils.RouteStatusListener;
import com.belbefen.apps.chrome.utils.StatusRouteHandler;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ART_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;

/**
 * Route controller that drives a Roku device over HTTP. Commands are POSTs against baseUrl; the
 * device reports back through the local StatusRouteHandler, whose callbacks land in onStatus
 * and onPlaybackStatus.
 */
public class RokuRouteProvider extends PlaybackRouteController implements RouteStatusListener {

    /**
     * Used for the launch and install requests; the other commands go through openConnection with
     * HttpURLConnection.
     */
    private OkHttpClient httpClient;
    private MediaItem deviceInfo;
    private StatusRouteHandler server;
    /**
     * Address of the local StatusRouteHandler, sent to the receiver as the host parameter so it
     * knows where to report.
     */
    private String serverUrl;
    /**
     * Device root built in the constructor; each command path is appended directly to it.
     */
    private String baseUrl;
    /**
     * Shared by the status server and serverUrl, so both point at the same listener.
     */
    private int port = 34597;

    /**
     * Order matters: baseUrl must exist before getSessionStatus posts the launch, which here runs
     * with no intent and so only launches the channel. Any failure is logged and leaves the later
     * fields unset, for example a null server.
     */
    public RokuRouteProvider(Context context, MediaItem deviceInfo) {
        super(context);
        this.deviceInfo = deviceInfo;
        httpClient = new OkHttpClient();
        try {
            baseUrl = HttpUrl.get(deviceInfo.getImageUrl()).newBuilder().removePathSegment(0).toString();
            getSessionStatus(null, null);
            serverUrl = "http://" + LocalAddressResolver.getIpAddress(context) + ":" + port;
            server = new StatusRouteHandler(port, this);
            server.start();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onRelease() {
        // The status server stops at once, so the next Roku controller can bind its port; the stop
        // request still goes to the device.
        if (server != null) server.stop();
        // The stop callback drops the server and device references once the receiver answers; it
        // runs only if the stop request completes without throwing.
        stop(null, new ControlRequestCallback() {
            @Override
            public void onResult(Bundle state) {
                try {
                    server = null;
                    deviceInfo = null;
                    Log.v(tag, "onRelease");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
        super.onRelease();
    }

    @Override
    protected void loadSubtitle(Intent intent, ControlRequestCallback callback) {
        // Subtitle-track changes are not sent to the Roku; the user gets a short toast instead.
        Toast.makeText(context, R.string.unsupportedFeature, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void play(Intent intent, ControlRequestCallback callback) {
        // Playback always goes through a channel launch first, and playMedia follows only if the
        // launch succeeds.
        getSessionStatus(intent, callback);
    }


    @Override
    protected void enqueue(Intent intent, ControlRequestCallback callback) {

    }

    @Override
    protected void remove(Intent intent, ControlRequestCallback callback) {

    }

    @Override
    protected void seek(Intent intent, ControlRequestCallback callback) {
        // The target position comes from DEFAULT_DATA, defaulting to 0 when absent, and is sent
        // unchanged.
        scrub(intent.getLongExtra("DEFAULT_DATA", 0), callback);
    }

    @Override
    protected void fastForward(Intent intent, ControlRequestCallback callback) {
        // Skip step grows with the duration, clamped to 10..30 seconds
        long seconds = currentMedia.getLong(METADATA_KEY_DURATION) / 100000;
        // Example: a duration of 1,200,000 gives 12, which stays within the range, so 12000 is
        // added to position; 500,000 gives 5, which is raised to 10, so 10000 is added.
        seconds = Math.min(30, Math.max(10, seconds)) * 1000;
        scrub(position + seconds, callback);
    }

    @Override
    protected void rewind(Intent intent, ControlRequestCallback callback) {

        // Uses the same step as fastForward but subtracts it: a duration of 4,000,000 gives 40,
        // capped at 30, so the target is position minus 30000.
        long seconds = currentMedia.getLong(METADATA_KEY_DURATION) / 100000;
        seconds = Math.min(30, Math.max(10, seconds));
        scrub(position - seconds * 1000, callback);
    }


    /**
     * Posts input?seek=<position> on a background thread, since network calls cannot run on the
     * main thread. A 200 marks the state buffering at the old position until the receiver reports
     * the new one; whether the request succeeds or throws, getStatus then answers the callback.
     */
    private void scrub(final long seekPosition, final ControlRequestCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = baseUrl + "input?seek=" + String.valueOf(seekPosition);
                    HttpURLConnection connection = openConnection(url);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, position, 0);
                    }

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                RokuRouteProvider.this.getStatus(null, callback);
                return null;
            }

        }.execute();
    }

    @Override
    protected void pause(Intent intent, ControlRequestCallback callback) {
        sendKeypress(PlaybackStateCompat.STATE_PAUSED, callback);
    }

    @Override
    protected void resume(Intent intent, ControlRequestCallback callback) {
        sendKeypress(PlaybackStateCompat.STATE_PLAYING, callback);
    }


    /**
     * Pause and resume both post the same keypress/Play request, so the action only decides which
     * state is recorded after a 200: playing at rate 1 or paused at rate 0. The callback is then
     * answered through getStatus in every case.
     */
    private void sendKeypress(final int action, final ControlRequestCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = baseUrl + "keypress/Play";
                    HttpURLConnection connection = openConnection(url);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (action == STATE_PLAYING) {
                            stateBuilder.setState(STATE_PLAYING, position, 1);
                        } else {
                            stateBuilder.setState(STATE_PAUSED, position, 0);
                        }
                    }

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                RokuRouteProvider.this.getStatus(null, callback);
                return null;
            }

        }.execute();
    }

    @Override
    protected void stop(Intent intent, ControlRequestCallback callback) {
        // On a 200, the state becomes stopped, polling ends and the callback gets a finished
        // bundle (-100); any other response code answers with the current status. If the request
        // throws, the error is only logged and the callback gets no result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = baseUrl + "input?action=stop";
                    HttpURLConnection connection = openConnection(url);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        stateBuilder.setState(STATE_STOPPED, position, 0);
                        stopStatusTimer();
                        callback.onResult(buildStatusBundle(-100L));
                    } else {
                        RokuRouteProvider.this.getStatus(null, callback);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                return null;
            }
        }.execute();

    }


    @Override
    protected void changeVolume(Intent intent, ControlRequestCallback callback) {
    }

    /**
     * Posts an empty body asynchronously through OkHttp to launch the channel. A successful
     * response starts playMedia only when there is an intent to play, so the constructor's call
     * only launches the channel. An unsuccessful response is logged and followed by installRoku,
     * and a network failure is ignored.
     */
    @Override
    protected void getSessionStatus(final Intent intent, final ControlRequestCallback callback) {
        try {
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = baseUrl + "launch/YOUR_CHANNEL_ID";
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(mediaType, "")).build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) {

                    if (response.isSuccessful()) {
                        if (intent != null) {
                            playMedia(intent, callback);
                        }
                    } else {
                        Crashlytics.log(response.toString());
                        installRoku();
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Posts an install request for the channel and, whatever the outcome, opens DialogActivity
     * with the install message; FLAG_ACTIVITY_NEW_TASK lets that start work from a context that is
     * not an activity.
     */
    private void installRoku() {
        try {
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            String url = baseUrl + "install/YOUR_CHANNEL_ID";
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(mediaType, " ")).build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Intent intent = new Intent(context, DialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("DEFAULT_DATA", context.getString(R.string.installRoku));
                    context.startActivity(intent);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Intent intent = new Intent(context, DialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("DEFAULT_DATA", context.getString(R.string.installRoku));
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Builds one input? query describing the item and posts it. When the media URI is not a web
     * URL, the media and art URLs are replaced by paths on this device's server. The MIME type in
     * the display subtitle chooses the parameters: image sends mime, title and path; video adds
     * the subtitle URL; audio adds the image URL. Every request ends with host=serverUrl, for
     * example input?mediaMime=video%2Fmp4&mediaTitle=...&subtitleUrl=...&mediaPath=...&host=....
     */
    private void playMedia(final Intent intent, final ControlRequestCallback callback) {

        new AsyncTask<Void, Void, Integer>() {
            HttpURLConnection connection;

            @Override
            protected Integer doInBackground(Void... params) {
                try {

                    // Buffering at position 0 is recorded before any request, stamped with the
                    // current time.
                    stateBuilder.setState(STATE_BUFFERING, 0, 0, System.currentTimeMillis());
                    StringBuffer buffer = new StringBuffer(baseUrl);
                    buffer.append("input?");

                    MediaMetadataCompat metadata = intent.getParcelableExtra("DEFAULT_DATA");

                    String subTitle = metadata.getString(METADATA_KEY_DISPLAY_SUBTITLE);
                    String mediaUri = metadata.getString(METADATA_KEY_MEDIA_URI);
                    String artUri = metadata.getString(METADATA_KEY_ART_URI);
                    String subtitleUrl = resolveUrl(metadata, MusicService.ContentType.SUBTITLE);

                    if (!Patterns.WEB_URL.matcher(mediaUri).matches()) {
                        mediaUri = resolveUrl(metadata, MusicService.ContentType.MEDIA);
                        artUri = resolveUrl(metadata, MusicService.ContentType.ART);
                    }

                    if (subTitle.contains("image")) {
                        buffer.append("mediaMime=").append(URLEncoder.encode(subTitle, "utf-8"));
                        buffer.append("&mediaTitle=").append(URLEncoder.encode(metadata.getString(METADATA_KEY_DISPLAY_TITLE), "utf-8"));
                        buffer.append("&mediaPath=").append(URLEncoder.encode(mediaUri, "utf-8"));

                    } else if (subTitle.contains("video")) {
                        buffer.append("mediaMime=").append(URLEncoder.encode(subTitle, "utf-8"));
                        buffer.append("&mediaTitle=").append(URLEncoder.encode(metadata.getString(METADATA_KEY_DISPLAY_TITLE), "utf-8"));
                        buffer.append("&subtitleUrl=").append(URLEncoder.encode(subtitleUrl, "utf-8"));
                        buffer.append("&mediaPath=").append(URLEncoder.encode(mediaUri, "utf-8"));
                    } else if (subTitle.contains("audio")) {
                        buffer.append("mediaMime=").append(URLEncoder.encode(subTitle, "utf-8"));
                        buffer.append("&mediaTitle=").append(URLEncoder.encode(metadata.getString(METADATA_KEY_DISPLAY_TITLE), "utf-8"));
                        buffer.append("&mediaImageUrl=").append(URLEncoder.encode(artUri, "utf-8"));
                        buffer.append("&mediaPath=").append(URLEncoder.encode(mediaUri, "utf-8"));
                    }
                    buffer.append("&host=").append(URLEncoder.encode(serverUrl, "utf-8"));
                    connection = openConnection(buffer.toString());
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    int responseCode = connection.getResponseCode();
                    // On success, the callback gets an immediate status and the five-second poll
                    // starts; a non-200 reply ends polling and reports the item finished.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        stateBuilder.setState(STATE_BUFFERING, position, 0);
                        RokuRouteProvider.this.getStatus(null, callback);
                        startStatusTimer();
                    } else {
                        stopStatusTimer();
                        callback.onResult(buildStatusBundle(-100L));
                    }
                } catch (ConnectException e) {
                    // retryCount is cleared in onStatus once the device confirms casting.
                    if (retryCount < 3) {
                        // A refused connection relaunches the channel, which calls playMedia
                        // again, while retryCount is 0, 1 or 2; after three retries the callback
                        // gets no answer.
                        retryCount++;
                        getSessionStatus(intent, callback);
                    }
                } catch (Exception e) {
                    // Any other failure answers the callback with the current status.
                    RokuRouteProvider.this.getStatus(null, callback);
                }

                return null;
            }
        }.execute();
    }


    @Override
    public void onStatus(Map<String, List<String>> map) {
        if (map != null && TextUtils.equals(map.get("cast").get(0), "true")) {
            if (map.get("mediaMime").get(0).contains("image")) {
                stateBuilder.setState(STATE_PLAYING, position, 1);
            } else {
                stateBuilder.setState(STATE_BUFFERING, position, 0);
            }
            retryCount = 0;
            controller.getTransportControls().sendCustomAction("android.media.intent.action.GET_STATUS", null);
        }
    }

    @Override
    public void onPlaybackStatus(Map<String, List<String>> map) {
        if (map != null && map.size() != 0) {
            String mediaMime = map.get("mediaMime").get(0);
            if (TextUtils.isEmpty(mediaMime) || !mediaMime.contains("image")) {
                position = Long.parseLong(map.get("position").get(0));
                int rate = Integer.parseInt(map.get("rate").get(0));
                if (map.containsKey("subtitle") && Integer.parseInt(map.get("subtitle").get(0)) > 0) {
                    subtitleTrack = 0;
                } else {
                    subtitleTrack = -1;
                }

                if (rate == 5) {
                    stateBuilder.setState(STATE_STOPPED, position, 0);
                } else if (rate == 1) {
                    stateBuilder.setState(STATE_PLAYING, position, 1);
                } else {
                    stateBuilder.setState(STATE_PAUSED, position, 0);
                }
                controller.getTransportControls().sendCustomAction("android.media.intent.action.GET_STATUS", null);
            } else {
                stateBuilder.setState(STATE_PLAYING, 0, 1);
            }
        }
    }

    @Override
    protected void onPositionUpdate(long millisUntilFinished, long interval) {
    }

    @Override
    protected void getStatus(Intent intent, ControlRequestCallback callback) {
        // Uses the duration field, which buildStatusBundle writes into the metadata only when it
        // is positive.
        Bundle bundle = buildStatusBundle(duration);
        if (callback != null) {
            callback.onResult(bundle);
        }
    }

    @Override
    protected void endSession(Intent intent, ControlRequestCallback callback) {

    }

    /**
     * Opens a connection with Connection: close, so no connection is reused, and with explicit
     * Accept and Host headers; nothing is sent until the caller reads the response code.
     */
    private HttpURLConnection openConnection(String urlStr) throws IOException {
        HttpURLConnection httpConn;
        URL url = new URL(urlStr);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setRequestProperty("Connection", "close");
        httpConn.setRequestProperty("Accept", "*/*");
        httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        httpConn.setRequestProperty("Host", url.getAuthority());
        httpConn.setDoInput(true);
        return httpConn;
    }
}
