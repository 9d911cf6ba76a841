package com.obritro.Ice

import dev.ellenor.app.BmwPosition
import dev.ellenor.app.bmw.ice.GpsFixType
import dev.ellenor.app.bmw.ice.GpsPosition
import dev.ellenor.app.bmw.ice.GuidingStep
import dev.ellenor.app.bmw.ice.ManeuverData
import dev.ellenor.app.bmw.ice.ManeuverType
import dev.ellenor.app.bmw.ice.RoutePosition
import dev.ellenor.app.bmw.ice.Time
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.OptionalInt

/** The own runtime writes a maneuver as Ice 3.7 does, and reads Ice 3.7's bytes back. */
class EncodingTest {
    /** Ice 3.7's side of the three classes, member for member. */
    class Route37 : com.zeroc.Ice.Value() {
        override fun _iceWriteImpl(o: com.zeroc.Ice.OutputStream) {
            o.startSlice("::ConnectedRide::RoutePosition", -1, true)
            o.writeInt(1200); o.writeInt(300); o.writeShort(0); o.writeByte(5); o.writeByte(7)
            o.writeInt(1, OptionalInt.of(3))
            o.endSlice()
        }
    }

    class Position37 : com.zeroc.Ice.Value() {
        override fun _iceWriteImpl(o: com.zeroc.Ice.OutputStream) {
            o.startSlice("::ConnectedRide::PositionStatus", -1, true)
            o.writeFloat(4.83f); o.writeFloat(45.76f); o.writeFloat(0f); o.writeEnum(1, 2)
            o.writeString("D 386"); o.writeString("")
            if (o.writeOptional(1, com.zeroc.Ice.OptionalFormat.Class)) o.writeValue(Route37())
            o.endSlice()
        }
    }

    class Maneuver37 : com.zeroc.Ice.Value() {
        override fun _iceWriteImpl(o: com.zeroc.Ice.OutputStream) {
            o.startSlice("::ConnectedRide::ManeuverData", -1, true)
            o.writeInt(4); o.writeInt(2); o.writeEnum(ManeuverType.QuiteRight.value(), 3000)
            o.writeString("Route de Lyon"); o.writeString("D 386"); o.writeString(""); o.writeString("Lyon")
            o.writeInt(300); o.writeValue(Position37()); o.writeEnum(GuidingStep.ApproximationPhase.value(), 4)
            o.endSlice()
        }
    }

    @Test fun maneuverWithTaggedRouteMatchesIce37() {
        val position = BmwPosition(GpsPosition(4.83f, 45.76f, 0f, GpsFixType.Fix2D), "D 386", "",
            RoutePosition(1200, 300, Time(0, 5, 7), 3))
        val maneuver = ManeuverData(4, 2, ManeuverType.QuiteRight, "Route de Lyon", "D 386", "", "Lyon", 300,
            position, GuidingStep.ApproximationPhase)
        // The same instance twice goes by reference the second time; a tagged parameter follows.
        val mine = OutputStream().apply {
            startEncapsulation(); writeValue(maneuver); writeValue(maneuver); writePendingValues()
            writeInt(1, OptionalInt.of(90)); endEncapsulation()
        }.finished()
        val ice = com.zeroc.Ice.Util.initialize()
        val theirs = com.zeroc.Ice.OutputStream(ice).run {
            startEncapsulation(); val m = Maneuver37(); writeValue(m); writeValue(m); writePendingValues()
            writeInt(1, OptionalInt.of(90)); endEncapsulation(); finished()
        }
        ice.destroy()
        assertArrayEquals(theirs, mine)

        // The generated PositionStatus knows no tagged route: reading skips it, and the class inside.
        val read = InputStream(null, theirs)
        read.startEncapsulation()
        val got = arrayOfNulls<ManeuverData>(2)
        read.readValue({ got[0] = it }, ManeuverData::class.java)
        read.readValue({ got[1] = it }, ManeuverData::class.java)
        assertEquals(OptionalInt.of(90), read.readInt(1))
        read.endEncapsulation()
        assertSame(got[0], got[1])
        val m = got[0]!!
        assertEquals(listOf("Route de Lyon", "Lyon", 300, GuidingStep.ApproximationPhase, "D 386", GpsFixType.Fix2D),
            listOf(m.nextRoadName, m.exitText, m.nearDistance, m.guidingStep, m.positionStatus.roadName, m.positionStatus.gpsPosition.gpsFixType))
    }
}
