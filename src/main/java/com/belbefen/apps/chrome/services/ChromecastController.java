/*
 * Drives a Cast receiver as one playback route. When the route is selected it connects a
 * GoogleApiClient and launches the receiver application. It then loads media described by
 * MediaMetadataCompat extras and forwards transport, subtitle and volume commands to a
 * RemoteMediaPlayer. Most commands check the connection, send an asynchronous Cast request and
 * answer the router's ControlRequestCallback from its result, usually by chaining into getStatus.
 * Both getStatus and the player's status listener feed updateState, which writes duration,
 * position and the playback state into the inherited fields and builder. Commands only work after
 * onSelect has built the client, and onRelease tears the session down in stages.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChromecastController extends PlaybackRouteController {

    final String logTag = "Chromecast";
    private GoogleApiClient apiClient;
    private MediaRouter.RouteInfo routeInfo;
    /**
     * Last volume set through onSetVolume, on a 0 to 10 scale that is divided by 10 for the Cast
     * API.
     */
    private int volume;
    /**
     * Status pushes from the receiver are written into the playback state as they arrive, not only
     * after an explicit getStatus.
     */
    private RemoteMediaPlayer.OnStatusUpdatedListener statusListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            if (mediaPlayer != null) {
                updateState(mediaPlayer.getMediaStatus());
            }
        }
    };

    /**
     * Copies the receiver's status into the inherited duration, position and stateBuilder, and is
     * shared by the status listener and getStatus. When currentMedia's subtitle contains "image",
     * the state is set to playing at position 0 with speed 1, and duration and position keep their
     * old values. A player state outside the four mapped cases leaves the builder's state as it
     * was.
     */
    private void updateState(MediaStatus mediaStatus) {

        if (mediaStatus == null || stateBuilder == null) return;

        String subtitle = MediaUtils.metadataSubtitle(currentMedia);

        if (subtitle.contains("image")) {
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1);
        } else {
            // getApproximateStreamPosition estimates the position from the last status plus
            // elapsed time. The stored position is used by the state set below and later by stop.
            duration = mediaPlayer.getStreamDuration();
            position = mediaPlayer.getApproximateStreamPosition();

            switch (mediaStatus.getPlayerState()) {
                // Only playing gets speed 1. Buffering, paused and idle all report speed 0, and
                // idle is reported as stopped.
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, position, 0);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1);
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0);
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0);
                    break;
            }
        }

        Log.e("devstate", "-- " + stateBuilder.build().toString());
    }

    /**
     * One player per controller, created in the constructor with the status listener attached and
     * reused for every load. It gets receiver messages only after play registers it on the
     * client's media channel.
     */
    private RemoteMediaPlayer mediaPlayer;

    /**
     * Does not connect; the route is kept so that connectAndLaunch can read the cast device from
     * its extras.
     */
    public ChromecastController(Context context, MediaRouter.RouteInfo mRouteInfo) {
        super(context);
        routeInfo = mRouteInfo;
        mediaPlayer = new RemoteMediaPlayer();
        mediaPlayer.setOnStatusUpdatedListener(statusListener);
    }

    @Override
    public void onSelect() {
        super.onSelect();
        // Connects with no intent, so the receiver app is launched but nothing is loaded until
        // play is called.
        connectAndLaunch(null, null);
    }

    /**
     * False before onSelect, while the client is still connecting, and after onRelease drops the
     * client.
     */
    private boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    @Override
    public void onRelease() {
        // The release steps run in a fixed order: stop playback, then stop the receiver app, then
        // disconnect and drop the client. Each step starts only from the previous step's callback.
        // A client that is still connecting is disconnected and dropped at once.
        if (isConnected()) {
            stop(null, new MediaRouter.ControlRequestCallback() {
                @Override
                public void onResult(Bundle data) {

                    /**
                     * remove cast routeInfo
                     */
                    routeInfo = null;

                    // Checked again because the connection may have dropped while stop was
                    // pending, and stopping the receiver app needs a connected client.
                    if (isConnected()) {
                        Cast.CastApi.stopApplication(apiClient).setResultCallback(
                                new ResultCallback() {
                                    @Override
                                    public void onResult(@NonNull Result result) {
                                        handleStopResult((Status) result);
                                    }

                                    // Ignores the returned status, so a failed stopApplication
                                    // still disconnects and clears the client.
                                    public void handleStopResult(@NonNull Status result) {
                                        apiClient.disconnect();
                                        apiClient = null;
                                    }
                                }
                        );
                    }
                }
            });
        } else if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }

        Log.v(logTag, "onRelease");
        // Runs straight away. In the connected case the teardown above carries on later in
        // callbacks, after this returns.
        super.onRelease();
    }

    /**
     * Builds a new client for the route's cast device and starts connecting. Once connected, it
     * launches the receiver app and, if an intent was given, plays it with the callback. routeInfo
     * must be non-null here, and onRelease sets it to null once stop completes.
     */
    private void connectAndLaunch(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        CastDevice castDevice = CastDevice.getFromBundle(routeInfo.getExtras());
        Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(castDevice, new Cast.Listener());
        // create GoogleApiClient
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle hint) {
                        Log.e("devtag", "23");
                        // Launching waits for onConnected because the Cast API needs a connected
                        // client. apiClient is read from the field, so this uses the client built
                        // below.
                        Cast.CastApi.launchApplication(apiClient, "YOUR_CAST_APP_ID")
                                .setResultCallback(
                                        new ResultCallback() {
                                            @Override
                                            public void onResult(@NonNull Result result) {
                                                handleLaunchResult((Cast.ApplicationConnectionResult) result);
                                            }

                                            public void handleLaunchResult(@NonNull Cast.ApplicationConnectionResult result) {
                                                Status status = result.getStatus();

                                                Log.e("devtag", "24");
                                                // If the launch fails, or no intent was passed (as
                                                // from onSelect), nothing is played and the callback
                                                // is not answered.
                                                if (status.isSuccess() && intent != null) {
                                                    Log.e("devtag", "25");

                                                    play(intent, callback);
                                                }
                                            }
                                        });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .build();

        apiClient.connect();

    }

    @Override
    public void play(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected()) {
            Log.e("devtag", "21");
            try {
                MediaMetadataCompat media = intent.getParcelableExtra("DEFAULT_DATA");
                final String subtitle = media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                String artUri = resolveUrl(media, MusicService.ContentType.ART);
                // Movie is the fallback when the subtitle names none of image, video or audio.
                MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                if (TextUtils.isEmpty(subtitle)) {
                    callback.onResult(buildStatusBundle(-100L));
                    return;
                }

                // Checked in order by substring: "image/png" gives a photo, "video/mp4" a movie,
                // "audio/mpeg" a music track.
                if (subtitle.contains("image")) {
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
                } else if (subtitle.contains("video")) {
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                } else if (subtitle.contains("audio")) {
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                }

                String title = media.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                metadata.putString(MediaMetadata.KEY_TITLE, title);

                // Artwork is optional; an empty or null art URL adds no image.
                if (!TextUtils.isEmpty(artUri)) {
                    metadata.addImage(new WebImage(Uri.parse(artUri)));
                }

                List<MediaTrack> tracks = new ArrayList<>();
                // Id 0 is the track id that toggleSubtitles activates, so the two must match.
                final long trackId = 0;
                // Starts from the device's caption settings, then forces white text on a
                // transparent background.
                TextTrackStyle textTrackStyle = TextTrackStyle.fromSystemSettings(context);
                textTrackStyle.setForegroundColor(Color.WHITE);
                textTrackStyle.setBackgroundColor(Color.TRANSPARENT);
                final String subtitleUrl = resolveUrl(currentMedia, MusicService.ContentType.SUBTITLE);

                // A subtitle track is added only when this URL is non-empty. With no URL, no
                // tracks are set on the MediaInfo.
                if (!TextUtils.isEmpty(subtitleUrl)) {
                    tracks.add(new MediaTrack.Builder(trackId, MediaTrack.TYPE_TEXT)
                            .setName("English")
                            .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                            .setContentId(subtitleUrl)
                            .setLanguage(Locale.getDefault())
                            .build());

                }

                MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder
                        (resolveUrl(media, MusicService.ContentType.MEDIA))
                        .setContentType(subtitle)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metadata)
                        .setTextTrackStyle(textTrackStyle);
                if (tracks.size() > 0) {
                    mediaInfoBuilder.setMediaTracks(tracks);
                }
                // Registers mediaPlayer for messages on its namespace so receiver replies and
                // status pushes reach it and its listener. Doing this on every play keeps it in
                // place after connectAndLaunch builds a new client.
                Cast.CastApi.setMessageReceivedCallbacks(apiClient, mediaPlayer.getNamespace(), mediaPlayer);
                // Autoplay is on. On success the callback is answered through getStatus and
                // status polling starts. On failure polling stops and -100 is reported.
                mediaPlayer.load(apiClient, mediaInfoBuilder.build(), true).setResultCallback(
                        new ResultCallback() {
                            @Override
                            public void onResult(Result result) {
                                handleLoadResult((RemoteMediaPlayer.MediaChannelResult) result);
                            }

                            public void handleLoadResult(RemoteMediaPlayer.MediaChannelResult result) {
                                Status status = result.getStatus();
                                if (status.isSuccess()) {
                                    // toggleSubtitles flips the current setting, so this turns the
                                    // track on only while subtitleTrack is -1.
                                    if (!TextUtils.isEmpty(subtitleUrl)) {
                                        toggleSubtitles();
                                    }
                                    getStatus(null, callback);
                                    startStatusTimer();
                                } else {
                                    stopStatusTimer();
                                    callback.onResult(buildStatusBundle(-100L));
                                }
                            }
                        }

                );
            } catch (Exception e) {
                // Catches any failure while building the request, such as a missing "DEFAULT_DATA"
                // extra that leaves media null, and answers with the -100 bundle.
                Crashlytics.logException(e);
                callback.onResult(buildStatusBundle(-100L));
            }
        }

    }

    // Switches the subtitle track (id 0) on or off.
    private void toggleSubtitles() {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {

            // A subtitleTrack of -1 means off, and 0 means the track with id 0 is on. The field
            // changes only in the result callback, whatever the returned status. Without a
            // connection or a media status, nothing is sent.
            if (subtitleTrack==-1) {
                final long[] activeTracks = new long[]{
                        0
                };
                mediaPlayer.setActiveMediaTracks(apiClient, activeTracks)
                        .setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(@NonNull Result result) {
                                handleSubtitleResult((RemoteMediaPlayer.MediaChannelResult)result);
                            }

                            public void handleSubtitleResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                                subtitleTrack=0;
                                Log.e(logTag, "Subtitle enabled code:" + result.getStatus().toString());
                            }
                        });
            } else {
                mediaPlayer.setActiveMediaTracks(apiClient, new long[0])
                        .setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(@NonNull Result result) {
                                handleSubtitleResult((RemoteMediaPlayer.MediaChannelResult)result);
                            }

                            public void handleSubtitleResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                                subtitleTrack=-1;
                                Log.e(logTag, "Subtitle disabled code:" + result.getStatus().toString());
                            }
                        });
            }

        }
    }

    private void applySubtitleState() {

        if (subtitleTrack < 0 && mediaPlayer.getMediaStatus() != null) {
            mediaPlayer.setActiveMediaTracks(apiClient, new long[]{
                    0
            }).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    subtitleTrack = 0;
                    Log.e(logTag, "Subtitle enabled code:" + result.getStatus().toString());
                }
            });
        } else if (subtitleTrack == 0 && mediaPlayer.getMediaStatus() != null) {
            mediaPlayer.setActiveMediaTracks(apiClient, new long[0]).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    subtitleTrack = -1;
                    Log.e(logTag, "Subtitle diabled code:" + result.getStatus().toString());
                }
            });
        }
    }

    @Override
    protected void onPositionUpdate(long pos, long dur) {
    }

    @Override
    protected void loadSubtitle(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // Ignores the intent and never answers the callback; each call flips the subtitle track.
        toggleSubtitles();
    }

    /**
     * Does nothing and leaves the callback unanswered, as do endSession, enqueue and remove.
     */
    @Override
    public void getSessionStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {

    }

    @Override
    public void endSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    public void seek(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {
            long position = intent.getLongExtra("DEFAULT_DATA", 0);
            mediaPlayer.seek(apiClient, position, 0)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            handleSeekResult((RemoteMediaPlayer.MediaChannelResult) result);
                        }

                        public void handleSeekResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                            getStatus(null, callback);
                        }
                    });
        } else {
            // Without a connection or loaded media, the command is dropped and its callback never
            // answered. An existing client is told to connect, which does nothing if it is already
            // connected or connecting. fastForward, rewind, pause and resume do the same.
            if (apiClient != null) apiClient.connect();
        }
    }

    @Override
    public void fastForward(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {
            long duration = mediaPlayer.getStreamDuration();
            // The step is 1% of the duration, clamped to 10 to 30 seconds. A 5-minute stream
            // (300000 ms) steps 10000, a 20-minute one 12000, and an hour-long one 30000.
            long skip = duration / 100;
            if (skip < 10000L) {
                skip = 10000L;
            } else if (skip > 30000L) {
                skip = 30000L;
            }
            long position = mediaPlayer.getApproximateStreamPosition() + skip;
            mediaPlayer.seek(apiClient, position, 0)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            handleSeekResult((RemoteMediaPlayer.MediaChannelResult) result);
                        }

                        public void handleSeekResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                            getStatus(null, callback);
                        }
                    });
        } else {
            if (apiClient != null) apiClient.connect();
        }
    }

    @Override
    public void rewind(final Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {
            long duration = mediaPlayer.getStreamDuration();
            long skip = duration / 100;
            if (skip < 10000L) {
                skip = 10000L;
            } else if (skip > 30000L) {
                skip = 30000L;
            }
            // Uses the same step as fastForward, taken backwards from the approximate position.
            long position = mediaPlayer.getApproximateStreamPosition() - skip;
            mediaPlayer.seek(apiClient, position, 0)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            handleSeekResult((RemoteMediaPlayer.MediaChannelResult) result);
                        }

                        public void handleSeekResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                            getStatus(null, callback);
                        }
                    });
        } else {
            if (apiClient != null) apiClient.connect();
        }
    }

    @Override
    public void pause(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {
            // The callback is answered through getStatus whatever the pause result, so it carries
            // the receiver's fresh state.
            mediaPlayer.pause(apiClient)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            handlePauseResult((RemoteMediaPlayer.MediaChannelResult) result);
                        }

                        public void handlePauseResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                            getStatus(null, callback);
                        }
                    });
        } else {
            if (apiClient != null) apiClient.connect();
        }
    }

    @Override
    public void resume(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {
            mediaPlayer.play(apiClient)
                    .setResultCallback(
                            new ResultCallback() {
                                @Override
                                public void onResult(@NonNull Result result) {
                                    handleResumeResult((RemoteMediaPlayer.MediaChannelResult) result);
                                }

                                public void handleResumeResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                                    getStatus(null, callback);
                                }
                            });

        } else {
            if (apiClient != null) apiClient.connect();
        }
    }

    /**
     * The state is marked stopped and polling ends only on success, but the callback gets the -100
     * bundle either way. Connected without a media status, there is nothing to stop and the
     * callback gets the -100 bundle at once; without a connection nothing happens and the callback
     * is never called.
     */
    @Override
    public void stop(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer.getMediaStatus() != null) {
            mediaPlayer.stop(apiClient)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            handleStopResult((RemoteMediaPlayer.MediaChannelResult) result);
                        }

                        public void handleStopResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                            if (result.getStatus().isSuccess()) {
                                // position is the last value updateState stored, so the stopped
                                // state keeps the point where playback was.
                                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, position, 0.0f);
                                stopStatusTimer();
                            }
                            callback.onResult(buildStatusBundle(-100L));
                        }

                    });
        } else if (isConnected()) {
            callback.onResult(buildStatusBundle(-100L));
        }
    }

    @Override
    public void changeVolume(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        boolean isVolumeUp = intent.getBooleanExtra("DEFAULT_DATA", true);
        try {
            double currentVolume = Cast.CastApi.getVolume(apiClient);
            if (currentVolume >= 0.0 && currentVolume < 1.0) {
                if (isVolumeUp)
                    Cast.CastApi.setVolume(apiClient, Math.min(1.0, currentVolume + (0.1)));
            }

            if (currentVolume > 0.0 && currentVolume <= 1.0) {
                if (!isVolumeUp)
                    Cast.CastApi.setVolume(apiClient, Math.max(0.0, currentVolume - (0.1)));
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onSetVolume(int volume) {
        try {
            if (isConnected()) {
                Cast.CastApi.setVolume(apiClient, (double) volume / 10);
                this.volume = volume;
                sendVolumeChange(new Intent(context, ChromecastRouteProviderService.class), this.volume);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    public void onUpdateVolume(int direction) {
        try {
            if (isConnected()) {
                double currentVolume = Cast.CastApi.getVolume(apiClient);
                if (currentVolume < 1.0 && direction > 0)
                    currentVolume += 0.1;
                if (currentVolume > 0.0 && direction < 0)
                    currentVolume -= 0.1;
                volume = (int) (currentVolume * 10);
                onSetVolume(volume);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void enqueue(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    public void remove(Intent intent, MediaRouter.ControlRequestCallback callback) {
    }

    @Override
    public void getStatus(Intent intent, final MediaRouter.ControlRequestCallback callback) {
        if (isConnected() && mediaPlayer != null) {
            mediaPlayer.requestStatus(apiClient)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            handleStatusResult((RemoteMediaPlayer.MediaChannelResult) result);
                        }

                        public void handleStatusResult(@NonNull RemoteMediaPlayer.MediaChannelResult result) {
                            updateState(mediaPlayer.getMediaStatus());
                            Bundle data = buildStatusBundle(duration);

                            if (callback != null) {
                                callback.onResult(data);
                            }
                        }
                    });
        }
    }
}
