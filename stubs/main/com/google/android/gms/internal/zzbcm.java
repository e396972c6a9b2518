// Stand-in for Google Play services' internal value helper com.google.android.gms.internal.zzbcm
// (null-safe equality).
package com.google.android.gms.internal;

public final class zzbcm {

    private zzbcm() {
    }

    public static boolean zza(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
