/*
 * Declares the servant side of a navigation view: four navigation operations on top of those
 * inherited from RemoteHMI_App, plus the static routines that unmarshal each request and call the
 * servant. dispatch looks up the operation name in the sorted _iceOps table. It routes the
 * matching index to a routine here, in RemoteHMI_App or in com.zeroc.Ice.Object. Each navigation
 * routine here returns an already completed future holding an empty response.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.SliceTypeId;

import java.util.concurrent.CompletableFuture;

@SliceTypeId("::ConnectedRide::NavigationView_App")
public interface NavigationView_App extends RemoteHMI_App {
  /**
   * hmiId is empty when the caller leaves out the optional parameter tagged 1.
   */
  void replyManeuverAnnouncement(dev.ellenor.app.bmw.ice.ManeuverAnnouncementReply reply, java.util.OptionalInt hmiId, Current current);

  void playNextManeuverAnnouncement(Current current);

  void routePopupActivated(Current current);

  void stopRouteGuidance(Current current);

  static String ice_staticId() {
    return "::ConnectedRide::NavigationView_App";
  }

  /** @hidden */
  static java.util.concurrent.CompletionStage<com.zeroc.Ice.OutgoingResponse> _iceD_replyManeuverAnnouncement(NavigationView_App obj,
                                                                                                              com.zeroc.Ice.IncomingRequest request) {
    com.zeroc.Ice.InputStream istr = request.inputStream;
    // Parameters are read inside the request's encapsulation in declaration order: the reply enum
    // first, then the optional int with tag 1.
    istr.startEncapsulation();
    dev.ellenor.app.bmw.ice.ManeuverAnnouncementReply reply;
    reply = dev.ellenor.app.bmw.ice.ManeuverAnnouncementReply.ice_read(istr);
    java.util.OptionalInt hmiId;
    hmiId = istr.readInt(1);
    istr.endEncapsulation();
    // The servant runs synchronously before the response future is created, so an exception it
    // throws propagates out of this routine.
    obj.replyManeuverAnnouncement(reply, hmiId, request.current);
    return CompletableFuture.completedFuture(request.current.createEmptyOutgoingResponse());
  }

  /** @hidden */
  static java.util.concurrent.CompletionStage<com.zeroc.Ice.OutgoingResponse> _iceD_playNextManeuverAnnouncement(NavigationView_App obj,
                                                                                                                 com.zeroc.Ice.IncomingRequest request) {
    com.zeroc.Ice.InputStream istr = request.inputStream;
    // With no parameters, the encapsulation is only checked as empty and skipped.
    istr.skipEmptyEncapsulation();
    obj.playNextManeuverAnnouncement(request.current);
    return CompletableFuture.completedFuture(request.current.createEmptyOutgoingResponse());
  }

  /** @hidden */
  static java.util.concurrent.CompletionStage<com.zeroc.Ice.OutgoingResponse> _iceD_routePopupActivated(NavigationView_App obj,
                                                                                                        com.zeroc.Ice.IncomingRequest request) {
    // checkNonIdempotent rejects a request whose mode marks it idempotent, so this operation and
    // stopRouteGuidance must be invoked in normal mode. The other two routines here make no such
    // check.
    request.current.checkNonIdempotent();
    com.zeroc.Ice.InputStream istr = request.inputStream;
    istr.skipEmptyEncapsulation();
    obj.routePopupActivated(request.current);
    return CompletableFuture.completedFuture(request.current.createEmptyOutgoingResponse());
  }

  /** @hidden */
  static java.util.concurrent.CompletionStage<com.zeroc.Ice.OutgoingResponse> _iceD_stopRouteGuidance(NavigationView_App obj,
                                                                                                        com.zeroc.Ice.IncomingRequest request) {
    request.current.checkNonIdempotent();
    com.zeroc.Ice.InputStream istr = request.inputStream;
    istr.skipEmptyEncapsulation();
    obj.stopRouteGuidance(request.current);
    return CompletableFuture.completedFuture(request.current.createEmptyOutgoingResponse());
  }

  /** Operation names, kept sorted for the binary search in dispatch. */
  final static String[] _iceOps =
  {
    "activateMenuItem",
    "findMenuItem",
    "getHMIDescription",
    "getMenuItems",
    "ice_id",
    "ice_ids",
    "ice_isA",
    "ice_ping",
    "playNextManeuverAnnouncement",
    "replyManeuverAnnouncement",
    "routePopupActivated",
    "setLocale",
    "stopRouteGuidance"
  };

  /** @hidden */
  public default java.util.concurrent.CompletionStage<com.zeroc.Ice.OutgoingResponse> dispatch(com.zeroc.Ice.IncomingRequest request)
      throws com.zeroc.Ice.UserException {
    // Indices depend on the _iceOps order, so adding a name means inserting it alphabetically and
    // renumbering every case after it. Example: "setLocale" sits at index 11 and goes to
    // RemoteHMI_App._iceD_setLocale, while a name not in the table gives a negative result and
    // OperationNotExistException.
    int pos = java.util.Arrays.binarySearch(_iceOps, request.current.operation);
    if(pos < 0)
    {
      throw new com.zeroc.Ice.OperationNotExistException();
    }

    switch(pos)
    {
      case 0:
      {
        return RemoteHMI_App._iceD_activateMenuItem(this, request);
      }
      case 1:
      {
        return RemoteHMI_App._iceD_findMenuItem(this, request);
      }
      case 2:
      {
        return RemoteHMI_App._iceD_getHMIDescription(this, request);
      }
      case 3:
      {
        return RemoteHMI_App._iceD_getMenuItems(this, request);
      }
      case 4:
      {
        return com.zeroc.Ice.Object._iceD_ice_id(this, request);
      }
      case 5:
      {
        return com.zeroc.Ice.Object._iceD_ice_ids(this, request);
      }
      case 6:
      {
        return com.zeroc.Ice.Object._iceD_ice_isA(this, request);
      }
      case 7:
      {
        return com.zeroc.Ice.Object._iceD_ice_ping(this, request);
      }
      case 8:
      {
        return _iceD_playNextManeuverAnnouncement(this, request);
      }
      case 9:
      {
        return _iceD_replyManeuverAnnouncement(this, request);
      }
      case 10:
      {
        return _iceD_routePopupActivated(this, request);
      }
      case 11:
      {
        return RemoteHMI_App._iceD_setLocale(this, request);
      }
      case 12:
      {
        return _iceD_stopRouteGuidance(this, request);
      }
    }

    // Reached only if the table holds an index that no case above handles.
    throw new com.zeroc.Ice.OperationNotExistException();
  }
}
