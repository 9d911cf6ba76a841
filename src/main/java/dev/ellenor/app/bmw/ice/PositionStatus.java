/*
 * A class value holding a GPS position plus the name and label of the current road, sent to the
 * navigation view by setPositionStatus. It marshals as a single slice that records its type ID,
 * and reading consumes the fields in the same order as writing.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.SliceTypeId;
import com.zeroc.Ice.Value;

@SliceTypeId("::ConnectedRide::PositionStatus")
public class PositionStatus extends Value {

    private static final long serialVersionUID = 3003073983042901488L;

    public GpsPosition gpsPosition;
    public java.lang.String roadName;
    public java.lang.String roadLabel;

    /**
     * The defaults keep every field non-null, so a freshly constructed instance can be marshaled
     * without extra setup.
     */
    public PositionStatus() {
        this.gpsPosition = new GpsPosition();
        this.roadName = "";
        this.roadLabel = "";
    }

    public PositionStatus(GpsPosition gpsPosition, java.lang.String roadName, java.lang.String roadLabel) {
        this.gpsPosition = gpsPosition;
        this.roadName = roadName;
        this.roadLabel = roadLabel;
    }

    public PositionStatus clone() {
        return (PositionStatus) super.clone();
    }

    public static String ice_staticId() {
        return "::ConnectedRide::PositionStatus";
    }

    @Override
    public String ice_id() {
        return ice_staticId();
    }

    @Override
    protected void _iceWriteImpl(OutputStream ostr) {
        // -1 means no compact type ID is used, and true marks this as the last (and only) slice of
        // the value.
        ostr.startSlice(ice_staticId(), -1, true);
        GpsPosition.ice_write(ostr, gpsPosition);
        ostr.writeString(roadName);
        ostr.writeString(roadLabel);
        ostr.endSlice();
    }

    @Override
    protected void _iceReadImpl(InputStream istr) {
        // The fields must be read in exactly the order _iceWriteImpl writes them: position, road
        // name, road label.
        istr.startSlice();
        gpsPosition = GpsPosition.ice_read(istr);
        roadName = istr.readString();
        roadLabel = istr.readString();
        istr.endSlice();
    }
}
