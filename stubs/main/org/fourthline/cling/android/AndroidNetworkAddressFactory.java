// Stands in for Cling's Android part (org.fourthline.cling.android, not served): jUPnP's network
// address factory limited to one address (the phone's Wi-Fi address) and the interface holding it,
// loopback included, so that a phone whose Wi-Fi reports 127.0.0.1 binds and discovers on lo only.
package org.fourthline.cling.android;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

    /** An address that is missing or on no interface leaves the factory without a usable network. */
    public AndroidNetworkAddressFactory(String address, int streamListenPort, int multicastResponsePort) throws InitializationException {
        super(streamListenPort, multicastResponsePort);
        if (address == null) return;
        try {
            InetAddress bindAddress = InetAddress.getByName(address);
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(bindAddress);
            if (networkInterface != null) {
                networkInterfaces.add(networkInterface);
                bindAddresses.add(bindAddress);
            }
        } catch (IOException e) {
            throw new InitializationException("Can't use address " + address, e);
        }
    }

    // The super constructor's discovery would skip loopback and take every other interface.
    @Override
    protected void discoverNetworkInterfaces() {
    }

    @Override
    protected void discoverBindAddresses() {
    }

    @Override
    protected boolean requiresNetworkInterface() {
        return false;
    }
}
