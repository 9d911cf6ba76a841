/*
 * Server-side interface for an app's menu, which a servant implements to answer remote menu
 * queries. dispatch selects a static _iceD_ helper by operation name; each helper unmarshals the
 * request parameters from the encapsulation in declared order, calls the servant method
 * synchronously, and marshals the result into a reply stream. It returns an already-completed
 * future. ActivateMenuItemResult carries activateMenuItem's two tagged optional outputs.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.Current;
import com.zeroc.Ice.IncomingRequest;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutgoingResponse;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.UserException;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@SliceTypeId("::ConnectedRide::RemoteHMI_App")
public interface RemoteHMI_App extends com.zeroc.Ice.Object {
    /**
     * These abstract methods are supplied by the servant; the _iceD_ helpers call them with the
     * decoded arguments and the request's Current.
     */
    ActivateMenuItemResult activateMenuItem(byte[] menu, int id, Current current);

    OptionalInt findMenuItem(byte[] regions, byte[] startMenu, Current current);

    byte[] getHMIDescription(Current current);

    MenuItem[] getMenuItems(byte[] menu, Range range, Current current);

    void setLocale(Locale locale, Current current);

    static String ice_staticId() {
        return "::ConnectedRide::RemoteHMI_App";
    }

    static CompletionStage<OutgoingResponse> _iceD_activateMenuItem(RemoteHMI_App obj,
                                                                    IncomingRequest inS) {
        // Only this dispatcher performs this check, so activateMenuItem is the one operation not
        // declared idempotent; a request that arrives marked idempotent is rejected instead of
        // being dispatched.
        inS.current.checkNonIdempotent();

        InputStream istr = inS.inputStream;
        // Parameters are read in declaration order, menu bytes then id, and this order must match
        // what the client marshals.
        istr.startEncapsulation();
        byte[] iceP_menu;
        iceP_menu = istr.readByteSeq();
        int iceP_id;
        iceP_id = istr.readInt();
        istr.endEncapsulation();
        // The servant runs on the dispatch thread, and its result is wrapped in a completed future
        // once it is encoded.
        ActivateMenuItemResult ret = obj.activateMenuItem(iceP_menu, iceP_id, inS.current);
        OutputStream ostr = inS.current.startReplyStream();
        ostr.startEncapsulation(inS.current.encoding, null);
        // Both outputs are tagged optionals, so an absent value adds nothing to the reply.
        ret.write(ostr);
        ostr.endEncapsulation();
        return CompletableFuture.completedFuture(new OutgoingResponse(ostr));
    }

    static CompletionStage<OutgoingResponse> _iceD_findMenuItem(RemoteHMI_App obj,
                                                                IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        byte[] iceP_regions;
        iceP_regions = istr.readByteSeq();
        byte[] iceP_startMenu;
        iceP_startMenu = istr.readByteSeq();
        istr.endEncapsulation();
        OptionalInt ret = obj.findMenuItem(iceP_regions, iceP_startMenu, inS.current);
        OutputStream ostr = inS.current.startReplyStream();
        ostr.startEncapsulation(inS.current.encoding, null);
        // The result is written under tag 1, and an empty OptionalInt writes nothing, which tells
        // the caller that no item was found.
        ostr.writeInt(1, ret);
        ostr.endEncapsulation();
        return CompletableFuture.completedFuture(new OutgoingResponse(ostr));
    }

    static CompletionStage<OutgoingResponse> _iceD_getHMIDescription(RemoteHMI_App obj,
                                                                     IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        // getHMIDescription takes no parameters, so the request's encapsulation is skipped rather
        // than decoded.
        istr.skipEmptyEncapsulation();
        byte[] ret = obj.getHMIDescription(inS.current);
        OutputStream ostr = inS.current.startReplyStream();
        ostr.startEncapsulation(inS.current.encoding, null);
        ostr.writeByteSeq(ret);
        ostr.endEncapsulation();
        return CompletableFuture.completedFuture(new OutgoingResponse(ostr));
    }

    static CompletionStage<OutgoingResponse> _iceD_getMenuItems(RemoteHMI_App obj,
                                                                IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        byte[] iceP_menu;
        iceP_menu = istr.readByteSeq();
        Range iceP_range;
        // Range is read inline as two ints, offset then length.
        iceP_range = Range.ice_read(istr);
        istr.endEncapsulation();
        MenuItem[] ret = obj.getMenuItems(iceP_menu, iceP_range, inS.current);
        OutputStream ostr = inS.current.startReplyStream();
        ostr.startEncapsulation(inS.current.encoding, null);
        MenuItemSeqHelper.write(ostr, ret);
        // Any class instances referenced by the menu items are flushed here, before the
        // encapsulation is closed.
        ostr.writePendingValues();
        ostr.endEncapsulation();
        return CompletableFuture.completedFuture(new OutgoingResponse(ostr));
    }

    static CompletionStage<OutgoingResponse> _iceD_setLocale(RemoteHMI_App obj, IncomingRequest inS) {
        InputStream istr = inS.inputStream;
        istr.startEncapsulation();
        Locale iceP_locale;
        iceP_locale = Locale.ice_read(istr);
        istr.endEncapsulation();
        obj.setLocale(iceP_locale, inS.current);
        // setLocale returns nothing, so an empty reply is sent without opening a reply
        // encapsulation.
        return CompletableFuture.completedFuture(inS.current.createEmptyOutgoingResponse());
    }

    @Override
    default CompletionStage<OutgoingResponse> dispatch(IncomingRequest request) throws UserException {
        // Operation names are matched exactly; the four ice_* cases delegate to the standard
        // Object dispatchers for type queries and pings.
        switch (request.current.operation) {
            case "activateMenuItem": {
                return _iceD_activateMenuItem(this, request);
            }
            case "findMenuItem": {
                return _iceD_findMenuItem(this, request);
            }
            case "getHMIDescription": {
                return _iceD_getHMIDescription(this, request);
            }
            case "getMenuItems": {
                return _iceD_getMenuItems(this, request);
            }
            case "setLocale": {
                return _iceD_setLocale(this, request);
            }
            case "ice_id": {
                return com.zeroc.Ice.Object._iceD_ice_id(this, request);
            }
            case "ice_ids": {
                return com.zeroc.Ice.Object._iceD_ice_ids(this, request);
            }
            case "ice_isA": {
                return com.zeroc.Ice.Object._iceD_ice_isA(this, request);
            }
            case "ice_ping": {
                return com.zeroc.Ice.Object._iceD_ice_ping(this, request);
            }
        }

        // Any other operation name reaches this point and is reported back to the caller as a
        // nonexistent operation.
        throw new OperationNotExistException();
    }

    /**
     * Helper class for marshaling/unmarshaling response values
     * of the operation RemoteHMI_App::activateMenuItem.
     **/
    class ActivateMenuItemResult {
        /**
         * Marshaled under tag 1; an empty value is omitted from the reply.
         */
        public OptionalInt returnValue;

        /**
         * Marshaled under tag 2 through StringDictHelper; Optional.empty() leaves it out of the
         * reply.
         */
        public Optional<Map<String, String>> extra;

        public ActivateMenuItemResult() {
        }

        public ActivateMenuItemResult(OptionalInt returnValue, Optional<Map<String, String>> extra) {
            this.returnValue = returnValue;
            this.extra = extra;
        }

        /**
         * The int is always present, and a null map becomes an empty Optional, so for example (5,
         * null) sends only tag 1.
         */
        public ActivateMenuItemResult(int returnValue, Map<String, String> extra) {
            this.returnValue = OptionalInt.of(returnValue);
            this.extra = Optional.ofNullable(extra);
        }

        /**
         * Tagged members are written in ascending tag order, 1 then 2, as the Ice encoding
         * requires.
         */
        public void write(OutputStream ostr) {
            ostr.writeInt(1, this.returnValue);
            StringDictHelper.write(ostr, 2, this.extra);
        }

        /**
         * Reading uses the same tags, so a member missing from the stream becomes an empty
         * optional.
         */
        public void read(InputStream istr) {
            this.returnValue = istr.readInt(1);
            this.extra = StringDictHelper.read(istr, 2);
        }
    }

}
