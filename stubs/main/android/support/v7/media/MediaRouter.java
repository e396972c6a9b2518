// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouter (not served): a small
// in-process router. Its routes come from a built-in default route (this phone) and from the
// provider services that the app's manifest declares with the action
// android.media.MediaRouteProviderService; selecting a route creates its provider's route
// controller, which then takes the route's control and volume requests.
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<CallbackRecord> mCallbackRecords = new ArrayList<>();
    private final ArrayList<ProviderInfo> mProviders = new ArrayList<>();
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<>();
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;
    private MediaSessionCompat mMediaSession;

    private MediaRouter(Context context) {
        mContext = context;
    }

    /** One router per application; call on the main thread. */
    public static MediaRouter getInstance(Context context) {
        // Nothing checks the thread or a null context here, while mediarouter throws
        // IllegalStateException off the main thread. A different application context replaces the
        // whole router and drops its routes, callbacks and selection. Mediarouter keeps one global
        // router per process.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MediaRouter(app);
            sInstance.start();
        }
        return sInstance;
    }

    /** Publishes the default route, selects it, and binds the provider services. */
    private void start() {
        addProvider(new SystemRouteProvider(mContext), new ComponentName("android", SystemRouteProvider.class.getName()));
        mDefaultRoute = mSelectedRoute = mRoutes.get(0);

        Intent query = new Intent(MediaRouteProviderService.SERVICE_INTERFACE);
        for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(query, 0)) {
            // Only services of this app's own package become providers, while mediarouter binds
            // the matching provider services of every installed package.
            if (info.serviceInfo == null || !mContext.getPackageName().equals(info.serviceInfo.packageName)) {
                continue;
            }
            final ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            mContext.bindService(new Intent(MediaRouteProviderService.SERVICE_INTERFACE).setComponent(component),
                    new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            MediaRouteProvider provider = service instanceof MediaRouteProviderService.ProviderBinder
                                    ? ((MediaRouteProviderService.ProviderBinder) service).getProvider()
                                    : MediaRouteProviderService.createInProcess(mContext, component);
                            if (provider != null) {
                                addProvider(provider, component);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            // Services in this process go away only with the process.
                        }
                    }, Context.BIND_AUTO_CREATE);
        }
    }

    private void addProvider(MediaRouteProvider provider, ComponentName component) {
        ProviderInfo info = new ProviderInfo(this, provider, component);
        mProviders.add(info);
        provider.mProviderInfo = info;
        provider.setDiscoveryRequest(mDiscoveryRequest);
        updateProviderRoutes(info);
    }

    /** Brings the provider's routes in line with its descriptor and tells the callbacks. */
    void updateProviderRoutes(ProviderInfo info) {
        MediaRouteProviderDescriptor descriptor = info.mProvider.getDescriptor();
        ArrayList<RouteInfo> old = new ArrayList<>(info.mRoutes);
        info.mRoutes.clear();
        if (descriptor != null) {
            for (MediaRouteDescriptor routeDescriptor : descriptor.getRoutes()) {
                String uniqueId = info.mComponentName.flattenToShortString() + ":" + routeDescriptor.mId;
                if (findRoute(info.mRoutes, uniqueId) != null) {
                    continue; // a repeated id: the first one counts
                }
                RouteInfo route = findRoute(old, uniqueId);
                if (route == null) {
                    route = new RouteInfo(info, routeDescriptor.mId, uniqueId, routeDescriptor);
                    info.mRoutes.add(route);
                    mRoutes.add(route);
                    dispatch(Event.ADDED, route, 0);
                } else {
                    old.remove(route);
                    info.mRoutes.add(route);
                    // CHANGED fires whenever the descriptor object differs, even when all its
                    // values are equal. Mediarouter compares the fields and sends no event when
                    // none changed.
                    if (route.mDescriptor != routeDescriptor) {
                        route.mDescriptor = routeDescriptor;
                        dispatch(Event.CHANGED, route, 0);
                    }
                }
            }
        }
        for (RouteInfo route : old) {
            if (route == mSelectedRoute) {
                selectRoute(mDefaultRoute, 1); // UNSELECT_REASON_DISCONNECTED
            }
            mRoutes.remove(route);
            dispatch(Event.REMOVED, route, 0);
        }
    }

    private static RouteInfo findRoute(List<RouteInfo> routes, String uniqueId) {
        for (RouteInfo route : routes) {
            if (route.mUniqueId.equals(uniqueId)) {
                return route;
            }
        }
        return null;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(mRoutes));
    }

    /** This phone. */
    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        selectRoute(route, 3); // UNSELECT_REASON_ROUTE_CHANGED
    }

    /** Goes back to the default route; reason is passed to the unselected controller and callbacks. */
    public void unselect(int reason) {
        // Any reason is passed on here, unlike mediarouter, which throws IllegalArgumentException
        // for a reason outside 0..3.
        selectRoute(mDefaultRoute, reason);
    }

    private void selectRoute(RouteInfo route, int reason) {
        if (route == mSelectedRoute || !route.mDescriptor.mEnabled) {
            return;
        }
        RouteInfo previous = mSelectedRoute;
        if (mSelectedController != null) {
            mSelectedController.onUnselect(reason);
            mSelectedController.onRelease();
            mSelectedController = null;
        }
        dispatch(Event.UNSELECTED, previous, reason);
        mSelectedRoute = route;
        mSelectedController = route.mProviderInfo.mProvider.onCreateRouteController(route.mDescriptorId);
        if (mSelectedController != null) {
            mSelectedController.onSelect();
        }
        dispatch(Event.SELECTED, route, 0);
    }

    /**
     * The selected route's controller takes the request; its answer reaches callback on the main
     * thread. A request to any other route, or one the controller refuses, gets onError.
     */
    void sendControlRequest(RouteInfo route, Intent intent, final ControlRequestCallback callback) {
        ControlRequestCallback answer = new ControlRequestCallback() {
            @Override
            public void onResult(final Bundle data) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(data);
                        }
                    }
                });
            }

            @Override
            public void onError(final String error, final Bundle data) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(error, data);
                        }
                    }
                });
            }
        };
        // Both answers go through the handler, so even a refusal arrives only after this call
        // returns. Mediarouter calls onError at once and gives the controller the caller's
        // callback directly.
        if (route != mSelectedRoute || mSelectedController == null
                || !mSelectedController.onControlRequest(intent, answer)) {
            answer.onError(null, null);
        }
    }

    /**
     * flags: CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or 0. Adding a callback again replaces its selector
     * and flags.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        CallbackRecord record = findCallbackRecord(callback);
        if (record == null) {
            record = new CallbackRecord(callback);
            mCallbackRecords.add(record);
        }
        // Mediarouter merges here instead: it ORs the new flags into the old ones and adds the new
        // selector's categories to the old selector.
        record.mSelector = selector;
        record.mFlags = flags;
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        CallbackRecord record = findCallbackRecord(callback);
        if (record != null) {
            mCallbackRecords.remove(record);
            updateDiscoveryRequest();
        }
    }

    private CallbackRecord findCallbackRecord(Callback callback) {
        for (CallbackRecord record : mCallbackRecords) {
            if (record.mCallback == callback) {
                return record;
            }
        }
        return null;
    }

    /** The callbacks' selectors together, actively scanned if any callback asks so; null if none. */
    private void updateDiscoveryRequest() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        boolean activeScan = false;
        for (CallbackRecord record : mCallbackRecords) {
            for (String category : record.mSelector.mControlCategories) {
                builder.addControlCategory(category);
            }
            activeScan |= (record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0;
        }
        MediaRouteSelector selector = builder.build();
        mDiscoveryRequest = selector.mControlCategories.isEmpty() && !activeScan
                ? null : new MediaRouteDiscoveryRequest(selector, activeScan);
        for (ProviderInfo info : mProviders) {
            info.mProvider.setDiscoveryRequest(mDiscoveryRequest);
        }
    }

    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        mMediaSession = mediaSession;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession != null ? mMediaSession.getSessionToken() : null;
    }

    private enum Event {ADDED, CHANGED, REMOVED, SELECTED, UNSELECTED}

    /** Callbacks hear of routes that match their selector, later on the main thread. */
    private void dispatch(final Event event, final RouteInfo route, final int reason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : new ArrayList<>(mCallbackRecords)) {
                    // Flags other than CALLBACK_FLAG_PERFORM_ACTIVE_SCAN are ignored, so events
                    // are always filtered by selector, as mediarouter does only for callbacks
                    // without CALLBACK_FLAG_UNFILTERED_EVENTS.
                    if (!route.matchesSelector(record.mSelector)) {
                        continue;
                    }
                    Callback callback = record.mCallback;
                    switch (event) {
                        case ADDED:
                            callback.onRouteAdded(MediaRouter.this, route);
                            break;
                        case CHANGED:
                            callback.onRouteChanged(MediaRouter.this, route);
                            break;
                        case REMOVED:
                            callback.onRouteRemoved(MediaRouter.this, route);
                            break;
                        case SELECTED:
                            callback.onRouteSelected(MediaRouter.this, route);
                            break;
                        case UNSELECTED:
                            callback.onRouteUnselected(MediaRouter.this, route, reason);
                            break;
                    }
                }
            }
        });
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector;
        int mFlags;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }

    /** Publishes the default route: this phone, playing locally. */
    private static final class SystemRouteProvider extends MediaRouteProvider {
        SystemRouteProvider(Context context) {
            super(context);
            // The default route gets no control filter, so it matches no selector and its SELECTED
            // and UNSELECTED events reach no callback. Mediarouter's system route carries the live
            // audio and live video categories.
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder("DEFAULT_ROUTE", "Phone")
                            .setPlaybackType(0) // local
                            .build())
                    .build());
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
            onRouteUnselected(router, route);
        }
    }

    public static abstract class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    /** A bound provider and the routes it publishes. */
    public static final class ProviderInfo {
        final MediaRouter mRouter;
        final MediaRouteProvider mProvider;
        final ComponentName mComponentName;
        final ArrayList<RouteInfo> mRoutes = new ArrayList<>();

        ProviderInfo(MediaRouter router, MediaRouteProvider provider, ComponentName componentName) {
            mRouter = router;
            mProvider = provider;
            mComponentName = componentName;
        }

        public ComponentName getComponentName() {
            return mComponentName;
        }
    }

    /** A route as the router shows it; its values are those of the provider's latest descriptor. */
    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        final ProviderInfo mProviderInfo;
        final String mDescriptorId;
        final String mUniqueId;
        MediaRouteDescriptor mDescriptor;

        RouteInfo(ProviderInfo providerInfo, String descriptorId, String uniqueId, MediaRouteDescriptor descriptor) {
            mProviderInfo = providerInfo;
            mDescriptorId = descriptorId;
            mUniqueId = uniqueId;
            mDescriptor = descriptor;
        }

        public ProviderInfo getProvider() {
            return mProviderInfo;
        }

        /** Unique in the router: the provider's component and the descriptor's id. */
        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mDescriptor.mName;
        }

        public String getDescription() {
            return mDescriptor.mDescription;
        }

        public Uri getIconUri() {
            return mDescriptor.mIconUri;
        }

        public boolean isEnabled() {
            return mDescriptor.mEnabled;
        }

        public boolean isDefault() {
            return mProviderInfo.mRouter.mDefaultRoute == this;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchesControlFilters(mDescriptor.mControlFilters);
        }

        /** 0 local, 1 remote. */
        public int getPlaybackType() {
            return mDescriptor.mPlaybackType;
        }

        public int getVolume() {
            return mDescriptor.mVolume;
        }

        public int getVolumeMax() {
            return mDescriptor.mVolumeMax;
        }

        public Bundle getExtras() {
            return mDescriptor.mExtras;
        }

        public void select() {
            mProviderInfo.mRouter.selectRoute(this);
        }

        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            mProviderInfo.mRouter.sendControlRequest(this, intent, callback);
        }

        /** Reaches the controller's onSetVolume when this route is selected; kept in 0..max. */
        public void requestSetVolume(int volume) {
            MediaRouter router = mProviderInfo.mRouter;
            if (router.mSelectedRoute == this && router.mSelectedController != null) {
                router.mSelectedController.onSetVolume(Math.min(getVolumeMax(), Math.max(0, volume)));
            }
        }

        /** Reaches the controller's onUpdateVolume when this route is selected. */
        public void requestUpdateVolume(int delta) {
            MediaRouter router = mProviderInfo.mRouter;
            if (delta != 0 && router.mSelectedRoute == this && router.mSelectedController != null) {
                router.mSelectedController.onUpdateVolume(delta);
            }
        }
    }
}
