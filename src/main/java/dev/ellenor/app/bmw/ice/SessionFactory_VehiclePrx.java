/*
 * Client-side typed proxy for a remote session-factory object, offering one remote operation,
 * createHMISession, in blocking and CompletableFuture forms plus cast and factory helpers. All
 * four createHMISession overloads funnel into the private _iceI_createHMISessionAsync. It builds
 * an Ice OutgoingAsync, marshals the identity, description and icon bytes in that order, and
 * decodes the reply into a CreateHMISessionResult. Casts either check the remote type with ice_isA
 * against ice_staticId or wrap the proxy without checking. Every instance made here is a
 * _SessionFactory_VehiclePrxI. The ice_* overrides only narrow return types, so configuration
 * calls keep this interface.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.Identity;
import com.zeroc.Ice.ObjectPrx;
import com.zeroc.Ice.OperationMode;
import com.zeroc.Ice.SliceTypeId;

@SliceTypeId("::ConnectedRide::SessionFactory_Vehicle")
public interface SessionFactory_VehiclePrx extends ObjectPrx {
    /**
     * Delegates with noExplicitContext, so the caller passes no per-call context map.
     */
    default SessionFactory_Vehicle.CreateHMISessionResult createHMISession(Identity appId, String desc, byte[] icon) {
        return createHMISession(appId, desc, icon, noExplicitContext);
    }

    default SessionFactory_Vehicle.CreateHMISessionResult createHMISession(Identity appId, String desc, byte[] icon, java.util.Map<String, String> context) {
        // Passes sync=true and then blocks the calling thread on the same future until the reply
        // arrives, returning the decoded result or throwing the failure.
        return _iceI_createHMISessionAsync(appId, desc, icon, context, true).waitForResponse();
    }

    /**
     * Returns at once; the future completes with the decoded result or completes exceptionally if
     * the call fails.
     */
    default java.util.concurrent.CompletableFuture<SessionFactory_Vehicle.CreateHMISessionResult> createHMISessionAsync(Identity appId, String desc, byte[] icon) {
        return _iceI_createHMISessionAsync(appId, desc, icon, noExplicitContext, false);
    }

    default java.util.concurrent.CompletableFuture<SessionFactory_Vehicle.CreateHMISessionResult> createHMISessionAsync(Identity appId, String desc, byte[] icon, java.util.Map<String, String> context) {
        return _iceI_createHMISessionAsync(appId, desc, icon, context, false);
    }

    /**
     * @hidden
     */
    @SuppressWarnings("deprecation")
    private com.zeroc.Ice.OutgoingAsync<SessionFactory_Vehicle.CreateHMISessionResult> _iceI_createHMISessionAsync(Identity appId, String desc, byte[] icon, java.util.Map<String, String> context, boolean sync) {
        // The operation name must match the server-side operation exactly. Normal, rather than
        // Idempotent, tells the runtime that the call is not marked as safe to repeat.
        com.zeroc.Ice.OutgoingAsync<SessionFactory_Vehicle.CreateHMISessionResult> f = new com.zeroc.Ice.OutgoingAsync<>(this, "createHMISession", OperationMode.Normal, sync, null);
        // The leading true marks the call as two-way only, since a result must come back.
        f.invoke(true, context, null, (com.zeroc.Ice.OutputStream ostr) ->
        {
            // Identity, then string, then byte sequence is the wire contract with the server;
            // reordering these writes breaks decoding on the other side.
            Identity.ice_write(ostr, appId);
            ostr.writeString(desc);
            ostr.writeByteSeq(icon);
        }, (com.zeroc.Ice.InputStream istr) ->
        {
            // The result object reads its own fields from the reply stream.
            SessionFactory_Vehicle.CreateHMISessionResult result = new SessionFactory_Vehicle.CreateHMISessionResult();
            result.read(istr);
            return result;
        });
        return f;
    }

    static SessionFactory_VehiclePrx createProxy(Communicator communicator, String proxyString) {
        // Parses the stringified proxy through the communicator and wraps it without contacting
        // the server or checking its type.
        return new _SessionFactory_VehiclePrxI(ObjectPrx.createProxy(communicator, proxyString));
    }

    static SessionFactory_VehiclePrx checkedCast(ObjectPrx proxy) {
        return checkedCast(proxy, noExplicitContext);
    }

    static SessionFactory_VehiclePrx checkedCast(ObjectPrx proxy, java.util.Map<String, String> context) {
        // ice_isA is a remote call, so a checked cast costs a round trip and can throw if the
        // object is unreachable; a type mismatch yields null rather than an exception.
        if (proxy != null && proxy.ice_isA(ice_staticId(), context)) {
            return new _SessionFactory_VehiclePrxI(proxy);
        }
        return null;
    }

    static SessionFactory_VehiclePrx checkedCast(ObjectPrx proxy, String facet) {
        return checkedCast(proxy, facet, noExplicitContext);
    }

    static SessionFactory_VehiclePrx checkedCast(ObjectPrx proxy, String facet, java.util.Map<String, String> context) {
        if (proxy == null) {
            return null;
        }
        // ice_facet gives a proxy aimed at the named facet, and the type check then runs against
        // that facet.
        proxy = proxy.ice_facet(facet);
        return checkedCast(proxy, context);
    }

    static SessionFactory_VehiclePrx uncheckedCast(ObjectPrx proxy) {
        // No remote check here; a wrong type only shows up when an operation is invoked.
        return (proxy == null) ? null : new _SessionFactory_VehiclePrxI(proxy);
    }

    static SessionFactory_VehiclePrx uncheckedCast(ObjectPrx proxy, String facet) {
        return (proxy == null) ? null : new _SessionFactory_VehiclePrxI(proxy.ice_facet(facet));
    }

    static String ice_staticId() {
        // Must stay identical to the type id in the annotation on the interface, since checkedCast
        // compares against this string.
        return "::ConnectedRide::SessionFactory_Vehicle";
    }

    @Override
    default SessionFactory_VehiclePrx _newInstance(com.zeroc.Ice.Reference ref) {
        // The base proxy calls this when it derives a new proxy from a reference, so the ice_*
        // configuration methods return this concrete type.
        return new _SessionFactory_VehiclePrxI(ref);
    }

    /**
     * These covariant declarations are implemented by _SessionFactory_VehiclePrxI through its
     * generic base class.
     */
    @Override
    SessionFactory_VehiclePrx ice_adapterId(String id);

    @Override
    SessionFactory_VehiclePrx ice_batchDatagram();

    @Override
    SessionFactory_VehiclePrx ice_batchOneway();

    @Override
    SessionFactory_VehiclePrx ice_collocationOptimized(boolean b);

    @Override
    SessionFactory_VehiclePrx ice_compress(boolean b);

    @Override
    SessionFactory_VehiclePrx ice_connectionCached(boolean b);

    @Override
    SessionFactory_VehiclePrx ice_connectionId(String id);

    @Override
    SessionFactory_VehiclePrx ice_context(java.util.Map<String, String> context);

    @Override
    SessionFactory_VehiclePrx ice_datagram();

    @Override
    SessionFactory_VehiclePrx ice_encodingVersion(com.zeroc.Ice.EncodingVersion e);

    @Override
    SessionFactory_VehiclePrx ice_endpointSelection(com.zeroc.Ice.EndpointSelectionType type);

    @Override
    SessionFactory_VehiclePrx ice_endpoints(com.zeroc.Ice.Endpoint[] endpoints);

    @Override
    SessionFactory_VehiclePrx ice_fixed(com.zeroc.Ice.Connection connection);

    @Override
    SessionFactory_VehiclePrx ice_invocationTimeout(int timeout);

    @Override
    SessionFactory_VehiclePrx ice_invocationTimeout(java.time.Duration timeout);

    @Override
    SessionFactory_VehiclePrx ice_locator(com.zeroc.Ice.LocatorPrx locator);

    @Override
    SessionFactory_VehiclePrx ice_locatorCacheTimeout(int timeout);

    @Override
    SessionFactory_VehiclePrx ice_oneway();

    @Override
    SessionFactory_VehiclePrx ice_router(com.zeroc.Ice.RouterPrx router);

    @Override
    SessionFactory_VehiclePrx ice_twoway();
}
