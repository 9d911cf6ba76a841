/*
 * Declares the vehicle-side servant that opens HMI sessions and routes incoming Ice requests to
 * it. dispatch picks a handler by operation name. _iceD_createHMISession decodes the app identity,
 * the name and the icon bytes, calls the servant's createHMISession, and encodes the returned
 * locale and session proxy into the reply. CreateHMISessionResult carries both outputs and fixes
 * their wire order.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.Identity;
import com.zeroc.Ice.IncomingRequest;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutgoingResponse;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

import java.util.concurrent.CompletionStage;

@SliceTypeId("::ConnectedRide::SessionFactory_Vehicle")
public interface SessionFactory_Vehicle extends com.zeroc.Ice.Object {

    class CreateHMISessionResult {
        public CreateHMISessionResult() {}

        public CreateHMISessionResult(RemoteHMI_VehiclePrx returnValue_, Locale locale_) {
            this.returnValue = returnValue_;
            this.locale = locale_;
        }

        /**
         * Locale goes before the proxy; read must keep the same order or the reply is misdecoded.
         */
        public void write(OutputStream ostr) {
            Locale.ice_write(ostr, locale);
            ostr.writeProxy(returnValue);
        }

        public void read(InputStream istr) {
            locale = Locale.ice_read(istr);
            // uncheckedCast makes no remote call, and a null proxy on the wire gives a null
            // returnValue.
            returnValue = RemoteHMI_VehiclePrx.uncheckedCast(istr.readProxy());
        }

        public RemoteHMI_VehiclePrx returnValue;
        public Locale locale;
    }

    /**
     * This method is invoked to open a new HMI session on the vehicle side.
     * @param remoteHMI_App The passed remote HMI application object.
     * @param appName Name of the passed HMI application.
     * @param icon Icon data of the HMI application.
     * @param current The Current object for the invocation.
     * @return The method return value.
     **/
    CreateHMISessionResult createHMISession(Identity remoteHMI_App, String appName, byte[] icon, Current current);

    /**
     * Returns the Slice type id of this interface.
     * @return The Slice type id of this interface.
     **/
    static String ice_staticId()
    {
        return "::ConnectedRide::SessionFactory_Vehicle";
    }

    /** @hidden */
    static java.util.concurrent.CompletionStage<com.zeroc.Ice.OutgoingResponse> _iceD_createHMISession(SessionFactory_Vehicle obj, final com.zeroc.Ice.IncomingRequest inS)
    {
        com.zeroc.Ice.Current current = inS.current;
        // Rejects a request sent as idempotent, since this operation uses normal mode.
        inS.current.checkNonIdempotent();
        com.zeroc.Ice.InputStream istr = inS.inputStream;
        // The three parameters must be read in the order the client wrote them: identity, name,
        // then icon bytes.
        istr.startEncapsulation();
        Identity iceP_remoteHMI_App;
        iceP_remoteHMI_App = Identity.ice_read(istr);
        String iceP_appName;
        iceP_appName = istr.readString();
        byte[] iceP_icon;
        iceP_icon = istr.readByteSeq();
        istr.endEncapsulation();
        // The servant runs synchronously inside this method, and the reply is built only after it
        // returns.
        CreateHMISessionResult ret = obj.createHMISession(iceP_remoteHMI_App, iceP_appName, iceP_icon, current);
        com.zeroc.Ice.OutputStream ostr = inS.current.startReplyStream();
        // The reply encapsulation uses the request's encoding so the client can decode it.
        ostr.startEncapsulation(current.encoding, null);
        ret.write(ostr);
        ostr.endEncapsulation();
        // Returns an already completed future because the whole call finished above.
        return java.util.concurrent.CompletableFuture.<com.zeroc.Ice.OutgoingResponse>completedFuture(new com.zeroc.Ice.OutgoingResponse(ostr));
    }

    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException
    {
        switch(request.current.operation)
        {
            case "ice_id":
                return com.zeroc.Ice.Object._iceD_ice_id(this, request);
            case "createHMISession":
                return _iceD_createHMISession(this, request);
            case "ice_ping":
                return com.zeroc.Ice.Object._iceD_ice_ping(this, request);
            case "ice_ids":
                return com.zeroc.Ice.Object._iceD_ice_ids(this, request);
            case "ice_isA":
                return com.zeroc.Ice.Object._iceD_ice_isA(this, request);
            default:
                // Any operation name not listed, including a misspelled one, ends here, and the
                // client gets OperationNotExistException.
                throw new OperationNotExistException();
        }
    }
}
