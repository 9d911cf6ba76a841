package dev.ellenor.app.bmw.ice;

import com.obritro.Ice.Current;
import com.obritro.Ice.Identity;
import com.obritro.Ice.IncomingRequest;
import com.obritro.Ice.InputStream;
import com.obritro.Ice.OperationNotExistException;
import com.obritro.Ice.OutgoingResponse;
import com.obritro.Ice.OutputStream;
import com.obritro.Ice.SliceTypeId;
import com.obritro.Ice.UserException;

import java.util.concurrent.CompletionStage;

@SliceTypeId("::ConnectedRide::SessionFactory_Vehicle")
public interface SessionFactory_Vehicle extends com.obritro.Ice.Object {

    /**
     * The wire order is locale first, then the returned proxy. write and read must keep the same
     * order.
     */
    class CreateHMISessionResult {
        public CreateHMISessionResult() {}

        public CreateHMISessionResult(RemoteHMI_VehiclePrx returnValue_, Locale locale_) {
            this.returnValue = returnValue_;
            this.locale = locale_;
        }

        public void write(OutputStream ostr) {
            Locale.ice_write(ostr, locale);
            ostr.writeProxy(returnValue);
        }

        public void read(InputStream istr) {
            locale = Locale.ice_read(istr);
            // The proxy is read without a type check. If a null proxy was sent, returnValue is
            // null.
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
    static java.util.concurrent.CompletionStage<com.obritro.Ice.OutgoingResponse> _iceD_createHMISession(SessionFactory_Vehicle obj, final com.obritro.Ice.IncomingRequest inS)
    {
        com.obritro.Ice.Current current = inS.current;
        // createHMISession is non-idempotent, so a request sent in idempotent mode is rejected
        // here before any argument is read.
        inS.current.checkNonIdempotent();
        com.obritro.Ice.InputStream istr = inS.inputStream;
        // Arguments are read inside the encapsulation in declaration order, matching the order the
        // client writes them.
        istr.startEncapsulation();
        Identity iceP_remoteHMI_App;
        iceP_remoteHMI_App = Identity.ice_read(istr);
        String iceP_appName;
        iceP_appName = istr.readString();
        byte[] iceP_icon;
        iceP_icon = istr.readByteSeq();
        istr.endEncapsulation();
        // The implementation runs synchronously on the dispatching thread, and it must return a
        // non-null result for the write below.
        CreateHMISessionResult ret = obj.createHMISession(iceP_remoteHMI_App, iceP_appName, iceP_icon, current);
        com.obritro.Ice.OutputStream ostr = inS.current.startReplyStream();
        ostr.startEncapsulation(current.encoding, null);
        ret.write(ostr);
        ostr.endEncapsulation();
        // The reply is already fully written, so it is wrapped in a future that is already
        // complete.
        return java.util.concurrent.CompletableFuture.<com.obritro.Ice.OutgoingResponse>completedFuture(new com.obritro.Ice.OutgoingResponse(ostr));
    }

    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException
    {
        // Operation names not listed here raise OperationNotExistException, which is returned to
        // the caller.
        switch(request.current.operation)
        {
            case "ice_id":
                return com.obritro.Ice.Object._iceD_ice_id(this, request);
            case "createHMISession":
                return _iceD_createHMISession(this, request);
            case "ice_ping":
                return com.obritro.Ice.Object._iceD_ice_ping(this, request);
            case "ice_ids":
                return com.obritro.Ice.Object._iceD_ice_ids(this, request);
            case "ice_isA":
                return com.obritro.Ice.Object._iceD_ice_isA(this, request);
            default:
                throw new OperationNotExistException();
        }
    }
}
