// Stand-in for Google Play services' com.google.android.gms.common.api.internal.BasePendingResult.
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/**
 * A PendingResult that the stand-ins complete with setResult. The callback always runs later on
 * the main looper, whether it was set before or after the result arrived.
 */
public class BasePendingResult<R extends Result> extends PendingResult<R> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public void setResult(R result) {
        if (this.result != null) {
            return;
        }
        this.result = result;
        deliver();
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        final ResultCallback<? super R> target = callback;
        final R ready = result;
        if (target == null || ready == null) {
            return;
        }
        callback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onResult(ready);
            }
        });
    }
}
