// Stand-in for Ice's _ObjectPrxFactoryMethods (own runtime): the ice_* copies typed as the generated proxy T.
package com.zeroc.Ice;

@SuppressWarnings("unchecked")
public abstract class _ObjectPrxFactoryMethods<T extends ObjectPrx> extends _ObjectPrxI
{
    protected _ObjectPrxFactoryMethods(Reference ref)
    {
        super(ref);
    }

    protected _ObjectPrxFactoryMethods(ObjectPrx proxy)
    {
        super(proxy);
    }

    @Override
    public T ice_adapterId(String id)
    {
        return (T)super.ice_adapterId(id);
    }

    @Override
    public T ice_batchDatagram()
    {
        return (T)super.ice_batchDatagram();
    }

    @Override
    public T ice_batchOneway()
    {
        return (T)super.ice_batchOneway();
    }

    @Override
    public T ice_collocationOptimized(boolean b)
    {
        return (T)super.ice_collocationOptimized(b);
    }

    @Override
    public T ice_compress(boolean b)
    {
        return (T)super.ice_compress(b);
    }

    @Override
    public T ice_connectionCached(boolean b)
    {
        return (T)super.ice_connectionCached(b);
    }

    @Override
    public T ice_connectionId(String id)
    {
        return (T)super.ice_connectionId(id);
    }

    @Override
    public T ice_context(java.util.Map<String, String> context)
    {
        return (T)super.ice_context(context);
    }

    @Override
    public T ice_datagram()
    {
        return (T)super.ice_datagram();
    }

    @Override
    public T ice_encodingVersion(EncodingVersion e)
    {
        return (T)super.ice_encodingVersion(e);
    }

    @Override
    public T ice_endpointSelection(EndpointSelectionType type)
    {
        return (T)super.ice_endpointSelection(type);
    }

    @Override
    public T ice_endpoints(Endpoint[] endpoints)
    {
        return (T)super.ice_endpoints(endpoints);
    }

    @Override
    public T ice_fixed(Connection connection)
    {
        return (T)super.ice_fixed(connection);
    }

    @Override
    public T ice_invocationTimeout(int timeout)
    {
        return (T)super.ice_invocationTimeout(timeout);
    }

    @Override
    public T ice_invocationTimeout(java.time.Duration timeout)
    {
        return (T)super.ice_invocationTimeout(timeout);
    }

    @Override
    public T ice_locator(LocatorPrx locator)
    {
        return (T)super.ice_locator(locator);
    }

    @Override
    public T ice_locatorCacheTimeout(int timeout)
    {
        return (T)super.ice_locatorCacheTimeout(timeout);
    }

    @Override
    public T ice_oneway()
    {
        return (T)super.ice_oneway();
    }

    @Override
    public T ice_router(RouterPrx router)
    {
        return (T)super.ice_router(router);
    }

    @Override
    public T ice_twoway()
    {
        return (T)super.ice_twoway();
    }

    private static final long serialVersionUID = 1L;
}
