/*
 * Concrete proxy for MetricsAdminPrx: both package-private constructors pass either a Reference or
 * an existing ObjectPrx to the factory-methods base, which supplies the proxy behavior.
 */
package com.zeroc.IceMX;

import com.zeroc.Ice.ObjectPrx;
import com.zeroc.Ice.Reference;
import com.zeroc.Ice._ObjectPrxFactoryMethods;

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
