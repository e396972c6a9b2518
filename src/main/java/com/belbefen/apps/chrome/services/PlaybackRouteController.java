/*
 * Base route controller that turns media-router control intents into calls on abstract playback
 * methods, which a subclass implements for one kind of receiver. onSelect creates the shared
 * PlaybackStateCompat.Builder and, when the router holds a session token, a MediaControllerCompat;
 * subclass code then writes into stateBuilder. Subclasses store state in stateBuilder and in the
 * position, subtitle and media fields, and buildStatusBundle packs these into the bundle returned
 * through each ControlRequestCallback. A five-second status timer polls getStatus and pings the
 * media session until the state reaches stopped. resolveUrl maps metadata either to remote URLs or
 * to paths on a local server at port 8089.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.ControlRequestCallback;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.belbefen.apps.chrome.utils.IntervalTimer;
import com.belbefen.apps.chrome.utils.LocalAddressResolver;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ART_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_COMPILATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_URI;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER;

public abstract class PlaybackRouteController extends MediaRouteProvider.RouteController {

    protected final Context context;
    protected MediaControllerCompat controller;
    protected SharedPreferences preferences;
    protected PlaybackStateCompat.Builder stateBuilder;
    protected MediaMetadataCompat currentMedia;
    /**
     * Last reported playback position; a PLAY request sets it to -1 until the receiver reports
     * one.
     */
    protected long position;
    protected long duration;
    /**
     * subtitleTrack is -1 for none and travels in the status metadata's track-number key;
     * retryCount bounds reconnect attempts in subclasses.
     */
    protected int retryCount, subtitleTrack;
    /**
     * Owned by startStatusTimer and stopStatusTimer; a cancelled Timer cannot be rescheduled, so
     * each start creates a new one.
     */
    private Timer statusTimer;
    final String tag = getClass().getSimpleName();


    /**
     * Keeps the context for starting services and resolving the local address, and loads the app's
     * default preferences.
     */
    public PlaybackRouteController(Context context) {
        super();
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    @Override
    public void onSelect() {
        // The controller needs the app's media session, which the router has only once
        // MusicService has given it; stateBuilder is made either way.
        MediaSessionCompat.Token token = MediaRouter.getInstance(context.getApplicationContext()).getMediaSessionToken();
        stateBuilder = new PlaybackStateCompat.Builder();
        try {
            if (token != null) controller = new MediaControllerCompat(context, token);
        } catch (Exception e) {
            // A failed controller construction is only logged, leaving controller null while
            // stateBuilder is already set.
            Crashlytics.logException(e);
        }
    }

    /**
     * Dispatches on the intent action to the matching method and passes the callback through, so
     * that method answers the router; an unmatched action does nothing but the request is still
     * reported handled by returning true.
     */
    @Override
    public boolean onControlRequest(Intent intent, ControlRequestCallback callback) {
        Log.d(tag, ": Received control request " + intent);
        String action = intent.getAction();
        if (action.equals("android.media.intent.action.PLAY")) {
            // A new PLAY resets the subtitle track and position and stores the requested metadata
            // before play runs, so status bundles built during play describe the new item.
            subtitleTrack = -1;
            position = -1;
            currentMedia = intent.getParcelableExtra("DEFAULT_DATA");
            play(intent, callback);
        } else if (action.equals("android.media.intent.action.ENQUEUE")) {
            enqueue(intent, callback);
        } else if (action.equals("android.media.intent.action.REMOVE")) {
            remove(intent, callback);
        } else if (action.equals("android.media.intent.action.SEEK")) {
            seek(intent, callback);
        } else if (action.equals("android.media.intent.action.GET_STATUS")) {
            getStatus(intent, callback);
        } else if (action.equals("android.media.intent.action.PAUSE")) {
            pause(intent, callback);
        } else if (action.equals("android.media.intent.action.RESUME")) {
            resume(intent, callback);
        } else if (action.equals("android.media.intent.action.STOP")) {
            stop(intent, callback);
        } else if (action.equals("ACTION_CHANGE_VOLUME")) {
            changeVolume(intent, callback);
        } else if (action.equals("android.media.intent.action.START_SESSION")) {
            startSession(intent, callback);
        } else if (action.equals("android.media.intent.action.GET_SESSION_STATUS")) {
            getSessionStatus(intent, callback);
        } else if (action.equals("android.media.intent.action.END_SESSION")) {
            endSession(intent, callback);
        } else if (action.equals("ACTION_SUBTITLE_TRACK")) {
            loadSubtitle(intent, callback);
        }

        return true;
    }

    private void startSession(Intent intent, ControlRequestCallback callback) {
    }

    /**
     * The default does nothing; a subclass overrides it to handle subtitle-track requests.
     */
    protected void loadSubtitle(Intent intent, ControlRequestCallback callback) {
    }

    /**
     * Packs the current playback state and, when known, the media metadata into the bundle a
     * ControlRequestCallback receives. A newDuration of -100 marks the item finished through error
     * code -100, a positive value overwrites the metadata duration, and other values leave it
     * unchanged. Building the bundle also cancels the status timer once the state is none, error
     * or stopped, so polling ends when playback does.
     */
    protected Bundle buildStatusBundle(long newDuration) {
        Bundle bundle = new Bundle();
        // Without onSelect there is no builder yet, so a finished error state is reported.
        if (stateBuilder == null) {
            stateBuilder = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_ERROR, 0, 0)
                    .setErrorMessage(-100, "Finished");
        } else {
            if (newDuration == -100L) {
                stateBuilder.setErrorMessage(-100, "Finished");
            } else {
                // Any other duration clears an earlier finished error.
                stateBuilder.setErrorMessage(0, null);
            }
        }

        bundle.putParcelable("PLAYER_PLAYBACK_STATE", stateBuilder.build());

        if (currentMedia != null) {
            MediaMetadataCompat.Builder mediaObject = new MediaMetadataCompat.Builder(currentMedia);
            if (newDuration > 0) {
                mediaObject.putLong(METADATA_KEY_DURATION, newDuration);
            }
            // The subtitle track, -1 for none, rides in the track-number key.
            mediaObject.putLong(METADATA_KEY_TRACK_NUMBER, subtitleTrack);
            bundle.putParcelable("MEDIA_OBJECT", mediaObject.build());
        }

        int state = stateBuilder.build().getState();
        if (state == PlaybackStateCompat.STATE_NONE
                || state == PlaybackStateCompat.STATE_ERROR
                || state == PlaybackStateCompat.STATE_STOPPED) {
            stopStatusTimer();
        }
        return bundle;

    }


    /**
     * Reuses the caller's intent, rewriting its action and data, and hands it to a service through
     * startService.
     */
    protected void sendVolumeChange(Intent intent, int volume) {
        intent.setAction("ACTION_CHANGE_VOLUME");
        intent.putExtra("DEFAULT_DATA", volume);
        context.startService(intent);
    }

    /**
     * Stops any running timer first so that only one poll loop exists, then polls at once and
     * every 5000 ms; scheduling errors are swallowed.
     */
    void startStatusTimer() {
        try {
            stopStatusTimer();
            statusTimer = new Timer();
            statusTimer.scheduleAtFixedRate(new StatusTimerTask(), 0, 5 * 1000);
        } catch (Exception e) {

        }
    }

    void stopStatusTimer() {
        try {
            if (statusTimer != null) {
                statusTimer.cancel();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each tick refreshes status with no callback, sends a GET_STATUS custom action to the media
     * session so it pulls fresh state, and ends polling once stopped; getStatus may already have
     * stopped the timer through buildStatusBundle.
     */
    private class StatusTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                getStatus(null, null);
                if (controller != null) controller.getTransportControls().sendCustomAction("android.media.intent.action.GET_STATUS", null);
                if (stateBuilder.build().getState() == PlaybackStateCompat.STATE_STOPPED) {
                    stopStatusTimer();
                }
            } catch (Exception e) {

            }
        }

    }


    /**
     * Countdown over a media item that forwards each tick's remaining time and interval to
     * onPositionUpdate; it passes 1000 to IntervalTimer as the second argument.
     */
    protected class PlaybackCountdown extends IntervalTimer {

        public PlaybackCountdown(long millisInFuture) {
            super(millisInFuture, 1000L);
        }

        @Override
        public void onTick(long millisUntilFinished, long interval) {
            onPositionUpdate(millisUntilFinished, interval);
        }

        @Override
        public void onFinish() {
            // On finish it reports the full span with interval 0, then stops playback. It passes
            // an empty callback rather than null, because stop implementations call onResult on
            // it.
            onPositionUpdate(getMillisInFuture(), 0);
            stop(null, new ControlRequestCallback() { });
        }
    }

    /**
     * Chooses the URL a receiver should fetch for one part of the metadata. Web URLs already in
     * the metadata are returned unchanged. Otherwise art and media map to paths on this device's
     * server at port 8089, with a fresh random UUID on each call, so two calls for one item give
     * different URLs. Subtitles map to a fixed subtitle.vtt path only when the compilation key is
     * filled. An empty string means no URL, and an exception is logged and returns the value
     * reached so far.
     */
    protected String resolveUrl(MediaMetadataCompat metadata, MusicService.ContentType mediaField) {
        String url = "";
        try {
            if (mediaField.equals(MusicService.ContentType.ART)) {
                url = metadata.getString(METADATA_KEY_ART_URI);
                if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
                    return url;
                }
                String subTitle = MediaUtils.metadataSubtitle(metadata);
                // Local art is served only for audio items; other items get no art URL.
                if (!subTitle.contains("audio")) {
                    return "";
                }
                url = "http://" + LocalAddressResolver.getIpAddress(context) + ":8089/artUri/" + UUID.randomUUID().toString() + ".png";
            } else if (mediaField.equals(MusicService.ContentType.MEDIA)) {
                if (Patterns.WEB_URL.matcher(metadata.getString(METADATA_KEY_MEDIA_URI)).matches()) {
                    return metadata.getString(METADATA_KEY_MEDIA_URI);
                }
                url = "http://" + LocalAddressResolver.getIpAddress(context) + ":8089/content/" + UUID.randomUUID().toString();
            } else if (mediaField.equals(MusicService.ContentType.SUBTITLE)) {
                if (!TextUtils.isEmpty(metadata.getString(METADATA_KEY_COMPILATION))) {
                    url = "http://" + LocalAddressResolver.getIpAddress(context) + ":8089/subtitle/subtitle.vtt";
                }
            }

            if (!TextUtils.isEmpty(url)) {
                // Spaces are stripped from every built URL.
                url = url.replaceAll(" ", "");
                Log.e("url", url);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return url;
    }


    /**
     * Receives each PlaybackCountdown tick and its final report.
     */
    protected abstract void onPositionUpdate(long millisUntilFinished, long interval);

    protected abstract void play(Intent intent, ControlRequestCallback callback);

    protected abstract void enqueue(Intent intent, ControlRequestCallback callback);

    protected abstract void remove(Intent intent, ControlRequestCallback callback);

    protected abstract void seek(Intent intent, ControlRequestCallback callback);

    protected abstract void fastForward(Intent intent, ControlRequestCallback callback);

    protected abstract void rewind(Intent intent, ControlRequestCallback callback);

    protected abstract void getStatus(Intent intent, ControlRequestCallback callback);

    protected abstract void pause(Intent intent, ControlRequestCallback callback);

    protected abstract void resume(Intent intent, ControlRequestCallback callback);

    protected abstract void stop(Intent intent, ControlRequestCallback callback);

    protected abstract void changeVolume(Intent intent, ControlRequestCallback callback);

    protected abstract void getSessionStatus(Intent intent, ControlRequestCallback callback);

    protected abstract void endSession(Intent intent, ControlRequestCallback callback);

}
