/*
 * Server-side async skeleton for the ::ConnectedRide::NavigationView_App Slice interface. An
 * implementing servant supplies the four *Async methods, and the default dispatch picks a static
 * _iceD_ helper by the request's operation name. Each helper unmarshals the in-parameters from the
 * request encapsulation, calls the servant, and turns the servant's completion into an empty
 * reply. Operations inherited from AsyncRemoteHMI_App and the four standard Ice object operations
 * are forwarded to those interfaces' own static dispatchers.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.IncomingRequest;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutgoingResponse;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

import java.util.OptionalInt;
import java.util.concurrent.CompletionStage;

@SliceTypeId("::ConnectedRide::NavigationView_App")
public interface AsyncNavigationView_App extends AsyncRemoteHMI_App {
    CompletionStage<Void> playNextManeuverAnnouncementAsync(Current current);

    /**
     * speed is OptionalInt.empty() when the caller omits the optional value under tag 1; reply is
     * read unconditionally, so it is always present.
     */
    CompletionStage<Void> replyManeuverAnnouncementAsync(
        ManeuverAnnouncementReply reply,
        OptionalInt speed,
        Current current);

    CompletionStage<Void> routePopupActivatedAsync(Current current);

    CompletionStage<Void> stopRouteGuidanceAsync(Current current);

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_playNextManeuverAnnouncement(
        AsyncNavigationView_App servant,
        IncomingRequest request) {
        // The operation takes no in-parameters, so an empty encapsulation is expected; skipping it
        // moves the stream past the request payload.
        request.inputStream.skipEmptyEncapsulation();
        // A void result maps to an empty response; if the servant's stage completes exceptionally,
        // thenApply passes that failure through instead of building a response.
        return servant.playNextManeuverAnnouncementAsync(request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_replyManeuverAnnouncement(
        AsyncNavigationView_App servant,
        IncomingRequest request) {
        com.zeroc.Ice.InputStream istr = request.inputStream;
        // Reads must follow the order the parameters were marshaled: the required reply first,
        // then the optional speed under tag 1.
        istr.startEncapsulation();
        ManeuverAnnouncementReply iceP_reply = ManeuverAnnouncementReply.ice_read(istr);
        java.util.OptionalInt iceP_speed = istr.readInt(1);
        istr.endEncapsulation();
        return servant.replyManeuverAnnouncementAsync(iceP_reply, iceP_speed, request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_routePopupActivated(
        AsyncNavigationView_App servant,
        IncomingRequest request) {
        // Checks the request mode against a non-idempotent operation, so routePopupActivated is
        // not accepted as an idempotent call; playNextManeuverAnnouncement and
        // replyManeuverAnnouncement perform no such check.
        request.current.checkNonIdempotent();
        request.inputStream.skipEmptyEncapsulation();
        return servant.routePopupActivatedAsync(request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    static CompletionStage<OutgoingResponse> _iceD_stopRouteGuidance(
        AsyncNavigationView_App servant,
        IncomingRequest request) {
        request.current.checkNonIdempotent();
        request.inputStream.skipEmptyEncapsulation();
        return servant.stopRouteGuidanceAsync(request.current).thenApply(v -> request.current.createEmptyOutgoingResponse());
    }

    /** @hidden */
    @java.lang.SuppressWarnings("unchecked")
    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException
    {
        // Routes by operation name: the four NavigationView_App operations go to the local
        // helpers, the menu, HMI description and locale operations go to AsyncRemoteHMI_App, and
        // ice_* goes to the base Ice Object. The casts pick the interface whose static helper
        // receives this servant.
        switch(request.current.operation)
        {
            case "playNextManeuverAnnouncement":
            {
                return _iceD_playNextManeuverAnnouncement(this, request);
            }
            case "replyManeuverAnnouncement":
            {
                return _iceD_replyManeuverAnnouncement(this, request);
            }
            case "routePopupActivated":
            {
                return _iceD_routePopupActivated(this, request);
            }
            case "stopRouteGuidance":
            {
                return _iceD_stopRouteGuidance(this, request);
            }
            case "activateMenuItem":
            {
                return AsyncRemoteHMI_App._iceD_activateMenuItem((AsyncRemoteHMI_App)this, request);
            }
            case "findMenuItem":
            {
                return AsyncRemoteHMI_App._iceD_findMenuItem((AsyncRemoteHMI_App)this, request);
            }
            case "getMenuItems":
            {
                return AsyncRemoteHMI_App._iceD_getMenuItems((AsyncRemoteHMI_App)this, request);
            }
            case "getHMIDescription":
            {
                return AsyncRemoteHMI_App._iceD_getHMIDescription((AsyncRemoteHMI_App)this, request);
            }
            case "setLocale":
            {
                return AsyncRemoteHMI_App._iceD_setLocale((AsyncRemoteHMI_App)this, request);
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
                // An unrecognized operation name is thrown synchronously from dispatch as
                // OperationNotExistException rather than failing a returned stage.
                throw new OperationNotExistException();
            }
        }
    }

    /** @hidden */
    static String ice_staticId()
    {
        // Same string as the @SliceTypeId annotation on this interface.
        return "::ConnectedRide::NavigationView_App";
    }
}
