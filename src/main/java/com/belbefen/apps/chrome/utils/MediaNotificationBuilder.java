/*
 * Builds, without posting, a media-style notification from a media session's current metadata and
 * playback state, with transport buttons that send media-button intents through
 * MediaButtonReceiver. Image items get previous, next and stop buttons; other items get previous,
 * play or pause chosen from the live state, next and stop. The builder is returned so the caller
 * can post or adjust it.
 */
package com.belbefen.apps.chrome.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.edevelopersmartscreen.R;

/**
 * Class that builds playback notification.
 */
public class MediaNotificationBuilder {

	/**
	 * Builds new notification for the given media session.
	 *
	 * @param context      context.
	 * @param mediaSession media session.
	 * @return Builder object.
	 */
	public static NotificationCompat.Builder buildNotification(Context context, MediaSessionCompat mediaSession) {
		MediaControllerCompat controller = mediaSession.getController();
		MediaMetadataCompat metadata = controller.getMetadata();
		// Requires the controller to have metadata, because it is dereferenced here.
		MediaDescriptionCompat mediaInfo = metadata.getDescription();
		// "AllScreen" is passed as the notification channel id.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "AllScreen");
		// Swiping the notification away sends ACTION_STOP through the delete intent; tapping it
		// opens the session's activity.
		notificationBuilder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
				.setContentText(mediaInfo.getSubtitle())
				.setSubText(mediaInfo.getDescription())
				.setSmallIcon(R.drawable.ic_cast)
				.setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
				.setShowWhen(false)
				.setContentIntent(controller.getSessionActivity())
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setDeleteIntent(
						MediaButtonReceiver.buildMediaButtonPendingIntent(
								context,
								PlaybackStateCompat.ACTION_STOP));
		// For images, show previous, next and stop without a play/pause control
		if (metadata != null && MediaUtils.metadataSubtitle(metadata).contains(PlayerConstants.IMAGE_TYPE)) {
			// An item counts as an image when the subtitle text from MediaUtils contains
			// IMAGE_TYPE.
			notificationBuilder.addAction(createAction(context, R.drawable.previous, "Previous", PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
			notificationBuilder.addAction(createAction(context, R.drawable.next, "Next", PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
			notificationBuilder.addAction(createAction(context, R.drawable.stop, "Stop", PlaybackStateCompat.ACTION_STOP));
		} else {
			notificationBuilder.addAction(createAction(context, R.drawable.previous, "Previous", PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
			// Only STATE_PLAYING shows Pause; every other state shows Play. getPlaybackState must
			// not be null.
			if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
				notificationBuilder.addAction(createAction(context, R.drawable.pause, "Pause", PlaybackStateCompat.ACTION_PAUSE));
			} else {
				notificationBuilder.addAction(createAction(context, R.drawable.play, "Play", PlaybackStateCompat.ACTION_PLAY));
			}

			notificationBuilder.addAction(createAction(context, R.drawable.next, "Next", PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
			notificationBuilder.addAction(createAction(context, R.drawable.stop, "Stop", PlaybackStateCompat.ACTION_STOP));
		}
		// The compact view shows actions 0 to 2: previous, next and stop for images, and previous,
		// play/pause and next otherwise.
		notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
				.setShowActionsInCompactView(0, 1, 2)
				.setShowCancelButton(true)
				.setCancelButtonIntent(
						MediaButtonReceiver.buildMediaButtonPendingIntent(
								context,
								PlaybackStateCompat.ACTION_STOP))
				.setMediaSession(mediaSession.getSessionToken()));
		return notificationBuilder;
	}

	/**
	 * Create an action display on the notification to allow the user to control the state of the player.
	 *
	 * @param context     context.
	 * @param icon        icon resource id.
	 * @param title       action title.
	 * @param playbackAction play back action.
	 * @return Action object.
	 */
	private static NotificationCompat.Action createAction(Context context, int icon, String title, long playbackAction) {
		// Each button's pending intent carries one PlaybackStateCompat action code as a media
		// button intent.
		PendingIntent pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
				context,
				playbackAction);
		return new NotificationCompat.Action(icon, title, pendingIntent);
	}
}
