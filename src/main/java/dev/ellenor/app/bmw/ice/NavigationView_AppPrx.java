package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.EncodingVersion;
import com.zeroc.Ice.Endpoint;
import com.zeroc.Ice.EndpointSelectionType;
import com.zeroc.Ice.LocatorPrx;
import com.zeroc.Ice.ObjectPrx;
import com.zeroc.Ice.OperationMode;
import com.zeroc.Ice.OutgoingAsync;
import com.zeroc.Ice.Reference;
import com.zeroc.Ice.RouterPrx;
import com.zeroc.Ice.SliceTypeId;

/**
 * Proxy for the ::ConnectedRide::NavigationView_App interface.
 **/
@SliceTypeId("::ConnectedRide::NavigationView_App")
public interface NavigationView_AppPrx extends RemoteHMI_AppPrx {
    /**
     * Blocks until the invocation completes and sends no explicit context.
     */
    default void playNextManeuverAnnouncement() {
        playNextManeuverAnnouncement(ObjectPrx.noExplicitContext);
    }

    /**
     * @param context The Context map to send with the invocation.
     **/
    default void playNextManeuverAnnouncement(java.util.Map<String, String> context) {
        // With sync true, the caller thread waits here, and any failure is rethrown from
        // waitForResponse.
        _iceI_playNextManeuverAnnouncementAsync(context, true).waitForResponse();
    }

    /**
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> playNextManeuverAnnouncementAsync() {
        // Returns immediately; errors complete the future exceptionally instead of being thrown
        // here.
        return _iceI_playNextManeuverAnnouncementAsync(ObjectPrx.noExplicitContext, false);
    }

    /**
     * @param context The Context map to send with the invocation.
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> playNextManeuverAnnouncementAsync(java.util.Map<String, String> context) {
        return _iceI_playNextManeuverAnnouncementAsync(context, false);
    }

    /**@hidden*/
    private OutgoingAsync<Void> _iceI_playNextManeuverAnnouncementAsync(java.util.Map<String, String> context, boolean sync) {
        // Idempotent mode lets the Ice runtime retry this call automatically after some failures,
        // so the receiver may see it more than once.
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "playNextManeuverAnnouncement", OperationMode.Idempotent, sync, null);
        // No user exceptions are expected, and there are no in-parameters and no return value, so
        // the marshal and unmarshal slots are null.
        f.invoke(false, context, null, null, null);
        return f;
    }

    /**
     * The plain int overload always sends id, because it is a tagged optional that is never left
     * out.
     */
    default void replyManeuverAnnouncement(ManeuverAnnouncementReply playOrStop, int id) {
        replyManeuverAnnouncement(playOrStop, id, ObjectPrx.noExplicitContext);
    }

    /**
     * @param context The Context map to send with the invocation.
     **/
    default void replyManeuverAnnouncement(ManeuverAnnouncementReply playOrStop, int id, java.util.Map<String, String> context) {
        _iceI_replyManeuverAnnouncementAsync(playOrStop, id, context, true).waitForResponse();
    }

    /**
     * An empty OptionalInt leaves tag 1 out of the request entirely, so the receiver sees the id
     * as unset.
     */
    default void replyManeuverAnnouncement(ManeuverAnnouncementReply playOrStop, java.util.OptionalInt id) {
        replyManeuverAnnouncement(playOrStop, id, ObjectPrx.noExplicitContext);
    }

    /**
     * @param context The Context map to send with the invocation.
     **/
    default void replyManeuverAnnouncement(ManeuverAnnouncementReply playOrStop, java.util.OptionalInt id, java.util.Map<String, String> context) {
        _iceI_replyManeuverAnnouncementAsync(playOrStop, id, context, true).waitForResponse();
    }

    /**
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> replyManeuverAnnouncementAsync(ManeuverAnnouncementReply playOrStop, int id) {
        return _iceI_replyManeuverAnnouncementAsync(playOrStop, id, ObjectPrx.noExplicitContext, false);
    }

    /**
     * @param context The Context map to send with the invocation.
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> replyManeuverAnnouncementAsync(ManeuverAnnouncementReply playOrStop, int id, java.util.Map<String, String> context) {
        return _iceI_replyManeuverAnnouncementAsync(playOrStop, id, context, false);
    }

    /**
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> replyManeuverAnnouncementAsync(ManeuverAnnouncementReply playOrStop, java.util.OptionalInt id) {
        return _iceI_replyManeuverAnnouncementAsync(playOrStop, id, ObjectPrx.noExplicitContext, false);
    }

    /**
     * @param context The Context map to send with the invocation.
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> replyManeuverAnnouncementAsync(ManeuverAnnouncementReply playOrStop, java.util.OptionalInt id, java.util.Map<String, String> context) {
        return _iceI_replyManeuverAnnouncementAsync(playOrStop, id, context, false);
    }

    /**@hidden*/
    private OutgoingAsync<Void> _iceI_replyManeuverAnnouncementAsync(ManeuverAnnouncementReply playOrStop, int id, java.util.Map<String, String> context, boolean sync) {
        // Idempotent, like playNextManeuverAnnouncement, so a reply may be delivered more than
        // once after a retry.
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "replyManeuverAnnouncement", OperationMode.Idempotent, sync, null);
        f.invoke(false, context, null, ostr -> {
            // The required enum must be written before any tagged member; tagged values follow the
            // required ones in the encoding.
            ManeuverAnnouncementReply.ice_write(ostr, playOrStop);
            // Tag 1 must stay the same in both overloads and on the receiving side, or the id is
            // silently dropped as an unknown tag.
            ostr.writeInt(1, id);
        }, null);
        return f;
    }

    /**@hidden*/
    private OutgoingAsync<Void> _iceI_replyManeuverAnnouncementAsync(ManeuverAnnouncementReply playOrStop, java.util.OptionalInt id, java.util.Map<String, String> context, boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "replyManeuverAnnouncement", OperationMode.Idempotent, sync, null);
        f.invoke(false, context, null, ostr -> {
            ManeuverAnnouncementReply.ice_write(ostr, playOrStop);
            // Same tag as the int overload; an empty id writes nothing for it.
            ostr.writeInt(1, id);
        }, null);
        return f;
    }

    default void routePopupActivated() {
        routePopupActivated(ObjectPrx.noExplicitContext);
    }

    /**
     * @param context The Context map to send with the invocation.
     **/
    default void routePopupActivated(java.util.Map<String, String> context) {
        _iceI_routePopupActivatedAsync(context, true).waitForResponse();
    }

    /**
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> routePopupActivatedAsync() {
        return _iceI_routePopupActivatedAsync(ObjectPrx.noExplicitContext, false);
    }

    /**
     * @param context The Context map to send with the invocation.
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> routePopupActivatedAsync(java.util.Map<String, String> context) {
        return _iceI_routePopupActivatedAsync(context, false);
    }

    /**@hidden*/
    private OutgoingAsync<Void> _iceI_routePopupActivatedAsync(java.util.Map<String, String> context, boolean sync) {
        // Normal mode, unlike the announcement calls, so the runtime does not resend this after a
        // failure in which the request may already have gone out.
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "routePopupActivated", OperationMode.Normal, sync, null);
        f.invoke(false, context, null, null, null);
        return f;
    }

    default void stopRouteGuidance() {
        stopRouteGuidance(ObjectPrx.noExplicitContext);
    }

    /**
     * @param context The Context map to send with the invocation.
     **/
    default void stopRouteGuidance(java.util.Map<String, String> context) {
        _iceI_stopRouteGuidanceAsync(context, true).waitForResponse();
    }

    /**
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> stopRouteGuidanceAsync() {
        return _iceI_stopRouteGuidanceAsync(ObjectPrx.noExplicitContext, false);
    }

    /**
     * @param context The Context map to send with the invocation.
     * @return A future that will be completed when the invocation completes.
     **/
    default java.util.concurrent.CompletableFuture<Void> stopRouteGuidanceAsync(java.util.Map<String, String> context) {
        return _iceI_stopRouteGuidanceAsync(context, false);
    }

    /**@hidden*/
    private OutgoingAsync<Void> _iceI_stopRouteGuidanceAsync(java.util.Map<String, String> context, boolean sync) {
        // Normal mode for the same reason: a repeated stop must not be produced by an automatic
        // retry.
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "stopRouteGuidance", OperationMode.Normal, sync, null);
        f.invoke(false, context, null, null, null);
        return f;
    }

    /**
     * Creates a proxy from a stringified proxy.
     * @param communicator The communicator used to create the proxy.
     * @param proxyString The stringified proxy.
     * @return A proxy for this type.
     **/
    static NavigationView_AppPrx createProxy(Communicator communicator, String proxyString) {
        // Wraps the parsed proxy without contacting the server, so a wrong type only shows up on
        // the first call.
        return new _NavigationView_AppPrxI(ObjectPrx.createProxy(communicator, proxyString));
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * Raises a local exception if a communication error occurs.
     * @param obj The untyped proxy.
     * @return A proxy for this type, or <code>null</code> if the object does not support this type.
     **/
    static NavigationView_AppPrx checkedCast(ObjectPrx obj) {
        return checkedCast(obj, noExplicitContext);
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * Raises a local exception if a communication error occurs.
     * @param obj The untyped proxy.
     * @param context The Context map to send with the invocation.
     * @return A proxy for this type, or <code>null</code> if the object does not support this type.
     **/
    static NavigationView_AppPrx checkedCast(ObjectPrx obj, java.util.Map<String, String> context) {
        // A null proxy returns null with no remote call; otherwise ice_isA makes one round trip,
        // and a false answer also yields null.
        if (obj != null && obj.ice_isA(ice_staticId(), context)) {
            return new _NavigationView_AppPrxI(obj);
        }
        return null;
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * Raises a local exception if a communication error occurs.
     * @param obj The untyped proxy.
     * @param facet The name of the desired facet.
     * @return A proxy for this type, or <code>null</code> if the object does not support this type.
     **/
    static NavigationView_AppPrx checkedCast(ObjectPrx obj, String facet) {
        return checkedCast(obj, facet, noExplicitContext);
    }

    /**
     * Contacts the remote server to verify that the object implements this type.
     * Raises a local exception if a communication error occurs.
     * @param obj The untyped proxy.
     * @param facet The name of the desired facet.
     * @param context The Context map to send with the invocation.
     * @return A proxy for this type, or <code>null</code> if the object does not support this type.
     **/
    static NavigationView_AppPrx checkedCast(ObjectPrx obj, String facet, java.util.Map<String, String> context) {
        if (obj == null) {
            return null;
        }
        // The facet is applied before the type check, so the check asks the facet and not the
        // default object.
        return checkedCast(obj.ice_facet(facet), context);
    }

    /**
     * Downcasts the given proxy to this type without contacting the remote server.
     * @param obj The untyped proxy.
     * @return A proxy for this type.
     **/
    static NavigationView_AppPrx uncheckedCast(ObjectPrx obj) {
        // Null passes through as null; no remote check is made, so a mismatched type fails only
        // when an operation is invoked.
        if (obj == null) {
            return null;
        }
        return new _NavigationView_AppPrxI(obj);
    }

    /**
     * Downcasts the given proxy to this type without contacting the remote server.
     * @param obj The untyped proxy.
     * @param facet The name of the desired facet.
     * @return A proxy for this type.
     **/
    static NavigationView_AppPrx uncheckedCast(ObjectPrx obj, String facet) {
        if (obj == null) {
            return null;
        }
        return new _NavigationView_AppPrxI(obj.ice_facet(facet));
    }

    /**
     * Returns the Slice type ID of the interface supported by this object.
     * @return The Slice type ID of the interface supported by this object.
     **/
    static String ice_staticId() {
        // Must match the SliceTypeId annotation above, because checkedCast sends this string to
        // ice_isA.
        return "::ConnectedRide::NavigationView_App";
    }

    /**@hidden*/
    @Override
    default NavigationView_AppPrx _newInstance(Reference ref) {
        // Used by the ice_* factory methods, so derived proxies keep this interface type rather
        // than a plain ObjectPrx.
        return new _NavigationView_AppPrxI(ref);
    }

    /**
     * This and the following overrides only narrow the return type so configuration calls can be
     * chained without casting.
     */
    @Override
    NavigationView_AppPrx ice_adapterId(String newAdapterId);

    @Override
    NavigationView_AppPrx ice_batchDatagram();

    @Override
    NavigationView_AppPrx ice_batchOneway();

    @Override
    NavigationView_AppPrx ice_collocationOptimized(boolean b);

    @Override
    NavigationView_AppPrx ice_compress(boolean b);

    @Override
    NavigationView_AppPrx ice_connectionCached(boolean b);

    @Override
    NavigationView_AppPrx ice_connectionId(String id);

    @Override
    NavigationView_AppPrx ice_context(java.util.Map<String, String> newContext);

    @Override
    NavigationView_AppPrx ice_datagram();

    @Override
    NavigationView_AppPrx ice_encodingVersion(EncodingVersion e);

    @Override
    NavigationView_AppPrx ice_endpointSelection(EndpointSelectionType type);

    @Override
    NavigationView_AppPrx ice_endpoints(Endpoint[] newEndpoints);

    @Override
    NavigationView_AppPrx ice_fixed(com.zeroc.Ice.Connection connection);

    @Override
    NavigationView_AppPrx ice_invocationTimeout(int timeout);

    @Override
    NavigationView_AppPrx ice_invocationTimeout(java.time.Duration timeout);

    @Override
    NavigationView_AppPrx ice_locator(LocatorPrx locator);

    @Override
    NavigationView_AppPrx ice_locatorCacheTimeout(int timeout);

    @Override
    NavigationView_AppPrx ice_oneway();

    @Override
    NavigationView_AppPrx ice_router(RouterPrx router);

    @Override
    NavigationView_AppPrx ice_twoway();
}
