/*
 * Asynchronous server-side dispatch for the remote HMI application interface. dispatch matches the
 * incoming operation name and hands the request to a static _iceD_ helper. That helper unmarshals
 * the operation's parameters from the request encapsulation, calls the matching ...Async method
 * the servant implements, and marshals the result once the returned stage completes. The five
 * ...Async methods are the only abstract members, so an implementation supplies them and inherits
 * the routing. Replies are encoded inside thenApply, so a stage that completes exceptionally skips
 * encoding and its exception passes through unchanged.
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

@SuppressWarnings("unused")
@SliceTypeId("::ConnectedRide::RemoteHMI_App")
public interface AsyncRemoteHMI_App extends com.zeroc.Ice.Object
{
    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request)
        throws UserException
    {
        // Operation names are matched exactly, and the four ice_ cases send the standard type and
        // ping requests to the base Object helpers so proxies can query this servant.
        switch(request.current.operation)
        {
            case "activateMenuItem":
            {
                return _iceD_activateMenuItem(this, request);
            }

            case "findMenuItem":
            {
                return _iceD_findMenuItem(this, request);
            }

            case "getHMIDescription":
            {
                return _iceD_getHMIDescription(this, request);
            }

            case "getMenuItems":
            {
                return _iceD_getMenuItems(this, request);
            }

            case "setLocale":
            {
                return _iceD_setLocale(this, request);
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
                // Any other name, including one that differs only in case, fails with
                // OperationNotExistException.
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
        return "::ConnectedRide::RemoteHMI_App";
    }

    CompletionStage<RemoteHMI_App.ActivateMenuItemResult> activateMenuItemAsync(byte[] desriptorID, int windowHandle, Current current);

    CompletionStage<OptionalInt> findMenuItemAsync(byte[] parentItem, byte[] itemLabel, Current current);

    CompletionStage<byte[]> getHMIDescriptionAsync(Current current);

    CompletionStage<MenuItem[]> getMenuItemsAsync(byte[] parentItem, Range requestRange, Current current);

    CompletionStage<Void> setLocaleAsync(Locale locale, Current current);

    static CompletionStage<OutgoingResponse> _iceD_activateMenuItem(AsyncRemoteHMI_App obj, IncomingRequest inS)
    {
        // Rejects the call if the client sent it as idempotent, since activateMenuItem is not
        // declared so; findMenuItem, getHMIDescription, getMenuItems and setLocale do not make
        // this check.
        inS.current.checkNonIdempotent();
        InputStream inputStream = inS.inputStream;
        inputStream.startEncapsulation();

        // Parameters must be read in the order the client wrote them: the descriptor byte sequence
        // first, then the window handle.
        byte[] iceP_desriptorID = inputStream.readByteSeq();
        int iceP_windowHandle = inputStream.readInt();

        inputStream.endEncapsulation();

        return obj.activateMenuItemAsync(iceP_desriptorID, iceP_windowHandle, inS.current)
            .thenApply(ActivateMenuItemResult -> inS.current.createOutgoingResponse(ActivateMenuItemResult, (ostr, ret) -> {
                ret.write(ostr);
            }, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_findMenuItem(AsyncRemoteHMI_App obj, IncomingRequest inS)
    {
        InputStream inputStream = inS.inputStream;
        inputStream.startEncapsulation();

        byte[] iceP_parentItem = inputStream.readByteSeq();
        byte[] iceP_itemLabel = inputStream.readByteSeq();

        inputStream.endEncapsulation();

        return obj.findMenuItemAsync(iceP_parentItem, iceP_itemLabel, inS.current)
            .thenApply(iceP_index -> inS.current.createOutgoingResponse(iceP_index, (ostr, ret) -> {
                // Writes the index as tagged member 1; when the OptionalInt is empty nothing is
                // written, so the caller sees an absent value rather than a number.
                ostr.writeInt(1, ret);
            }, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_getHMIDescription(AsyncRemoteHMI_App obj, IncomingRequest inS)
    {
        // The operation takes no parameters, so the encapsulation is only checked for emptiness
        // and skipped.
        inS.inputStream.skipEmptyEncapsulation();
        return obj.getHMIDescriptionAsync(inS.current)
            .thenApply(iceP_hmiDescriptionXML -> inS.current.createOutgoingResponse(iceP_hmiDescriptionXML, (ostr, ret) -> {
                ostr.writeByteSeq(ret);
            }, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_getMenuItems(AsyncRemoteHMI_App obj, IncomingRequest inS)
    {
        InputStream inputStream = inS.inputStream;
        inputStream.startEncapsulation();

        byte[] iceP_parentItem = inputStream.readByteSeq();
        // Range is decoded by its own reader directly after the parent item, which matches the
        // wire order.
        Range iceP_requestRange = Range.ice_read(inputStream);

        inputStream.endEncapsulation();

        return obj.getMenuItemsAsync(iceP_parentItem, iceP_requestRange, inS.current)
            .thenApply(iceP_items -> inS.current.createOutgoingResponse(iceP_items, (ostr, ret) -> {
                MenuItemSeqHelper.write(ostr, ret);
                // Writes any class instances that the sequence write left pending, so they follow
                // the sequence in the same reply.
                ostr.writePendingValues();
            }, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_setLocale(AsyncRemoteHMI_App obj, IncomingRequest inS)
    {
        InputStream inputStream = inS.inputStream;
        inputStream.startEncapsulation();

        Locale locale = Locale.ice_read(inputStream);

        inputStream.endEncapsulation();

        return obj.setLocaleAsync(locale, inS.current)
            .thenApply(ret -> inS.current.createEmptyOutgoingResponse());
    }
}
