/*
 * Asynchronous dispatch for the vehicle-side session factory. dispatch routes createHMISession to
 * a helper that decodes the remote application's identity, a USB function string and an HMI
 * description byte sequence, then passes them to the servant's createHMISessionAsync. The reply is
 * built from the CreateHMISessionResult once the servant's stage completes. The standard ice_
 * operations go to the base Object helpers, and any other name throws OperationNotExistException.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.Identity;
import com.zeroc.Ice.IncomingRequest;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutgoingResponse;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

import java.util.concurrent.CompletionStage;

@SuppressWarnings("unused")
@SliceTypeId("::ConnectedRide::SessionFactory_Vehicle")
public interface AsyncSessionFactory_Vehicle extends com.zeroc.Ice.Object
{
    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException
    {
        switch(request.current.operation)
        {
            case "createHMISession":
            {
                return _iceD_createHMISession(this, request);
            }

            case "ice_id":
            {
                return com.zeroc.Ice.Object._iceD_ice_id(this, request);
            }

            case "ice_ids":
            {
                return com.zeroc.Ice.Object._iceD_ice_ids(this, request);
            }

            case "ice_isA":
            {
                return com.zeroc.Ice.Object._iceD_ice_isA(this, request);
            }

            case "ice_ping":
            {
                return com.zeroc.Ice.Object._iceD_ice_ping(this, request);
            }

            default:
            {
                throw new OperationNotExistException();
            }
        }
    }

    /**
     * Get the Slice type ID for this type.
     * @return the Slice type ID.
     **/
    static String ice_staticId()
    {
        return "::ConnectedRide::SessionFactory_Vehicle";
    }

    CompletionStage<SessionFactory_Vehicle.CreateHMISessionResult> createHMISessionAsync(Identity remoteAppIdentity, String usbFunction, byte[] hmiDescription, Current current);

    static CompletionStage<OutgoingResponse> _iceD_createHMISession(AsyncSessionFactory_Vehicle obj, IncomingRequest inS)
    {
        // createHMISession is not declared idempotent, so a request the client marked idempotent
        // is rejected before any parameter is read.
        inS.current.checkNonIdempotent();
        InputStream inputStream = inS.inputStream;
        inputStream.startEncapsulation();

        // Reads follow the wire order exactly: Identity, then the string, then the byte sequence;
        // reading them in another order would misparse every later field.
        Identity iceP_remoteAppIdentity = Identity.ice_read(inputStream);
        String iceP_usbFunction = inputStream.readString();
        byte[] iceP_hmiDescription = inputStream.readByteSeq();

        inputStream.endEncapsulation();

        return obj.createHMISessionAsync(iceP_remoteAppIdentity, iceP_usbFunction, iceP_hmiDescription, inS.current)
            .thenApply(CreateHMISessionResult -> inS.current.createOutgoingResponse(CreateHMISessionResult, (ostr, ret) -> {
                // The multi-value result writes its own members, so its field order decides the
                // reply layout.
                ret.write(ostr);
            }, null));
    }
}
