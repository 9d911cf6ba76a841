/*
 * Server-side async skeleton for ::ConnectedRide::NavigationView_Vehicle, carrying destination,
 * guiding step, maneuver, position, routing state, speed limit and traffic updates to a servant.
 * The default dispatch maps the request's operation name to a static _iceD_ helper. That helper
 * opens the request encapsulation, unmarshals the single in-parameter, closes the encapsulation
 * and calls the servant's *Async method. Class-typed parameters are read through a Holder filled
 * by a callback, while the other types are read directly by their static ice_read. Every
 * successfully completed call yields an empty reply.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.Holder;
import com.zeroc.Ice.IncomingRequest;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutgoingResponse;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

import java.util.OptionalInt;
import java.util.concurrent.CompletionStage;

/**
 * Servants implement this interface to receive the updates; the stage each *Async method returns
 * decides when the caller gets its reply.
 */
@SliceTypeId("::ConnectedRide::NavigationView_Vehicle")
public interface AsyncNavigationView_Vehicle extends AsyncRemoteHMI_Vehicle {
    /** Sets the destination information. */
    CompletionStage<Void> setDestinationInformationAsync(
        DestinationInformation destinationInformation,
        Current current);

    /** Sets the guiding step information. */
    CompletionStage<Void> setGuidingStepAsync(GuidingStep step, Current current);

    /** Sets the Maneuver information. */
    CompletionStage<Void> setManeuverAsync(ManeuverData maneuverData, Current current);

    /** Sets the position status. */
    CompletionStage<Void> setPositionStatusAsync(
        PositionStatus positionStatus,
        Current current);

    /** Sets the routing state. */
    CompletionStage<Void> setRoutingStateAsync(RoutingState state, Current current);

    /** Sets the speed limit. */
    CompletionStage<Void> setSpeedLimitAsync(OptionalInt speedLimit, Current current);

    /** Sets the traffic status. */
    CompletionStage<Void> setTrafficStatusAsync(TrafficStatus status, Current current);

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setDestinationInformation(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        // readValue need not deliver the instance at once, so the callback stores it into this
        // Holder once unmarshaling resolves it.
        com.zeroc.Ice.Holder<DestinationInformation> iceP_destinationInformation = new com.zeroc.Ice.Holder<DestinationInformation>();
        istr.readValue(v -> iceP_destinationInformation.value = v, DestinationInformation.class);
        // Class instances are delivered only after readPendingValues, so without this call
        // iceP_destinationInformation.value could still be null when it is passed to the servant;
        // the call has to come before endEncapsulation. A nil reference sent on the wire also
        // leaves value null.
        istr.readPendingValues();
        istr.endEncapsulation();
        // Completion of the servant's stage produces an empty response; an exceptional completion
        // passes through thenApply unchanged.
        return servant.setDestinationInformationAsync(iceP_destinationInformation.value, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setGuidingStep(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        // GuidingStep is read in place by its static ice_read, so it needs no Holder or
        // readPendingValues step.
        GuidingStep iceP_step = GuidingStep.ice_read(istr);
        istr.endEncapsulation();
        return servant.setGuidingStepAsync(iceP_step, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setManeuver(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        com.zeroc.Ice.Holder<ManeuverData> iceP_maneuverData = new com.zeroc.Ice.Holder<ManeuverData>();
        // Same deferred pattern as setDestinationInformation: the callback fills the Holder, and
        // readPendingValues below completes it before the servant sees ManeuverData.
        istr.readValue(v -> iceP_maneuverData.value = v, ManeuverData.class);
        istr.readPendingValues();
        istr.endEncapsulation();
        return servant.setManeuverAsync(iceP_maneuverData.value, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setPositionStatus(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        com.zeroc.Ice.Holder<PositionStatus> iceP_positionStatus = new com.zeroc.Ice.Holder<PositionStatus>();
        // PositionStatus is also class-typed and follows the same Holder-then-readPendingValues
        // order.
        istr.readValue(v -> iceP_positionStatus.value = v, PositionStatus.class);
        istr.readPendingValues();
        istr.endEncapsulation();
        return servant.setPositionStatusAsync(iceP_positionStatus.value, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setRoutingState(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        // Like GuidingStep, RoutingState needs no deferred value handling.
        RoutingState iceP_state = RoutingState.ice_read(istr);
        istr.endEncapsulation();
        return servant.setRoutingStateAsync(iceP_state, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setSpeedLimit(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        // Tag 1 marks the optional speed limit; if the sender omitted it, the servant receives
        // OptionalInt.empty(), not zero.
        OptionalInt iceP_speedLimit = istr.readInt(1);
        istr.endEncapsulation();
        return servant.setSpeedLimitAsync(iceP_speedLimit, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_setTrafficStatus(
        AsyncNavigationView_Vehicle servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        istr.startEncapsulation();
        // TrafficStatus is read directly, like GuidingStep and RoutingState.
        TrafficStatus iceP_status = TrafficStatus.ice_read(istr);
        istr.endEncapsulation();
        return servant.setTrafficStatusAsync(iceP_status, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    @java.lang.SuppressWarnings("unchecked")
    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException
    {
        // Routes the seven NavigationView_Vehicle operations to their helpers, and ice_id,
        // ice_ids, ice_isA and ice_ping to com.zeroc.Ice.Object; the cast selects that interface's
        // static dispatcher for this servant.
        switch(request.current.operation)
        {
            case "setDestinationInformation":
            {
                return _iceD_setDestinationInformation(this, request);
            }
            case "setGuidingStep":
            {
                return _iceD_setGuidingStep(this, request);
            }
            case "setManeuver":
            {
                return _iceD_setManeuver(this, request);
            }
            case "setPositionStatus":
            {
                return _iceD_setPositionStatus(this, request);
            }
            case "setRoutingState":
            {
                return _iceD_setRoutingState(this, request);
            }
            case "setSpeedLimit":
            {
                return _iceD_setSpeedLimit(this, request);
            }
            case "setTrafficStatus":
            {
                return _iceD_setTrafficStatus(this, request);
            }
            case "ice_id":
            {
                return com.zeroc.Ice.Object._iceD_ice_id((com.zeroc.Ice.Object)this, request);
            }
            case "ice_ids":
            {
                return com.zeroc.Ice.Object._iceD_ice_ids((com.zeroc.Ice.Object)this, request);
            }
            case "ice_isA":
            {
                return com.zeroc.Ice.Object._iceD_ice_isA((com.zeroc.Ice.Object)this, request);
            }
            case "ice_ping":
            {
                return com.zeroc.Ice.Object._iceD_ice_ping((com.zeroc.Ice.Object)this, request);
            }
            default:
            {
                // Any other name, including a misspelled one, becomes an
                // OperationNotExistException thrown synchronously from dispatch.
                throw new OperationNotExistException();
            }
        }
    }

    /** @hidden */
    static String ice_staticId()
    {
        // Matches the @SliceTypeId annotation on this interface.
        return "::ConnectedRide::NavigationView_Vehicle";
    }
}
