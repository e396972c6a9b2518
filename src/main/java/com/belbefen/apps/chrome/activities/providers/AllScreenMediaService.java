/*
 * Bound service that answers the binder's getUri call with the Uri passed to its constructor;
 * onBind returns that stub.
 */
package com.belbefen.apps.chrome.activities.providers;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class AllScreenMediaService extends Service {

    /**
     * getUri reads the field at call time, so it sees the constructor's value even though this
     * initializer runs first.
     */
    AllScreenMediaInterface binder = new AllScreenMediaInterface.AllScreenMediaStub() {
        @Override
        public Uri getUri() {
            return uri;
        }
    };

    Uri uri;

    public AllScreenMediaService(Uri uri) {
        this.uri = uri;
    }

    public Uri getContentUri() {
        return uri;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }
}
