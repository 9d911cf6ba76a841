package com.obritro.IceMX;

import com.obritro.Ice.ObjectPrx;
import com.obritro.Ice.Reference;
import com.obritro.Ice._ObjectPrxFactoryMethods;

/**
 * Proxy built from a Reference or an existing proxy; every operation comes from the base class.
 */
public class _MetricsAdminPrxI extends _ObjectPrxFactoryMethods<MetricsAdminPrx>
    implements MetricsAdminPrx
{
    /** Serialization version. @hidden */
    private static final long serialVersionUID = 0L;

    /** @hidden */
    _MetricsAdminPrxI(Reference reference)
    {
        super(reference);
    }

    /** @hidden */
    _MetricsAdminPrxI(ObjectPrx ref)
    {
        super(ref);
    }
}
