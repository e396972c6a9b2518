package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * A callback that passes the status code of an unsuccessful result on to the owning player.
 */
final class zzbi implements ResultCallback {

    zzbi(RemoteMediaPlayer.zza owner, long id) {
        this.zzetc = owner;
        this.zzetb = id;
    }

    private final long zzetb;

    private RemoteMediaPlayer.zza zzetc;

    /**
     * Called when a pending request returns
     *
     * This gets the result of the invocation and looks for errors.
     */
    @Override
    public final void onResult(@NonNull Result result) {
        // The result is cast to Status, so any other Result type throws ClassCastException here.
        Status s = (Status) result;
        // Only failures are passed on, with the request id and the status code; successful results
        // are ignored.
        if (!s.isSuccess())
            this.zzetc.this$0.zzerv.zzc(zzetb, s.getStatusCode());
    }
}
