// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouteProviderDescriptor (not
// served): the routes one provider publishes.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteProviderDescriptor {
    private final List<MediaRouteDescriptor> mRoutes;

    MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = routes;
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return mRoutes;
    }

    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> mRoutes = new ArrayList<>();

        public Builder() {
        }

        /** Starts from the routes of an earlier descriptor. */
        public Builder(MediaRouteProviderDescriptor descriptor) {
            mRoutes.addAll(descriptor.mRoutes);
        }

        public Builder addRoute(MediaRouteDescriptor route) {
            // Null routes and routes already added are accepted here. Mediarouter's addRoute
            // throws IllegalArgumentException for both.
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(Collections.unmodifiableList(new ArrayList<>(mRoutes)));
        }
    }
}
