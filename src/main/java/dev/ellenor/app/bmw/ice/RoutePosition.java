/*
 * Holds one route progress sample (distances to destination and to the next maneuver, a time to
 * arrival, and an optional icon) and marshals it as a single Ice value slice. The icon has a
 * separate presence flag so it can be left out on the wire. _iceWriteImpl and _iceReadImpl must
 * keep the same field order.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.Value;

@SliceTypeId("::ConnectedRide::RoutePosition")
public class RoutePosition extends Value {
    /**
     * The icon value means something only while _icon is true; clearing the flag leaves the old
     * number in place but hides it.
     */
    private int icon;
    private boolean _icon;

    /**
     * Throws rather than returning a default, so call hasIcon first when the icon may be absent.
     */
    public final int getIcon() {
        if(!_icon) {
            throw new java.util.NoSuchElementException("icon is not set");
        }

        return this.icon;
    }

    public final void setIcon(int v) {
        this._icon = true;
        this.icon = v;
    }

    public final boolean hasIcon() {
        return this._icon;
    }

    public final void clearIcon() {
        this._icon = false;
    }

    /**
     * Sets this optional member from an OptionalInt object.
     * @param v The OptionalInt object.
     **/
    public final void optionalIcon(java.util.OptionalInt v) {
        // A null OptionalInt is treated like an empty one and clears the icon.
        if(v == null || !v.isPresent()) {
            this._icon = false;
        }
        else
        {
            this._icon = true;
            this.icon = v.getAsInt();
        }
    }

    /**
     * Gets the value of this optional member as an OptionalInt object.
     * @return The OptionalInt object containing this member's value, if set.
     **/
    public final java.util.OptionalInt optionalIcon() {
        return this._icon ? java.util.OptionalInt.of(icon) : java.util.OptionalInt.empty();
    }

    public int distanceToDestination;

    public int distanceToManeuver;

    public Time timeToArrival;

    /**
     * Allocates a Time so that a default-built instance has a non-null timeToArrival; the icon
     * starts unset.
     */
    public RoutePosition() {
        this.timeToArrival = new Time();
    }

    /**
     * Leaves the icon unset, so a written instance carries no tag 1.
     */
    public RoutePosition(
            int distanceToDestination,
            int distanceToManeuver,
            Time timeToArrival) {
        this.distanceToDestination = distanceToDestination;
        this.distanceToManeuver = distanceToManeuver;
        this.timeToArrival = timeToArrival;
    }

    public RoutePosition(
            int distanceToDestination,
            int distanceToManeuver,
            Time timeToArrival,
            int icon) {
        this.distanceToDestination = distanceToDestination;
        this.distanceToManeuver = distanceToManeuver;
        this.timeToArrival = timeToArrival;
        setIcon(icon);
    }

    /**
     * Clones this object. The member fields are shallow-copied.
     * @return The shallow-copied object.
     **/
    @Override
    public RoutePosition clone() {
        return (RoutePosition) super.clone();
    }

    @Override
    public String ice_id() {
        return ice_staticId();
    }

    /**
     * Obtains the Slice type ID of this type.
     * @return The return value is always "::ConnectedRide::RoutePosition".
     **/
    public static String ice_staticId() {
        return "::ConnectedRide::RoutePosition";
    }

    @Override
    protected void _iceWriteImpl(OutputStream ostr_) {
        ostr_.startSlice(ice_staticId(), -1, true);
        ostr_.writeInt(distanceToDestination);
        ostr_.writeInt(distanceToManeuver);
        Time.ice_write(ostr_, timeToArrival);
        // The icon goes out as optional tag 1 only when set; an unset icon writes nothing, and the
        // reader sees the tag as absent.
        if (_icon) {
            ostr_.writeInt(1, icon);
        }
        ostr_.endSlice();
    }

    @Override
    protected void _iceReadImpl(InputStream istr_) {
        istr_.startSlice();
        distanceToDestination = istr_.readInt();
        distanceToManeuver = istr_.readInt();
        timeToArrival = Time.ice_read(istr_);
        // Tag 1 is read as a fixed four-byte (F4) int. If the tag is missing, _icon becomes false
        // and icon keeps whatever value it held before.
        _icon = istr_.readOptional(1, OptionalFormat.F4);
        if (_icon) {
            icon = istr_.readInt();
        }
        istr_.endSlice();
    }

    /** @hidden */
    private static final long serialVersionUID = -7646611748355470987L;
}
