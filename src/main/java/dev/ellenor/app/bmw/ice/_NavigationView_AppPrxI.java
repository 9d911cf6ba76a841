/*
 * Concrete proxy for NavigationView_AppPrx with no logic of its own; behaviour comes from the
 * interface defaults and the generic base class, built from a Reference or an existing proxy.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.ObjectPrx;

public class _NavigationView_AppPrxI extends com.zeroc.Ice._ObjectPrxFactoryMethods<NavigationView_AppPrx> implements NavigationView_AppPrx
{
    /**
     * @hidden
     */
    private static final long serialVersionUID = 0L;

    /**
     * @hidden
     */
    _NavigationView_AppPrxI(com.zeroc.Ice.Reference ref)
    {
        super(ref);
    }

    /**
     * @hidden
     */
    _NavigationView_AppPrxI(ObjectPrx ref)
    {
        super(ref);
    }
}
