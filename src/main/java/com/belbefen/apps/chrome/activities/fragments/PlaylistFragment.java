/*
 * Lists the active media session's play queue and keeps the playing item selected and scrolled
 * into view. initViews reads the queue and current metadata from the activity's
 * MediaControllerCompat and registers mediaCallback. The callback follows queue and track changes
 * until onDestroy unregisters it. Item clicks are accepted but do nothing.
 */
package com.belbefen.apps.chrome.activities.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.edevelopersmartscreen.R;
import com.belbefen.apps.chrome.adapter.QueueAdapter;
import com.belbefen.apps.chrome.providers.MediaQueues;
import com.belbefen.apps.chrome.utils.ItemClickListener;
import com.belbefen.apps.chrome.utils.SuperRecyclerView;

import java.util.List;

public class PlaylistFragment extends BaseMediaFragment implements ItemClickListener {
    private SuperRecyclerView recyclerView;
    private QueueAdapter queueAdapter;
    private MediaControllerCompat mediaController;

    @Override
    int getLayoutId() {
        return R.layout.dialog_playlist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    void initViews() {
        recyclerView = (SuperRecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mediaController = MediaControllerCompat.getMediaController(getActivity());
        // Without a controller on the activity nothing is set up and the callback is never
        // registered, so mediaCallback can rely on queueAdapter and mediaController being set.
        if (mediaController != null) {

            queueAdapter = new QueueAdapter(getActivity(), mediaController.getQueue());
            // -1 when no track is loaded; the value goes to both the selection and the scroll as
            // it is.
            int position = mediaController.getMetadata() == null ? -1 : MediaQueues.indexOfQueueItemMediaId(mediaController.getQueue(), mediaController.getMetadata().getDescription().getMediaId());
            queueAdapter.setSelectedIndex(position);
            recyclerView.setAdapter(queueAdapter);
            recyclerView.scrollToPosition(position);

            mediaController.registerCallback(mediaCallback);
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onDestroy() {
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
        }
        super.onDestroy();
    }

    private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            // The selected index is looked up in the new queue and set before the queue is swapped
            // in, but the list is not scrolled here.
            int position = mediaController.getMetadata() == null ? -1 : MediaQueues.indexOfQueueItemMediaId(queue, mediaController.getMetadata().getDescription().getMediaId());
            queueAdapter.setSelectedIndex(position);
            queueAdapter.setQueue(queue);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata keeps the previous selection.
            if (metadata != null) {
                List<MediaSessionCompat.QueueItem> queue = mediaController.getQueue();
                int position = MediaQueues.indexOfQueueItemMediaId(queue, metadata.getDescription().getMediaId());
                queueAdapter.setSelectedIndex(position);
                // A track change moves both the highlight and the scroll position to the new item.
                recyclerView.scrollToPosition(position);

            }
        }
    };

}
