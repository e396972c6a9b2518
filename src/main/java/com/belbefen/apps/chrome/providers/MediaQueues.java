package com.belbefen.apps.chrome.providers;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.text.TextUtils;

import com.belbefen.apps.chrome.utils.Logger;
import com.belbefen.apps.chrome.utils.MediaIdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for managing queues of media.
 */
public class MediaQueues {

    private static final int MAX_ITEMS = 10;
    private static final String TAG = Logger.tagFor(MediaQueues.class);

    public static List<MediaSessionCompat.QueueItem> createQueue(String mediaId, MediaBrowseProvider mediaBrowseProvider) {
        MediaIdUtils.validate(mediaId);

        return buildQueue(mediaBrowseProvider.getPages(mediaId), "", "");
    }

    /**
     * Finds the index of the given mediaId in the {@link Iterable}.
     */
    public static int indexOfMediaId(Iterable<MediaMetadataCompat> it, String mediaId) {
        int idx = 0;
        for (MediaMetadataCompat track : it) {
            if (mediaId.equals(track.getDescription().getMediaId())) {
                return idx;
            }
            idx += 1;
        }
        return -1;
    }

    /**
     * Finds the index of the given mediaId in the {@link Iterable}.
     */
    public static int indexOfQueueItemMediaId(Iterable<QueueItem> it, String mediaId) {
        int idx = 0;
        for (QueueItem item : it) {
            if (mediaId.equals(item.getDescription().getMediaId())) {
                return idx;
            }
            idx += 1;
        }
        return -1;
    }

    /**
     * Finds the index of the given queueId in the {@link Iterable}.
     */
    public static int indexOfQueueId(Iterable<QueueItem> it, long queueId) {
        int idx = 0;
        for (QueueItem item : it) {
            if (queueId == item.getQueueId()) {
                return idx;
            }
            idx += 1;
        }
        return -1;
    }

    private static List<QueueItem> buildQueue(List<MediaMetadataCompat> tracks, String hierarchyAwareMediaID, String queueTitle) {
        int qid = 0;
        List<QueueItem> result = new ArrayList<>();
        for (MediaMetadataCompat track : tracks) {
            if (!track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).startsWith("content://")) {
                QueueItem item = new QueueItem(track.getDescription(), qid++);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Creates a shuffled queue of music, based on a root key (category).
     */
    public static List<QueueItem> createShuffledQueue(MediaBrowseProvider mediaBrowseProvider, String parentID) {
        return buildQueue(mediaBrowseProvider.getShuffled(parentID), "__BY_SEARCH__", "random");
    }

    /**
     * Determines if an index is valid for the queue.
     */
    public static boolean isValidIndex(int index, List<QueueItem> queue) {
        return (queue != null && index >= 0 && index < queue.size());
    }

    /**
     * Determines if two queues are equal by comparing the queue IDs and
     * media IDs of their elements.
     */
    public static boolean isSameQueue(List<QueueItem> lhs, List<QueueItem> rhs) {
        if (lhs == rhs) {
            return true;
        } else if (lhs == null || rhs == null || lhs.size() != rhs.size()) {
            return false;
        }
        for (int i = 0; i < lhs.size(); ++i) {
            if (lhs.get(i).getQueueId() != rhs.get(i).getQueueId()) {
                return false;
            }
            if (!TextUtils.equals(lhs.get(i).getDescription().getMediaId(),
                    rhs.get(i).getDescription().getMediaId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if the item is the media controller's active queue item.
     */
    public static boolean isActiveItem(Context context, QueueItem item) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController((FragmentActivity) context);
        if (controller == null || controller.getPlaybackState() == null || controller.getMetadata() == null) {
            return false;
        }
        long activeQueueId = controller.getPlaybackState().getActiveQueueItemId();
        String activeMediaId = controller.getMetadata().getDescription().getMediaId();
        String itemMediaId = MediaIdUtils.normalize(item.getDescription().getMediaId());
        if (item.getQueueId() == activeQueueId && activeMediaId != null) {
            return TextUtils.equals(activeMediaId, itemMediaId);
        }
        return false;
    }
}
