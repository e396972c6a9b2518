// Stand-in for Google Play services' com.google.android.gms.cast.framework.Session.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

/**
 * A casting session that a SessionProvider creates; the framework starts, resumes and ends it.
 */
public abstract class Session {

    protected Session(Context context, String category, String sessionId) {
    }

    protected abstract void start(Bundle routeInfoExtra);

    protected abstract void resume(Bundle routeInfoExtra);

    protected abstract void end(boolean stopCasting);
}
