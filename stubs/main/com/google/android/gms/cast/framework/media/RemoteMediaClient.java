// Stand-in for Google Play services' com.google.android.gms.cast.framework.media.RemoteMediaClient.
// The app names it as a type and implements its Listener; it calls no method on it.
package com.google.android.gms.cast.framework.media;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
