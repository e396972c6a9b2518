// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics): sends the app's crash
// reports and log lines to Logcat instead of a reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
