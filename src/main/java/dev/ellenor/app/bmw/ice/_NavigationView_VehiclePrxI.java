/*
 * Concrete proxy for NavigationView_VehiclePrx with no logic of its own; behaviour comes from the
 * interface defaults and the generic base class, built from a Reference or an existing proxy.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.ObjectPrx;

public class _NavigationView_VehiclePrxI extends com.zeroc.Ice._ObjectPrxFactoryMethods<NavigationView_VehiclePrx> implements NavigationView_VehiclePrx
{
    /**
     * @hidden
     */
    private static final long serialVersionUID = 0L;

    /**
     * @hidden
     */
    _NavigationView_VehiclePrxI(com.zeroc.Ice.Reference ref)
    {
        super(ref);
    }

    /**
     * @hidden
     */
    _NavigationView_VehiclePrxI(ObjectPrx ref)
    {
        super(ref);
    }
}
