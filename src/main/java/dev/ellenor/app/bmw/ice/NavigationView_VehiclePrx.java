/*
 * Client-side proxy for a remote navigation display, built on the Ice runtime: every operation
 * pushes one piece of route or position state to the remote object and returns nothing. Each
 * operation has four public overloads (blocking or future-returning, with or without a context
 * map), and all of them funnel into one private _iceI_ helper. That helper builds an OutgoingAsync
 * for the operation name, marks it idempotent, marshals the single argument and starts the
 * invocation. The static factories wrap a plain ObjectPrx in _NavigationView_VehiclePrxI, and the
 * ice_* overrides only narrow return types so configured copies keep this interface's type.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.Connection;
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

import java.time.Duration;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

/**
 * The Slice type ID here must match the string returned by ice_staticId, which checkedCast sends
 * to the server in its ice_isA query.
 */
@SliceTypeId("::ConnectedRide::NavigationView_Vehicle")
public interface NavigationView_VehiclePrx extends RemoteHMI_VehiclePrx {
    /**
     * Passing noExplicitContext means no per-call context map is supplied for this invocation.
     */
    default void setManeuver(ManeuverData maneuver) {
        setManeuver(maneuver, ObjectPrx.noExplicitContext);
    }

    default void setManeuver(ManeuverData maneuver, Map<String, String> context) {
        // sync is true here, and waitForResponse blocks the calling thread until the invocation
        // finishes or fails; the Async variants return the same OutgoingAsync as a future instead.
        _iceI_setManeuverAsync(maneuver, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setManeuverAsync(ManeuverData maneuver) {
        return _iceI_setManeuverAsync(maneuver, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setManeuverAsync(ManeuverData maneuver,
                                                     Map<String, String> context) {
        return _iceI_setManeuverAsync(maneuver, context, false);
    }

    private OutgoingAsync<Void> _iceI_setManeuverAsync(ManeuverData iceP_maneuver,
                                                       Map<String, String> context,
                                                       boolean sync) {
        // The Idempotent mode travels with the request, and the Ice runtime uses it to decide
        // whether a failed call may be retried; the receiving dispatcher can also check it against
        // the mode it declares.
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setManeuver", OperationMode.Idempotent, sync, null);
        // The trailing null means no reply values are unmarshaled, which matches the Void result
        // type.
        f.invoke(false, context, null,
                ostr -> {
                    // ManeuverData is sent as a class value, so writeValue may only record the
                    // instance; writePendingValues must follow so its data is emitted before the
                    // encapsulation is closed.
                    ostr.writeValue(iceP_maneuver);
                    ostr.writePendingValues();
                }, null);
        return f;
    }

    default void setGuidingStep(GuidingStep guiding) {
        setGuidingStep(guiding, ObjectPrx.noExplicitContext);
    }

    default void setGuidingStep(GuidingStep guiding, Map<String, String> context) {
        _iceI_setGuidingStepAsync(guiding, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setGuidingStepAsync(GuidingStep guiding) {
        return _iceI_setGuidingStepAsync(guiding, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setGuidingStepAsync(GuidingStep guiding,
                                                        Map<String, String> context) {
        return _iceI_setGuidingStepAsync(guiding, context, false);
    }

    private OutgoingAsync<Void> _iceI_setGuidingStepAsync(GuidingStep iceP_guiding,
                                                          Map<String, String> context,
                                                          boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setGuidingStep", OperationMode.Idempotent, sync, null);
        // GuidingStep is written inline through its own ice_write, so unlike the class-valued
        // operations no pending values need flushing.
        f.invoke(false, context, null, ostr -> GuidingStep.ice_write(ostr, iceP_guiding), null);
        return f;
    }

    default void setRoutingState(RoutingState routingState) {
        setRoutingState(routingState, ObjectPrx.noExplicitContext);
    }

    default void setRoutingState(RoutingState routingState, Map<String, String> context) {
        _iceI_setRoutingStateAsync(routingState, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setRoutingStateAsync(RoutingState routingState) {
        return _iceI_setRoutingStateAsync(routingState, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setRoutingStateAsync(RoutingState routingState,
                                                         Map<String, String> context) {
        return _iceI_setRoutingStateAsync(routingState, context, false);
    }

    private OutgoingAsync<Void> _iceI_setRoutingStateAsync(RoutingState iceP_routingState,
                                                           Map<String, String> context,
                                                           boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setRoutingState", OperationMode.Idempotent, sync, null);
        // RoutingState is also marshaled inline with its static ice_write, with no pending-value
        // step.
        f.invoke(false, context, null, ostr -> RoutingState.ice_write(ostr, iceP_routingState), null);
        return f;
    }

    default void setDestinationInformation(DestinationInformation information) {
        setDestinationInformation(information, ObjectPrx.noExplicitContext);
    }

    default void setDestinationInformation(DestinationInformation information,
                                           Map<String, String> context) {
        _iceI_setDestinationInformationAsync(information, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setDestinationInformationAsync(DestinationInformation information) {
        return _iceI_setDestinationInformationAsync(information, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setDestinationInformationAsync(DestinationInformation information,
                                                                   Map<String, String> context) {
        return _iceI_setDestinationInformationAsync(information, context, false);
    }

    private OutgoingAsync<Void> _iceI_setDestinationInformationAsync(
            DestinationInformation iceP_information,
            Map<String, String> context,
            boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setDestinationInformation", OperationMode.Idempotent,
                sync, null);
        f.invoke(false, context, null,
                ostr -> {
                    // DestinationInformation is a class value like ManeuverData, so the same
                    // writeValue and writePendingValues pairing is required.
                    ostr.writeValue(iceP_information);
                    ostr.writePendingValues();
                }, null);
        return f;
    }

    default void setPositionStatus(PositionStatus status) {
        setPositionStatus(status, ObjectPrx.noExplicitContext);
    }

    default void setPositionStatus(PositionStatus status, Map<String, String> context) {
        _iceI_setPositionStatusAsync(status, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setPositionStatusAsync(PositionStatus status) {
        return _iceI_setPositionStatusAsync(status, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setPositionStatusAsync(PositionStatus status,
                                                           Map<String, String> context) {
        return _iceI_setPositionStatusAsync(status, context, false);
    }

    private OutgoingAsync<Void> _iceI_setPositionStatusAsync(PositionStatus iceP_status,
                                                             Map<String, String> context,
                                                             boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setPositionStatus", OperationMode.Idempotent, sync, null);
        f.invoke(false, context, null,
                ostr -> {
                    // PositionStatus extends Value, so it goes through writeValue;
                    // writePendingValues then emits the slice produced by its _iceWriteImpl.
                    ostr.writeValue(iceP_status);
                    ostr.writePendingValues();
                }, null);
        return f;
    }

    /**
     * The speed limit is an optional (tagged) parameter, so there are both int and OptionalInt
     * overloads; the int forms always send a value.
     */
    default void setSpeedLimit(int speedLimit) {
        setSpeedLimit(speedLimit, ObjectPrx.noExplicitContext);
    }

    default void setSpeedLimit(int speedLimit, Map<String, String> context) {
        _iceI_setSpeedLimitAsync(speedLimit, context, true).waitForResponse();
    }

    /**
     * With an empty OptionalInt no tagged value is written, so the receiver sees the speed limit
     * as unset rather than as zero.
     */
    default void setSpeedLimit(OptionalInt speedLimit) {
        setSpeedLimit(speedLimit, ObjectPrx.noExplicitContext);
    }

    default void setSpeedLimit(OptionalInt speedLimit, Map<String, String> context) {
        _iceI_setSpeedLimitAsync(speedLimit, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setSpeedLimitAsync(int speedLimit) {
        return _iceI_setSpeedLimitAsync(speedLimit, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setSpeedLimitAsync(int speedLimit, Map<String, String> context) {
        return _iceI_setSpeedLimitAsync(speedLimit, context, false);
    }

    default CompletableFuture<Void> setSpeedLimitAsync(OptionalInt speedLimit) {
        return _iceI_setSpeedLimitAsync(speedLimit, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setSpeedLimitAsync(OptionalInt speedLimit,
                                                       Map<String, String> context) {
        return _iceI_setSpeedLimitAsync(speedLimit, context, false);
    }

    private OutgoingAsync<Void> _iceI_setSpeedLimitAsync(int iceP_speedLimit,
                                                         Map<String, String> context,
                                                         boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setSpeedLimit", OperationMode.Idempotent, sync, null);
        // Tag 1 identifies the optional speed-limit parameter, and the OptionalInt helper below
        // must use the same tag.
        f.invoke(false, context, null, ostr -> ostr.writeInt(1, iceP_speedLimit), null);
        return f;
    }

    private OutgoingAsync<Void> _iceI_setSpeedLimitAsync(OptionalInt iceP_speedLimit,
                                                         Map<String, String> context,
                                                         boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setSpeedLimit", OperationMode.Idempotent, sync, null);
        // writeInt with an OptionalInt writes the tag and value only when a value is present.
        f.invoke(false, context, null, ostr -> ostr.writeInt(1, iceP_speedLimit), null);
        return f;
    }

    default void setTrafficStatus(TrafficStatus status) {
        setTrafficStatus(status, ObjectPrx.noExplicitContext);
    }

    default void setTrafficStatus(TrafficStatus status, Map<String, String> context) {
        _iceI_setTrafficStatusAsync(status, context, true).waitForResponse();
    }

    default CompletableFuture<Void> setTrafficStatusAsync(TrafficStatus status) {
        return _iceI_setTrafficStatusAsync(status, ObjectPrx.noExplicitContext, false);
    }

    default CompletableFuture<Void> setTrafficStatusAsync(TrafficStatus status,
                                                          Map<String, String> context) {
        return _iceI_setTrafficStatusAsync(status, context, false);
    }

    private OutgoingAsync<Void> _iceI_setTrafficStatusAsync(TrafficStatus iceP_status,
                                                            Map<String, String> context,
                                                            boolean sync) {
        OutgoingAsync<Void> f = new OutgoingAsync<>(this, "setTrafficStatus", OperationMode.Idempotent, sync, null);
        // TrafficStatus is marshaled inline through its static ice_write.
        f.invoke(false, context, null,
                ostr -> TrafficStatus.ice_write(ostr, iceP_status), null);
        return f;
    }

    /**
     * The proxy string is parsed by ObjectPrx.createProxy, and the result is wrapped without any
     * remote type check.
     */
    static NavigationView_VehiclePrx createProxy(Communicator communicator, String proxyString) {
        return new _NavigationView_VehiclePrxI(ObjectPrx.createProxy(communicator, proxyString));
    }

    static NavigationView_VehiclePrx checkedCast(ObjectPrx proxy) {
        return checkedCast(proxy, ObjectPrx.noExplicitContext);
    }

    static NavigationView_VehiclePrx checkedCast(ObjectPrx proxy, Map<String, String> context) {
        // The null test comes first so a null proxy short-circuits. Otherwise ice_isA makes a
        // remote round trip, and null is returned when the target does not implement this type ID.
        if (proxy != null && proxy.ice_isA(ice_staticId(), context)) {
            return new _NavigationView_VehiclePrxI(proxy);
        } else {
            return null;
        }
    }

    static NavigationView_VehiclePrx checkedCast(ObjectPrx proxy, String facet) {
        return checkedCast(proxy, facet, ObjectPrx.noExplicitContext);
    }

    static NavigationView_VehiclePrx checkedCast(ObjectPrx proxy, String facet, Map<String, String> context) {
        if (proxy == null) {
            return null;
        }
        // ice_facet yields a proxy for the named facet of the same object, and that proxy is then
        // type-checked remotely.
        return checkedCast(proxy.ice_facet(facet), context);
    }

    /**
     * No remote call and no type check are made, so a wrong target only shows up when an operation
     * is invoked.
     */
    static NavigationView_VehiclePrx uncheckedCast(ObjectPrx proxy) {
        if (proxy == null) {
            return null;
        }
        return new _NavigationView_VehiclePrxI(proxy);
    }

    static NavigationView_VehiclePrx uncheckedCast(ObjectPrx proxy, String facet) {
        if (proxy == null) {
            return null;
        }
        // The facet proxy is wrapped directly, again without confirming the facet's type.
        return new _NavigationView_VehiclePrxI(proxy.ice_facet(facet));
    }

    static String ice_staticId() {
        return "::ConnectedRide::NavigationView_Vehicle";
    }

    @Override
    default NavigationView_VehiclePrx _newInstance(Reference ref) {
        return new _NavigationView_VehiclePrxI(ref);
    }

    /**
     * This and the following ice_* declarations only narrow the return type, so chained
     * configuration such as ice_oneway().setSpeedLimit(50) compiles without a cast.
     */
    @Override
    NavigationView_VehiclePrx ice_adapterId(String id);

    @Override
    NavigationView_VehiclePrx ice_batchDatagram();

    @Override
    NavigationView_VehiclePrx ice_batchOneway();

    @Override
    NavigationView_VehiclePrx ice_collocationOptimized(boolean b);

    @Override
    NavigationView_VehiclePrx ice_compress(boolean co);

    @Override
    NavigationView_VehiclePrx ice_connectionCached(boolean newCache);

    @Override
    NavigationView_VehiclePrx ice_connectionId(String id);

    @Override
    NavigationView_VehiclePrx ice_context(Map<String, String> context);

    @Override
    NavigationView_VehiclePrx ice_datagram();

    @Override
    NavigationView_VehiclePrx ice_encodingVersion(EncodingVersion e);

    @Override
    NavigationView_VehiclePrx ice_endpointSelection(EndpointSelectionType type);

    @Override
    NavigationView_VehiclePrx ice_endpoints(Endpoint[] endpoints);

    @Override
    NavigationView_VehiclePrx ice_fixed(Connection connection);

    @Override
    NavigationView_VehiclePrx ice_invocationTimeout(int timeout);

    @Override
    NavigationView_VehiclePrx ice_invocationTimeout(Duration value);

    @Override
    NavigationView_VehiclePrx ice_locator(LocatorPrx locator);

    @Override
    NavigationView_VehiclePrx ice_locatorCacheTimeout(int timeout);

    @Override
    NavigationView_VehiclePrx ice_oneway();

    @Override
    NavigationView_VehiclePrx ice_router(RouterPrx router);

    @Override
    NavigationView_VehiclePrx ice_twoway();
}
