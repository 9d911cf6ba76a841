// Stand-in for MapLibre's camera (its native renderer can't load on the JVM): positions and updates computed for real.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.MAX_ZOOM
import org.maplibre.android.maps.MapLibreMap

/** Zoom, bearing and tilt below 0 and a null target or padding mean "keep the current one". */
class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val bearing: Double,
    val tilt: Double,
    /** left, top, right, bottom in px: the target sits at the centre of what they leave */
    val padding: DoubleArray?,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        private var bearing = -1.0
        private var tilt = -1.0
        private var padding: DoubleArray? = null

        fun target(target: LatLng?) = apply { this.target = target }

        fun zoom(zoom: Double) = apply { this.zoom = zoom }

        fun bearing(bearing: Double) = apply { this.bearing = bearing }

        fun tilt(tilt: Double) = apply { this.tilt = tilt }

        fun padding(left: Double, top: Double, right: Double, bottom: Double) =
            apply { padding = doubleArrayOf(left, top, right, bottom) }

        fun build() = CameraPosition(target, zoom, bearing, tilt, padding)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    fun newCameraPosition(p: CameraPosition) = CameraUpdate { map ->
        val c = map.cameraPosition
        CameraPosition(p.target ?: c.target, if (p.zoom < 0) c.zoom else p.zoom.coerceAtMost(MAX_ZOOM),
            if (p.bearing < 0) c.bearing else p.bearing, if (p.tilt < 0) c.tilt else p.tilt, p.padding ?: c.padding)
    }

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = newLatLngBounds(bounds, padding, padding, padding, padding)

    /** North up and flat, the bounds as large as the view less the padding allows. */
    fun newLatLngBounds(bounds: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int) = CameraUpdate { map ->
        val padding = doubleArrayOf(left.toDouble(), top.toDouble(), right.toDouble(), bottom.toDouble())
        val (target, zoom) = map.fit(bounds, padding)
        CameraPosition(target, zoom, 0.0, 0.0, padding)
    }

    fun zoomBy(amount: Double) = CameraUpdate { map ->
        val c = map.cameraPosition
        CameraPosition(c.target, (c.zoom + amount).coerceIn(0.0, MAX_ZOOM), c.bearing, c.tilt, c.padding)
    }
}
