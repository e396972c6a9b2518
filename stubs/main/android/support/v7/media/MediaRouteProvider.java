// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouteProvider (not served): a
// source of routes. The router tells it what to discover and hears of its descriptor changes.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaRouteProvider {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRouteProviderDescriptor mDescriptor;
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    /** The router's record of this provider, set once the router has bound it. */
    MediaRouter.ProviderInfo mProviderInfo;

    public MediaRouteProvider(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    /** Runs on the main thread, where the router lives. */
    public final Handler getHandler() {
        return mHandler;
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /** Call on the main thread (through getHandler()); the router updates its routes at once. */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        if (mDescriptor != descriptor) {
            mDescriptor = descriptor;
            if (mProviderInfo != null) {
                mProviderInfo.mRouter.updateProviderRoutes(mProviderInfo);
            }
        }
    }

    /** Called by the router; an unchanged request is not delivered again. */
    final void setDiscoveryRequest(final MediaRouteDiscoveryRequest request) {
        if (request == null ? mDiscoveryRequest == null : request.equals(mDiscoveryRequest)) {
            return;
        }
        mDiscoveryRequest = request;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDiscoveryRequestChanged(request);
            }
        });
    }

    /** routeId is the id of the route's descriptor. Null when this provider has no such route. */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    /** request is null when no one asks for routes. */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    /** Controls one selected route; created on selection and released on unselection. */
    public static abstract class RouteController {
        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect(int reason) {
        }

        public void onSetVolume(int volume) {
        }

        public void onUpdateVolume(int delta) {
        }

        /** Returns true when the request was taken; its answer goes to callback. */
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
