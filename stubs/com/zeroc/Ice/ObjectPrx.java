// Stand-in for Ice's ObjectPrx (own runtime): the base of every proxy; the ice_* methods return changed copies.
package com.zeroc.Ice;

import java.util.Map;

public interface ObjectPrx
{
    /** Passed when the caller gives no context: the proxy's own context is sent. */
    Map<String, String> noExplicitContext = java.util.Collections.unmodifiableMap(new java.util.HashMap<>());

    static ObjectPrx createProxy(Communicator communicator, String proxyString)
    {
        return communicator.stringToProxy(proxyString);
    }

    /** The typed proxies redeclare this, so that the ice_* copies keep their type. */
    default ObjectPrx _newInstance(Reference ref)
    {
        return new _ObjectPrxI(ref);
    }

    Identity ice_getIdentity();

    Connection ice_getConnection();

    boolean ice_isA(String id, Map<String, String> context);

    ObjectPrx ice_facet(String facet);

    ObjectPrx ice_adapterId(String id);

    ObjectPrx ice_batchDatagram();

    ObjectPrx ice_batchOneway();

    ObjectPrx ice_collocationOptimized(boolean b);

    ObjectPrx ice_compress(boolean b);

    ObjectPrx ice_connectionCached(boolean b);

    ObjectPrx ice_connectionId(String id);

    ObjectPrx ice_context(Map<String, String> context);

    ObjectPrx ice_datagram();

    ObjectPrx ice_encodingVersion(EncodingVersion e);

    ObjectPrx ice_endpointSelection(EndpointSelectionType type);

    ObjectPrx ice_endpoints(Endpoint[] endpoints);

    ObjectPrx ice_fixed(Connection connection);

    ObjectPrx ice_invocationTimeout(int timeout);

    ObjectPrx ice_invocationTimeout(java.time.Duration timeout);

    ObjectPrx ice_locator(LocatorPrx locator);

    ObjectPrx ice_locatorCacheTimeout(int timeout);

    ObjectPrx ice_oneway();

    ObjectPrx ice_router(RouterPrx router);

    ObjectPrx ice_twoway();
}
