/*
 * Maps the six route guidance states to the integers 0 to 5 and reads and writes them as Ice
 * enums, either plainly or as tagged optionals. A number from the wire outside that range is
 * rejected rather than mapped.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.util.Optional;

public enum RoutingState {
    /**
     * No active destination.
     **/
    NoDestination(0),
    /**
     * Route computation is started.
     **/
    RouteIsBeingComputed(1),
    /**
     * Route recomputation is started.
     **/
    RouteIsBeingRecomputed(2),
    /**
     * A route to the destination could not be found.
     **/
    NoRouteFound(3),
    /**
     * Route guidance is ongoing.
     **/
    RouteGuidanceIsActive(4),
    /**
     * Location of the destination has been reached.
     **/
    DestinationReached(5);

    public int value() {
        return _value;
    }

    /**
     * Returns null for any number outside 0 to 5; stream reads go through validate instead.
     */
    public static RoutingState valueOf(int v) {
        switch(v) {
            case 0:
                return NoDestination;
            case 1:
                return RouteIsBeingComputed;
            case 2:
                return RouteIsBeingRecomputed;
            case 3:
                return NoRouteFound;
            case 4:
                return RouteGuidanceIsActive;
            case 5:
                return DestinationReached;
        }
        return null;
    }

    RoutingState(int v) {
        _value = v;
    }

    public void ice_write(OutputStream ostr) {
        // The 5 is passed as the largest enumerator value and must be raised if an enumerator is
        // added.
        ostr.writeEnum(_value, 5);
    }

    public static void ice_write(OutputStream ostr, RoutingState v) {
        ostr.writeEnum(v.value(), 5);
    }

    public static RoutingState ice_read(InputStream istr) {
        return validate(istr.readEnum(5));
    }

    /**
     * A null or empty Optional writes nothing, so the tag is simply absent from the stream.
     */
    public static void ice_write(OutputStream ostr, int tag, Optional<RoutingState> v) {
        if(v != null && v.isPresent()) {
            ice_write(ostr, tag, v.get());
        }
    }

    public static void ice_write(OutputStream ostr, int tag, RoutingState v) {
        // The value follows only when writeOptional reports that the tag was written.
        if(ostr.writeOptional(tag, OptionalFormat.Size)) {
            ice_write(ostr, v);
        }
    }

    public static java.util.Optional<RoutingState> ice_read(InputStream istr, int tag) {
        if(istr.readOptional(tag, OptionalFormat.Size)) {
            return java.util.Optional.of(ice_read(istr));
        }

        else
        {
            return java.util.Optional.empty();
        }
    }

    /**
     * For example, a stream value of 6 maps to null here and raises MarshalException "enumerator
     * value 6 is out of range".
     */
    private static RoutingState validate(int v) {
        final RoutingState val = valueOf(v);
        if(val == null) {
            throw new com.zeroc.Ice.MarshalException("enumerator value " + v + " is out of range");
        }
        return val;
    }

    private final int _value;
}
