// Stands in for Cling's Android part (org.fourthline.cling.android, not served): the interface of
// the binder that AndroidUpnpServiceImpl hands out, giving access to the jUPnP service it runs.
package org.fourthline.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
