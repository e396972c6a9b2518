// Stand-in for Google Play services' com.google.android.gms.cast.CastRemoteDisplayLocalService:
// only the members that zzaa (the stop listener) touches.
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

/**
 * A service that shows a presentation on a Cast device's remote display.
 */
public abstract class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplay";

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    /**
     * The app's callbacks, held weakly so the service does not keep them alive.
     */
    WeakReference<Callbacks> zzepa = new WeakReference<>(null);

    private Display remoteDisplay;

    void zzdv(String message) {
        Log.d(TAG, message);
    }

    /**
     * Sets the service's remote display; null once the display has been stopped.
     */
    static void access$3400(CastRemoteDisplayLocalService service, Display display) {
        service.remoteDisplay = display;
    }
}
