// Stand-in for MapLibre's offline regions (its native renderer can't load on the JVM): held in memory, status computed from the definition.
package org.maplibre.android.offline

import android.content.Context
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.mercX
import org.maplibre.android.geometry.mercY
import org.maplibre.android.onMain
import org.maplibre.geojson.CoordinateContainer
import org.maplibre.geojson.Geometry
import org.maplibre.geojson.Point
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

/** One per files folder, where the renderer keeps its offline database; callbacks come on the main thread. */
class OfflineManager private constructor() {
    /**
     * Regions live only in this in-memory list, so they are gone when the process ends, unlike
     * MapLibre, which keeps them in its offline database on disk.
     */
    internal val regions = mutableListOf<OfflineRegion>()
    internal var tileLimit = Long.MAX_VALUE

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    fun setOfflineMapboxTileCountLimit(limit: Long) {
        tileLimit = limit
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        onMain { callback.onList(regions.toTypedArray()) }
    }

    fun createOfflineRegion(definition: OfflineRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        onMain { callback.onCreate(OfflineRegion(this, definition, metadata).also { regions += it }) }
    }

    companion object {
        private val instances = HashMap<String, OfflineManager>()

        @Synchronized
        fun getInstance(context: Context): OfflineManager = instances.getOrPut(context.filesDir.path) { OfflineManager() }
    }
}

/** Set active, it downloads at once: all its tiles, none fetched (or none, past the manager's tile limit). */
class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val definition: OfflineRegionDefinition,
    val metadata: ByteArray,
) {
    private var observer: OfflineRegionObserver? = null
    private var state = STATE_INACTIVE
    private var completed = 0L
    private val required = definition.tileCount()

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    /**
     * The completed size is always 0 here, unlike MapLibre, which reports the bytes it has
     * downloaded.
     */
    private fun status() = OfflineRegionStatus(completed, 0L, required)

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    fun setDownloadState(state: Int) {
        this.state = state
        if (state != STATE_ACTIVE || completed >= required) return
        onMain {
            if (this.state != STATE_ACTIVE) return@onMain
            if (required > manager.tileLimit) observer?.mapboxTileCountLimitExceeded(manager.tileLimit)
            else {
                // Every tile is counted as done at once, and none is fetched, unlike MapLibre,
                // which downloads the tiles and reports its progress as they arrive.
                completed = required
                observer?.onStatusChanged(status())
            }
        }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        onMain { callback.onStatus(status()) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        onMain {
            manager.regions.remove(this)
            callback.onDelete()
        }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}

class OfflineRegionStatus internal constructor(
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
) {
    val isComplete get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val message: String)

/**
 * The style URL and pixel ratio are taken and dropped here, whereas MapLibre keeps them and
 * downloads from that style.
 */
abstract class OfflineRegionDefinition(styleURL: String, val minZoom: Double, val maxZoom: Double, pixelRatio: Float) {
    abstract val bounds: LatLngBounds

    /** The tiles covering [bounds] at each whole zoom of the range. */
    internal fun tileCount() = (floor(minZoom).toInt()..ceil(maxZoom).toInt()).sumOf { z ->
        val n = 2.0.pow(z)
        fun tile(v: Double) = floor(v * n).coerceIn(0.0, n - 1).toLong()
        (tile(mercX(bounds.longitudeEast)) - tile(mercX(bounds.longitudeWest)) + 1) *
            (tile(mercY(bounds.latitudeSouth)) - tile(mercY(bounds.latitudeNorth)) + 1)
    }
}

class OfflineTilePyramidRegionDefinition(
    styleURL: String, override val bounds: LatLngBounds, minZoom: Double, maxZoom: Double, pixelRatio: Float,
) : OfflineRegionDefinition(styleURL, minZoom, maxZoom, pixelRatio)

/** Its bounds are those of the geometry's points. */
class OfflineGeometryRegionDefinition(
    styleURL: String, val geometry: Geometry, minZoom: Double, maxZoom: Double, pixelRatio: Float,
) : OfflineRegionDefinition(styleURL, minZoom, maxZoom, pixelRatio) {
    override val bounds: LatLngBounds = LatLngBounds.Builder()
        .includes(points(geometry).map { LatLng(it.latitude(), it.longitude()) }).build()

    private fun points(g: Any?): List<Point> = when (g) {
        is Point -> listOf(g)
        is CoordinateContainer<*> -> points(g.coordinates())
        is List<*> -> g.flatMap { points(it) }
        else -> emptyList()
    }
}
