// Stand-in for MapLibre's map view (its native renderer can't load on the JVM): a plain view; map, camera and style held in memory.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import org.maplibre.android.geometry.Viewport
import org.maplibre.android.onMain
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.layerOf
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** Draws a plain background; a tap (or a long press) on it reaches the map's click listeners. */
class MapView(context: Context) : View(context) {
    private var map: MapLibreMap? = null

    init {
        setBackgroundColor(0xFFE8E4DC.toInt())
    }

    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    // Nothing renders, so the lifecycle has nothing to start or stop.
    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onDestroy() {}

    fun getMapAsync(callback: OnMapReadyCallback) {
        onMain { callback.onMapReady(map ?: MapLibreMap(this).also { map = it }) }
    }

    /** No style is fetched, so none fails to load. */
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val m = map ?: return false
        if (event.action == MotionEvent.ACTION_UP) m.click(PointF(event.x, event.y),
            event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout())
        return true
    }
}

/** Camera changes apply at once (no animation) and fire the move-started, move and idle listeners. */
class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this)
    var style: Style? = null
        private set
    private var loading: Style.Builder? = null
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null)
    private val idle = mutableListOf<OnCameraIdleListener>()
    private val moves = mutableListOf<OnCameraMoveListener>()
    private val moveStarts = mutableListOf<OnCameraMoveStartedListener>()
    private val clicks = mutableListOf<OnMapClickListener>()
    private val longClicks = mutableListOf<OnMapLongClickListener>()

    var cameraPosition: CameraPosition
        get() = camera
        set(value) = moveCamera(CameraUpdateFactory.newCameraPosition(value))

    fun interface OnCameraIdleListener { fun onCameraIdle() }

    fun interface OnCameraMoveListener { fun onCameraMove() }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }

    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idle += listener }

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moves += listener }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStarts += listener }

    fun addOnMapClickListener(listener: OnMapClickListener) { clicks += listener }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClicks += listener }

    /** The style loads later on the main thread; a newer setStyle drops an older one still loading. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style = null
        loading = builder
        onMain {
            if (loading !== builder) return@onMain
            loading = null
            Style(builder).also { style = it; callback.onStyleLoaded(it) }
        }
    }

    fun moveCamera(update: CameraUpdate) {
        moveStarts.forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION) }
        camera = update.getCameraPosition(this)
        moves.forEach { it.onCameraMove() }
        idle.forEach { it.onCameraIdle() }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /** Moves the map content by [x], [y] px: the point that far from the centre comes to it. */
    fun scrollBy(x: Float, y: Float, duration: Long) = moveCamera { _ ->
        val v = viewport()
        CameraPosition(v.fromScreen(PointF(v.centre.x - x, v.centre.y - y)), camera.zoom, camera.bearing, camera.tilt, camera.padding)
    }

    internal fun viewport() = Viewport(camera.target ?: LatLng(0.0, 0.0), camera.zoom, camera.bearing,
        view.width.toDouble(), view.height.toDouble(), view.resources.displayMetrics.density.toDouble(), camera.padding)

    internal fun fit(bounds: LatLngBounds, padding: DoubleArray) = Viewport.fit(bounds,
        view.width.toDouble(), view.height.toDouble(), view.resources.displayMetrics.density.toDouble(), padding)

    internal fun click(at: PointF, long: Boolean) {
        val p = projection.fromScreenLocation(at)
        if (long) longClicks.any { it.onMapLongClick(p) } else clicks.any { it.onMapClick(p) }
    }
}

/** Screen pixels of the view ↔ places, from the current camera and the view's size and density. */
class Projection internal constructor(private val map: MapLibreMap) {
    val visibleRegion get() = VisibleRegion(map.viewport().bounds())

    fun toScreenLocation(point: LatLng): PointF = map.viewport().toScreen(point)

    fun fromScreenLocation(point: PointF): LatLng = map.viewport().fromScreen(point)

    fun getMetersPerPixelAtLatitude(latitude: Double) = map.viewport().metersPerPixel(latitude)
}

/** Sources and layers held in memory; a JSON style gives its "layers", a style URL none. */
class Style internal constructor(builder: Builder) {
    private val layerList = builder.json?.let { JSONObject(it).optJSONArray("layers") }
        ?.let { a -> MutableList(a.length()) { layerOf(a.getJSONObject(it)) } } ?: mutableListOf()
    private val sources = LinkedHashMap<String, Source>()
    val layers: List<Layer> get() = layerList

    class Builder {
        internal var json: String? = null

        fun fromUri(uri: String) = this

        fun fromJson(json: String) = apply { this.json = json }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    fun addImage(name: String, image: Bitmap) {}

    fun addSource(source: Source) { sources[source.id] = source }

    fun getSource(id: String): Source? = sources[id]

    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T

    fun addLayer(layer: Layer) { layerList += layer }

    /** Under the layer [below], or on top when the style has none of that id. */
    fun addLayerBelow(layer: Layer, below: String) {
        layerList.add(layerList.indexOfFirst { it.id == below }.takeIf { it >= 0 } ?: layerList.size, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }
}
