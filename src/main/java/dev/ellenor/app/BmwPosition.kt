/*
 * Serializes a PositionStatus for Ice under the parent's type id, writing GPS position, road name
 * and label, then the route as optional member 1.
 */
package dev.ellenor.app

import com.zeroc.Ice.OptionalFormat
import com.zeroc.Ice.OutputStream

import dev.ellenor.app.bmw.ice.GpsPosition
import dev.ellenor.app.bmw.ice.PositionStatus
import dev.ellenor.app.bmw.ice.RoutePosition

/**
 * `PositionStatus` qui porte aussi la route traversée, écrite en membre optionnel.
 */
class BmwPosition(gps: GpsPosition, road: String, label: String, val route: RoutePosition?)
    : PositionStatus(gps, road, label) {

    override fun _iceWriteImpl(ostr: OutputStream) {
        ostr.startSlice(PositionStatus.ice_staticId(), -1, true)
        GpsPosition.ice_write(ostr, gpsPosition)
        ostr.writeString(roadName)
        ostr.writeString(roadLabel)
        // A null route skips the call, so the optional tag is simply absent from the slice.
        if (route != null && ostr.writeOptional(1, OptionalFormat.Class))
            ostr.writeValue(route)
        ostr.endSlice()
    }
}
