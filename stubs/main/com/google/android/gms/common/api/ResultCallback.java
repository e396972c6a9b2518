// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

/**
 * Receives the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(@NonNull R result);
}
