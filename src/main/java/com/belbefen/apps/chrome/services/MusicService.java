package com.belbefen.apps.chrome.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.playback.CastPlayback;
import com.belbefen.apps.chrome.playback.MediaNotificationManager;
import com.belbefen.apps.chrome.utils.PlaybackStatusListener;
import com.belbefen.apps.chrome.playback.QueueManager;
import com.belbefen.apps.chrome.providers.MediaBrowseProvider;
import com.belbefen.apps.chrome.utils.DlnaHttpServer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Owns the media session, the local HTTP server handed to CastPlayback, and a router callback for
 * ALLSCREEN routes. Once playback is not running, it stops itself after STOP_DELAY_MS.
 */
public class MusicService extends MediaBrowserServiceCompat implements PlaybackStatusListener.Callback {
    /**
     * 30 000 ms, so the service idles 30 seconds before the stop check runs.
     */
    private static final int STOP_DELAY_MS = 30000;
    private static final String LOG_TAG = MusicService.class.getSimpleName();
    public static final String CAST_NAME = "com.example.android.uamp.CAST_NAME";
    public static final String ACTION_CMD = "com.example.android.uamp.ACTION_CMD";
    public static final String EXTRA_CMD_NAME = "CMD_NAME";
    public static final String COMMAND_PAUSE = "CMD_PAUSE";
    public static final String COMMAND_STOP_CASTING = "CMD_STOP_CASTING";
    public static final String SUBTITLE_TRACK_ACTION = "ACTION_SUBTITLE_TRACK";
    private DlnaHttpServer castHelper;
    private BroadcastReceiver receiver;
    private MediaRouteSelector routeSelector;
    private PlaybackStatusListener playbackManager;
    private boolean sessionStarted;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    private SessionManager sessionManager;
    private final DelayedStopHandler delayedStopHandler = new DelayedStopHandler(this);
    private AudioManager audioManager;
    private MediaBrowseProvider mediaProvider;
    private SharedPreferences preferences;
    private Bundle extras;

    private MediaRouter mediaRouter;

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaProvider = new MediaBrowseProvider(this);

        // These callbacks reach mediaSession and playbackManager through the outer instance. Both
        // are assigned further down in onCreate.
        QueueManager queueManager = new QueueManager(mediaProvider, this, new QueueManager.QueueCallback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // Any failure while setting metadata is swallowed, so it never reaches the queue
                // manager.
                try {
                    MusicService.this.mediaSession.setMetadata(metadata);
                } catch (Exception e) {

                }
            }

            @Override
            public void onMetadataError() {
                MusicService.this.playbackManager.showError(MusicService.this.getString(R.string.error_no_metadata));
            }


            @Override
            public void onPlayerStateChanged(int state) {
                MusicService.this.playbackManager.refresh();
            }

            @Override
            public void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue) {
                MusicService.this.mediaSession.setQueue(queue);
                if(!TextUtils.isEmpty(title)) {
                    MusicService.this.mediaSession.setQueueTitle(title);
                }
            }
        });

        // If the server fails to start, the error is only logged. castHelper stays null if the
        // constructor throws, and it is passed to CastPlayback either way.
        try {
            castHelper = new DlnaHttpServer(getApplicationContext());
            castHelper.start();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        CastPlayback castPlayback = new CastPlayback(this, mediaProvider, castHelper);

        playbackManager = new PlaybackStatusListener(this, this, queueManager, castPlayback);


        ComponentName componentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // Media button events are delivered through MediaButtonReceiver's component.
        mediaSession = new MediaSessionCompat(this, MusicService.class.getSimpleName(), componentName, null);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(playbackManager.getCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);


        Context context = getApplicationContext();
        Intent intent = new Intent(context, FullScreenPlayerActivity.class);
        // A fixed request code with FLAG_UPDATE_CURRENT updates the same PendingIntent instead of
        // creating another.
        PendingIntent pi = PendingIntent.getActivity(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);


        playbackManager.setSession(mediaSession);
        playbackManager.showError(null);


        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            Crashlytics.logException(e);
            // Without a notification manager the service cannot run in the foreground, so creation
            // is aborted.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        // Listens only for routes in the ALLSCREEN category published by the route provider
        // services.
        routeSelector = builder.addControlCategory("com.belbefen.cast.category.ALLSCREEN").build();
        mediaRouter.addCallback(routeSelector, routeCallback, 1);
        mediaRouter.setMediaSessionCompat(mediaSession);


    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent skips command handling, but the idle stop timer is still re-armed below.
        if (startIntent != null) {
            String action = startIntent.getAction();
            String command = startIntent.getStringExtra(EXTRA_CMD_NAME);

            if (ACTION_CMD.equals(action)) {
                if (COMMAND_PAUSE.equals(command)) {
                    playbackManager.pause();
                } else if (COMMAND_STOP_CASTING.equals(command)) {
                    playbackManager.release(null);
                    mediaRouter.unselect(2);
                }
            }else if (SUBTITLE_TRACK_ACTION.equals(action)) {
                String uri = startIntent.getStringExtra("DEFAULT_DATA");
                MediaMetadataCompat mcompat = mediaSession.getController().getMetadata();
                int frontSubtitle = startIntent.getIntExtra("SUBTITLE_AVAILABLE", -1);

                // When the subtitle extra is 0 and a uri is given, the uri is stored under
                // METADATA_KEY_COMPILATION on the current item and that item is replayed by media
                // id; with no item loaded nothing is done. A missing extra defaults to -1, so the
                // action is forwarded to the selected route as a control request instead.
                if (frontSubtitle == 0 && !TextUtils.isEmpty(uri)) {
                    if (mcompat != null) {
                        MediaMetadataCompat toplay = new MediaMetadataCompat.Builder(mcompat).putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, uri).build();
                        mediaProvider.updateMetadata(toplay);
                        mediaSession.getController().getTransportControls().playFromMediaId(mcompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), null);
                    }
                }else {
                    Intent intent = new Intent(action).putExtras(startIntent);

                    mediaRouter.getSelectedRoute().sendControlRequest(intent, new MediaRouter.ControlRequestCallback() { });
                }

            } else if ("android.media.intent.action.GET_STATUS".equals(action)) {
                mediaSession.getController().getTransportControls().sendCustomAction(action, null);
            } else if ("FromIntent".equals(action)) {
                MediaMetadataCompat md = startIntent.getParcelableExtra("DEFAULT_DATA");
                mediaProvider.setPendingMetadata(md);
            }
            else {
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }

        // Every start command restarts the idle timer. The service is stopped 30 seconds after the
        // last command unless it is playing.
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        mediaRouter.unselect(2);
        // Removing the task from recents ends the service.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        playbackManager.release(null);
        notificationManager.stopForeground();
        delayedStopHandler.removeCallbacksAndMessages(null);
        mediaRouter.removeCallback(routeCallback);
        mediaSession.release();
        if (castHelper != null) castHelper.stop();
        castHelper = null;
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Only clients with this app's package name get a root. Others get null, and their
        // connection is refused.
        if(clientPackageName.equals(getPackageName())) {
            return new BrowserRoot("", null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result, @NonNull Bundle options) {
        mediaProvider.loadChildren(parentId, result, options);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Reuses the three-argument variant with the hints of the current connection.
        onLoadChildren(parentId, result, getBrowserRootHints());

    }

    @Override
    public void onSearch(@NonNull String parentId, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Search is served by the file listing, with the search extras as its options.
        mediaProvider.loadFileChildren(parentId, result, extras);
    }

    @Override
    public void onLoadItem(String itemId, @NonNull Result<MediaBrowserCompat.MediaItem> result) {
        mediaProvider.loadItem(itemId, result);
    }

    @Override
    public void onPlaybackStart() {
        // When this value is 0 the session plays on the local STREAM_MUSIC. Otherwise volume keys
        // go to the selected route through RemoteVolumeProvider.
        if(mediaRouter.getSelectedRoute().getPlaybackType() == 0) {
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        } else {
            mediaSession.setPlaybackToRemote(new RemoteVolumeProvider(mediaRouter.getSelectedRoute()));
        }
        mediaSession.setActive(true);
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Cancels any pending idle stop while playing.
        delayedStopHandler.removeCallbacksAndMessages(null);

        // The service needs to continue running even after the bound client (usually a
        // MediaController) disconnects, otherwise the music playback will stop.
        // Calling startService(Intent) will keep the service running until it is explicitly killed.
        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        // On Android 8.0 and later, startForegroundService must be followed soon by
        // startForeground. In this class, that happens only in onNotificationRequired.
        ContextCompat.startForegroundService(getApplicationContext(), intent);
    }

    /**
     * Called when we stop playing music.
     */
    @Override
    public void onPlaybackStop() {
        // Reset the delayed stop handler, so after STOP_DELAY_MS it will be executed again,
        // potentially stopping the service.

        mediaSession.setActive(false);
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
        audioManager.abandonAudioFocus(audioFocusListener);

        // true also removes the playback notification.
        stopForeground(true);
    }


    @Override
    public void onNotificationRequired() {
        notificationManager.startForeground();
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat newState) {
        mediaSession.setPlaybackState(newState);
    }

    private void resetPlayback() {
    }

    private void clearPlayback() {
    }

    /**
     * Focus loss pauses playback only when INCOMING_CALL_PAUSE is enabled, which defaults to off.
     * Regaining focus and ducking are ignored, so playback never resumes on its own.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if(preferences.getBoolean("INCOMING_CALL_PAUSE", false)) {
                        mediaSession.getController().getTransportControls().pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    if (preferences.getBoolean("INCOMING_CALL_PAUSE", false)) {
                        mediaSession.getController().getTransportControls().pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            extras = new Bundle();
            extras.putString(CAST_NAME, route.getName());
            mediaSession.setExtras(extras);
        }
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Leaving a route clears the displayed item and runs the normal stop path, including
            // the idle timer.
            mediaSession.setMetadata(null);
            onPlaybackStop();
        }
    };

    /**
     * Routes session volume keys to the media route. Maximum and current volume are read from the
     * route once, at construction.
     */
    public class RemoteVolumeProvider extends VolumeProviderCompat {
        MediaRouter.RouteInfo route;

        public RemoteVolumeProvider(MediaRouter.RouteInfo route) {
            super(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, route.getVolumeMax(), route.getVolume());
            this.route = route;

        }

        @Override
        public void onSetVolumeTo(int volume) {
            route.requestSetVolume(volume);
            // The session's reported volume is updated without waiting for the route. Relative
            // adjustments do not update it.
            setCurrentVolume(volume);
        }

        @Override
        public void onAdjustVolume(int direction) {
            route.requestUpdateVolume(direction);
        }
    }

    /**
     * The weak reference stops a pending delayed message from keeping a destroyed service alive.
     */
    private static class DelayedStopHandler extends Handler {
        private final WeakReference<MusicService> serviceRef;

        private DelayedStopHandler(MusicService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicService service = serviceRef.get();
            // The service stops only when a playback exists and is not playing. With no playback
            // object it keeps running.
            if (service != null && service.playbackManager.getPlayback() != null) {
                if (!service.playbackManager.getPlayback().isPlaying()) {
                    service.stopSelf();
                }
            }
        }
    }

    public enum ContentType{ ART, MEDIA, SUBTITLE}

}
