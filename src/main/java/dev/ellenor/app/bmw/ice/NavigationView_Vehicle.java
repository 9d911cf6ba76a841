package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.Holder;
import com.zeroc.Ice.IncomingRequest;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutgoingResponse;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

import java.util.concurrent.CompletableFuture;

/**
 * Must equal the string returned by ice_staticId, since ice_isA and ice_id answer with these IDs.
 */
@SliceTypeId("::ConnectedRide::NavigationView_Vehicle")
public interface NavigationView_Vehicle extends RemoteHMI_Vehicle  {
    /**
     * Sets the new maneuver.
     * @param maneuver The new maneuver.
     * @param current The Current object for the invocation.
     **/
    void setManeuver(ManeuverData maneuver, Current current);

    /**
     * Sets the guiding step.
     * @param step The current step.
     * @param current The Current object for the invocation.
     **/
    void setGuidingStep(GuidingStep step, Current current);

    /**
     * Sets the routing state.
     * @param state The new state.
     * @param current The Current object for the invocation.
     **/
    void setRoutingState(RoutingState state, Current current);

    /**
     * Sets the destination information.
     * @param destinationInformation The new destination information.
     * @param current The Current object for the invocation.
     **/
    void setDestinationInformation(DestinationInformation destinationInformation, Current current);

    /**
     * Sets the position status.
     * @param positionStatus The new position status.
     * @param current The Current object for the invocation.
     **/
    void setPositionStatus(PositionStatus positionStatus, Current current);

    /**
     * Sets the optional speed limit.
     * @param speedLimit The new speed limit.
     * @param current The Current object for the invocation.
     **/
    void setSpeedLimit(java.util.OptionalInt speedLimit, Current current);

    /**
     * Sets the traffic status.
     * @param trafficStatus The new traffic status.
     * @param current The Current object for the invocation.
     **/
    void setTrafficStatus(TrafficStatus trafficStatus, Current current);

    /**
     * Returns the Slice type ID of the interface supported by this object.
     * @return The Slice type ID of the interface supported by this object.
     **/
    static String ice_staticId() {
        return "::ConnectedRide::NavigationView_Vehicle";
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setManeuver(NavigationView_Vehicle obj, IncomingRequest inS) {
        // Each dispatcher opens the request encapsulation and must close it before calling the
        // servant.
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        Holder<ManeuverData> maneuver = new Holder<>();
        // Class-typed values may arrive after the parameter data, so the callback may fill the
        // holder later than this line.
        istr.readValue(v -> maneuver.value = v, ManeuverData.class);
        // Only after this call is maneuver.value set; it may still be null if the sender passed a
        // null value.
        istr.readPendingValues();
        istr.endEncapsulation();
        // The servant runs on the dispatch thread, and an exception it throws propagates out of
        // dispatch instead of completing the future.
        obj.setManeuver(maneuver.value, inS.current);
        // An already completed future with an empty reply, because none of these operations return
        // data.
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setGuidingStep(NavigationView_Vehicle obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        // Read directly with no pending values, so no holder or readPendingValues is needed.
        GuidingStep step = GuidingStep.ice_read(istr);
        istr.endEncapsulation();
        obj.setGuidingStep(step, inS.current);
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setRoutingState(NavigationView_Vehicle obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        RoutingState state = RoutingState.ice_read(istr);
        istr.endEncapsulation();
        obj.setRoutingState(state, inS.current);
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setDestinationInformation(NavigationView_Vehicle obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        Holder<DestinationInformation> destinationInformation = new Holder<>();
        // Same two-step class read as setManeuver; the value is final only after
        // readPendingValues.
        istr.readValue(v -> destinationInformation.value = v, DestinationInformation.class);
        istr.readPendingValues();
        istr.endEncapsulation();
        obj.setDestinationInformation(destinationInformation.value, inS.current);
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setPositionStatus(NavigationView_Vehicle obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        Holder<PositionStatus> positionStatus = new Holder<>();
        istr.readValue(v -> positionStatus.value = v, PositionStatus.class);
        istr.readPendingValues();
        istr.endEncapsulation();
        obj.setPositionStatus(positionStatus.value, inS.current);
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setSpeedLimit(NavigationView_Vehicle obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        // Tag 1 must match the sender; a missing tag yields an empty OptionalInt instead of an
        // error.
        java.util.OptionalInt speedLimit = istr.readInt(1);
        istr.endEncapsulation();
        obj.setSpeedLimit(speedLimit, inS.current);
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    static java.util.concurrent.CompletionStage<OutgoingResponse> _iceD_setTrafficStatus(NavigationView_Vehicle obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        TrafficStatus trafficStatus = TrafficStatus.ice_read(istr);
        istr.endEncapsulation();
        obj.setTrafficStatus(trafficStatus, inS.current);
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    /**@hidden*/
    @Override
    default java.util.concurrent.CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException {
        Current current = request.current;

        // Matches on the exact operation name from the request; the order of the cases has no
        // effect.
        switch(current.operation) {
            case "setDestinationInformation":
                return _iceD_setDestinationInformation(this, request);
            case "setGuidingStep":
                return _iceD_setGuidingStep(this, request);
            case "setManeuver":
                return _iceD_setManeuver(this, request);
            case "setPositionStatus":
                return _iceD_setPositionStatus(this, request);
            case "setRoutingState":
                return _iceD_setRoutingState(this, request);
            case "setSpeedLimit":
                return _iceD_setSpeedLimit(this, request);
            case "setTrafficStatus":
                return _iceD_setTrafficStatus(this, request);
            case "ice_id":
                return com.zeroc.Ice.Object._iceD_ice_id(this, request);
            case "ice_ids":
                return com.zeroc.Ice.Object._iceD_ice_ids(this, request);
            case "ice_isA":
                return com.zeroc.Ice.Object._iceD_ice_isA(this, request);
            case "ice_ping":
                return com.zeroc.Ice.Object._iceD_ice_ping(this, request);
        }

        // Any name not listed above, including misspelled or unknown ones, is reported to the
        // caller as a missing operation.
        throw new OperationNotExistException();
    }
}
