// Stands in for Cling's Android part (org.fourthline.cling.android, not served): jUPnP's router,
// started on the phone's Wi-Fi address and restarted on the new one when connectivity changes.
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.belbefen.apps.chrome.utils.LocalAddressResolver;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

    private final Context context;
    private final BroadcastReceiver connectivityReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (TextUtils.equals(LocalAddressResolver.getIpAddress(AndroidRouter.this.context), getAndroidConfiguration().address)) {
                    return;
                }
                try {
                    disable();
                    enable();
                } catch (RouterException e) {
                    Log.w("AndroidRouter", "Restarting on the new network failed", e);
                }
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Binds the transports to the phone's current Wi-Fi address. */
    @Override
    public boolean enable() throws RouterException {
        // This only records the address before starting the transports. Cling's router also takes
        // a Wi-Fi multicast lock and a Wi-Fi lock when it is enabled on Wi-Fi, and this stub takes
        // neither.
        getAndroidConfiguration().address = LocalAddressResolver.getIpAddress(context);
        return super.enable();
    }

    public void unregisterBroadcastReceiver() {
        context.unregisterReceiver(connectivityReceiver);
    }

    private AndroidUpnpServiceConfiguration getAndroidConfiguration() {
        return (AndroidUpnpServiceConfiguration) getConfiguration();
    }
}
