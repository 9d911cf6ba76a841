// Stand-in routers and Overpass of the public web services (PublicWeb): routes are straight legs between the asked points.
package standin

import dev.ellenor.app.GeoPoint as Pt
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

object PublicRoutes {
    /** Voie tracée par un routeur : elle entre dans la carte (tuiles vectorielles, Overpass). */
    class Way(val id: Int, val a: Pt, val b: Pt, val tags: Map<String, String>)

    /** Les voies des itinéraires servis, les plus anciennes oubliées au-delà de 20 000. */
    val ways = ArrayList<Way>()
    private val profiles = HashMap<String, String>()

    private val ROAD = mapOf("highway" to "primary", "surface" to "asphalt", "maxspeed" to "80")
    private val TRACK = mapOf("highway" to "track", "surface" to "gravel")

    private fun record(legs: List<Pair<Pt, Pt>>, tags: Map<String, String>) = synchronized(ways) {
        for ((a, b) in legs) ways += Way(ways.lastOrNull()?.id?.plus(1) ?: 1, a, b, tags)
        while (ways.size > 20_000) ways.removeAt(0)
    }

    /** Points tous les 100 m au plus le long de a→b, a compris, b exclu. */
    private fun dense(a: Pt, b: Pt): List<Pt> {
        val n = (meters(a, b) / 100).toInt() + 1
        return List(n) { k -> Pt(a.lat + (b.lat - a.lat) * k / n, a.lon + (b.lon - a.lon) * k / n) }
    }

    private fun lonLat(p: Pt) = listOf(round6(p.lon), round6(p.lat))
    private fun round6(d: Double) = Math.round(d * 1e6) / 1e6

    private fun checkMapped(points: List<Pt>) = points.forEach { p ->
        require(PublicPlaces.tileOf(p) in PublicPlaces.segmentTiles) {
            "position not mapped in existing datafile"
        }
    }

    /** OSRM `route/v1/driving/lon,lat;…` : étapes de départ et d'arrivée par tronçon, 80 km/h. */
    fun osrm(coords: String): Map<String, Any?> {
        val points = coords.split(';').map { c -> c.split(',').let { Pt(it[1].toDouble(), it[0].toDouble()) } }
        require(points.size >= 2) { "Number of coordinates needs to be at least two" }
        checkMapped(points)
        val line = ArrayList<Pt>()
        val legs = points.zipWithNext { a, b ->
            line += dense(a, b)
            val d = meters(a, b); val t = d / (80 / 3.6); val head = bearing(a, b).roundToInt()
            fun step(type: String, at: Pt, before: Int, after: Int, m: Double, s: Double) = mapOf(
                "maneuver" to mapOf("type" to type, "location" to lonLat(at),
                    "bearing_before" to before, "bearing_after" to after),
                "name" to "", "mode" to "driving", "driving_side" to "right",
                "distance" to m, "duration" to s, "weight" to s)
            mapOf("steps" to listOf(step("depart", a, 0, head, d, t), step("arrive", b, head, 0, 0.0, 0.0)),
                "distance" to d, "duration" to t, "weight" to t, "summary" to "")
        }
        line += points.last()
        record(points.zipWithNext(), ROAD)
        val d = legs.sumOf { it["distance"] as Double }; val t = legs.sumOf { it["duration"] as Double }
        // Waypoints here are the asked points as given, with distance 0 and an empty hint; real
        // OSRM snaps each coordinate to the nearest road, reports that snapping distance, and
        // returns an encoded hint.
        return mapOf("code" to "Ok",
            "routes" to listOf(mapOf("geometry" to mapOf("type" to "LineString", "coordinates" to line.map(::lonLat)),
                "legs" to legs, "distance" to d, "duration" to t, "weight" to t, "weight_name" to "routability")),
            "waypoints" to points.map { mapOf("name" to "", "location" to lonLat(it), "distance" to 0.0, "hint" to "") })
    }

    /** Profil envoyé (`POST /brouter/profile`) → identifiant. */
    fun upload(text: String): String {
        require(text.isNotBlank()) { "empty profile" }
        return synchronized(profiles) { "custom_${profiles.size + 1}".also { profiles[it] = text } }
    }

    /**
     * BRouter `?lonlats=…&profile=…&nogos=…&profile:k=v` → GeoJSON. Les `assign` du profil envoyé
     * valent par défaut, les `profile:k=v` les remplacent. use_offroad=1 : piste en gravier à 30 km/h ;
     * sinon route à 80 km/h au plus (vmax). Chaque cercle interdit est contourné par un point de passage.
     */
    fun brouter(q: Map<String, String>): Map<String, Any?> {
        require(q["format"] == "geojson") { "format not supported: ${q["format"]}" }
        val asked = q.getValue("lonlats").split('|').map { c -> c.split(',').let { Pt(it[1].toDouble(), it[0].toDouble()) } }
        require(asked.size >= 2) { "lonlats must contain at least two points" }
        checkMapped(asked)
        val profile = q["profile"] ?: "car-vario"
        val params = HashMap<String, String>()
        if (profile.startsWith("custom_")) {
            val text = synchronized(profiles) { profiles[profile] } ?: error("profile $profile not found")
            // Only `assign` lines are read, each as a plain key and value string, and only
            // use_offroad and vmax affect the route; real BRouter runs the whole profile script,
            // which decides costs and the road chosen.
            Regex("""assign\s+(\w+)\s*=?\s*(\S+)""").findAll(text).forEach { params[it.groupValues[1]] = it.groupValues[2] }
        }
        q.forEach { (k, v) -> if (k.startsWith("profile:")) params[k.removePrefix("profile:")] = v }
        val offroad = params["use_offroad"] in setOf("1", "true")
        val kmh = if (offroad) 30.0 else minOf(80.0, params["vmax"]?.toDoubleOrNull() ?: 80.0)
        val tags = if (offroad) TRACK else ROAD
        val nogos = q["nogos"].orEmpty().split('|').filter { it.isNotBlank() }
            .map { n -> n.split(',').let { Pt(it[1].toDouble(), it[0].toDouble()) to it[2].toDouble() } }
        val points = ArrayList<Pt>().apply { add(asked[0]) }
        for (b in asked.drop(1)) {
            // A leg passing through a no-go circle bends around it by a point 40 m beyond its edge.
            val a = points.last()
            // Real BRouter avoids a no-go circle by routing around it on the road graph; here a
            // leg gets one extra bend point 40 m outside the circle.
            nogos.mapNotNull { (c, r) -> foot(a, b, c).takeIf { meters(it, c) < r + 10 }?.let { Triple(it, c, r) } }
                .sortedBy { meters(a, it.first) }
                .forEach { (f, c, r) ->
                    val away = if (meters(f, c) < 1) bearing(a, b) + 90 else bearing(c, f)
                    points += offset(c, r + 40, away)
                }
            points += b
        }
        val line = ArrayList<Pt>(); val starts = ArrayList<Int>()
        for ((a, b) in points.zipWithNext()) { starts += line.size; line += dense(a, b) }
        line += points.last()
        record(points.zipWithNext(), tags)
        val rows = mutableListOf<List<String>>(listOf("Longitude", "Latitude", "Elevation", "Distance", "CostPerKm",
            "ElevCost", "TurnCost", "NodeCost", "InitialCost", "WayTags", "NodeTags", "Time", "Energy"))
        var time = 0.0
        for ((a, b) in points.zipWithNext()) {
            val d = meters(a, b); time += d / (kmh / 3.6)
            // Here there is one message row per straight leg, elevation comes from the `elevation`
            // plane, and energy is always 0; real BRouter writes rows along the ways it follows,
            // using terrain elevation data.
            rows += listOf("${(b.lon * 1e6).roundToInt()}", "${(b.lat * 1e6).roundToInt()}", "${elevation(b).roundToInt()}",
                "${d.roundToInt()}", if (offroad) "3000" else "1000", "0", "0", "0", "0",
                tags.entries.joinToString(" ") { "${it.key}=${it.value}" }, "", "${time.roundToInt()}", "0")
        }
        // A turn hint where the direction changes by 15° or more between two legs.
        val hints = (1 until points.size - 1).mapNotNull { i ->
            val turn = ((bearing(points[i], points[i + 1]) - bearing(points[i - 1], points[i]) + 540) % 360 - 180).roundToInt()
            val cmd = when (abs(turn)) { in 0..14 -> return@mapNotNull null; in 15..44 -> 3; in 45..134 -> 2; in 135..169 -> 4; else -> 15 }
            listOf(starts[i], if (turn > 0 && cmd != 15) cmd + 3 else cmd, 0, meters(points[i], points[i + 1]).roundToInt(), turn)
        }
        val eles = line.map { elevation(it) }
        val ascend = eles.zipWithNext { x, y -> maxOf(0.0, y - x) }.sum().roundToInt()
        val length = points.zipWithNext { a, b -> meters(a, b) }.sum()
        val props = mapOf("creator" to "BRouter stand-in", "name" to "brouter_${profile}_${q["alternativeidx"] ?: 0}",
            "track-length" to "${length.roundToInt()}", "filtered ascend" to "$ascend", "plain-ascend" to "$ascend",
            "total-time" to "${time.roundToInt()}", "total-energy" to "0",
            "cost" to "${(length * if (offroad) 3 else 1).roundToInt()}", "voicehints" to hints, "messages" to rows)
        return mapOf("type" to "FeatureCollection", "features" to listOf(mapOf("type" to "Feature", "properties" to props,
            "geometry" to mapOf("type" to "LineString",
                "coordinates" to line.zip(eles) { p, e -> lonLat(p) + Math.round(e * 4) / 4.0 }))))
    }

    /** Pied de la perpendiculaire de c sur le segment a→b (plan local). */
    private fun foot(a: Pt, b: Pt, c: Pt): Pt {
        val k = cos(Math.toRadians(c.lat))
        val dx = (b.lon - a.lon) * k; val dy = b.lat - a.lat
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0.0) 0.0 else (((c.lon - a.lon) * k * dx + (c.lat - a.lat) * dy) / len2).coerceIn(0.0, 1.0)
        return Pt(a.lat + t * dy, a.lon + t * (b.lon - a.lon))
    }

    /**
     * Overpass QL, le sous-ensemble `node|way|nwr` + filtres `[k]`, `[k="v"]`, `[k~"re"]` + zone
     * `(s,w,n,e)` ou `(around:r,lat,lon)` : nœuds = lieux et POI, voies = voies tracées.
     */
    fun overpass(query: String): Map<String, Any?> {
        val out = ArrayList<Map<String, Any?>>()
        val stmt = Regex("""\b(node|way|nwr)((?:\[[^\]]*\]|\([^)]*\))+)""")
        val filter = Regex("""\[\s*"?([^"=~\]]+?)"?\s*(?:([=~])\s*"([^"]*)")?\s*\]""")
        for (m in stmt.findAll(query)) {
            val type = m.groupValues[1]; val body = m.groupValues[2]
            val filters = filter.findAll(body).map { Triple(it.groupValues[1], it.groupValues[2], it.groupValues[3]) }.toList()
            val area = Regex("""\(([^)]*)\)""").find(body)?.groupValues?.get(1)?.split(',')?.map { it.trim() }
            fun tagsOk(t: Map<String, String>) = filters.all { (k, op, v) ->
                val x = t[k]
                when (op) { "=" -> x == v; "~" -> x != null && Regex(v).containsMatchIn(x); else -> x != null }
            }
            fun near(p: Pt): Boolean = when {
                area == null -> true
                area[0].startsWith("around:") ->
                    meters(p, Pt(area[1].toDouble(), area[2].toDouble())) <= area[0].removePrefix("around:").toDouble()
                else -> p.lat in area[0].toDouble()..area[2].toDouble() && p.lon in area[1].toDouble()..area[3].toDouble()
            }
            if (type != "way") {
                for ((i, s) in PublicPlaces.spots.withIndex()) {
                    val t = if (s.settlement) mapOf("place" to s.kind, "name" to s.name, "addr:postcode" to s.postcode)
                        else mapOf("mountain_pass" to "yes", "name" to s.name, "ele" to "${s.ele}")
                    if (tagsOk(t) && near(s.at)) out += mapOf("type" to "node", "id" to i + 1,
                        "lat" to s.at.lat, "lon" to s.at.lon, "tags" to t)
                }
                for (p in PublicPlaces.pois) {
                    val t = mapOf(p.category to p.type) + (p.hours?.let { mapOf("opening_hours" to it) } ?: emptyMap())
                    if (tagsOk(t) && near(p.at)) out += mapOf("type" to "node", "id" to 100_000 + p.id,
                        "lat" to p.at.lat, "lon" to p.at.lon, "tags" to t)
                }
            }
            if (type != "node") for (w in synchronized(ways) { ways.toList() }) {
                val hit = when {
                    area == null -> true
                    area[0].startsWith("around:") -> near(foot(w.a, w.b, Pt(area[1].toDouble(), area[2].toDouble())))
                    else -> PublicTiles.clip(w.a.lon, w.a.lat, w.b.lon, w.b.lat, area[1].toDouble(), area[0].toDouble(),
                        area[3].toDouble(), area[2].toDouble()) != null
                }
                // The query's out statement is ignored, and ways are given without a node list or
                // geometry; real Overpass includes the node list for a plain `out`.
                if (tagsOk(w.tags) && hit) out += mapOf("type" to "way", "id" to w.id, "tags" to w.tags)
            }
        }
        return mapOf("version" to 0.6, "generator" to "Overpass stand-in", "elements" to out)
    }
}
