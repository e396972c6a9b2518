/*
 * A cancelable dialog that offers two choices for one media item. Both buttons hand the item's
 * description to addQueueItem on the activity's MediaControllerCompat, telling the choices apart
 * only by index -1 or -2, and then close the dialog. The activity must already have a
 * MediaControllerCompat attached for either click to work.
 */
package com.belbefen.apps.chrome.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;

import com.edevelopersmartscreen.R;

public class PlayEnqueueDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    private final MediaBrowserCompat.MediaItem mediaItem;
    private MediaMetadataCompat metadata;

    public PlayEnqueueDialog(@android.support.annotation.NonNull Activity context, MediaMetadataCompat metadata) {
        // Wraps the metadata's description as a playable MediaItem, so both constructors end up
        // with the same mediaItem field.
        this(context,new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        this.metadata = metadata;
    }

    public PlayEnqueueDialog(@android.support.annotation.NonNull Activity context, MediaBrowserCompat.MediaItem mediaItem) {
        super(context,R.style.DialogTheme);

        // The dialog can be dismissed by back press or by a tap outside it, with nothing queued.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        this.activity = context;
        this.mediaItem = mediaItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_enque);

        findViewById(R.id.playNow).setOnClickListener(this);
        findViewById(R.id.queueItem).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.playNow) {
            // Index -1 marks the "play now" choice, and -2 below marks "add to queue".
            MediaControllerCompat.getMediaController(activity).addQueueItem(mediaItem.getDescription(),-1);
        } else if (v.getId() == R.id.queueItem) {
            MediaControllerCompat.getMediaController(activity).addQueueItem(mediaItem.getDescription(),-2);
        }
        // The dialog closes after either button, including when the controller call has just run.
        cancel();
    }
}
