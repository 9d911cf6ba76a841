/*
 * Keeps a list of MapLibre offline regions, creates rectangular or track-following regions, and
 * follows their download progress. The constructor sets the tile limit and loads existing regions
 * through refresh. Creation, deletion and status changes arrive in asynchronous callbacks, which
 * edit zones or a Zone's fields and then call onChange. Each region's name, creation time and kind
 * are stored as JSON metadata, written by create and read back by zoneOf. downloadBounds checks a
 * tileCount estimate before creating its region, while downloadCorridor builds a multipolygon of
 * squares along a track.
 */
package dev.ellenor.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineGeometryRegionDefinition
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionDefinition
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Point
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Zones hors-ligne de la carte, gérées par l'OfflineManager de MapLibre.
 */
class OfflineMaps(context: Context) {

    private val app = context.applicationContext
    private val manager: OfflineManager

    /**
     * Kept newest first: refresh sorts by createdAt descending and create inserts at index 0.
     */
    val zones = mutableListOf<Zone>()

    /** Appelé à chaque changement de la liste des zones ou de leur état. */
    var onChange: () -> Unit = {}

    /**
     * Becomes true only after a successful listing. A failed listing calls onChange but leaves
     * this flag unchanged.
     */
    @Volatile var loaded = false
        private set

    class Zone(
        val region: OfflineRegion,
        val name: String,
        val createdAt: Long,
        val kind: String,
    ) {
        /**
         * Written from the region callbacks in watch and delete. active is set when a resumed
         * download starts and cleared when a complete status arrives.
         */
        @Volatile var status: OfflineRegionStatus? = null
        @Volatile var error: String? = null
        @Volatile var active = false

        /**
         * Whole percentage from resource counts: 250 of 1000 required resources gives 25. No
         * status, or zero required, gives 0, and a complete status gives 100.
         */
        val percent get() = status?.let {
            if (it.isComplete) 100
            else if (it.requiredResourceCount > 0) ((it.completedResourceCount * 100) / it.requiredResourceCount).toInt()
            else 0
        } ?: 0
        val bytes get() = status?.completedResourceSize ?: 0L
        val complete get() = status?.isComplete == true
    }

    init {
        MapTiles.start(app)
        manager = OfflineManager.getInstance(app)
        manager.setOfflineMapboxTileCountLimit(TILE_LIMIT)
        refresh()
    }

    fun refresh() {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            // Rebuilds zones from scratch. watch with resume false attaches an observer and
            // fetches status without starting any download.
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                zones.clear()
                for (r in offlineRegions ?: emptyArray()) {
                    val z = zoneOf(r)
                    watch(z, resume = false)
                    zones.add(z)
                }
                zones.sortByDescending { it.createdAt }
                loaded = true
                onChange()
            }
            override fun onError(error: String) { onChange() }
        })
    }

    /**
     * Zone rectangulaire, refusée si le nombre de tuiles estimé jusqu'à [MAX_ZOOM] dépasse [maxTiles].
     */
    fun downloadBounds(name: String, bounds: LatLngBounds, kind: String = "zone",
                       maxTiles: Long = MAX_ZONE_TILES, done: (String?) -> Unit) {
        // Above maxTiles, done gets the count in thousands by integer division, so 75 400 tiles
        // reads as 75 000.
        val requires = tileCount(bounds.latitudeSouth, bounds.longitudeWest,
            bounds.latitudeNorth, bounds.longitudeEast, MAX_ZOOM)
        if (requires > maxTiles) {
            done(tr("Zone trop grande (environ %s 000 tuiles) : zoome un peu, ou télécharge autour d'une trace", requires / 1000))
            return
        }
        val def = OfflineTilePyramidRegionDefinition(
            getDownloadStyle(), bounds, MIN_ZOOM, MAX_ZOOM, 1f)
        create(def, name, kind, done)
    }

    /**
     * Zone GÉOMÉTRIQUE (pas un rectangle) : un carré de [radiusM] autour de points de la trace
     * pris environ tous les 1,5 km, réunis en un multipolygone.
     */
    fun downloadCorridor(name: String, points: List<GeoPoint>, radiusM: Double = 2000.0, done: (String?) -> Unit) {
        if (points.size < 2) { done(tr("Trace vide")); return }
        val sampled = mutableListOf(points.first())
        // d sums the distance since the last kept point and resets at 1500 m, so a point is kept
        // roughly every 1.5 km. The first and last points are always kept.
        var d = 0.0
        for (i in 1 until points.size) {
            d += Geo.distance(points[i - 1], points[i])
            if (d >= 1500.0) {
                sampled.add(points[i])
                d = 0.0
            }
        }
        sampled.add(points.last())
        val cells = sampled.map { p ->
            // Demi-côté du carré en degrés (1° de latitude ≈ 111 320 m)
            val dLat = radiusM / 111320.0
            // Longitude degrees shrink with cos(latitude). At 60° with the default 2000 m radius,
            // dLat ≈ 0.01797° and dLon ≈ 0.0359°, so each cell stays about square on the ground.
            val dLon = radiusM / (cos(Math.toRadians(p.lat)) * 111320.0)
            listOf(listOf(
                Point.fromLngLat(p.lon - dLon, p.lat - dLat),
                Point.fromLngLat(p.lon + dLon, p.lat - dLat),
                Point.fromLngLat(p.lon + dLon, p.lat + dLat),
                Point.fromLngLat(p.lon - dLon, p.lat + dLat),
                Point.fromLngLat(p.lon - dLon, p.lat - dLat)))
        }
        // Corridors start at CORRIDOR_MIN_ZOOM rather than MIN_ZOOM, and no estimate is checked
        // here. Only the manager's TILE_LIMIT, reported through watch, bounds them.
        val def = OfflineGeometryRegionDefinition(
            getDownloadStyle(), MultiPolygon.fromLngLats(cells), CORRIDOR_MIN_ZOOM, MAX_ZOOM, 1f)
        create(def, name, "trace", done)
    }

    fun delete(z: Zone, done: () -> Unit = {}) {
        // The observer is removed and the download stopped first, so no status callback edits the
        // zone during deletion. On error the zone stays listed with its error set, and done runs
        // in both cases.
        z.region.setObserver(null)
        z.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        z.region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() { zones.remove(z); onChange(); done() }
            override fun onError(error: String) { z.error = error; onChange(); done() }
        })
    }

    /**
     * Reprend une zone interrompue. Une zone déjà complète n'est pas relancée.
     */
    fun resume(z: Zone) { watch(z, resume = true) }

    private fun getDownloadStyle(): String {
        return "${Settings(app).serverUrl}/styles/relief.json"
    }

    private fun create(def: OfflineRegionDefinition, name: String, kind: String, done: (String?) -> Unit) {
        // createdAt comes from the wall clock and is the key refresh sorts by.
        val meta = JSONObject().put("name", name).put("createdAt", System.currentTimeMillis())
            .put("kind", kind).toString().toByteArray()
        manager.createOfflineRegion(def, meta, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                val z = zoneOf(offlineRegion)
                zones.add(0, z)
                watch(z, resume = true)
                onChange(); done(null)
            }
            // A failed creation adds no zone and skips onChange.
            override fun onError(error: String) { done(error) }
        })
    }

    /**
     * Attaches the observer, then fetches the current status once. With resume true, any download
     * that is not complete is started and its old error cleared, even when the status comes back
     * null. When a complete status arrives, the observer sets the region inactive again.
     */
    private fun watch(z: Zone, resume: Boolean) {
        z.region.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                z.status = status
                if (status.isComplete) {
                    z.region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    z.active = false
                }
                onChange()
            }
            override fun onError(error: OfflineRegionError) { z.error = error.message; onChange() }
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                z.error = tr("Trop de tuiles (limite %s)", limit); onChange()
            }
        })
        z.region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) {
                z.status = status; onChange()
                if (resume) {
                    if (status != null && status.isComplete) return // jamais relancer une zone pleine
                    z.error = null; z.active = true
                    z.region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }
            }
            override fun onError(error: String?) { z.error = error; onChange() }
        })
    }

    private fun zoneOf(r: OfflineRegion): Zone {
        // Un JSON illisible ne doit pas faire disparaître la liste des zones téléchargées.
        val meta = runCatching { JSONObject(String(r.metadata)) }.getOrDefault(JSONObject())
        return Zone(r, meta.optString("name", tr("Zone")), meta.optLong("createdAt"),
            meta.optString("kind", "zone"))
    }

    fun online(): Boolean {
        // Counts as online when no ConnectivityManager is available, but offline when there is no
        // active network. Otherwise the network must be both internet-capable and validated.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    companion object {
        const val STYLE = "https://tiles.openfreemap.org/styles/liberty"

        const val TILE_LIMIT = 250_000L

        const val DEM_MAX_ZOOM = 12f

        const val MAX_ZONE_TILES = 60_000L

        const val DEM_TILES = "https://tiles.mapterhorn.com/{z}/{x}/{y}.webp"

        const val CORRIDOR_MIN_ZOOM = 8.0
        const val MIN_ZOOM = 5.0

        const val MAX_ZOOM = 14.0

        /**
         * Nombre de tuiles (conventions xyz) couvrant la zone, du zoom 0 jusqu'à [maxZoom] inclus.
         */
        fun tileCount(south: Double, west: Double, north: Double, east: Double, maxZoom: Double): Long {
            // x and y are xyz tile coordinates at zoom z. y grows southward, so the south edge
            // gives the larger y. Latitudes are clamped to ±85° to keep tan and sec finite.
            fun x(lon: Double, z: Int) = (lon + 180.0) / 360.0 * 2.0.pow(z)
            fun y(lat: Double, z: Int): Double {
                val rad = Math.toRadians(lat.coerceIn(-85.0, 85.0))
                return (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI) / 2.0 * 2.0.pow(z)
            }
            var count = 0L
            // Each zoom adds columns × rows. An area small enough to sit inside one tile at every
            // level counts 15 for zooms 0 to 14.
            for (z in 0..maxZoom.toInt()) {
                count += (x(east, z).toLong() - x(west, z).toLong() + 1L) *
                    (y(south, z).toLong() - y(north, z).toLong() + 1L)
            }
            return count
        }
    }
}
