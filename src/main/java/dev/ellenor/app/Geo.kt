/*
 * Provides plane geometry on latitude/longitude points. It covers great-circle distance,
 * flat-projection distance from a point to a segment, projection to and from Mercator pixels, and
 * compass bearings. The segment helpers treat a short stretch as flat. They scale degrees to
 * metres around the segment's first point, so accuracy drops over long segments.
 */
package dev.ellenor.app

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/** Géométrie WGS84. */
object Geo {
    /** Orthodromie (m) entre deux [GeoPoint] (haversine). */
    fun distance(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val sLat = sin(dLat / 2.0)
        val sLon = sin(dLon / 2.0)
        val h = sLat * sLat + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * (sLon * sLon)
        // The atan2 form keeps the result stable when h nears 0 or 1. Identical points give h = 0
        // and a distance of 0.
        return 2 * R * atan2(sqrt(h), sqrt(1.0 - h))
    }

    private const val R = 6371000.0

    /** Distance (m) du point [p] au segment [a]-[b] (projection plane locale). */
    fun distanceToSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Double {
        // This sets metres per degree of longitude at a's latitude. Degrees of latitude use the
        // fixed 110540 below, so the projection is local to a.
        val kx = 111320.0 * cos(Math.toRadians(a.lat))
        val dax = (b.lon - a.lon) * kx
        val day = (b.lat - a.lat) * 110540.0
        val px = (p.lon - a.lon) * kx
        val py = (p.lat - a.lat) * 110540.0
        val len2 = dax * dax + day * day
        // Clamping t to 0..1 keeps the foot of the perpendicular on the segment. A zero-length
        // segment uses t = 0, so the result is the distance to a.
        val t = if (len2 == 0.0) 0.0 else ((px * dax + py * day) / len2).coerceIn(0.0, 1.0)
        return hypot(px - t * dax, py - t * day)
    }

    fun interpolate(a: GeoPoint, b: GeoPoint, t: Double): GeoPoint =
        GeoPoint(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)

    /** Coordonnées « monde » Mercator (pixels à [zoom]). */
    fun worldPx(p: GeoPoint, zoom: Double): Pair<Double, Double> {
        // The world is 512·2^zoom pixels wide. At zoom 0, longitude 0 gives x = 256.
        val scale = 2.0.pow(zoom) * 512.0
        val x = (p.lon + 180.0) / 360.0 * scale
        // Clamping to ±85° keeps y finite, because the Mercator y grows without bound toward the
        // poles.
        val latR = Math.toRadians(p.lat.coerceIn(-85.0, 85.0))
        val y = (1.0 - ln(tan(latR) + 1.0 / cos(latR)) / PI) / 2.0 * scale
        return x to y
    }

    fun fromWorldPx(x: Double, y: Double, zoom: Double): GeoPoint {
        val scale = 2.0.pow(zoom) * 512.0
        val lon = x / scale * 360.0 - 180.0
        // This inverts the y formula in worldPx. The relation lat = atan(sinh(n)) undoes ln(tan +
        // sec).
        val n = (1.0 - 2.0 * y / scale) * PI
        return GeoPoint(Math.toDegrees(atan(sinh(n))), lon)
    }

    /** Point le plus proche de [p] sur les polylignes [lines] (projection
     *  plane locale par segment) — null s'il n'y a aucun segment. */
    fun nearestOnLines(p: GeoPoint, lines: List<List<GeoPoint>>): GeoPoint? {
        // If every polyline has fewer than two points, the loop never runs and the result stays
        // null.
        var best = Double.MAX_VALUE
        var bestPt: GeoPoint? = null
        for (pl in lines) {
            for (i in 1 until pl.size) {
                val a = pl[i - 1]; val b = pl[i]
                val kx = 111320.0 * cos(Math.toRadians(a.lat))
                val dax = (b.lon - a.lon) * kx
                val day = (b.lat - a.lat) * 110540.0
                val px = (p.lon - a.lon) * kx
                val py = (p.lat - a.lat) * 110540.0
                val len2 = dax * dax + day * day
                val t = if (len2 == 0.0) 0.0 else ((px * dax + py * day) / len2).coerceIn(0.0, 1.0)
                val d = hypot(px - t * dax, py - t * day)
                if (d < best) {
                    best = d
                    // The same t places the nearest point by linear interpolation in degrees, as
                    // interpolate does.
                    bestPt = GeoPoint(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
                }
            }
        }
        return bestPt
    }

    /** Cap (degrés, 0..360) de [a] vers [b]. */
    fun bearing(a: GeoPoint, b: GeoPoint): Float {
        val lat1 = Math.toRadians(a.lat); val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = kotlin.math.sin(dLon) * kotlin.math.cos(lat2)
        val x = kotlin.math.cos(lat1) * kotlin.math.sin(lat2) -
                kotlin.math.sin(lat1) * kotlin.math.cos(lat2) * kotlin.math.cos(dLon)
        // This maps atan2's −180..180 range onto 0..360. For example, −90 becomes 270.
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }

    /** Angle de [target] relatif à [heading], ramené dans -180..180. */
    fun relative(target: Float, heading: Float): Float {
        // Kotlin's % keeps the sign of the dividend. For target 10 and heading 350, d = −340,
        // which becomes +20.
        var d = (target - heading) % 360f
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }
}
