/*
 * Hand-builds a vector tile in the Mapbox Vector Tile protobuf layout and checks how it is read.
 * Mvt.transportation should take the layer named "transportation" and keep its line features, with
 * their class and decoded coordinates. Ground.surfaceAt should turn a tile-space point into a
 * surface from the ways near it.
 */
package dev.ellenor.app

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class MvtTest {
    // Protobuf writer for the tile under test: varints, length-delimited fields, packed ints.
    private class Pb : ByteArrayOutputStream() {
        /**
         * The value is read as unsigned 32 bits, so a negative Int takes five bytes. Seven bits go
         * per byte, low bits first, with the high bit set on every byte but the last: 300 gives
         * 0xAC 0x02.
         */
        fun varint(v: Int) { var x = v.toLong() and 0xffffffffL; while (x >= 0x80) { write((x and 0x7f or 0x80).toInt()); x = x ushr 7 }; write(x.toInt()) }
        fun int(f: Int, v: Int) = apply { varint(f shl 3); varint(v) }
        fun bytes(f: Int, b: ByteArray) = apply { varint(f shl 3 or 2); varint(b.size); write(b) }
        fun str(f: Int, s: String) = bytes(f, s.toByteArray())
        /**
         * Packed repeated ints are the varints back to back inside one length-delimited field.
         */
        fun packed(f: Int, vararg v: Int) = bytes(f, Pb().apply { v.forEach { varint(it) } }.toByteArray())
    }
    /**
     * ZigZag, as tile geometry stores its parameters: 0→0, -1→1, 1→2, -1500→2999.
     */
    private fun zz(v: Int) = (v shl 1) xor (v shr 31)
    /**
     * Feature fields are id 1 (fixed at 7), tags 2, geometry type 3 and commands 4. Command 9 is
     * MoveTo and 10 is LineTo with one point each, 18 is LineTo with two points, and 15 is
     * ClosePath.
     */
    private fun feature(type: Int, tags: IntArray, vararg geometry: Int) =
        Pb().int(1, 7).packed(2, *tags).int(3, type).packed(4, *geometry).toByteArray()

    @Test fun transportationWaysDecodeToTheirSurface() {
        val water = Pb().int(15, 2).str(1, "water").bytes(2, feature(2, intArrayOf(), 9, 2, 2, 10, 4, 4)).toByteArray()
        // Features come before the keys and values they point to, as tile writers may order them.
        val roads = Pb().int(15, 2).str(1, "transportation")
            .bytes(2, feature(2, intArrayOf(0, 0), 9, zz(100), zz(100), 10, zz(200), 0))
            .bytes(2, feature(2, intArrayOf(0, 1, 1, 2), 9, zz(1000), zz(1000), 10, zz(1000), 0, 9, zz(-1500), zz(2000), 10, 0, zz(500)))
            .bytes(2, feature(3, intArrayOf(0, 3), 9, 0, 0, 18, 4, 0, 0, 4, 15))
            .str(3, "class").str(3, "surface")
            .bytes(4, Pb().str(1, "track").toByteArray()).bytes(4, Pb().str(1, "primary").toByteArray())
            .bytes(4, Pb().str(1, "paved").toByteArray()).bytes(4, Pb().str(1, "pier").toByteArray())
            .int(5, 4096).toByteArray()
        val layer = Mvt.transportation(Pb().bytes(3, water).bytes(3, roads).toByteArray())!!

        assertEquals(4096, layer.extent)
        assertEquals(listOf("track", "primary"), layer.ways.map { it.cls })
        assertEquals(listOf(listOf(1000, 1000, 2000, 1000), listOf(500, 3000, 500, 3500)), layer.ways[1].lines.map { it.toList() })
        // The point is 5 units from the track line, which runs from (100,100) to (300,100) and
        // carries no surface tag.
        assertEquals(Ground.Surf.UNPAVED, Ground.surfaceAt(layer, 200.0, 105.0, 20.0))
        // The point is 10 units from the primary line's part at x=500, which is tagged
        // surface=paved.
        assertEquals(Ground.Surf.PAVED, Ground.surfaceAt(layer, 510.0, 3200.0, 20.0))
        // The nearest way ends, (2000,1000) and (300,100), are over 1300 units away.
        assertEquals(Ground.Surf.UNKNOWN, Ground.surfaceAt(layer, 3000.0, 100.0, 20.0))
    }
}
