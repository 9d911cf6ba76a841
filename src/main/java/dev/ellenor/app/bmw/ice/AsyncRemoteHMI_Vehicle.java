package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.SliceTypeId;

/**
 * No operations are declared. Only the inherited built-in ice_* requests are dispatched.
 */
@SuppressWarnings("unused")
@SliceTypeId("::ConnectedRide::RemoteHMI_Vehicle")
public interface AsyncRemoteHMI_Vehicle extends com.zeroc.Ice.Object
{
    /**
     * Get the Slice type ID for this type.
     * @return the Slice type ID.
     **/
    static String ice_staticId()
    {
        return "::ConnectedRide::RemoteHMI_Vehicle";
    }
}
