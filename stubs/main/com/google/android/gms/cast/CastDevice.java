// Stand-in for Google Play services' com.google.android.gms.cast.CastDevice.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A Cast receiver on the network. A Cast route carries it in its extras (putInBundle), from which
 * getFromBundle reads it back.
 */
public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String friendlyName;
    private final InetAddress address;

    /**
     * Stand-in constructor, for the route provider that finds the device.
     */
    public CastDevice(String friendlyName, InetAddress address) {
        this.friendlyName = friendlyName;
        this.address = address;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA_CAST_DEVICE);
        if (device == null) {
            return null;
        }
        try {
            // The address is stored as a literal, so no name lookup happens here.
            return new CastDevice(device.getString("friendlyName"), InetAddress.getByName(device.getString("address")));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString("friendlyName", friendlyName);
        device.putString("address", address.getHostAddress());
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    /**
     * Tells devices apart: the name together with the address.
     */
    String getDeviceId() {
        return friendlyName + "@" + address.getHostAddress();
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * True for a device reached on this network (a private, link-local or loopback address).
     */
    public boolean isOnLocalNetwork() {
        return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
    }
}
