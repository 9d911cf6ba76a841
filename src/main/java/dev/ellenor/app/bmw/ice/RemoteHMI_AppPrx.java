package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.SliceTypeId;

/**
 * This id must match ice_staticId below and the server's type id. If they differ, the ice_isA test
 * in checkedCast fails and the cast returns null.
 */
@SliceTypeId("::ConnectedRide::RemoteHMI_App")
public interface RemoteHMI_AppPrx extends com.zeroc.Ice.ObjectPrx {
    /**
     * Report that the user selected a menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param menuEntriesRevisionCounter The revision of the menu the item belongs to.
     * @return Wrapped result.
     **/
    default RemoteHMI_App.ActivateMenuItemResult activateMenuItem(byte[] path, int menuEntriesRevisionCounter)
    {
        return activateMenuItem(path, menuEntriesRevisionCounter, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Report that the user selected a menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param menuEntriesRevisionCounter The revision of the menu the item belongs to.
     * @param context The Context map to send with the invocation.
     * @return Wrapped result.
     **/
    default RemoteHMI_App.ActivateMenuItemResult activateMenuItem(byte[] path, int menuEntriesRevisionCounter, java.util.Map<String, String> context)
    {
        // Passing true makes the call synchronous. waitForResponse blocks until the reply arrives
        // and rethrows any failure here.
        return _iceI_activateMenuItemAsync(path, menuEntriesRevisionCounter, context, true).waitForResponse();
    }

    /**
     * Report that the user selected a menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param menuEntriesRevisionCounter The revision of the menu the item belongs to.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<RemoteHMI_App.ActivateMenuItemResult> activateMenuItemAsync(byte[] path, int menuEntriesRevisionCounter)
    {
        // Passing false returns the future at once. Results and failures come only through the
        // future, never as an exception from this call.
        return _iceI_activateMenuItemAsync(path, menuEntriesRevisionCounter, com.zeroc.Ice.ObjectPrx.noExplicitContext, false);
    }

    /**
     * Report that the user selected a menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param menuEntriesRevisionCounter The revision of the menu the item belongs to.
     * @param context The Context map to send with the invocation.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<RemoteHMI_App.ActivateMenuItemResult> activateMenuItemAsync(byte[] path, int menuEntriesRevisionCounter, java.util.Map<String, String> context)
    {
        return _iceI_activateMenuItemAsync(path, menuEntriesRevisionCounter, context, false);
    }

    private com.zeroc.Ice.OutgoingAsync<RemoteHMI_App.ActivateMenuItemResult> _iceI_activateMenuItemAsync(byte[] iceP_path, int iceP_menuEntriesRevisionCounter, java.util.Map<String, String> context, boolean sync)
    {
        // Normal mode marks this operation non-idempotent, unlike the others here. The runtime
        // therefore won't silently resend it after a connection loss, so one selection is not
        // reported twice.
        com.zeroc.Ice.OutgoingAsync<RemoteHMI_App.ActivateMenuItemResult> f = new com.zeroc.Ice.OutgoingAsync<RemoteHMI_App.ActivateMenuItemResult>(this, "activateMenuItem", com.zeroc.Ice.OperationMode.Normal, sync, null);
        // True means the call needs a twoway proxy, because a result must come back. Invoking it
        // through a oneway or batch proxy fails instead of sending.
        f.invoke(true, context, null, ostr -> {
            // Arguments go out in declaration order, and the server reads them in the same order.
            // Reordering these writes breaks the wire format.
            ostr.writeByteSeq(iceP_path);
            ostr.writeInt(iceP_menuEntriesRevisionCounter);
        },
        istr -> {
            // The result object reads its own members, in the order that
            // ActivateMenuItemResult.read defines.
            RemoteHMI_App.ActivateMenuItemResult ret = new RemoteHMI_App.ActivateMenuItemResult();
            ret.read(istr);
            return ret;
        });
        return f;
    }

    /**
     * Finds the given menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param hmiPath List that identifies the path of the HMI we're looking for.
     * @return The id of the item, if one was returned.
     **/
    default java.util.OptionalInt findMenuItem(byte[] path, byte[] hmiPath)
    {
        return findMenuItem(path, hmiPath, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Finds the given menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param hmiPath List that identifies the path of the HMI we're looking for.
     * @param context The Context map to send with the invocation.
     * @return The id of the item, if one was returned.
     **/
    default java.util.OptionalInt findMenuItem(byte[] path, byte[] hmiPath, java.util.Map<String, String> context)
    {
        return _iceI_findMenuItemAsync(path, hmiPath, context, true).waitForResponse();
    }

    /**
     * Finds the given menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param hmiPath List that identifies the path of the HMI we're looking for.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<java.util.OptionalInt> findMenuItemAsync(byte[] path, byte[] hmiPath)
    {
        return _iceI_findMenuItemAsync(path, hmiPath, com.zeroc.Ice.ObjectPrx.noExplicitContext, false);
    }

    /**
     * Finds the given menu item.
     * @param path List that uniquely identifies the path of the entry.
     * @param hmiPath List that identifies the path of the HMI we're looking for.
     * @param context The Context map to send with the invocation.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<java.util.OptionalInt> findMenuItemAsync(byte[] path, byte[] hmiPath, java.util.Map<String, String> context)
    {
        return _iceI_findMenuItemAsync(path, hmiPath, context, false);
    }

    private com.zeroc.Ice.OutgoingAsync<java.util.OptionalInt> _iceI_findMenuItemAsync(byte[] iceP_path, byte[] iceP_hmiPath, java.util.Map<String, String> context, boolean sync)
    {
        // Idempotent mode lets the runtime retry this call after a connection failure. The server
        // must therefore accept the same lookup arriving twice.
        com.zeroc.Ice.OutgoingAsync<java.util.OptionalInt> f = new com.zeroc.Ice.OutgoingAsync<java.util.OptionalInt>(this, "findMenuItem", com.zeroc.Ice.OperationMode.Idempotent, sync, null);
        f.invoke(true, context, null, ostr -> {
            ostr.writeByteSeq(iceP_path);
            ostr.writeByteSeq(iceP_hmiPath);
        },
        istr -> {
            java.util.OptionalInt ret;
            // The return value is optional with tag 1. An empty OptionalInt means the server sent
            // no id at all, which is distinct from an id of zero.
            ret = istr.readInt(1);
            return ret;
        });
        return f;
    }

    /**
     * Get a description of the HMI, exposed by the current app
     * @return The dynamic HMI Description.
     **/
    default byte[] getHMIDescription()
    {
        return getHMIDescription(com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Get a description of the HMI, exposed by the current app
     * @param context The Context map to send with the invocation.
     * @return The dynamic HMI Description.
     **/
    default byte[] getHMIDescription(java.util.Map<String, String> context)
    {
        return _iceI_getHMIDescriptionAsync(context, true).waitForResponse();
    }

    /**
     * Get a description of the HMI, exposed by the current app
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<byte[]> getHMIDescriptionAsync()
    {
        return _iceI_getHMIDescriptionAsync(com.zeroc.Ice.ObjectPrx.noExplicitContext, false);
    }

    /**
     * Get a description of the HMI, exposed by the current app
     * @param context The Context map to send with the invocation.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<byte[]> getHMIDescriptionAsync(java.util.Map<String, String> context)
    {
        return _iceI_getHMIDescriptionAsync(context, false);
    }

    private com.zeroc.Ice.OutgoingAsync<byte[]> _iceI_getHMIDescriptionAsync(java.util.Map<String, String> context, boolean sync)
    {
        com.zeroc.Ice.OutgoingAsync<byte[]> f = new com.zeroc.Ice.OutgoingAsync<byte[]>(this, "getHMIDescription", com.zeroc.Ice.OperationMode.Idempotent, sync, null);
        // There are no in-parameters, so there is no marshaler and only an empty request body is
        // sent.
        f.invoke(true, context, null, null,
        istr -> {
            byte[] ret;
            // The description is handed back as raw bytes and is not interpreted here.
            ret = istr.readByteSeq();

            return ret;
        });
        return f;
    }

    /**
     * Get the list of menu items for the menuPath.
     * @param menuPath List that uniquely identifies the path of the menu.
     * @param range Range of entries to return.
     * @return List of menu items.
     **/
    default MenuItem[] getMenuItems(byte[] menuPath, Range range)
    {
        return getMenuItems(menuPath, range, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Get the list of menu items for the menuPath.
     * @param menuPath List that uniquely identifies the path of the menu.
     * @param range Range of entries to return.
     * @param context The Context map to send with the invocation.
     * @return List of menu items.
     **/
    default MenuItem[] getMenuItems(byte[] menuPath, Range range, java.util.Map<String, String> context)
    {
        return _iceI_getMenuItemsAsync(menuPath, range, context, true).waitForResponse();
    }

    /**
     * Get the list of menu items for the menuPath.
     * @param menuPath List that uniquely identifies the path of the menu.
     * @param range Range of entries to return.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<MenuItem[]> getMenuItemsAsync(byte[] menuPath, Range range)
    {
        return _iceI_getMenuItemsAsync(menuPath, range, com.zeroc.Ice.ObjectPrx.noExplicitContext, false);
    }

    /**
     * Get the list of menu items for the menuPath.
     * @param menuPath List that uniquely identifies the path of the menu.
     * @param range Range of entries to return.
     * @param context The Context map to send with the invocation.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<MenuItem[]> getMenuItemsAsync(byte[] menuPath, Range range, java.util.Map<String, String> context)
    {
        return _iceI_getMenuItemsAsync(menuPath, range, context, false);
    }

    private com.zeroc.Ice.OutgoingAsync<MenuItem[]> _iceI_getMenuItemsAsync(byte[] iceP_menuPath, Range iceP_range, java.util.Map<String, String> context, boolean sync)
    {
        com.zeroc.Ice.OutgoingAsync<MenuItem[]> f = new com.zeroc.Ice.OutgoingAsync<MenuItem[]>(this, "getMenuItems", com.zeroc.Ice.OperationMode.Idempotent, sync, null);
        f.invoke(true, context, null, ostr -> {
            ostr.writeByteSeq(iceP_menuPath);
            // The range struct follows the path on the wire, matching the parameter order the
            // server reads.
            Range.ice_write(ostr, iceP_range);
        },
        istr -> {
            MenuItem[] ret;
            ret = MenuItemSeqHelper.read(istr);
            // MenuItem entries are class instances, and their data can follow the sequence in the
            // stream. readPendingValues fills them in before the array is returned; without it,
            // entries may still be unset.
            istr.readPendingValues();

            return ret;
        });
        return f;
    }

    /**
     * Set the MMI locale
     * @param locale The Locale value for HMI Command.
     **/
    default void setLocale(Locale locale)
    {
        setLocale(locale, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Set the MMI locale
     * @param locale The Locale value for HMI Command.
     * @param context The Context map to send with the invocation.
     **/
    default void setLocale(Locale locale, java.util.Map<String, String> context)
    {
        // On a twoway proxy this still waits for the empty reply, so server-side failures surface
        // to the caller.
        _iceI_setLocaleAsync(locale, context, true).waitForResponse();
    }

    /**
     * Set the MMI locale
     * @param locale The Locale value for HMI Command.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<Void> setLocaleAsync(Locale locale)
    {
        return _iceI_setLocaleAsync(locale, com.zeroc.Ice.ObjectPrx.noExplicitContext, false);
    }

    /**
     * Set the MMI locale
     * @param locale The Locale value for HMI Command.
     * @param context The Context map to send with the invocation.
     * @return A future object for the invocation.
     **/
    default java.util.concurrent.CompletableFuture<Void> setLocaleAsync(Locale locale, java.util.Map<String, String> context)
    {
        return _iceI_setLocaleAsync(locale, context, false);
    }

    private com.zeroc.Ice.OutgoingAsync<Void> _iceI_setLocaleAsync(Locale iceP_locale, java.util.Map<String, String> context, boolean sync)
    {
        com.zeroc.Ice.OutgoingAsync<Void> f = new com.zeroc.Ice.OutgoingAsync<Void>(this, "setLocale", com.zeroc.Ice.OperationMode.Idempotent, sync, null);
        // False allows oneway and batch proxies because nothing is returned. The null unmarshaler
        // reads no reply body.
        f.invoke(false, context, null, ostr -> {
            Locale.ice_write(ostr, iceP_locale);
        },
        null);
        return f;
    }

    /**
     * Creates a proxy of this type from a stringified proxy.
     * @param communicator The communicator used to create the proxy.
     * @param proxyString The stringified proxy.
     * @return The new proxy.
     **/
    static RemoteHMI_AppPrx createProxy(com.zeroc.Ice.Communicator communicator, String proxyString)
    {
        // The string is only parsed; the server is not contacted, and its type is not checked.
        return new _RemoteHMI_AppPrxI(com.zeroc.Ice.ObjectPrx.createProxy(communicator, proxyString));
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * @param proxy The proxy for the remote server.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_AppPrx checkedCast(com.zeroc.Ice.ObjectPrx proxy)
    {
        return checkedCast(proxy, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * @param proxy The proxy for the remote server.
     * @param context The Context map to send with the invocation.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_AppPrx checkedCast(com.zeroc.Ice.ObjectPrx proxy, java.util.Map<String, String> context)
    {
        // ice_isA is a remote call. A network failure throws rather than returning null; null
        // means only a null proxy or an object that denies the type.
        if(proxy != null && proxy.ice_isA(ice_staticId(), context))
        {
            return new _RemoteHMI_AppPrxI(proxy);
        }
        return null;
    }

    /**
     * Down-casts the given proxy to this type.
     * @param proxy The proxy for the remote server.
     * @param facet The name of the desired facet.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_AppPrx checkedCast(com.zeroc.Ice.ObjectPrx proxy, String facet)
    {
        return checkedCast(proxy, facet, com.zeroc.Ice.ObjectPrx.noExplicitContext);
    }

    /**
     * Down-casts the given proxy to this type.
     * @param proxy The proxy for the remote server.
     * @param facet The name of the desired facet.
     * @param context The Context map to send with the invocation.
     * @return The proxy, down-casted to this type,
     * or null if the object does not implement this type.
     **/
    static RemoteHMI_AppPrx checkedCast(com.zeroc.Ice.ObjectPrx proxy, String facet, java.util.Map<String, String> context)
    {
        if(proxy == null)
        {
            return null;
        }
        // The facet is applied before the type check, so the check runs against the object behind
        // that facet.
        return checkedCast(proxy.ice_facet(facet), context);
    }

    /**
     * Casts the given untyped proxy to a proxy for this type, without confirming that the object
     * exists.
     * @param proxy The proxy for the remote server.
     * @return The proxy, down-casted to this type.
     * If the supplied proxy is a null reference, the cast returns a null reference.
     **/
    static RemoteHMI_AppPrx uncheckedCast(com.zeroc.Ice.ObjectPrx proxy)
    {
        if(proxy == null)
        {
            return null;
        }

        // No remote call is made. A mismatched type shows up only when an operation is invoked.
        return new _RemoteHMI_AppPrxI(proxy);
    }

    /**
     * Casts the given untyped proxy to a proxy for this type, without confirming that the object
     * exists.
     * @param proxy The proxy for the remote server.
     * @param facet The name of the desired facet.
     * @return The proxy, down-casted to this type.
     * If the supplied proxy is a null reference, the cast returns a null reference.
     **/
    static RemoteHMI_AppPrx uncheckedCast(com.zeroc.Ice.ObjectPrx proxy, String facet)
    {
        if(proxy == null)
        {
            return null;
        }

        // ice_facet yields a separate proxy; the proxy passed in keeps its own facet.
        com.zeroc.Ice.ObjectPrx h = proxy.ice_facet(facet);

        return new _RemoteHMI_AppPrxI(h);
    }

    /**
     * Returns the Slice type id of this interface.
     * @return The Slice type id of this interface.
     **/
    static String ice_staticId()
    {
        return "::ConnectedRide::RemoteHMI_App";
    }

    /**
     * These overrides narrow the return type, so each configuration call keeps returning
     * RemoteHMI_AppPrx instead of the base proxy type.
     */
    @Override
    RemoteHMI_AppPrx ice_context(java.util.Map<String, String> newContext);

    @Override
    RemoteHMI_AppPrx ice_adapterId(String newAdapterId);

    @Override
    RemoteHMI_AppPrx ice_endpoints(com.zeroc.Ice.Endpoint[] newEndpoints);

    @Override
    RemoteHMI_AppPrx ice_locatorCacheTimeout(int newTimeout);

    @Override
    RemoteHMI_AppPrx ice_invocationTimeout(int newTimeout);

    @Override
    RemoteHMI_AppPrx ice_connectionCached(boolean newCache);

    @Override
    RemoteHMI_AppPrx ice_endpointSelection(com.zeroc.Ice.EndpointSelectionType newType);

    @Override
    RemoteHMI_AppPrx ice_encodingVersion(com.zeroc.Ice.EncodingVersion e);

    @Override
    RemoteHMI_AppPrx ice_router(com.zeroc.Ice.RouterPrx router);

    @Override
    RemoteHMI_AppPrx ice_locator(com.zeroc.Ice.LocatorPrx locator);

    @Override
    RemoteHMI_AppPrx ice_collocationOptimized(boolean b);

    @Override
    RemoteHMI_AppPrx ice_twoway();

    @Override
    RemoteHMI_AppPrx ice_oneway();

    @Override
    RemoteHMI_AppPrx ice_batchOneway();

    @Override
    RemoteHMI_AppPrx ice_datagram();

    @Override
    RemoteHMI_AppPrx ice_batchDatagram();

    @Override
    RemoteHMI_AppPrx ice_compress(boolean co);

    @Override
    RemoteHMI_AppPrx ice_invocationTimeout(java.time.Duration v);

    @Override
    RemoteHMI_AppPrx ice_connectionId(String id);

    @Override
    RemoteHMI_AppPrx ice_fixed(com.zeroc.Ice.Connection connection);

    @Override
    default RemoteHMI_AppPrx _newInstance(com.zeroc.Ice.Reference ref)
    {
        // The configuration methods above build their new proxies through this, which is why they
        // keep this interface type.
        return new _RemoteHMI_AppPrxI(ref);
    }
}
