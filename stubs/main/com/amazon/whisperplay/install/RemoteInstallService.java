// Stand-in for Amazon Whisperplay's RemoteInstallService: the types the app's install prompt
// names. The discovery stand-in never hands one out.
package com.amazon.whisperplay.install;

import java.util.concurrent.Future;

public interface RemoteInstallService {
    AsyncFuture<Void> installByASIN(String asin);

    interface AsyncFuture<V> extends Future<V> {
        void getAsync(FutureListener<V> listener);
    }

    interface FutureListener<V> {
        void futureIsNow(Future<V> future);
    }
}
