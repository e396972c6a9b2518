package com.belbefen.apps.chrome.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class LocalAddressResolver {

    /**
     * The phone's Wi-Fi IPv4 address as a dotted string. WifiManager gives it as an int with the
     * first octet in the lowest byte.
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
