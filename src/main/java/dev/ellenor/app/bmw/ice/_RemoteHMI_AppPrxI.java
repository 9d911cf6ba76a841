/*
 * Concrete proxy for RemoteHMI_AppPrx with no logic of its own; behaviour comes from the interface
 * defaults and the generic base class, built from a Reference or proxy.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.ObjectPrx;

public class _RemoteHMI_AppPrxI extends com.zeroc.Ice._ObjectPrxFactoryMethods<RemoteHMI_AppPrx> implements RemoteHMI_AppPrx
{
    /**
     * @hidden
     */
    private static final long serialVersionUID = 0L;

    /**
     * @hidden
     */
    _RemoteHMI_AppPrxI(com.zeroc.Ice.Reference ref)
    {
        super(ref);
    }

    /**
     * @hidden
     */
    _RemoteHMI_AppPrxI(ObjectPrx ref)
    {
        super(ref);
    }
}
