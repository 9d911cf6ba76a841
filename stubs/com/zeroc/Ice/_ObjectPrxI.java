// Stand-in for Ice's _ObjectPrxI (own runtime): the proxy class; the typed ones add their operations as defaults.
package com.zeroc.Ice;

import java.util.Map;
import java.util.function.Consumer;

public class _ObjectPrxI implements ObjectPrx, java.io.Serializable
{
    private final transient Reference _reference;

    public _ObjectPrxI(Reference ref)
    {
        _reference = ref;
    }

    public _ObjectPrxI(ObjectPrx proxy)
    {
        this(((_ObjectPrxI)proxy)._reference);
    }

    public Reference _getReference()
    {
        return _reference;
    }

    /** A copy of this proxy, of the same type, with one setting changed. */
    private ObjectPrx with(Consumer<Reference> change)
    {
        Reference r = _reference.copy();
        change.accept(r);
        return _newInstance(r);
    }

    @Override
    public Identity ice_getIdentity()
    {
        return _reference.identity;
    }

    @Override
    public Connection ice_getConnection()
    {
        return _reference.getConnection();
    }

    @Override
    public boolean ice_isA(String id, Map<String, String> context)
    {
        OutgoingAsync<Boolean> f = new OutgoingAsync<>(this, "ice_isA", OperationMode.Nonmutating, true, null);
        f.invoke(true, context, null, ostr -> ostr.writeString(id), InputStream::readBool);
        return f.waitForResponse();
    }

    @Override
    public ObjectPrx ice_facet(String facet)
    {
        Reference r = _reference.copy();
        r.facet = facet;
        return new _ObjectPrxI(r);
    }

    @Override
    public ObjectPrx ice_adapterId(String id)
    {
        return with(r -> r.adapterId = id);
    }

    @Override
    public ObjectPrx ice_batchDatagram()
    {
        // Both batch modes, here and in ice_batchOneway, go out at once as ordinary oneway
        // requests in this stub, unlike Ice, which queues batch requests until they are flushed.
        return with(r -> r.mode = 4);
    }

    @Override
    public ObjectPrx ice_batchOneway()
    {
        return with(r -> r.mode = 2);
    }

    @Override
    public ObjectPrx ice_collocationOptimized(boolean b)
    {
        // Here and in each ice_* method with an empty lambda, the argument is ignored and an
        // unchanged copy comes back, unlike Ice, which returns a proxy with that setting changed.
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_compress(boolean b)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_connectionCached(boolean b)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_connectionId(String id)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_context(Map<String, String> context)
    {
        return with(r -> r.context = new java.util.HashMap<>(context));
    }

    @Override
    public ObjectPrx ice_datagram()
    {
        return with(r -> r.mode = 3);
    }

    @Override
    public ObjectPrx ice_encodingVersion(EncodingVersion e)
    {
        return with(r -> r.encoding = e);
    }

    @Override
    public ObjectPrx ice_endpointSelection(EndpointSelectionType type)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_endpoints(Endpoint[] endpoints)
    {
        return with(r -> r.endpoints = endpoints.clone());
    }

    @Override
    public ObjectPrx ice_fixed(Connection connection)
    {
        return with(r -> r.fixed = connection);
    }

    @Override
    public ObjectPrx ice_invocationTimeout(int timeout)
    {
        return with(r -> r.invocationTimeout = timeout);
    }

    @Override
    public ObjectPrx ice_invocationTimeout(java.time.Duration timeout)
    {
        return ice_invocationTimeout((int)timeout.toMillis());
    }

    @Override
    public ObjectPrx ice_locator(LocatorPrx locator)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_locatorCacheTimeout(int timeout)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_oneway()
    {
        return with(r -> r.mode = 1);
    }

    @Override
    public ObjectPrx ice_router(RouterPrx router)
    {
        return with(r -> {});
    }

    @Override
    public ObjectPrx ice_twoway()
    {
        return with(r -> r.mode = 0);
    }

    @Override
    public String toString()
    {
        return _reference.toString();
    }

    private static final long serialVersionUID = 1L;
}
