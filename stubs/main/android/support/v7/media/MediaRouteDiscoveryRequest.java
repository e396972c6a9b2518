// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouteDiscoveryRequest (not
// served): what the router asks its providers to discover, made from its callbacks.
package android.support.v7.media;

public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;
    private final boolean mActiveScan;

    MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        // A null selector is stored here, unlike mediarouter, whose constructor throws
        // IllegalArgumentException.
        mSelector = selector;
        mActiveScan = activeScan;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    public boolean isActiveScan() {
        return mActiveScan;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteDiscoveryRequest
                && mSelector.equals(((MediaRouteDiscoveryRequest) o).mSelector)
                && mActiveScan == ((MediaRouteDiscoveryRequest) o).mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() * 2 + (mActiveScan ? 1 : 0);
    }
}
