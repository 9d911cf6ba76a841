package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.SliceTypeId;

@SliceTypeId("::ConnectedRide::RemoteHMI_Vehicle")
public interface RemoteHMI_Vehicle extends com.zeroc.Ice.Object {
    /**
     * Returns the Slice type id of this interface.
     * @return The Slice type id of this interface.
     **/
    static String ice_staticId() {
        // Must equal the type id in the annotation above and in the matching proxy type.
        return "::ConnectedRide::RemoteHMI_Vehicle";
    }
}
