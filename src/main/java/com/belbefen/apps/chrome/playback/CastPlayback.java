/*
 * Plays media on whatever route is selected in the MediaRouter by sending it the standard media
 * control intents, then rebuilds local state from the bundles the route sends back. Every request
 * shares routerCallback. Both its result and its error path go to updatePlaybackState, which
 * adopts the reported media id and duration through updateMetadata, stores the reported position
 * and state, and notifies the PlaybackCallback. Position is kept as a base value plus the
 * elapsed-realtime instant it was taken, so the current position is projected forward only while a
 * remote route is playing. getUrl keeps a web URL from the metadata as it is, and otherwise builds
 * an address on this device at port 8089.
 */
package com.belbefen.apps.chrome.playback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.belbefen.apps.chrome.model.HistoryProvider;
import com.belbefen.apps.chrome.providers.MediaBrowseProvider;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.DlnaHttpServer;
import com.belbefen.apps.chrome.utils.LocalAddressResolver;
import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaUtils;

import java.util.ArrayList;
import java.util.UUID;

public class CastPlayback implements Playback {
    private final Context context;
    private final MediaBrowseProvider mediaProvider;
    private static final String MIME_TYPE = "audio/mpeg";
    /**
     * Last positive duration found in route metadata; only updateMetadata assigns it.
     */
    private long remoteDuration;
    private PlaybackCallback callback;
    private MediaSessionCompat mediaSession;

    /**
     * Position snapshot and the SystemClock.elapsedRealtime() instant it was taken, always written
     * together by setPosition; volatile so that readers on other threads see the latest write.
     */
    private volatile int position;
    private volatile long positionTime;
    /**
     * Id of the current item; playMedia, setMediaId and updateMetadata replace it, the last one
     * when the route reports a different id.
     */
    private volatile String mediaId;
    private DlnaHttpServer httpServer;
    private MediaRouter mediaRouter;
    /**
     * Holds a PlaybackStateCompat state constant, set through setPlayerState or from a route
     * status bundle.
     */
    private int playerState;
    private static final String TAG = Logger.tagFor(CastPlayback.class);

    public CastPlayback(Context context, MediaBrowseProvider mediaProvider, DlnaHttpServer httpServer) {
        this.mediaProvider = mediaProvider;
        // Keeps the application context, so an Activity passed in is not retained by this object.
        this.context = context.getApplicationContext();
        this.httpServer = httpServer;
        mediaRouter = MediaRouter.getInstance(this.context);
    }

    @Override
    public void requestStatus() {
        Intent status = new Intent("android.media.intent.action.GET_STATUS");
        // The reply comes back asynchronously through routerCallback; nothing here changes local
        // state.
        mediaRouter.getSelectedRoute().sendControlRequest(status, routerCallback);
    }

    @Override
    public void stop(boolean notifyListeners) {
        Intent intent = new Intent("android.media.intent.action.STOP");
        mediaRouter.getSelectedRoute().sendControlRequest(intent, routerCallback);
    }

    @Override
    public void setPlayerState(int state) {
        playerState = state;
    }



    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getCurrentPosition() {
        // Projects the position forward only while a remote route is playing. For example, 10000
        // stored 2500 ms ago gives 12500. When paused, stopped or local, the stored value is
        // returned as it is.
        return isPlaying() ? position + (int) (SystemClock.elapsedRealtime() - positionTime) : position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
        // Restamping the base time makes getCurrentPosition count forward from this new value.
        positionTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void updatePosition() {
        // Folds elapsed play time into the stored value and restarts the clock, so the same
        // interval is never counted twice.
        setPosition(getCurrentPosition());
    }

    @Override
    public void playQueueItem(MediaSessionCompat.QueueItem queueItem) {
        // Any exception from the lookup, the history save or the route request is logged and
        // passed to the callback as an error message; it never propagates to the caller.
        try {
            playMedia(queueItem.getDescription().getMediaId(), true);
        } catch (Exception e) {
            Crashlytics.logException(e);
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void pause() {
        try {
            Intent pause = new Intent("android.media.intent.action.PAUSE");
            mediaRouter.getSelectedRoute().sendControlRequest(pause, routerCallback);
        } catch (Exception e) {
            Crashlytics.logException(e);
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void seekTo(int position) {
        Intent seek = new Intent("android.media.intent.action.SEEK");
        // The position is boxed as a Long, so the extra is stored as a long and not as an int.
        seek.putExtra("DEFAULT_DATA", Long.valueOf(position));
        mediaRouter.getSelectedRoute().sendControlRequest(seek, routerCallback);
    }

    @Override
    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public String getCurrentMediaId() {
        return mediaId;
    }

    @Override
    public void resume() {
        Intent resume = new Intent("android.media.intent.action.RESUME");
        mediaRouter.getSelectedRoute().sendControlRequest(resume, routerCallback);
    }

    @Override
    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isRemote() {
        // Any selected route other than the device's default counts as remote.
        return !mediaRouter.getSelectedRoute().isDefault();
    }

    @Override
    public boolean isPlaying() {
        // Local playback never reports playing here, whatever playerState holds.
        return isRemote() && playerState == PlaybackStateCompat.STATE_PLAYING;
    }

    @Override
    public int getPlayerState() {
        return playerState;
    }

    private void playMedia(String mediaId, boolean autoPlay) {
        // An id the provider cannot resolve does nothing: no request is sent and no state changes.
        MediaMetadataCompat mediaMetaData = mediaProvider.findMetadata(mediaId);
        if (mediaMetaData != null) {
            // Only a different id resets the position to 0; playing the current id again keeps the
            // stored position.
            if (!TextUtils.equals(mediaId, this.mediaId)) {
                this.mediaId = mediaId;
                position = 0;
            }
            // The history save happens before the route is checked, so a play on the default route
            // is also recorded.
            MediaUtils.saveMetadata(context, HistoryProvider.CONTENT_URI, mediaMetaData.getBundle());
            Intent play = new Intent("android.media.intent.action.PLAY");
            if (httpServer != null) httpServer.setMetadata(mediaMetaData);
            play.putExtra("DEFAULT_DATA", mediaMetaData);
            // On the default route no request is sent; only the title is shown in a toast.
            if (MediaRouter.getInstance(context)
                    .getSelectedRoute()
                    .isDefault()) {
                Toast.makeText(context, mediaMetaData.getDescription()
                        .getTitle(), Toast.LENGTH_SHORT)
                        .show();

            } else {
                mediaRouter.getSelectedRoute().sendControlRequest(play, routerCallback);
            }

        }
    }

    /**
     * Shared by every control request. Errors and results go through the same path because both
     * may carry a status bundle, and updatePlaybackState ignores a null one.
     */
    MediaRouter.ControlRequestCallback routerCallback = new MediaRouter.ControlRequestCallback() {
        @Override
        public void onError(String controlCategory, Bundle data) {
            updatePlaybackState(data);
        }

        @Override
        public void onResult(Bundle data) {
            updatePlaybackState(data);
        }
    };


    private MediaInfo buildMediaInfo(MediaMetadataCompat metadata, boolean isImageContent) {
        String mimeType = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
        String uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
        com.google.android.gms.cast.MediaMetadata movieMetadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
        // The MIME type is read from the display-subtitle key and matched by substring. For
        // example, "audio/mpeg" selects MEDIA_TYPE_MUSIC_TRACK, while a type containing none of
        // the three words stays a movie.
        if (mimeType.contains("image")) {
            movieMetadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_PHOTO);
        } else if (mimeType.contains("video")) {
            movieMetadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
        } else if (mimeType.contains("audio")) {
            movieMetadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        }
        movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        if (!TextUtils.isEmpty(artUri)) {
            if (isImageContent) {
                movieMetadata.addImage(new WebImage(Uri.parse(getUrl(metadata, MusicService.ContentType.ART))));
            } else {
                movieMetadata.addImage(new WebImage(Uri.parse(getUrl(metadata, MusicService.ContentType.ART))));
            }
        }

        ArrayList<TextTrackStyle> textTrackStyles = new ArrayList<>();
        TextTrackStyle textTrackStyle = TextTrackStyle.fromSystemSettings(context);
        textTrackStyle.setForegroundColor(Color.WHITE);
        textTrackStyle.setBackgroundColor(Color.TRANSPARENT);

        // The content URL comes from getUrl with MEDIA, so a URI that is not a web URL becomes an
        // address on this device's local server.
        return new MediaInfo.Builder(getUrl(metadata, MusicService.ContentType.MEDIA))
                .setContentType(mimeType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .build();
    }

    private String getUrl(MediaMetadataCompat metadata, MusicService.ContentType contentType) {
        String url = "";
        try {
            if (contentType.equals(MusicService.ContentType.ART)) {
                url = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
                if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
                    return url;
                }
                // Art that is not a web URL gets a local address only for audio items; for other
                // items url keeps the art URI from the metadata.
                if (MediaUtils.metadataSubtitle(metadata).contains("audio")) {
                    url = "http://" + LocalAddressResolver.getIpAddress(context) + ":8089/" + "artUri" + "/" + UUID.randomUUID().toString()
                            + ".png";
                }
            } else if (contentType.equals(MusicService.ContentType.MEDIA)) {
                if (Patterns.WEB_URL.matcher(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)).matches()) {
                    url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                    return url;
                }
                url = "http://" + LocalAddressResolver.getIpAddress(context) + ":8089/" + "content" + "/" + UUID.randomUUID().toString();

            } else if (contentType.equals(MusicService.ContentType.SUBTITLE)) {
                url = "http://" + LocalAddressResolver.getIpAddress(context) + ":8089/" + "subtitle" + "/" + "subtitle.vtt";
            } else {
                return url;
            }
            // Removes every space from the chosen URL, including any in a URI taken from the
            // metadata.
            url = url.replaceAll(" ", "");
            Log.e("url", url);

        } catch (Exception e) {
            // On any failure, such as a missing URI, the exception is logged and whatever url held
            // at that point is returned.
            Crashlytics.logException(e);
        }
        return url;
    }

    /**
     * A new media id is reported to the callback once. A non-image item whose local metadata for
     * the current id has duration 0 adopts a positive remote duration, writes it into the
     * playing item's metadata and notifies again. Any other positive duration is only recorded.
     * Exceptions are swallowed, so a failure partway keeps whatever was already assigned.
     */
    private void updateMetadata(Bundle metadata) {
        try {
            // A status bundle without MEDIA_OBJECT leaves the id, the duration and the position
            // untouched.
            MediaMetadataCompat mediaMetadata = metadata.getParcelable("MEDIA_OBJECT");
            if (mediaMetadata != null) {
                String updatedMediaId = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!TextUtils.equals(this.mediaId, updatedMediaId)) {
                    this.mediaId = updatedMediaId;
                    if (callback != null) {
                        callback.onMetadataChanged(updatedMediaId);
                    }

                }
                // The provider is queried with the id just adopted. For example, a local duration
                // of 0 and a remote one of 215000 write 215000 into the provider's copy and
                // trigger a second onMetadataChanged.
                if (!MediaUtils.metadataSubtitle(mediaMetadata).contains("image")
                        && mediaProvider.findMetadata(mediaId).getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0
                        && mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                    remoteDuration = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    Log.e("babudu", remoteDuration + "");
                    mediaProvider.updateMetadata(new MediaMetadataCompat.Builder(mediaProvider.findMetadata(mediaId)).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, remoteDuration).build());
                    if (callback != null) {
                        callback.onMetadataChanged(updatedMediaId);
                    }

                } else if (mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                    remoteDuration = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                }


                // Folds elapsed time into the position; updatePlaybackState then overwrites it
                // with the route's reported value.
                updatePosition();
            }
        } catch (Exception e) {
            // ignored
        }

    }

    /*
     *
     * Called from the route control callback with the status bundle of the player.
     *
     * @param bundle The status data sent by the route.
     *
     */
    private void updatePlaybackState(Bundle bundle) {
        if (bundle != null) {
            PlaybackStateCompat newPlaybackState = bundle.getParcelable("PLAYER_PLAYBACK_STATE");
            if (newPlaybackState != null) {
                // Metadata is applied before position and state, so the callbacks fired below
                // already see the media id the route reported.
                updateMetadata(bundle);
                // The route's long position is narrowed to int and restamped with the current
                // elapsed time.
                setPosition((int) newPlaybackState.getPosition());
                // Any state outside these four still updates metadata and position, but leaves
                // playerState and the listeners alone.
                switch (newPlaybackState.getState()) {
                    case PlaybackStateCompat.STATE_PAUSED:
                        playerState = PlaybackStateCompat.STATE_PAUSED;
                        if (callback != null) {
                            callback.onPlaybackStatusChanged(playerState);
                        }
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        playerState = PlaybackStateCompat.STATE_PLAYING;
                        if (callback != null) {
                            callback.onPlaybackStatusChanged(playerState);
                        }
                        break;
                    case PlaybackStateCompat.STATE_STOPPED:
                        playerState = PlaybackStateCompat.STATE_STOPPED;
                        // Error code -100 is reported as onPlaybackStopped(true); any other code
                        // gives false.
                        if (newPlaybackState.getErrorCode() == -100 && callback != null) {
                            callback.onPlaybackStopped(true);
                        } else if (callback != null) {
                            callback.onPlaybackStopped(false);
                        }
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                        playerState = PlaybackStateCompat.STATE_BUFFERING;
                        if (callback != null) {
                            callback.onPlaybackStatusChanged(playerState);
                        }
                        break;
                }
            }

        }
    }

    /**
     * Logs status and metadata updates; the other events do nothing.
     */
    private class RemoteListener implements RemoteMediaClient.Listener {
        @Override
        public void onStatusUpdated() {
            Logger.debug(TAG, "RemoteMediaClient.onStatusUpdated");

        }

        @Override
        public void onMetadataUpdated() {
            Logger.debug(TAG, "RemoteMediaClient.onMetadataUpdated");

        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }
}
