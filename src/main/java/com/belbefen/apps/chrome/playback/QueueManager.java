package com.belbefen.apps.chrome.playback;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;

import com.belbefen.apps.chrome.providers.MediaBrowseProvider;
import com.belbefen.apps.chrome.providers.MediaQueues;
import com.belbefen.apps.chrome.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the play queue and its current item. A queue holds the playable siblings of the item it
 * was built from, as the media provider has them cached; metadata comes from the provider too.
 */
public class QueueManager {
    private static final String TAG = Logger.tagFor(QueueManager.class);

    private final MediaBrowseProvider mediaProvider;
    private final QueueCallback callback;
    private List<QueueItem> queue = new ArrayList<>();
    private int currentIndex = -1;
    private boolean shuffled;

    public QueueManager(MediaBrowseProvider mediaProvider, Context context, QueueCallback callback) {
        this.mediaProvider = mediaProvider;
        this.callback = callback;
    }

    public QueueItem getCurrentItem() {
        return MediaQueues.isValidIndex(currentIndex, queue) ? queue.get(currentIndex) : null;
    }

    /**
     * Makes mediaId the current item, rebuilding the queue from its siblings. A shuffled queue
     * that already holds the item is kept, so its order survives.
     */
    public void setQueueFromMediaId(String mediaId) {
        if (mediaProvider.findMetadata(mediaId) == null) {
            // An item loaded by its path ("cast with") is in no listing: it is queued on its own.
            String itemId = mediaProvider.insertItem(mediaId, 0);
            mediaId = itemId != null ? itemId : mediaId;
        }
        boolean keep = shuffled && MediaQueues.indexOfQueueItemMediaId(queue, mediaId) >= 0;
        setQueue(keep ? queue : buildQueue(mediaId), mediaId);
        updateMetadata();
    }

    /**
     * Rebuilds the queue around the current item, shuffled or in the provider's order.
     */
    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
        QueueItem current = getCurrentItem();
        if (current != null) {
            String mediaId = current.getDescription().getMediaId();
            setQueue(buildQueue(mediaId), mediaId);
        }
    }

    public boolean setCurrentQueueItem(long queueId) {
        return setCurrentIndex(MediaQueues.indexOfQueueId(queue, queueId));
    }

    public boolean setCurrentQueueItem(String mediaId) {
        return setCurrentIndex(MediaQueues.indexOfQueueItemMediaId(queue, mediaId));
    }

    /**
     * Moves the current item by amount. With wrap the move goes round the ends of the queue;
     * without it a move past an end fails and the current item stays.
     */
    public boolean skipQueuePosition(int amount, boolean wrap) {
        int index = currentIndex + amount;
        if (wrap && !queue.isEmpty()) {
            index = ((index % queue.size()) + queue.size()) % queue.size();
        }
        return setCurrentIndex(index);
    }

    /**
     * Adds the media provider's pending item (the one a search or an incoming intent found, named
     * by mediaId). With playNow, or with nothing queued, it replaces the queue and becomes the
     * current item, and true is returned; otherwise it goes to the end of the queue.
     */
    public boolean addItem(String mediaId, boolean playNow) {
        QueueItem current = getCurrentItem();
        if (playNow || current == null) {
            String itemId = mediaProvider.insertItem(mediaId, 0);
            setQueueFromMediaId(itemId != null ? itemId : mediaId);
            return true;
        }
        String currentId = current.getDescription().getMediaId();
        String itemId = mediaProvider.insertItem(currentId, mediaProvider.getPages(currentId).size());
        MediaMetadataCompat metadata = mediaProvider.findMetadata(itemId != null ? itemId : mediaId);
        if (metadata != null) {
            List<QueueItem> newQueue = new ArrayList<>(queue);
            newQueue.add(new QueueItem(metadata.getDescription(), newQueue.size()));
            setQueue(newQueue, currentId);
        }
        return false;
    }

    /**
     * Reports the current item's metadata, or an error when there is none.
     */
    public void updateMetadata() {
        QueueItem current = getCurrentItem();
        MediaMetadataCompat metadata = current == null ? null : mediaProvider.findMetadata(current.getDescription().getMediaId());
        if (metadata == null) {
            callback.onMetadataError();
        } else {
            callback.onMetadataChanged(metadata);
        }
    }

    private List<QueueItem> buildQueue(String mediaId) {
        List<QueueItem> newQueue;
        try {
            if (shuffled) {
                newQueue = MediaQueues.createShuffledQueue(mediaProvider, mediaId);
                // The item played from comes first, the rest follow in random order.
                int index = MediaQueues.indexOfQueueItemMediaId(newQueue, mediaId);
                if (index > 0) {
                    newQueue.add(0, newQueue.remove(index));
                }
            } else {
                newQueue = MediaQueues.createQueue(mediaId, mediaProvider);
            }
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, e, "No queue for ", mediaId);
            newQueue = new ArrayList<>();
        }
        return newQueue;
    }

    /**
     * Takes newQueue unless it equals the current one, with mediaId as its current item (none
     * when the queue lacks it).
     */
    private void setQueue(List<QueueItem> newQueue, String mediaId) {
        if (!MediaQueues.isSameQueue(queue, newQueue)) {
            queue = newQueue;
            callback.onQueueChanged(null, queue);
        }
        moveTo(MediaQueues.indexOfQueueItemMediaId(queue, mediaId));
    }

    private boolean setCurrentIndex(int index) {
        if (!MediaQueues.isValidIndex(index, queue)) {
            return false;
        }
        moveTo(index);
        return true;
    }

    private void moveTo(int index) {
        if (index != currentIndex) {
            currentIndex = index;
            callback.onPlayerStateChanged(index);
        }
    }

    public interface QueueCallback {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onMetadataError();

        /**
         * The current item moved to the given queue index.
         */
        void onPlayerStateChanged(int index);

        void onQueueChanged(String title, List<QueueItem> queue);
    }
}
