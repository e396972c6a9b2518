/*
 * Shows and maintains the foreground media notification for the service's media session. The
 * constructor gets a controller for the session token, prepares broadcast PendingIntents and
 * clears old notifications. startForeground then snapshots metadata and playback state and builds
 * the notification. Only if that build succeeds does it register the controller callback and this
 * receiver and promote the service. From then on controllerCallback rebuilds and reposts the
 * notification on each change and removes it on stop, none or null metadata, while onReceive turns
 * button broadcasts into transport controls. stopForeground undoes the registrations, and
 * isForeground makes repeated start or stop calls no-ops.
 */
package com.belbefen.apps.chrome.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.activities.FullScreenPlayerActivity;
import com.belbefen.apps.chrome.services.MusicService;
import com.belbefen.apps.chrome.utils.Logger;

import java.util.Locale;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MediaNotificationManager extends BroadcastReceiver {

    /**
     * Broadcast actions for the notification buttons; once startForeground succeeds, this receiver
     * listens for all five.
     */
    public static final String ACTION_PAUSE = "com.belbefen.cast.pause";
    public static final String ACTION_PLAY = "com.belbefen.cast.play";
    public static final String ACTION_PREV = "com.belbefen.cast.prev";
    public static final String ACTION_NEXT = "com.belbefen.cast.next";
    public static final String ACTION_STOP_CAST = "com.belbefen.cast.stop_cast";

    private static final String TAG = Logger.tagFor(MediaNotificationManager.class);

    /**
     * startForeground, notify and cancel all use this one id, so each post replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 412;
    /**
     * Every PendingIntent here shares this request code. They stay distinct because their actions
     * or target components differ.
     */
    private static final int PENDING_REQUEST_CODE = 100;
    private static final String CHANNEL_ID = "com.belbefen.apps.chrome.ALL_SCREEN_CHANNEL_ID";

    private final MusicService service;

    /**
     * The token, controller and transport controls change together, only in updateSessionToken.
     */
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Latest snapshots from the controller; buildNotification produces nothing unless both are
     * set.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final NotificationManager notificationManager;

    private final PendingIntent playPendingIntent;
    private final PendingIntent pausePendingIntent;
    private final PendingIntent nextPendingIntent;
    private final PendingIntent prevPendingIntent;
    private final PendingIntent stopPendingIntent;
    private final PendingIntent stopCastPendingIntent;

    /**
     * True from a successful startForeground until stopForeground. It guards against registering
     * twice and stops late art loads from reposting.
     */
    private boolean isForeground = false;

    public MediaNotificationManager(MusicService service) throws RemoteException {
        this.service = service;

        updateSessionToken();

        notificationManager = (NotificationManager)
                this.service.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = service.getPackageName();
        // setPackage keeps each broadcast inside this app, and FLAG_CANCEL_CURRENT replaces any
        // earlier intent with the same action and request code.
        pausePendingIntent = PendingIntent.getBroadcast(this.service, PENDING_REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playPendingIntent = PendingIntent.getBroadcast(this.service, PENDING_REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        prevPendingIntent = PendingIntent.getBroadcast(this.service, PENDING_REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextPendingIntent = PendingIntent.getBroadcast(this.service, PENDING_REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        stopCastPendingIntent = PendingIntent.getBroadcast(this.service, PENDING_REQUEST_CODE,
                new Intent(ACTION_STOP_CAST).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        stopPendingIntent = PendingIntent.getBroadcast(this.service, PENDING_REQUEST_CODE,
                new Intent("android.media.intent.action.STOP").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Clear any notifications left over from an earlier run.
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startForeground() {
        // startForeground relies on mediaController, so the service must already have had a
        // session token when this object was built.
        if (!isForeground) {
            metadata = mediaController.getMetadata();
            playbackState = mediaController.getPlaybackState();

            // A null result, from missing metadata or state or a failed build, skips all
            // registration, so the service stays in the background.
            Notification notification = buildNotification();
            if (notification != null) {
                // Registration happens only after a notification exists, which keeps the
                // unregister calls in stopForeground matched.
                mediaController.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                filter.addAction(ACTION_STOP_CAST);
                service.registerReceiver(this, filter);
                service.startForeground(NOTIFICATION_ID, notification);
                isForeground = true;
            }
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopForeground() {
        if (isForeground) {
            // Cleared first so that a pending art load no longer reposts the notification.
            isForeground = false;
            mediaController.unregisterCallback(controllerCallback);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is logged and the service still leaves the foreground.
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            }catch(IllegalArgumentException e){
                Crashlytics.logException(e);
            }
            // Passing true also removes the foreground notification.
            service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        Logger.debug(TAG, "Received intent with action " + action);
        // Play, pause, next and previous go to the session's transport controls; any unknown
        // action is only logged.
        switch (action) {
            case ACTION_PAUSE:
                transportControls.pause();
                break;
            case ACTION_PLAY:
                transportControls.play();
                break;
            case ACTION_NEXT:
                transportControls.skipToNext();
                break;
            case ACTION_PREV:
                transportControls.skipToPrevious();
                break;
            case ACTION_STOP_CAST:
                // Stopping the cast goes through a command intent to the service instead of
                // through the transport controls.
                Intent i = new Intent(context, MusicService.class);
                i.setAction("com.example.android.uamp.ACTION_CMD");
                i.putExtra("CMD_NAME", "CMD_STOP_CASTING");
                service.startService(i);
                break;
            default:
                Logger.warn(TAG, "Unknown intent ignored. Action=", action);
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link MediaControllerCompat.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        // A token is adopted when one first appears or when it differs from the current one; the
        // same token changes nothing.
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        if ((sessionToken == null && freshToken != null) ||
                (sessionToken != null && !sessionToken.equals(freshToken))) {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            if (sessionToken != null) {
                mediaController = new MediaControllerCompat(service, sessionToken);
                transportControls = mediaController.getTransportControls();

                // The callback moves to the new controller only while in the foreground, matching
                // the registration in startForeground.
                if (isForeground) {
                    mediaController.registerCallback(controllerCallback);
                }
            }
        }
    }


    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses a player already on top, and FLAG_CANCEL_CURRENT makes the
     * extras carry the latest description.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(service, FullScreenPlayerActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra(FullScreenPlayerActivity.CURRENT_MEDIA_DESCRIPTION, description);
        return PendingIntent.getActivity(service, PENDING_REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Updates the notification state.
     */
    private Notification buildNotification() {

        try {
            if (metadata != null && playbackState != null) {
                // Notification channels exist only from API 26, so older versions post without
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, CHANNEL_ID);
                // Buttons are added in this order: previous; then rewind, pause or play, and
                // fast-forward (or a single stop when play/pause is unsupported); then next. For
                // example, while playing with all actions supported, the list is previous, rewind,
                // pause, fast-forward, next.
                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
                    notificationBuilder.addAction(createAction(R.drawable.previous, R.string.label_previous,
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
                }

                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0) {
                    notificationBuilder.addAction(createAction(R.drawable.rewind, R.string.cast_rewind,
                            PlaybackStateCompat.ACTION_REWIND));
                    if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        notificationBuilder.addAction(createAction(R.drawable.pause, R.string.label_pause,
                                PlaybackStateCompat.ACTION_PAUSE));
                    } else {
                        notificationBuilder.addAction(createAction(R.drawable.play, R.string.label_play,
                                PlaybackStateCompat.ACTION_PLAY));
                    }
                    notificationBuilder.addAction(createAction(R.drawable.fast_forward, R.string.cast_forward,
                            PlaybackStateCompat.ACTION_FAST_FORWARD));
                } else {
                    notificationBuilder.addAction(createAction(R.drawable.stop, R.string.stop_casting,
                            PlaybackStateCompat.ACTION_STOP));
                }

                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
                    notificationBuilder.addAction(createAction(R.drawable.next, R.string.label_next,
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
                }
                MediaDescriptionCompat description = metadata.getDescription();
                Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
                String artUrl = null;
                if (description.getIconUri() != null) {
                    // Without a usable bitmap, show the launcher icon and fetch the art asynchronously
                    artUrl = description.getIconUri().toString();
                    if (art == null || art.isRecycled()) {
                        art = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher);
                    } else {
                        artUrl = null;
                    }
                }
                boolean isHuaweiLollipop = false;
                // On Lollipop builds from one manufacturer, MediaStyle is not applied and the
                // notification keeps the default style.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei"))
                        isHuaweiLollipop = true;
                }

                if (!isHuaweiLollipop) {
                    // The compact view shows the first three actions in the order they were added
                    // above, and the style is linked to the session token.
                    notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().
                            setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(sessionToken));
                }

                Resources resources = service.getResources();
                int resId = 0;
                // The cast icon is looked up by entry name, so the id it resolves to comes from
                // this package's resources.
                final String resName = resources.getResourceEntryName(R.drawable.ic_cast_connected);
                if (resName != null) {
                    final String pack = service.getPackageName();
                    resId = resources.getIdentifier(resName, "drawable", pack);
                }
                notificationBuilder.setSmallIcon(resId)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(createContentIntent(description))
                        .setContentTitle(description.getTitle())
                        .setContentText(service.getText(R.string.app_name))
                        .setLargeIcon(art);
                // When the session extras carry a cast device name, the subtext names that device
                // and a stop-casting button is appended after the other actions.
                if (mediaController != null && mediaController.getExtras() != null) {
                    String castName = mediaController.getExtras().getString("com.example.android.uamp.CAST_NAME");
                    if (castName != null) {
                        String castInfo = service.getResources()
                                .getString(R.string.casting_to_device, castName);
                        notificationBuilder.setSubText(castInfo);
                        notificationBuilder.addAction(R.drawable.stop,
                                service.getString(R.string.stop_casting), stopCastPendingIntent);
                    }
                }
                updateTimeAndOngoing(notificationBuilder);
                // The art fetch starts only after the builder is complete, and it reposts the
                // notification when the image arrives.
                if (artUrl != null) {
                    loadLargeIcon(artUrl, notificationBuilder);
                }
                return notificationBuilder.build();
            } else {
                return null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    private NotificationCompat.Action createAction(int icon, int resId, long action) {
        // Buttons go through MediaButtonReceiver, so they reach the session as media button events
        // and not as this receiver's broadcasts.
        PendingIntent intent = MediaButtonReceiver.buildMediaButtonPendingIntent(service, action);
        return new NotificationCompat.Action(icon, service.getString(resId), intent);
    }

    private void updateTimeAndOngoing(NotificationCompat.Builder notificationBuilder) {
        if (playbackState != null) {
            // While playing, when is set to now minus position, so the chronometer shows elapsed
            // play time. For example, a position of 30000 ms makes it start at 0:30 and count up.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    && playbackState.getPosition() >= 0) {
                notificationBuilder
                        .setWhen(System.currentTimeMillis() - playbackState.getPosition())
                        .setShowWhen(true)
                        .setUsesChronometer(true);
            } else {
                notificationBuilder
                        .setWhen(0)
                        .setShowWhen(false)
                        .setUsesChronometer(false);
            }
            // Make sure that the notification can be dismissed by the user when we are not playing:
            notificationBuilder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        } else {
            // With no playback state, the service leaves the foreground and removes its
            // notification.
            service.stopForeground(true);
        }
    }

    private void loadLargeIcon(final String artUrl,
                               final NotificationCompat.Builder notificationBuilder) {
        // Glide decodes the art at 120×120 and calls back later. The builder is updated either
        // way, but the notification is reposted only while still in the foreground.
        com.bumptech.glide.Glide.with(service.getApplicationContext())
                .asBitmap()
                .load(artUrl)
                .into(new SimpleTarget<Bitmap>(120, 120) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                        try {
                            notificationBuilder.setLargeIcon(bitmap);
                            if (isForeground) notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                });
    }

    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    try {
                        // Rebinds to the service's current token, if that token has changed.
                        updateSessionToken();
                    } catch (RemoteException e) {
                        Crashlytics.logException(e);
                    }

                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    try {
                        playbackState = state;
                        // Stopped or none ends the foreground notification; every other state
                        // rebuilds and reposts it.
                        if (state.getState() == PlaybackStateCompat.STATE_STOPPED
                                || state.getState() == PlaybackStateCompat.STATE_NONE) {
                            stopForeground();
                        } else {
                            Notification notification = buildNotification();
                            if (notification != null) {
                                notificationManager.notify(NOTIFICATION_ID, notification);
                            }
                        }
                    } catch (Exception e) {
                        // ignored
                    }

                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat newMetadata) {
                    try {
                        metadata = newMetadata;
                        // Null metadata ends the foreground notification; anything else rebuilds
                        // it with the new metadata.
                        if (metadata == null) {
                            stopForeground();
                        } else {
                            Notification notification = buildNotification();
                            if (notification != null) {
                                notificationManager.notify(NOTIFICATION_ID, notification);
                            }
                        }
                    } catch (Exception e) {
                        // ignored
                    }

                }
            };

    @RequiresApi(api = 26)
    private void createNotificationChannel() {
        // Create the channel only if it does not exist yet.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (notificationChannel == null) {
            // IMPORTANCE_LOW posts the notification without sound, and the app name serves as both
            // the channel name and its description.
            notificationChannel = new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(service.getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
