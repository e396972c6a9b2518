// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouteDescriptor (not served):
// one route as a provider publishes it.
package android.support.v7.media;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteDescriptor {
    final String mId;
    final String mName;
    String mDescription;
    Uri mIconUri;
    boolean mEnabled = true;
    int mPlaybackType = 1; // remote, as in mediarouter
    int mPlaybackStream = -1;
    int mVolume;
    int mVolumeMax;
    int mVolumeHandling;
    Bundle mExtras;
    final List<IntentFilter> mControlFilters = new ArrayList<>();

    MediaRouteDescriptor(String id, String name) {
        mId = id;
        mName = name;
    }

    public static final class Builder {
        private final MediaRouteDescriptor mDescriptor;

        public Builder(String id, String name) {
            mDescriptor = new MediaRouteDescriptor(id, name);
        }

        public Builder setDescription(String description) {
            mDescriptor.mDescription = description;
            return this;
        }

        public Builder setIconUri(Uri iconUri) {
            mDescriptor.mIconUri = iconUri;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            mDescriptor.mEnabled = enabled;
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            // A null filter, or one already added, is stored here. Mediarouter's addControlFilter
            // throws on null and skips a filter it already holds.
            mDescriptor.mControlFilters.add(filter);
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mDescriptor.mPlaybackType = playbackType;
            return this;
        }

        public Builder setPlaybackStream(int playbackStream) {
            mDescriptor.mPlaybackStream = playbackStream;
            return this;
        }

        public Builder setVolume(int volume) {
            mDescriptor.mVolume = volume;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mDescriptor.mVolumeMax = volumeMax;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mDescriptor.mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mDescriptor.mExtras = extras;
            return this;
        }

        /** Each build hands out a copy, so later setter calls don't change a built descriptor. */
        public MediaRouteDescriptor build() {
            MediaRouteDescriptor d = new MediaRouteDescriptor(mDescriptor.mId, mDescriptor.mName);
            d.mDescription = mDescriptor.mDescription;
            d.mIconUri = mDescriptor.mIconUri;
            d.mEnabled = mDescriptor.mEnabled;
            d.mPlaybackType = mDescriptor.mPlaybackType;
            d.mPlaybackStream = mDescriptor.mPlaybackStream;
            d.mVolume = mDescriptor.mVolume;
            d.mVolumeMax = mDescriptor.mVolumeMax;
            d.mVolumeHandling = mDescriptor.mVolumeHandling;
            d.mExtras = mDescriptor.mExtras;
            d.mControlFilters.addAll(mDescriptor.mControlFilters);
            return d;
        }
    }
}
