/*
 * Concrete proxy returned by every SessionFactory_VehiclePrx cast and factory method; behaviour
 * comes from the interface defaults and the generic base class, built from a Reference or proxy.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.ObjectPrx;

public class _SessionFactory_VehiclePrxI extends com.zeroc.Ice._ObjectPrxFactoryMethods<SessionFactory_VehiclePrx> implements SessionFactory_VehiclePrx
{
    /**
     * @hidden
     */
    private static final long serialVersionUID = 0L;

    /**
     * @hidden
     */
    _SessionFactory_VehiclePrxI(com.zeroc.Ice.Reference ref)
    {
        super(ref);
    }

    /**
     * @hidden
     */
    _SessionFactory_VehiclePrxI(ObjectPrx ref)
    {
        super(ref);
    }
}
