package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.SliceTypeId;

/**
 * This proxy type declares no operations of its own. It offers only casting, type identity and the
 * configuration methods.
 */
@SliceTypeId("::ConnectedRide::RemoteHMI_Vehicle")
public interface RemoteHMI_VehiclePrx extends com.zeroc.Ice.ObjectPrx {
    /**
     * Creates a proxy of this type from a stringified proxy.
     * @param communicator The communicator used to create the proxy.
     * @param proxyString The stringified proxy.
     * @return The new proxy.
     **/
    static RemoteHMI_VehiclePrx createProxy(com.zeroc.Ice.Communicator communicator, String proxyString) {
        // The server is not contacted, so the remote object's type is not checked here.
        return new _RemoteHMI_VehiclePrxI(com.zeroc.Ice.ObjectPrx.createProxy(communicator, proxyString));
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * @param proxy The proxy for the remote server.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_VehiclePrx checkedCast(com.zeroc.Ice.ObjectPrx proxy) {
        return checkedCast(proxy, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * @param proxy The proxy for the remote server.
     * @param context The Context map to send with the invocation.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_VehiclePrx checkedCast(com.zeroc.Ice.ObjectPrx proxy, java.util.Map<String, String> context) {
        // The type check is a round trip to the server. Null comes back only for a null proxy or a
        // type mismatch; connection failures throw.
        if(proxy != null && proxy.ice_isA(ice_staticId(), context))
        {
            return new _RemoteHMI_VehiclePrxI(proxy);
        }
        return null;
    }

    /**
     * Down-casts the given proxy to this type.
     * @param proxy The proxy for the remote server.
     * @param facet The name of the desired facet.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_VehiclePrx checkedCast(com.zeroc.Ice.ObjectPrx proxy, String facet) {
        return checkedCast(proxy, facet, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Down-casts the given proxy to this type.
     * @param proxy The proxy for the remote server.
     * @param facet The name of the desired facet.
     * @param context The Context map to send with the invocation.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_VehiclePrx checkedCast(
        com.zeroc.Ice.ObjectPrx proxy, String facet, java.util.Map<String, String> context) {
        if(proxy == null)
        {
            return null;
        }
        // The facet is set first, so the type check applies to the object behind that facet.
        return checkedCast(proxy.ice_facet(facet), context);
    }

    /**
     * Casts the given untyped proxy to a proxy for this type, without confirming that the object
     * exists.
     * @param proxy The proxy for the remote server.
     * @return The proxy, down-casted to this type.
     * If the supplied proxy is a null reference, the cast returns a null reference.
     **/
    static RemoteHMI_VehiclePrx uncheckedCast(com.zeroc.Ice.ObjectPrx proxy) {
        if(proxy == null)
        {
            return null;
        }

        // Nothing is verified here. A wrong target type fails only on a later invocation.
        return new _RemoteHMI_VehiclePrxI(proxy);
    }

    /**
     * Casts the given untyped proxy to a proxy for this type, without confirming that the object
     * exists.
     * @param proxy The proxy for the remote server.
     * @param facet The name of the desired facet.
     * @return The proxy, down-casted to this type.
     * If the supplied proxy is a null reference, the cast returns a null reference.
     **/
    static RemoteHMI_VehiclePrx uncheckedCast(com.zeroc.Ice.ObjectPrx proxy, String facet) {
        if(proxy == null)
        {
            return null;
        }

        com.zeroc.Ice.ObjectPrx h = proxy.ice_facet(facet);

        return new _RemoteHMI_VehiclePrxI(h);
    }

    /**
     * Returns the Slice type id of this interface.
     * @return The Slice type id of this interface.
     **/
    static String ice_staticId() {
        return "::ConnectedRide::RemoteHMI_Vehicle";
    }

    /**
     * These overrides narrow the return type, so proxy configuration can be chained without
     * casting back.
     */
    @Override
    RemoteHMI_VehiclePrx ice_context(java.util.Map<String, String> newContext);

    @Override
    RemoteHMI_VehiclePrx ice_adapterId(String newAdapterId);

    @Override
    RemoteHMI_VehiclePrx ice_endpoints(com.zeroc.Ice.Endpoint[] newEndpoints);

    @Override
    RemoteHMI_VehiclePrx ice_locatorCacheTimeout(int newTimeout);

    @Override
    RemoteHMI_VehiclePrx ice_invocationTimeout(int newTimeout);

    @Override
    RemoteHMI_VehiclePrx ice_connectionCached(boolean newCache);

    @Override
    RemoteHMI_VehiclePrx ice_endpointSelection(com.zeroc.Ice.EndpointSelectionType newType);

    @Override
    RemoteHMI_VehiclePrx ice_encodingVersion(com.zeroc.Ice.EncodingVersion e);

    @Override
    RemoteHMI_VehiclePrx ice_router(com.zeroc.Ice.RouterPrx router);

    @Override
    RemoteHMI_VehiclePrx ice_locator(com.zeroc.Ice.LocatorPrx locator);

    @Override
    RemoteHMI_VehiclePrx ice_collocationOptimized(boolean b);

    @Override
    RemoteHMI_VehiclePrx ice_twoway();

    @Override
    RemoteHMI_VehiclePrx ice_oneway();

    @Override
    RemoteHMI_VehiclePrx ice_batchOneway();

    @Override
    RemoteHMI_VehiclePrx ice_datagram();

    @Override
    RemoteHMI_VehiclePrx ice_batchDatagram();

    @Override
    RemoteHMI_VehiclePrx ice_compress(boolean co);

    @Override
    RemoteHMI_VehiclePrx ice_invocationTimeout(java.time.Duration v);

    @Override
    RemoteHMI_VehiclePrx ice_connectionId(String id);

    @Override
    RemoteHMI_VehiclePrx ice_fixed(com.zeroc.Ice.Connection connection);

    @Override
    default RemoteHMI_VehiclePrx _newInstance(com.zeroc.Ice.Reference ref) {
        // The configuration methods create their copies through this, which keeps the result typed
        // as RemoteHMI_VehiclePrx.
        return new _RemoteHMI_VehiclePrxI(ref);
    }
}
