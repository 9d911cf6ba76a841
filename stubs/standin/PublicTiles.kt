// Stand-in map tiles of the public web services (PublicWeb): vector tiles, terrarium DEM, styles, video thumbnails.
package standin

import dev.ellenor.app.GeoPoint as Pt
import dev.ellenor.app.Geo
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Builds local answers for the map-tile hosts: a TileJSON index, MVT vector tiles drawn from the
 * routers' traced ways, terrarium DEM PNGs sampled from the elevation function, flat-colour video
 * thumbnails and a small style document.
 */
object PublicTiles {
    const val EXTENT = 4096

    /** TileJSON de l'index : les tuiles sous la version [version], sur le même hôte. */
    fun tileJson(version: String) = mapOf(
        "tilejson" to "3.0.0", "name" to "planet", "minzoom" to 0, "maxzoom" to 14,
        "bounds" to listOf(-180, -85.0511, 180, 85.0511),
        "tiles" to listOf("https://tiles.openfreemap.org/planet/$version/{z}/{x}/{y}.pbf"),
        "vector_layers" to listOf(mapOf("id" to "transportation", "minzoom" to 0, "maxzoom" to 14,
            "fields" to mapOf("class" to "String", "surface" to "String"))),
    )

    /** Segment (x0,y0)→(x1,y1) coupé au rectangle, null s'il est dehors (Liang-Barsky). */
    fun clip(x0: Double, y0: Double, x1: Double, y1: Double,
             minX: Double, minY: Double, maxX: Double, maxY: Double): DoubleArray? {
        var t0 = 0.0; var t1 = 1.0
        val dx = x1 - x0; val dy = y1 - y0
        for ((p, q) in listOf(-dx to x0 - minX, dx to maxX - x0, -dy to y0 - minY, dy to maxY - y0)) {
            if (p == 0.0) { if (q < 0) return null; continue }
            val r = q / p
            if (p < 0) { if (r > t1) return null; if (r > t0) t0 = r } else { if (r < t0) return null; if (r < t1) t1 = r }
        }
        return doubleArrayOf(x0 + t0 * dx, y0 + t0 * dy, x0 + t1 * dx, y0 + t1 * dy)
    }

    /** Protobuf minimal : varints et champs délimités. */
    private class Pb : ByteArrayOutputStream() {
        fun varint(v: Long) { var x = v; while (x and 0x7fL.inv() != 0L) { write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; write(x.toInt()) }
        fun uint(field: Int, v: Long) { varint((field shl 3).toLong()); varint(v) }
        fun bytes(field: Int, b: ByteArray) { varint((field shl 3 or 2).toLong()); varint(b.size.toLong()); write(b) }
        fun string(field: Int, s: String) = bytes(field, s.toByteArray())
        fun packed(field: Int, v: List<Int>) = bytes(field, Pb().apply { v.forEach { varint(it.toLong() and 0xffffffffL) } }.toByteArray())
    }

    /**
     * Tuile vectorielle MVT : une couche `transportation` (version 2, extent 4096) où chaque voie tracée
     * par les routeurs est un LINESTRING coupé à la tuile (marge 64), avec `class` (primary, track) et
     * `surface` (paved, unpaved).
     */
    fun vector(z: Int, x: Int, y: Int): ByteArray {
        val values = LinkedHashMap<String, Int>()
        val layer = Pb()
        layer.uint(15, 2)
        layer.string(1, "transportation")
        for (w in synchronized(PublicRoutes.ways) { PublicRoutes.ways.toList() }) {
            fun px(p: Pt) = Geo.worldPx(p, z.toDouble()).let { (wx, wy) -> (wx / 512 - x) * EXTENT to (wy / 512 - y) * EXTENT }
            val (ax, ay) = px(w.a); val (bx, by) = px(w.b)
            val c = clip(ax, ay, bx, by, -64.0, -64.0, EXTENT + 64.0, EXTENT + 64.0) ?: continue
            val g = c.map { it.roundToInt() }
            if (g[0] == g[2] && g[1] == g[3]) continue
            fun zz(v: Int) = (v shl 1) xor (v shr 31)
            // Only asphalt counts as paved here, whereas OpenMapTiles also maps values such as
            // concrete to paved; class below is the raw highway tag rather than an OpenMapTiles
            // class.
            val surface = if (w.tags["surface"] == "asphalt") "paved" else "unpaved"
            val tags = listOf(0, values.getOrPut(w.tags.getValue("highway")) { values.size },
                1, values.getOrPut(surface) { values.size })
            layer.bytes(2, Pb().apply {
                uint(1, w.id.toLong())
                packed(2, tags)
                uint(3, 2)
                packed(4, listOf(1 or (1 shl 3), zz(g[0]), zz(g[1]), 2 or (1 shl 3), zz(g[2] - g[0]), zz(g[3] - g[1])))
            }.toByteArray())
        }
        layer.string(3, "class"); layer.string(3, "surface")
        values.keys.forEach { v -> layer.bytes(4, Pb().apply { string(1, v) }.toByteArray()) }
        layer.uint(5, EXTENT.toLong())
        return Pb().apply { bytes(3, layer.toByteArray()) }.toByteArray()
    }

    /** Tuile DEM terrarium 512 px (PNG) du relief [elevation]. */
    fun dem(z: Int, x: Int, y: Int): ByteArray {
        val img = BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB)
        for (py in 0 until 512) {
            for (px in 0 until 512) {
                val v = elevation(Geo.fromWorldPx(x * 512 + px + 0.5, y * 512 + py + 0.5, z.toDouble())) + 32768
                val r = (v / 256).toInt(); val g = floor(v).toInt() % 256; val b = ((v - floor(v)) * 256).toInt()
                img.setRGB(px, py, (r shl 16) or (g shl 8) or b)
            }
        }
        return image(img, "png")
    }

    /** Vignette d'une vidéo : une teinte unie tirée de son identifiant. */
    fun thumbnail(id: String, w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // Every thumbnail is one flat colour from the id's hash, unlike YouTube's real video
        // frames.
        val rgb = id.hashCode() and 0x7f7f7f
        for (yy in 0 until h) for (xx in 0 until w) img.setRGB(xx, yy, rgb)
        return image(img, "jpg")
    }

    private fun image(img: BufferedImage, format: String) =
        ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()

    /** Style MapLibre « liberty » sur l'index des tuiles. */
    fun style(): Map<String, Any?> {
        // Only transportation exists in the tiles that vector serves, so the water, waterway,
        // building and label layers draw nothing here, unlike the liberty style on OpenFreeMap's
        // full tiles.
        val layers = listOf(
            listOf("background", "background", null, null, "#f8f4f0"),
            listOf("water", "fill", "water", null, "#a0c8f0"),
            listOf("waterway", "line", "waterway", null, "#a0c8f0"),
            listOf("building", "fill", "building", null, "#dfdbd7"),
            listOf("road_path", "line", "transportation", listOf("path", "track"), "#ffffff"),
            listOf("road_minor", "line", "transportation", listOf("minor", "service"), "#ffffff"),
            listOf("road_trunk_primary", "line", "transportation", listOf("trunk", "primary", "secondary", "tertiary"), "#ffeeaa"),
            listOf("road_motorway", "line", "transportation", listOf("motorway"), "#ffcc88"),
            listOf("label_village", "symbol", "place", listOf("village"), "#333333"),
            listOf("label_town", "symbol", "place", listOf("town"), "#333333"),
            listOf("label_city", "symbol", "place", listOf("city"), "#111111"),
        ).map { (id, type, source, classes, color) ->
            val paint = if (type == "symbol") "text-color" else "$type-color"
            linkedMapOf<String, Any?>("id" to id, "type" to type).apply {
                if (source != null) { put("source", "openmaptiles"); put("source-layer", source) }
                if (classes != null) put("filter", listOf("in", "class") + (classes as List<*>))
                if (type == "symbol") put("layout", mapOf("text-field" to "{name}", "text-font" to listOf("Noto Sans Regular")))
                put("paint", mapOf(paint to color))
            }
        }
        return mapOf("version" to 8, "name" to "liberty",
            "sources" to mapOf("openmaptiles" to mapOf("type" to "vector", "url" to "https://tiles.openfreemap.org/planet")),
            "glyphs" to "https://tiles.openfreemap.org/fonts/{fontstack}/{range}.pbf", "layers" to layers)
    }
}
