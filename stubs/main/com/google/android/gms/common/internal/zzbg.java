// Stand-in for Google Play services' object helpers (com.google.android.gms.common.internal.zzbg):
// null-safe equality and a toString builder.
package com.google.android.gms.common.internal;

import java.util.ArrayList;
import java.util.List;

public final class zzbg {

    private zzbg() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static zza zzx(Object instance) {
        return new zza(instance);
    }

    /**
     * Builds "SimpleName{name=value, ...}" from the fields added with zzg, in the order added.
     */
    public static final class zza {
        private final Object instance;
        private final List<String> fields = new ArrayList<>();

        zza(Object instance) {
            this.instance = instance;
        }

        public zza zzg(String name, Object value) {
            fields.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder(instance.getClass().getSimpleName()).append('{');
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                    out.append(", ");
                }
                out.append(fields.get(i));
            }
            return out.append('}').toString();
        }
    }
}
