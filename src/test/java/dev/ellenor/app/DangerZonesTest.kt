/*
 * Checks the DangerZones functions directly: how a road designation or a radar type sets the road
 * kind, which entries fromJson keeps as tab-separated lines, and the radius parse gives a zone
 * once its radar's road is known.
 */
package dev.ellenor.app

import dev.ellenor.app.DangerZones.RoadKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DangerZonesTest {
    @Test fun roadDesignationsSetTheZoneLength() {
        assertEquals(RoadKind.MOTORWAY, DangerZones.classify("A 7 sens Lyon-Marseille"))
        assertEquals(RoadKind.ROAD, DangerZones.classify("RD307"))
        assertEquals(RoadKind.STREET, DangerZones.classify("Rue de la République"))
        assertNull(DangerZones.classify("lieu-dit les Granges"))
        // Red lights and town cameras are street zones; an urban road but not a motorway.
        assertEquals(RoadKind.STREET, DangerZones.kind("feux", null))
        assertEquals(RoadKind.MOTORWAY, DangerZones.kind("fixes", DangerZones.RadarInfo("A43", urban = true)))
        // Only the feux entry comes out, as id, latitude, longitude and type joined by tabs; the
        // mobiles entry is dropped.
        assertEquals(listOf("7\t45.5\t4.8\tfeux"), DangerZones.fromJson(
            """[{"id":"7","type":"feux","lat":45.5,"lng":4.8},{"id":"8","type":"mobiles","lat":45.6,"lng":4.9}]"""))
        val zone = DangerZones.parse(listOf("7\t45.5\t4.8\tfixes"), DangerZones.roads(sequenceOf("7\tA7\tT"))).single()
        assertEquals(150.0, zone.radiusM, 0.0)   // in a tunnel
    }
}
