/*
 * Concrete proxy for RemoteHMI_VehiclePrx with no logic of its own; behaviour comes from the
 * interface defaults and the generic base class, built from a Reference or proxy.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.ObjectPrx;

public class _RemoteHMI_VehiclePrxI extends com.zeroc.Ice._ObjectPrxFactoryMethods<RemoteHMI_VehiclePrx> implements RemoteHMI_VehiclePrx
{
    /**
     * @hidden
     */
    private static final long serialVersionUID = 0L;

    /**
     * @hidden
     */
    _RemoteHMI_VehiclePrxI(com.zeroc.Ice.Reference ref)
    {
        super(ref);
    }

    /**
     * @hidden
     */
    _RemoteHMI_VehiclePrxI(ObjectPrx ref)
    {
        super(ref);
    }
}
