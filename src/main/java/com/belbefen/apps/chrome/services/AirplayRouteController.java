/*
 * Drives playback on a network media receiver, found through an mDNS service event, by sending
 * HTTP requests through an AirPlayClient. Each command (play, seek, rate, stop, status) runs one
 * blocking request inside an AsyncTask and answers its ControlRequestCallback with a status bundle
 * built by the superclass. Construction creates random device and session ids, then initClient
 * builds the client and verifies pairing for some models. Failed pairing or a 401 challenge opens
 * PasscodeActivity, and the entered value comes back through onSharedPreferenceChanged. The tasks
 * share the connection, session, digestParams and password fields, so a later request can replace
 * what an earlier one stored.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter.ControlRequestCallback;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.activities.PasscodeActivity;
import com.belbefen.apps.chrome.services.airplay.AirPlayListener;
import com.belbefen.apps.chrome.services.airplay.AirPlaySession;
import com.belbefen.apps.chrome.services.airplay.ReverseChannel;
import com.belbefen.apps.chrome.services.airplay.client.AirPlayClient;
import com.belbefen.apps.chrome.services.airplay.client.PasscodeStore;
import com.belbefen.apps.chrome.utils.MediaUtils;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.jmdns.ServiceEvent;

/**
 * Listens to shared preferences to pick up values entered in PasscodeActivity, and acts as the
 * AirPlayListener that receives player events pushed back from the receiver.
 */
public class AirplayRouteController extends PlaybackRouteController implements
        SharedPreferences.OnSharedPreferenceChangeListener, AirPlayListener {

    /**
     * APPLE_PASSWORD_V2 holds the pairing key handed to AirPlayClient; APPLE_PASSWORD holds the
     * password used to sign digest-authenticated play requests.
     */
    private static final String APPLE_PASSWORD_V2 = "APPLE_PASSWORD_V2";
    private static final String APPLE_PASSWORD = "APPLE_PASSWORD";

    /**
     * Its service info supplies the receiver's port and its "model" property.
     */
    private ServiceEvent device;
    /**
     * Its image URL is used as the receiver's base URL; onRelease clears it once stop has
     * answered.
     */
    private MediaItem endpoint;
    /**
     * Random per controller; sent as X-Apple-Device-ID on status and stop requests.
     */
    private String deviceId;
    /**
     * Random per controller; shared with the client, the reverse request and the AirPlaySession so
     * that they all use one session.
     */
    private String sessionId;
    private AirPlaySession session;
    /**
     * The most recently opened request connection, overwritten by nearly every task; onRelease
     * disconnects whatever it holds at that moment.
     */
    private HttpURLConnection connection;


    private AirPlayClient client;

    final String logTag = "AirPlayC";

    /**
     * Null until play receives a 401; once it is set, play signs its requests and savePassword
     * takes the digest branch instead of pairing.
     */
    private Map digestParams;

    /**
     * password is for digest signing; passwordV2 is the pairing key loaded or created in
     * initClient.
     */
    private String password;
    private String passwordV2;

    /**
     * The ids are created before initClient because the client is built with sessionId; client
     * itself is assigned later, inside initClient's background step.
     */
    public AirplayRouteController(Context context, ServiceEvent device, MediaItem endpoint) {

        super(context);
        this.device = device;
        this.endpoint = endpoint;
        this.deviceId = UUID.randomUUID().toString();
        this.sessionId = UUID.randomUUID().toString();
        initClient();
    }

    /**
     * POSTs /reverse with PTTH upgrade headers so the receiver can push player events back on the
     * session; the task yields the HTTP status, or 0 on any exception.
     */
    private void openReverseChannel() {


        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {

                logResult((Integer) o);
            }

            protected void logResult(Integer result) {
                Log.e("babu", "" + result);
            }

            protected Integer runRequest(Void... p) {

                int result = 0;
                try {
                    connection = client.openConnection("/reverse");

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Upgrade", "PTTH/1.0");
                    connection.setRequestProperty("Connection", "Upgrade");
                    connection.setRequestProperty("X-Apple-Purpose", "event");
                    connection.setRequestProperty("Content-Length", "0");
                    connection.setRequestProperty("User-Agent", "MediaControl/1.0");
                    connection.setRequestProperty("X-Apple-Session-ID", sessionId);

                    // getResponseCode sends the request and blocks this worker thread until the
                    // receiver answers or the connection fails.
                    int responseCode = connection.getResponseCode();

                    new ReverseChannel(device.getInfo().getPort(), null);
                    result = responseCode;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = 0;
                }


                return result;
            }

        }.execute(new Void[0]);

    }

    /**
     * Matches substrings of the raw event text, such as ">playing<", in order, and the first match
     * wins. Only "playing" sets rate 1. Both terminal events close the session before the state is
     * set to stopped. Any exception, including one from session.close(), is printed and swallowed
     * so the listener never throws.
     */
    @Override
    public void onPlayerEvent(String name) {

        try {
            if (name.contains(">loading<")) {
                stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, position, 0);
            } else if (name.contains(">playing<")) {
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1);
            } else if (name.contains(">paused<")) {
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0);
            } else if (name.contains(">itemPlayedToEnd<")) {
                session.close();
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0);
            } else if (name.contains(">stopped<")) {
                session.close();
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0);
            } else if (name.contains(">accessLogChanged<")) {
                // ignored
            } else {
                System.out.println("unhandled reverse event");
                System.out.println(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty; position is instead refreshed by getStatus and by the seek helpers.
     */
    @Override
    protected void onPositionUpdate(long position, long duration) {


    }

    /**
     * stop is given a null intent, so its post-step never calls onRelease again. The callback runs
     * on stop's worker thread, and super.onRelease runs at once without waiting for it.
     */
    @Override
    public void onRelease() {

        stop(null, new ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                endpoint = null;
                if (connection != null) connection.disconnect();

            }
        });

        Log.v(logTag, "onRelease");
        super.onRelease();
    }

    /**
     * Images are uploaded with PUT /photo; other media are started with POST /play. A 200 opens
     * the event session and starts status polling; a 401 triggers digest authentication; a 403
     * rebuilds the client; any other code, including 0 from an exception, answers -100.
     */
    @Override
    protected void play(Intent intent, ControlRequestCallback callback) {

        new AsyncTask() {
            // This request's own connection: by the time the result is handled, another request
            // may have replaced the shared field.
            HttpURLConnection playConnection;

            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {

                handleResult((Integer) o);
            }

            protected void handleResult(Integer result) {

                // The session is created only after the receiver has accepted the media; the
                // immediate getStatus answers the callback, and the timer keeps polling
                // afterwards.
                if (result == HttpURLConnection.HTTP_OK) {
                    session = new AirPlaySession(device, sessionId, AirplayRouteController.this);
                    session.open();

                    AirplayRouteController.this.getStatus(null, callback);
                    startStatusTimer();
                } else if (result == HttpURLConnection.HTTP_UNAUTHORIZED && playConnection != null) {

                    // The first WWW-Authenticate value is parsed into realm and nonce, which the
                    // retried play uses to build its Authorization header.
                    String authHeaders = playConnection.getHeaderFields().get("WWW-Authenticate").get(0);
                    digestParams = parseDigestHeader(authHeaders);
                    password = preferences.getString(APPLE_PASSWORD, "");
                    // With no stored password the passcode screen is shown and play is not retried
                    // here; the entered value reaches password through onSharedPreferenceChanged.
                    if (TextUtils.isEmpty(password)) {
                        showPasscode(intent, result);
                    } else {
                        // retryCount belongs to the superclass and is not reset in this class. On
                        // a second rejection the stored password is cleared, so the next attempt
                        // signs with a null password and, on another 401, finds the stored value
                        // empty and asks for a passcode.
                        if (retryCount < 1) {
                            retryCount++;
                            play(intent, callback);
                        } else {
                            preferences.edit().putString(APPLE_PASSWORD, "").apply();
                            password = null;
                            play(intent, callback);
                        }
                    }
                } else if (result == HttpURLConnection.HTTP_FORBIDDEN) {
                    // The client is rebuilt and pairing is re-verified; this branch does not call
                    // the callback.
                    initClient();
                } else {
                    callback.onResult(buildStatusBundle(-100));

                }

            }

            protected Integer runRequest(Void... p) {

                int result;
                try {

                    Log.e("babu", "bhai");
                    // Marked as buffering before any network work, so the session shows loading
                    // while the upload or play request runs.
                    stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, 0, 0);
                    // The media type is read from the metadata subtitle; when it is empty the
                    // callback gets -100 and the returned 0 is then handled like any other failure
                    // code.
                    MediaMetadataCompat metadata = intent.getParcelableExtra("DEFAULT_DATA");
                    String type = MediaUtils.metadataSubtitle(metadata);
                    String data = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                    String artUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
                    if (TextUtils.isEmpty(type)) {

                        callback.onResult(buildStatusBundle(-100));
                        return 0;
                    }
                    // For images, data must end up as a local file path. Web URLs are first
                    // downloaded by Glide, and any other value is opened as a file as it stands.
                    if (type.contains("image")) {
                        // web images are fetched to a local file first
                        if (Patterns.WEB_URL.matcher(data).matches()) {

                            data = cacheImage(data);
                        }

                        connection = client.openConnection("/photo");

                        connection.setRequestMethod("PUT");
                        connection.setDoOutput(true);

                        connection.setRequestProperty("Content-Type", "text/parameters");
                        // Authorization is added only after a 401 has filled digestParams; the
                        // digest covers the method and the exact path "/photo".
                        if (digestParams != null) {
                            String auth = buildDigestAuth(digestParams, password, "PUT", "/photo");
                            connection.setRequestProperty("Authorization", auth);
                        }
                        // Content-Length is the file size, and the body is streamed in 32 KiB
                        // chunks, so a large image is never held in memory at once.
                        connection.setRequestProperty("Content-Length", "" + new File(data).length());
                        BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(data));

                        byte[] buffer = new byte[32 * 1024];
                        int bytesRead = -1;
                        while ((bytesRead = bis.read(buffer)) != -1) {

                            outputStream.write(buffer, 0, bytesRead);
                        }

                        bis.close();
                        outputStream.close();
                    } else {

                        connection = client.openConnection("/play");
                        connection.setRequestMethod("POST");

                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/parameters");

                        if (digestParams != null) {
                            String auth = buildDigestAuth(digestParams, password, "POST", "/play");
                            connection.setRequestProperty("Authorization", auth);
                        }

                        // The body is text/parameters with two lines, for example
                        // "Content-Location: <resolved url>\nStart-Position: 0\n". The URL comes
                        // from currentMedia, not from the intent's metadata. sb.length() counts
                        // characters, so it matches the byte count only when every character
                        // encodes as one byte.
                        StringBuilder sb = new StringBuilder();
                        sb.append("Content-Location: ");
                        sb.append(resolveUrl(currentMedia, MusicService.ContentType.MEDIA));
                        sb.append("\n");

                        sb.append("Start-Position: 0\n");

                        connection.setRequestProperty("Content-Length", "" + sb.length());
                        BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                        outputStream.write(sb.toString().getBytes());
                        outputStream.close();
                    }
                    // Kept in this task's own field so that handleResult reads the challenge
                    // headers of this request, even if the shared field has since been replaced.
                    playConnection = connection;
                    result = playConnection.getResponseCode();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    result = 0;
                }

                return result;
            }

        }.execute(new Void[0]);
    }


    /**
     * Loads the stored pairing key, or creates one that is saved only after savePassword pairs
     * successfully, and builds the client. Every path that does not throw ends with 200; only an
     * exception yields -1, which opens the passcode screen with 403.
     */
    private void initClient() {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {

                handleResult((Integer) o);
            }

            private void handleResult(Integer result) {

                if (result == HttpURLConnection.HTTP_OK) {
                } else if (result == -1) {
                    showPasscode(null, HttpURLConnection.HTTP_FORBIDDEN);
                }
            }

            protected Integer runRequest(Void... p) {

                int result;
                try {
                    passwordV2 = preferences.getString(APPLE_PASSWORD_V2, "");
                    if (TextUtils.isEmpty(passwordV2)) {

                        passwordV2 = PasscodeStore.newKey();
                    }

                    client = new AirPlayClient(endpoint.getImageUrl(),
                            passwordV2, sessionId);

                    String model = device.getInfo().getPropertyString("model");

                    // Only models whose name contains TV4 or TV5 are verified; the verify
                    // connection is stored in the shared field.
                    if (TextUtils.isEmpty(model)) {
                        result = HttpURLConnection.HTTP_OK;
                    } else {
                        if (model.contains("TV4") || model.contains("TV5")) {
                            connection = client.verify();
                        }
                    }


                    result = HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    // requestPin has its own try so that a failure there still leaves the result
                    // at -1 and the passcode screen opens.
                    try {
                        client.requestPin();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    result = -1;
                }

                return result;
            }

        }.execute(new Void[0]);
    }


    /**
     * Registered by showPasscode and unregistered on the first relevant key, so each passcode
     * prompt is handled once. Changes to other keys are ignored and leave the listener registered.
     * A value under APPLE_PASSWORD_V2 is used for pairing; a value under APPLE_PASSWORD simply
     * becomes the digest password for the next play.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        if (TextUtils.equals(key, APPLE_PASSWORD_V2)) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            savePassword(preferences.getString(APPLE_PASSWORD_V2, passwordV2));
        } else if (TextUtils.equals(key, APPLE_PASSWORD)) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            password = preferences.getString(APPLE_PASSWORD, "");
        }
    }

    /**
     * Without a digest challenge, pairs the client with the entered value, verifies it, and only
     * then stores passwordV2. The listener is already unregistered, so this write does not come
     * back into onSharedPreferenceChanged. With a challenge it only reloads the digest password.
     * Any exception shows the passcode screen again with 403.
     */
    private void savePassword(final String password) {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((Integer) o);
            }

            protected Integer runRequest(Object... p) {

                int result;
                try {

                    if (digestParams == null) {
                        client.pair(password);
                        connection = client.verify();
                        preferences.edit().putString(APPLE_PASSWORD_V2, passwordV2).apply();
                    } else {

                        // Qualified because the parameter named password shadows the field.
                        AirplayRouteController.this.password = preferences.getString(APPLE_PASSWORD, "");
                    }
                    result = HttpURLConnection.HTTP_OK;
                } catch (Exception e) {
                    result = -1;
                }

                return result;
            }

            private void handleResult(Integer result) {

                if (result == -1) {
                    showPasscode(null, HttpURLConnection.HTTP_FORBIDDEN);
                }
            }
        }.execute();
    }

    /**
     * The listener is registered before the activity starts so that the value it saves is caught.
     * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity. The error extra is
     * 401 from play and 403 from the pairing paths.
     */
    private void showPasscode(Intent intent, int error) {

        preferences.registerOnSharedPreferenceChangeListener(this);
        Intent airplayPasscode = new Intent(context, PasscodeActivity.class);
        airplayPasscode.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        airplayPasscode.putExtra("AIRPLAY_ERROR_CODE", error);
        context.startActivity(airplayPasscode);
    }


    /**
     * Volume and session-status requests return without any network call and without invoking the
     * callback.
     */
    @Override
    protected void changeVolume(Intent intent, ControlRequestCallback callback) {

    }

    protected void adjustVolume(Intent intent, ControlRequestCallback callback) {

    }

    @Override
    protected void getSessionStatus(Intent intent, ControlRequestCallback callback) {

    }

    /**
     * The target position in milliseconds comes from the DEFAULT_DATA extra, defaulting to 0.
     */
    @Override
    protected void seek(Intent intent, ControlRequestCallback callback) {

        long position = intent.getLongExtra("DEFAULT_DATA", 0);
        seekTo(position, callback);
    }

    /**
     * /scrub takes whole seconds, so the position is divided by 1000 with integer division; 95500
     * ms becomes position=95. On 200 the state keeps the millisecond value; on other codes
     * getStatus answers the callback; on an exception the callback is never called.
     */
    private void seekTo(final long position, final ControlRequestCallback callback) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            protected Void runRequest(Void... p) {

                int result;
                try {

                    connection = client.openConnection("/scrub?position=" + position / 1000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Length", "0");

                    result = connection.getResponseCode();

                    if (result == HttpURLConnection.HTTP_OK) {

                        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1);
                        callback.onResult(buildStatusBundle(duration));
                    } else {
                        AirplayRouteController.this.getStatus(null, callback);
                    }

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return null;
            }

        }.execute(new Void[0]);

    }

    /**
     * Step size is the duration in ms divided by 100000, clamped to 10–30 seconds. 1,800,000 ms
     * gives 18 s, 600,000 gives 6 and is raised to 10, and 5,400,000 gives 54 and is lowered to
     * 30. The new position is not clamped to the duration.
     */
    @Override
    protected void fastForward(Intent intent, ControlRequestCallback callback) {

        long delta = Math.max(10, currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 100000);

        delta = Math.min(30, delta);

        long newPosition = (position + delta * 1000);

        seekTo(newPosition, callback);
    }

    /**
     * Uses the same 10–30 second step as fastForward; the result is not clamped at zero, so a
     * position of 5000 ms with a 10 s step asks for -5000.
     */
    @Override
    protected void rewind(Intent intent, ControlRequestCallback callback) {

        long delta = Math.max(10, currentMedia.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 100000);

        delta = Math.min(30, delta);
        long newPosition = (position - delta * 1000);

        seekTo(newPosition, callback);
    }

    /**
     * With no current media, polling stops and the callback is not invoked. Images are simply
     * reported as playing. Other media are read from the /playback-info property list, and
     * duration, position and rate are updated only when the dictionary contains "duration".
     */
    @Override
    protected void getStatus(Intent intent, ControlRequestCallback callback) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            protected Void runRequest(Void... p) {

                try {

                    if (currentMedia == null) {
                        stopStatusTimer();
                        return null;
                    }

                    String mediaUrl = MediaUtils.metadataSubtitle(currentMedia);
                    if (mediaUrl.contains("image")) {
                        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1);
                    } else {
                        // A local connection shadows the field, so status polls never replace the
                        // shared connection.
                        HttpURLConnection connection = client.openConnection("/playback-info");
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("X-Apple-Device-ID", deviceId);

                        int result = connection.getResponseCode();

                        if (result == HttpURLConnection.HTTP_OK) {

                            InputStream is = connection.getInputStream();
                            NSDictionary data = (NSDictionary) PropertyListParser.parse(is);

                            if (data.containsKey("duration")) {
                                // The cast binds before the multiplication, so seconds are
                                // truncated first; 12.7 becomes 12 and then 12000 ms.
                                duration = (long) ((NSNumber) data.get("duration")).doubleValue() * 1000;
                                position = (long) ((NSNumber) data.get("position")).doubleValue() * 1000;

                                // intValue truncates, so a reported rate of 0.5 becomes 0 and the
                                // state is set to paused.
                                int rate = ((NSNumber) data.get("rate")).intValue();

                                if (rate == 0) {
                                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, rate);
                                } else {
                                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, rate);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                // Built even after an exception, from whatever duration last held; the callback
                // runs on the worker thread.
                Bundle data = buildStatusBundle(duration);

                if (callback != null) {

                    callback.onResult(data);
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Pause and resume are rate changes to 0 and 1.
     */
    @Override
    protected void pause(Intent intent, ControlRequestCallback callback) {

        setRate(0, callback);
    }

    @Override
    protected void resume(Intent intent, ControlRequestCallback callback) {

        setRate(1, callback);
    }

    /**
     * Sends /rate?value=0.0 or 1.0, since the float is concatenated. getStatus is then called
     * whatever the outcome, so the callback reports the receiver's current state rather than this
     * request's result.
     */
    private void setRate(final int rate, final ControlRequestCallback callback) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            protected Integer runRequest(Void... p) {

                int result;
                try {

                    connection = client.openConnection("/rate?value=" + (float) rate);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Length", "0");

                    result = connection.getResponseCode();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                AirplayRouteController.this.getStatus(null, callback);
                return null;
            }
        }.execute(new Void[0]);

    }

    /**
     * Both response branches answer -100, but only a 200 closes the session, marks the state as
     * stopped and stops polling. An exception leaves the callback uncalled. The callback must be
     * non-null.
     */
    @Override
    protected void stop(final Intent intent, final ControlRequestCallback callback) {

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                handleResult((Void) o);
            }

            protected void handleResult(Void nothing) {

                // The "FINSIH_ALL" key is matched as spelled. onRelease calls stop again with a
                // null intent, so this chain ends after one round.
                if (intent != null && intent.getBooleanExtra("FINSIH_ALL", false)) {

                    onRelease();
                }
            }

            protected Void runRequest(Void... p) {

                try {

                    connection = client.openConnection("/stop");
                    connection.setRequestProperty("X-Apple-Device-ID", deviceId);

                    connection.setRequestMethod("POST");


                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        if (session != null) session.close();
                        stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 0);
                        stopStatusTimer();
                        callback.onResult(buildStatusBundle(-100));
                    } else {
                        callback.onResult(buildStatusBundle(-100));
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return null;
            }

        };
        task.execute(new Void[0]);
    }

    /**
     * Queue changes are not supported; these return without invoking the callback.
     */
    @Override
    protected void enqueue(Intent intent, ControlRequestCallback callback) {

    }

    @Override
    protected void remove(Intent intent, ControlRequestCallback callback) {

    }

    /**
     * Ends the session through onRelease, which stops playback first.
     */
    @Override
    protected void endSession(Intent intent, ControlRequestCallback callback) {

        onRelease();
    }

    /**
     * Blocks until Glide has the file in its cache and returns that file's path, so it must run
     * off the main thread, as play's worker does. Integer.MIN_VALUE for both sizes is Glide's
     * original-size value.
     */
    public String cacheImage(String url) throws InterruptedException, ExecutionException {

        File cachedFile = Glide.with(context).download(url).
                submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        return cachedFile.getPath();
    }

    /**
     * Returns the 32 lowercase hex characters of the MD5 of the message's UTF-8 bytes, or null if
     * hashing fails.
     */
    protected String md5Hex(String message) {
        byte[] b = null;

        try {
            b = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

            b = message.getBytes();
        }

        final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f',};
        String hex = null;

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");

            md.update(b);
            byte[] bytes = md.digest();
            char[] chars = new char[32];
            int i, j;

            // Each digest byte becomes two characters, high nibble first; the & 0x0f drops the
            // sign extension from >>>, so byte 0xA3 becomes "a3".
            for (i = 0, j = 0; i < 16; i++) {
                chars[j++] = HEX_CHARS[(bytes[i] >>> 4) & 0x0f];
                chars[j++] = HEX_CHARS[bytes[i] & 0x0f];
            }

            hex = new String(chars);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return hex;
    }

    /**
     * HTTP digest without qop, using the fixed user name "Airplay": response =
     * MD5(MD5(user:realm:password):nonce:MD5(method:uri)). The uri must match the path that was
     * requested.
     */
    private String buildDigestAuth(Map params, String password, String method, String url) {

        String realm = (String) params.get("realm");
        String nonce = (String) params.get("nonce");
        String username = "Airplay";

        String a1 = new StringBuffer(username).append(":").append(realm).append(":").append(password).toString();
        String a2 = method + ":" + url;

        String h1 = md5Hex(a1);
        String h2 = md5Hex(a2);
        String response = md5Hex(h1 + ":" + nonce + ":" + h2);

        return new StringBuffer("Digest username=\"").append(username).append("\",").
                append("realm=\"").append(realm).append("\",").
                append("nonce=\"").append(nonce).append("\",").
                append("uri=\"").append(url).append("\",").
                append("response=\"").append(response).append("\"").toString();
    }

    /**
     * Drops the scheme word up to the first space, turns CRLF into spaces, splits on the sequence
     * quote, comma, space, and then strips the =" prefix and the trailing quote. For example,
     * Digest realm="x", nonce="abc" gives realm→x and nonce→abc. A part not written as
     * name="value" makes substring throw.
     */
    private Map parseDigestHeader(String header) {

        Map hResult = new HashMap();
        header = header.substring(header.indexOf(' ') + 1);
        String nL = "\r\n";
        String delimiter = "\", ";
        header = header.replaceAll(nL, " ");
        String[] nvs = header.split(delimiter);
        for (int i = 0; i < nvs.length; i++) {
            int eq = nvs[i].indexOf("=\"");
            String n = nvs[i].substring(0, eq);
            String v = nvs[i].substring(eq + 2);
            if (v.charAt(v.length() - 1) == '"') {
                v = v.substring(0, v.length() - 1);
            }
            hResult.put(n, v);
        }
        return hResult;
    }

    /**
     * Joins the base URL and subUrl with "/", so "play" gives base + "/play". It sets 15 s connect
     * and read timeouts and attaches the session id to every request.
     */
    private HttpURLConnection openConnection(String subUrl) throws IOException {

        URL url = new URL(endpoint.getImageUrl() + "/" + subUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.addRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        conn.setRequestProperty("X-Apple-Session-ID", sessionId);
        conn.setRequestProperty("User-Agent", "iTunes/11.0.5 (Macintosh; OS X 10.8.4) AppleWebKit/536.30.1");

        return conn;
    }

    /**
     * Writes a raw request line and two headers, each ended with CRLF, onto the shared
     * connection's output stream. That connection must already be open for output, and the caller
     * has to finish the headers with a blank line.
     */
    private DataOutputStream openRawStream(String path) throws IOException {


        DataOutputStream stream = new DataOutputStream(connection.getOutputStream());

        stream.writeBytes("POST " + path + " HTTP/1.0\r\n");
        stream.writeBytes("User-Agent: AirPlay/320.20\r\n");
        stream.writeBytes("Connection: keep-alive\r\n");
        return stream;
    }

    /**
     * Joins lines with their terminators dropped; on an IOException it returns whatever was read
     * before the failure.
     */
    private static String readStream(InputStream stream) {

        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }


}
