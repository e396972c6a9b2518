/*
 * Handles completion of a remote display stop task by logging the outcome through the service's
 * zzdv. On failure it also passes a Status with code 2202 to onRemoteDisplaySessionError, but only
 * if zzepa.get() is non-null. In both cases it then calls
 * CastRemoteDisplayLocalService.access$3400 with the service and null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Called when a remote display stop request completes.
 */
final class zzaa implements OnCompleteListener<Void> {

    private CastRemoteDisplayLocalService zzepo;

    zzaa(CastRemoteDisplayLocalService service) {
        this.zzepo = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            this.zzepo.zzdv("Unable to stop the remote display, result unsuccessful");
            if (this.zzepo.zzepa.get() != null) {
                (this.zzepo.zzepa.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            this.zzepo.zzdv("remote display stopped");
        }
        CastRemoteDisplayLocalService.access$3400(zzepo, null);
    }
}
