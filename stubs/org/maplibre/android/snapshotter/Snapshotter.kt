// Stand-in for MapLibre's snapshotter (its native renderer can't load on the JVM): a blank bitmap, positions computed for real.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.Viewport
import org.maplibre.android.maps.Style
import org.maplibre.android.onMain
import kotlin.math.roundToInt

class MapSnapshotter(context: Context, private val options: Options) {
    private var camera: CameraPosition? = null
    private var cancelled = false

    /** [width]×[height] in map pixels; the bitmap has [withPixelRatio] screen pixels for each. */
    class Options(val width: Int, val height: Int) {
        internal var ratio = 1f
        internal var region: LatLngBounds? = null

        fun withStyleBuilder(builder: Style.Builder) = this

        fun withPixelRatio(ratio: Float) = apply { this.ratio = ratio }

        fun withLogo(logo: Boolean) = this

        fun withRegion(region: LatLngBounds) = apply { this.region = region }
    }

    fun interface SnapshotReadyCallback {
        fun onSnapshotReady(snapshot: MapSnapshot)
    }

    fun interface ErrorHandler {
        fun onError(error: String)
    }

    fun setCameraPosition(position: CameraPosition) {
        camera = position
    }

    /** The snapshot comes later on the main thread, unless cancelled; a region wins over the camera. */
    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler) {
        cancelled = false
        onMain {
            if (cancelled) return@onMain
            val r = options.ratio.toDouble()
            val w = options.width * r
            val h = options.height * r
            val c = camera
            val view = options.region?.let { Viewport.fit(it, w, h, r, DoubleArray(4)) }
                ?.let { (target, zoom) -> Viewport(target, zoom, 0.0, w, h, r) }
                ?: Viewport(c?.target ?: LatLng(0.0, 0.0), c?.zoom?.coerceAtLeast(0.0) ?: 0.0,
                    c?.bearing?.coerceAtLeast(0.0) ?: 0.0, w, h, r)
            callback.onSnapshotReady(MapSnapshot(
                Bitmap.createBitmap(w.roundToInt(), h.roundToInt(), Bitmap.Config.ARGB_8888), view))
        }
    }

    fun cancel() {
        cancelled = true
    }
}

class MapSnapshot internal constructor(val bitmap: Bitmap, private val view: Viewport) {
    /** The bitmap pixel that shows [latLng]. */
    fun pixelForLatLng(latLng: LatLng): PointF = view.toScreen(latLng)
}
