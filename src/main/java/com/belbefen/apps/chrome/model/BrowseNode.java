/*
 * Tree node for a UPnP content browser: a node wraps a whole device, a container or an item, along
 * with the service used to browse it. The isContainer flag set by each constructor decides which
 * cast getContainer and getItem perform. The id taken from the DIDL object drives equality. Device
 * nodes carry a selection flag and are labelled by the device's friendly name.
 */
package com.belbefen.apps.chrome.model;

import java.io.Serializable;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class BrowseNode implements Serializable {


    private boolean selected;
    private String id;
    private Device device;
    private Service service;
    /**
     * Every constructor sets this, so the unboxing in getContainer and getItem never meets null.
     */
    private Boolean isContainer;
    private DIDLObject didlObject;

    public BrowseNode(Device device, boolean selected) {
        this.device = device;
        this.selected = selected;
        this.isContainer = false;
    }

    public BrowseNode(Container container, Service service, Device device) {
        this.device = device;
        this.service = service;
        this.didlObject = container;
        this.id = container.getId();
        this.isContainer = true;
    }

    public BrowseNode(Container container, Service service) {
        this.service = service;
        this.didlObject = container;
        this.id = container.getId();
        this.isContainer = true;
    }

    public BrowseNode(Item item, Service service) {
        this.service = service;
        this.didlObject = item;
        this.id = item.getId();
        this.isContainer = false;
    }

    /**
     * Returns the wrapped object only for container nodes; item and device nodes give null.
     */
    public Container getContainer() {
        return isContainer ? (Container) didlObject : null;
    }

    public Item getItem() {
        return isContainer ? null : (Item) didlObject;
    }

    public Service getService() {
        return service;
    }

    public Device getDevice() {
        return device;
    }

    public Boolean getIsContainer() {
        return isContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass())
                return false;
            BrowseNode other = (BrowseNode) o;
            // Nodes are equal by DIDL id; a device node has no id, so it equals only itself.
            return id != null && id.equals(other.id);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return didlObject != null ? didlObject.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        // Device nodes have no DIDL object, so they fall back to the device's friendly name.
        return didlObject != null ? didlObject.getTitle() : device.getDetails().getFriendlyName();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
