package com.belbefen.apps.chrome.services.airplay;

/**
 * Receives the events an AirPlay receiver sends back on the reverse channel. Each call carries
 * one event's body, an XML plist whose state is for example ">playing<".
 */
public interface AirPlayListener {

    void onPlayerEvent(String name);
}
