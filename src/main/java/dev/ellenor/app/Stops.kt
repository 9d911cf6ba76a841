package dev.ellenor.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONArray

object Stops {
    // In-memory metadata extracted alongside POI search results, keyed by rounded lat/lon.
    private val infos = ConcurrentHashMap<String, PoiInfo>()
    private val fuelKeys = ConcurrentHashMap.newKeySet<String>()

    @Volatile var plannedStartRangeKm: Double? = null

    /**
     * Keys round to 4 decimals, so points that round alike share info and fuel flags; for example,
     * 45.12344 and 45.12341 both become "45.1234".
     */
    private fun key(p: GeoPoint) = "%.4f,%.4f".format(Locale.ROOT, p.lat, p.lon)
    fun info(p: GeoPoint): PoiInfo? = infos[key(p)]
    fun isFuel(p: GeoPoint): Boolean = key(p) in fuelKeys
    fun markFuel(p: GeoPoint) { fuelKeys.add(key(p)) }

    // True when no gap between consecutive fuel points (start, fuel stops ahead, end) exceeds
    // the usable range (range minus margin); the first leg uses rangeKm, later legs fullRangeKm.
    fun fuelCovered(
        totalM: Double, startAlong: Double, fuelAlong: List<Double>,
        rangeKm: Double, fullRangeKm: Double, margin: Double = 40.0,
    ): Boolean {
        var at = startAlong; var range = rangeKm
        fuelAlong.filter { it > startAlong }.sorted().forEach { a ->
            if (a - at > (range - margin) * 1000) return false
            at = a; range = fullRangeKm
        }
        return totalM - at <= (range - margin) * 1000
    }

    @Volatile private var lastCall = 0L
    private const val UA = "RouteNav/0.1 (+https://routenav.example)"

    private fun nominatim(url: String): JSONArray {
        synchronized(this) {
            // Callers are spaced at least 1.1 s apart. The sleep happens inside the lock, so
            // concurrent searches queue up and never overlap their start times.
            val wait = 1100 - (System.currentTimeMillis() - lastCall); if (wait > 0) Thread.sleep(wait)
            lastCall = System.currentTimeMillis()
        }
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", UA)
            connectTimeout = 8000; readTimeout = 12000
        }
        return try {
            // Any non-200 status throws IllegalStateException. The connection is still
            // disconnected in the finally block.
            check(c.responseCode == 200) { "HTTP ${c.responseCode}" }
            JSONArray(c.inputStream.bufferedReader().readText())
        } finally { c.disconnect() }
    }

    // POI search limited to a bounding box.
    fun searchBox(kind: PoiKind, minLat: Double, minLon: Double, maxLat: Double, maxLon: Double): List<Place> {
        // viewbox order: left,top,right,bottom = minLon,maxLat,maxLon,minLat
        val vb = "%.4f,%.4f,%.4f,%.4f".format(Locale.ROOT, minLon, maxLat, maxLon, minLat)
        val a = nominatim(
            "https://nominatim.openstreetmap.org/search?amenity=${URLEncoder.encode(kind.query, "UTF-8")}" +
                "&format=jsonv2&addressdetails=1&extratags=1&limit=40&accept-language=${I18n.lang}&bounded=1&viewbox=$vb",
        )
        val objs = (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("type") in kind.types }
        return objs.map { p ->
            val addr = p.optJSONObject("address")
            val town = addr?.let { a2 -> listOf("village", "town", "city", "municipality").map { a2.optString(it) }.firstOrNull { it.isNotEmpty() } }
            // distinct drops the town when it equals the name.
            val label = listOfNotNull(p.optString("name").ifEmpty { kind.label }, town).distinct().joinToString(", ")
            val point = GeoPoint(p.getString("lat").toDouble(), p.getString("lon").toDouble())
            if (kind == PoiKind.FUEL) fuelKeys.add(key(point))
            p.optJSONObject("extratags")?.let { et ->
                infos[key(point)] = PoiInfo(
                    et.optString("opening_hours").ifEmpty { null },
                    et.optString("automated") == "yes" || (et.optString("self_service") == "yes" && et.optString("opening_hours") == "24/7"),
                )
            }
            Place(label, point)
        }
    }

    // Search around a position in a box of ±0.09°, falling back to ±0.22°; nearest first.
    fun searchNear(kind: PoiKind, p: GeoPoint): List<Place> =
        listOf(0.09, 0.22).firstNotNullOfOrNull { d ->
            searchBox(kind, p.lat - d, p.lon - d * 1.4, p.lat + d, p.lon + d * 1.4)
                .sortedBy { Geo.distance(p, it.point) }
                .ifEmpty { null }
        } ?: emptyList()

    // --- Along-route stops (fuel / gas stations) ----------------------------

    // POIs spread along the route between fromAlong and toAlong.
    // The interval is walked in 15 km windows because each bounded search returns at most
    // 40 results. One corridor box per window; failed searches count as empty.
    fun searchAlong(kind: PoiKind, line: List<GeoPoint>, fromAlong: Double, toAlong: Double, corridorM: Double = 3000.0): List<RoutePoi> {
        if (line.size < 2 || toAlong <= fromAlong) return emptyList()
        val cum = OsrmRoute.cumulative(line)
        val seen = linkedMapOf<String, Place>()
        val window = 15000.0
        var w0 = fromAlong
        while (w0 < toAlong) {
            val w1 = min(w0 + window, toAlong)
            // The interpolated window ends make the box cover the window even when no vertex falls
            // inside it.
            val pts = line.indices.filter { cum[it] in w0..w1 }.map { line[it] } +
                listOf(pointAt(line, cum, w0), pointAt(line, cum, w1))
            val dLat = corridorM / 110540.0
            // Longitude degrees shrink with cos(lat), using the first point's latitude. At 60° the
            // 3 km corridor is about 0.054° of longitude versus 0.027° of latitude.
            val dLon = corridorM / (111320.0 * cos(Math.toRadians(pts[0].lat)))
            runCatching {
                searchBox(kind, pts.minOf { it.lat } - dLat, pts.minOf { it.lon } - dLon, pts.maxOf { it.lat } + dLat, pts.maxOf { it.lon } + dLon)
            }.getOrElse { emptyList() }.forEach { seen.putIfAbsent(key(it.point), it) }
            w0 = w1
        }
        return seen.values.map { place ->
            val proj = project(line, cum, place.point)
            RoutePoi(place, proj.first, proj.second)
        }.filter { it.offM <= corridorM && it.along in fromAlong..toAlong }
            .sortedBy { it.detourM }
    }

    // Projects p onto the polyline (flat coords, degrees→m): returns (distance along the line, offset from it).
    fun project(line: List<GeoPoint>, cum: DoubleArray, p: GeoPoint): Pair<Double, Double> {
        val kx = 111320.0 * cos(Math.toRadians(p.lat))
        var best = Double.MAX_VALUE; var along = 0.0
        for (i in 0 until line.size - 1) {
            val dx = (line[i + 1].lon - line[i].lon) * kx; val dy = (line[i + 1].lat - line[i].lat) * 110540.0
            val px = (p.lon - line[i].lon) * kx; val py = (p.lat - line[i].lat) * 110540.0
            val len2 = dx * dx + dy * dy
            // The projection is clamped to the segment ends. A zero-length segment projects onto
            // its start.
            val t = if (len2 == 0.0) 0.0 else ((px * dx + py * dy) / len2).coerceIn(0.0, 1.0)
            val rx = px - dx * t; val ry = py - dy * t
            val d2 = rx * rx + ry * ry
            if (d2 < best) { best = d2; along = cum[i] + t * (cum[i + 1] - cum[i]) }
        }
        // best holds a squared distance, so the square root is taken once at the end.
        return along to sqrt(best)
    }

    fun pointAt(line: List<GeoPoint>, cum: DoubleArray, d: Double): GeoPoint {
        // Past the end, the last segment is used. Index 0 is bumped to 1 so that j-1 stays valid;
        // this needs at least 2 points.
        val j = cum.indexOfFirst { it >= d }.let { if (it < 0) line.size - 1 else it }.let { if (it == 0) 1 else it }
        val t = if (cum[j] - cum[j - 1] == 0.0) 0.0 else ((d - cum[j - 1]) / (cum[j] - cum[j - 1])).coerceIn(0.0, 1.0)
        return GeoPoint(line[j - 1].lat + (line[j].lat - line[j - 1].lat) * t, line[j - 1].lon + (line[j].lon - line[j - 1].lon) * t)
    }

    data class FuelPlan(val stations: List<RoutePoi>, val gaps: List<Pair<Double, Double>>, val stopsNeeded: Int)

    // Plans fuel stops along the remaining route: while the range minus margin doesn't reach the end,
    // pick the station with the smallest detour plus a penalty for stopping early. Range resets to
    // full tank after refuel. `search` finds candidates in (from, to, corridor); defaults to searchAlong for fuel.
    fun planFuel(
        line: List<GeoPoint>, startAlong: Double, rangeKm: Double, fullRangeKm: Double,
        offroad: Boolean = false, margin: Double = 40.0,
        progress: (String) -> Unit = {},
        search: (Double, Double, Double) -> List<RoutePoi> = { a, b, c -> searchAlong(PoiKind.FUEL, line, a, b, c) },
    ): FuelPlan {
        val total = OsrmRoute.cumulative(line).lastOrNull() ?: 0.0
        val stops = mutableListOf<RoutePoi>()
        val gaps = mutableListOf<Pair<Double, Double>>()
        var at = startAlong
        var range = rangeKm
        var needed = 0
        // Off-road: wider 5 km corridor.
        val corridor = if (offroad) 5000.0 else 3000.0
        // At most 12 stops are planned. Once the end is reachable, the remaining iterations do
        // nothing.
        repeat(12) {
            val mustRefuel = at + (range - margin) * 1000 < total
            if (!mustRefuel) return@repeat
            needed++
            val winStart = max(at + 5000.0, at + (range - margin) * 1000 - 80000.0)
            val winEnd = at + (range - margin) * 1000
            // Window collapsed (little range left): search from 1 km ahead up to range minus 10 km.
            val (w0, w1) = if (winEnd <= winStart) (at + 1000.0) to (at + max(range - 10.0, 2.0) * 1000)
                           else winStart to winEnd
            progress(tr("Recherche d'une station entre %s et %s km…", (w0 / 1000).toInt(), (w1 / 1000).toInt()))
            var found = search(w0, w1, corridor)
            // Nothing found: widen the corridor and search from 1 km ahead up to range minus 5 km.
            val lastResortEnd = at + max(range - 5.0, 1.0) * 1000
            if (found.isEmpty()) {
                progress(tr("Rien de pratique : recherche plus large jusqu'au km %s…", (lastResortEnd / 1000).toInt()))
                found = search(at + 1000.0, lastResortEnd, 1.6 * corridor)
            }
            // When no station is found, the uncovered stretch is recorded (capped at total), and
            // the stops found so far are returned. needed still counts this unmet stop.
            if (found.isEmpty()) { gaps += at to lastResortEnd.coerceAtMost(total); return stops.let { FuelPlan(it, gaps, needed) } }
            // The early-stop penalty is 0.1 m per metre before w1, so a station 20 km short of w1
            // adds 2000 m to its detour.
            val chosen = found.minBy { it.detourM + (w1 - it.along).coerceAtLeast(0.0) * 0.1 }
            stops += chosen
            range = fullRangeKm
            at = chosen.along
        }
        return FuelPlan(stops, gaps, needed)
    }

    fun ordered(line: List<GeoPoint>, stops: List<Place>): List<Place> {
        if (stops.size < 2 || line.size < 2) return stops
        val cum = OsrmRoute.cumulative(line)
        return stops.sortedBy { project(line, cum, it.point).first }
    }

    // Insert points into an ordered list, each at its rank by route distance.
    fun insertAlong(line: List<GeoPoint>, existing: List<Place>, added: List<Place>): List<Place> {
        if (line.size < 2) return existing + added
        val cum = OsrmRoute.cumulative(line)
        val out = existing.toMutableList()
        added.forEach { p ->
            val a = project(line, cum, p.point).first
            // Ties go after existing stops at the same distance. existing is assumed ordered.
            val idx = out.indexOfLast { project(line, cum, it.point).first <= a } + 1
            out.add(idx, p)
        }
        return out
    }

    // Simple reorder: move stop at `from` to position `to`.
    fun moved(stops: List<Place>, from: Int, to: Int): List<Place> =
        stops.toMutableList().apply { add(to.coerceIn(0, lastIndex), removeAt(from)) }
}
