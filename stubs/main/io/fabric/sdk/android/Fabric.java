// Stand-in for Fabric (io.fabric.sdk.android): starting the kits is a no-op, since the
// Crashlytics stand-in writes straight to Logcat.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "kits started: " + kits.length);
    }
}
