/*
 * Creates one jUPnP service at construction, using the Android configuration from
 * createConfiguration and an AndroidRouter bound to the given context; getUpnpService returns that
 * instance.
 */
package com.belbefen.apps.chrome.services;

import android.content.Context;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class UpnpManager {

    private UpnpService upnpService;
    final String tag = "UpnpHandler";
    private Context context;

    public UpnpManager(Context context) {
        this.context = context;
        createService();
    }

    private void createService() {
        upnpService = new UpnpServiceImpl(createConfiguration()) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return new AndroidRouter(getConfiguration(), protocolFactory, context);
            }

            // Unregisters the router's broadcast receiver before the base shutdown; the cast
            // relies on createRouter above having made an AndroidRouter.
            @Override
            public synchronized void shutdown() {
                ((AndroidRouter) getRouter()).unregisterBroadcastReceiver();
                super.shutdown(true);
            }
        };
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * Called once from the constructor, through createService, to configure the service.
     */
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration,
                                         ProtocolFactory protocolFactory,
                                         Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }
}
