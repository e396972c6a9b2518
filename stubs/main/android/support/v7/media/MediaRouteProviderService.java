// Stand-in for mediarouter-v7's android.support.v7.media.MediaRouteProviderService (not
// served): a service that hands its provider to the router in the same process.
package android.support.v7.media;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public abstract class MediaRouteProviderService extends Service {
    /** The action the manifest declares for provider services. */
    static final String SERVICE_INTERFACE = "android.media.MediaRouteProviderService";
    private MediaRouteProvider mProvider;

    public abstract MediaRouteProvider onCreateMediaRouteProvider();

    /** Binding with SERVICE_INTERFACE creates the provider once and returns a binder holding it. */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            if (mProvider == null) {
                mProvider = onCreateMediaRouteProvider();
            }
            if (mProvider != null) {
                return new ProviderBinder();
            }
        }
        return null;
    }

    final class ProviderBinder extends Binder {
        MediaRouteProvider getProvider() {
            return mProvider;
        }
    }

    /**
     * For a bind that connects without the service's binder (Robolectric connects bound services
     * without creating them): creates the service by its class name on the given context, as the
     * system would, and binds it.
     */
    static MediaRouteProvider createInProcess(Context context, ComponentName component) {
        try {
            MediaRouteProviderService service =
                    (MediaRouteProviderService) Class.forName(component.getClassName()).newInstance();
            service.attachBaseContext(context);
            service.onCreate();
            IBinder binder = service.onBind(new Intent(SERVICE_INTERFACE).setComponent(component));
            return binder instanceof ProviderBinder ? ((ProviderBinder) binder).getProvider() : null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.w("MediaRouter", "Cannot create provider service " + component, e);
            return null;
        }
    }
}
