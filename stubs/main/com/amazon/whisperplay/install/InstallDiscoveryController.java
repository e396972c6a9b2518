// Stand-in for Amazon Whisperplay's InstallDiscoveryController (remote install on Fire TV).
// There is no Fire TV install service to find here, so discovery reports failure to its listener.
package com.amazon.whisperplay.install;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallDiscoveryController {
    private IInstallDiscoveryListener listener;

    public interface IInstallDiscoveryListener {
        void installServiceDiscovered(RemoteInstallService remoteInstallService);

        void installServiceLost(RemoteInstallService remoteInstallService);

        void discoveryFailure();
    }

    public InstallDiscoveryController(Context context) {
    }

    public void start(IInstallDiscoveryListener discoveryListener) {
        this.listener = discoveryListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.discoveryFailure();
            }
        });
    }
}
