/*
 * Wraps a single nullable token string as a value object. equals and hashCode depend only on the
 * token, so two instances holding equal tokens are interchangeable. toString prints the token
 * under the label "token".
 */
package com.google.firebase.internal;

import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.zzbg;

import java.util.Arrays;

public final class zzc {
    private String zzecl;

    public zzc(@Nullable String token) {
        this.zzecl = token;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof zzc))
            return false;
        return zzbg.equal(this.zzecl, ((zzc) other).zzecl);
    }

    @Nullable
    public final String getToken() {
        return this.zzecl;
    }

    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.zzecl});
    }

    public final String toString() {
        return zzbg.zzx(this).zzg("token", this.zzecl).toString();
    }
}
