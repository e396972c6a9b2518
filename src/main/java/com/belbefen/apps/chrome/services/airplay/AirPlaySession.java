package com.belbefen.apps.chrome.services.airplay;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

/**
 * The event side of one AirPlay session: open() opens the reverse channel to the receiver that the
 * service event names, under the session's id, and close() closes it.
 */
public class AirPlaySession {

    private final ServiceEvent device;
    private final String sessionId;
    private final AirPlayListener listener;
    private ReverseChannel channel;

    public AirPlaySession(ServiceEvent device, String sessionId, AirPlayListener listener) {
        this.device = device;
        this.sessionId = sessionId;
        this.listener = listener;
    }

    public void open() {
        ServiceInfo info = device.getInfo();
        channel = new ReverseChannel(info.getPort(), listener);
        channel.open(info.getInet4Addresses()[0], sessionId);
    }

    public void close() {
        if (channel != null) {
            channel.close();
        }
    }
}
