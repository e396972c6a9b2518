/*
 * Holds a discovered UPnP device together with its unique device name, optional tags and a display
 * icon. Equality and hashing use only the UDN captured at construction, so two wrappers of the
 * same device match even when their Device objects differ.
 */
package com.belbefen.apps.chrome.model;

import android.graphics.drawable.Drawable;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;

public class MediaDevice {

    private Device device;
    /**
     * Both device constructors copy this from the device identity; the no-argument constructor
     * leaves it null.
     */
    private UDN udn;
    private String[] tags;
    private Drawable icon;

    public MediaDevice(Device device) {
        this.udn = device.getIdentity().getUdn();
        this.device = device;
    }

    public MediaDevice(Device device, String... tags) {
        this.udn = device.getIdentity().getUdn();
        this.device = device;
        this.tags = tags;
    }

    public MediaDevice() {
    }

    public UDN getUdn() {
        return udn;
    }

    public Device getDevice() {
        return device;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass())
                return false;
            MediaDevice other = (MediaDevice) o;
            return udn.equals(other.udn);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        // Prefers the friendly name and falls back to the display string; a trailing " *" marks a
        // device that is not yet fully hydrated, e.g. "Living Room" becomes "Living Room *".
        String text = device.getDetails().getFriendlyName() != null
                ? device.getDetails().getFriendlyName() : device.getDisplayString();

        if (!device.isFullyHydrated()) {
            text = text + " *";
        }
        return text;
    }

}
