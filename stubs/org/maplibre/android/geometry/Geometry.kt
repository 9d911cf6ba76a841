// Stand-in for MapLibre's geometry (its native renderer can't load on the JVM): bounds and Web-Mercator math done for real.
package org.maplibre.android.geometry

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    /** The smallest box holding every included point; at least two are needed. */
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points += point }

        fun includes(points: List<LatLng>) = apply { this.points += points }

        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return from(points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }

    companion object {
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double): LatLngBounds {
            require(latNorth in -90.0..90.0 && latSouth in -90.0..90.0) { "latitude must be between -90 and 90" }
            require(latNorth >= latSouth) { "latNorth cannot be less than latSouth" }
            require(lonEast.isFinite() && lonWest.isFinite()) { "longitude must not be infinite or NaN" }
            return LatLngBounds(latNorth, lonEast, latSouth, lonWest)
        }
    }
}

class VisibleRegion internal constructor(val latLngBounds: LatLngBounds)

internal const val MAX_ZOOM = 25.5

/** Web-Mercator x and y of a point, from 0 to 1 across the world. */
internal fun mercX(lon: Double) = (lon + 180.0) / 360.0

internal fun mercY(lat: Double): Double {
    val s = sin(Math.toRadians(lat.coerceIn(-85.05112878, 85.05112878)))
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
}

internal fun latLngOf(x: Double, y: Double) = LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360.0 - 180.0)

/**
 * A camera seen in a [width]×[height] px view: the world is 512 px wide at zoom 0, times [ratio]
 * (screen pixels per map pixel); [target] sits at the centre of the view inside [padding]
 * (left, top, right, bottom) and the top of the view faces [bearing] degrees. Tilt is not drawn.
 */
internal class Viewport(
    private val target: LatLng, zoom: Double, bearing: Double,
    private val width: Double, private val height: Double, ratio: Double, padding: DoubleArray? = null,
) {
    private val world = 512 * ratio * 2.0.pow(zoom)
    private val cosB = cos(Math.toRadians(bearing))
    private val sinB = sin(Math.toRadians(bearing))
    val centre = PointF(
        (padding?.let { it[0] + (width - it[0] - it[2]) / 2 } ?: (width / 2)).toFloat(),
        (padding?.let { it[1] + (height - it[1] - it[3]) / 2 } ?: (height / 2)).toFloat())

    fun toScreen(p: LatLng): PointF {
        val dx = (mercX(p.longitude) - mercX(target.longitude)) * world
        val dy = (mercY(p.latitude) - mercY(target.latitude)) * world
        return PointF((centre.x + dx * cosB + dy * sinB).toFloat(), (centre.y - dx * sinB + dy * cosB).toFloat())
    }

    fun fromScreen(p: PointF): LatLng {
        val sx = p.x - centre.x
        val sy = p.y - centre.y
        val x = mercX(target.longitude) + (sx * cosB - sy * sinB) / world
        val y = mercY(target.latitude) + (sx * sinB + sy * cosB) / world
        return latLngOf(x, y)
    }

    fun metersPerPixel(lat: Double) = cos(Math.toRadians(lat)) * 2 * PI * 6378137.0 / world

    fun bounds() = LatLngBounds.Builder().includes(listOf(0.0 to 0.0, width to 0.0, 0.0 to height, width to height)
        .map { (x, y) -> fromScreen(PointF(x.toFloat(), y.toFloat())) }).build()

    companion object {
        /** Centre and zoom that show [b] whole, north up, in the view less [padding]. */
        fun fit(b: LatLngBounds, width: Double, height: Double, ratio: Double, padding: DoubleArray): Pair<LatLng, Double> {
            val x0 = mercX(b.longitudeWest); val x1 = mercX(b.longitudeEast)
            val y0 = mercY(b.latitudeNorth); val y1 = mercY(b.latitudeSouth)
            val z = log2(minOf((width - padding[0] - padding[2]) / (x1 - x0),
                (height - padding[1] - padding[3]) / (y1 - y0)) / (512 * ratio))
            // A view too small for its padding (or not laid out yet) gives zoom 0.
            val zoom = if (z > MAX_ZOOM) MAX_ZOOM else if (z > 0) z else 0.0
            return latLngOf((x0 + x1) / 2, (y0 + y1) / 2) to zoom
        }
    }
}
