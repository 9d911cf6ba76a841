package dev.ellenor.app

import dev.ellenor.app.link.Journal

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

object Routing {

    /** Distance (m) en deçà de laquelle une fermeture est sur le tracé. */
    const val CLOSED_M = 40

    private const val UA = "NavClient/0.1 (+https://navclient.example)"

    private fun get(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        setRequestProperty("User-Agent", UA)
        connectTimeout = 8000; readTimeout = 15000
        try {
            // Reading responseCode sends the request. Any status other than 200 throws
            // IllegalStateException("HTTP <code>").
            if (responseCode != 200) error("HTTP $responseCode")
            inputStream.bufferedReader().readText()
        } finally { disconnect() }
    }

    /** Lieux hors-ligne, secours du géocodage quand le réseau échoue. */
    @Volatile
    var offlinePlaces: Lazy<OfflinePlaces>? = null

    /** Deux requêtes Photon en parallèle (bbox locale et biais large), départagées par
     *  `rank` ; Nominatim si les deux échouent, puis les lieux hors-ligne en secours. */
    fun geocode(query: String, near: GeoPoint?): List<Place> {
        // The other thread writes this and the main thread reads it. Thread.join() makes the write
        // visible here. The bbox request only runs when near is set; otherwise only the wide
        // request is made.
        var local: List<Place> = emptyList()
        val photonThread = if (near != null)
            Thread { local = runCatching { photon(query, near, withBbox = true) }.getOrNull() ?: emptyList() }
                .apply { start() }
        else null
        val wide = runCatching { photon(query, near, withBbox = false) }.getOrNull()
        photonThread?.join()
        // Nominatim runs only when the wide request threw and the local one gave nothing. A wide
        // request that succeeds with no results still goes to rank.
        if (local.isEmpty() && wide == null) {
            return try {
                nominatim(query, near)
            } catch (e: Exception) {
                // An empty or missing offline result rethrows the Nominatim error. The first read
                // of the Lazy loads the offline places.
                offlinePlaces?.value?.search(query, near)?.takeIf { it.isNotEmpty() } ?: throw e
            }
        }
        return rank(query, local, wide.orEmpty(), near)
    }

    /** Normalisation pour le tri : minuscules + accents retirés (« pyrenees » colle à
     *  « Pyrénées »), espaces rognés. */
    private fun rankNorm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()

    /**
     * Départage les résultats des deux requêtes. Score bas = mieux classé : nom exact,
     * puis résultats locaux, puis résultats larges à moins de 300 km, puis résultats
     * lointains dont le nom commence par la requête ; les autres lointains sont écartés.
     * Au plus 6 lieux, noms uniques.
     */
    fun rank(query: String, local: List<Place>, wide: List<Place>, near: GeoPoint?): List<Place> {
        val q = rankNorm(query)
        fun title(p: Place) = rankNorm(p.name.substringBefore(','))
        fun prep(used: Boolean) = if (used) 1 else 2
        fun bonus(p: Place, s: Int): Int? = when {
            title(p) == q -> 0
            // Every local result is kept, because this branch comes before the distance test.
            s == 1 -> 1
            // Without near, every wide result scores 2 and none is dropped.
            near == null || Geo.distance(p.point, near) < 300_000.0 -> s
            title(p).startsWith(q) -> 3
            else -> null
        }
        val entries = local.mapNotNull { p -> bonus(p, prep(true))?.let { p to it } } +
            wide.mapNotNull { p -> bonus(p, prep(false))?.let { p to it } }
        // sortedBy is stable, so on equal scores local places stay ahead of wide ones. distinctBy
        // then keeps the best-scored copy of each name. Scores are 0 for an exact title, 1 for
        // local, 2 for wide within 300 km, 3 for a far prefix match.
        return entries.sortedBy { it.second }.map { it.first }.distinctBy { it.name }.take(6)
    }

    /** Backend Photon (Komoot). */
    private fun photon(query: String, near: GeoPoint?, withBbox: Boolean): List<Place> {
        val bias = when {
            near == null -> ""
            // Bbox order is minLon,minLat,maxLon,maxLat. For example, near (45.0, 5.0) gives
            // bbox=4.400,44.600,5.600,45.400.
            withBbox -> "&bbox=%.3f,%.3f,%.3f,%.3f"  // filtré dur dans la région
                .format(Locale.ROOT, near.lon - 0.6, near.lat - 0.4, near.lon + 0.6, near.lat + 0.4)
            else -> "&lat=%.4f&lon=%.4f".format(Locale.ROOT, near.lat, near.lon)  // biais doux
        }
        val u = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=6&lang=fr" + bias
        return parsePhoton(get(u))
    }

    /** Numéro et rue assemblés quand le lieu n'a pas de nom ; libellé : nom, adresse,
     *  ville, région, pays. */
    fun parsePhoton(json: String): List<Place> {
        val features = JSONObject(json).getJSONArray("features")
        return (0 until features.length()).mapNotNull { i ->
            val f = features.getJSONObject(i)
            val p = f.getJSONObject("properties")
            // optString returns "" for a missing key, and ifBlank turns that into null.
            fun s(k: String) = p.optString(k).ifBlank { null }
            val addr = listOfNotNull(s("housenumber"), s("street")).joinToString(" ").ifEmpty { null }
            // A feature with neither a name nor a street address is skipped.
            val name = s("name") ?: addr ?: return@mapNotNull null
            // The address and city are left out when they only repeat the name.
            val parts = listOf(name, addr.takeIf { it != name }, s("city")?.takeIf { it != name },
                s("state"), s("country"))
            // GeoJSON coordinates are [lon, lat].
            val c = f.getJSONObject("geometry").getJSONArray("coordinates")
                .let { GeoPoint(it.getDouble(1), it.getDouble(0)) }
            Place(parts.filterNotNull().joinToString(", "), c)
        }
    }

    private fun nominatim(query: String, near: GeoPoint?): List<Place> {
        // Biais de recherche autour de la position (viewbox ±1,5°), sans borner les résultats.
        val bias = near?.let {
            "&viewbox=${it.lon - 1.5},${it.lat + 1.5},${it.lon + 1.5},${it.lat - 1.5}"
        } ?: ""
        val u = "https://nominatim.openstreetmap.org/search?" +
            "q=" + URLEncoder.encode(query, "UTF-8") + "&format=jsonv2&limit=6&accept-language=${I18n.lang}" + bias
        val arr = JSONArray(get(u))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Nominatim gives lat and lon as strings.
            Place(o.getString("display_name"), GeoPoint(o.getString("lat").toDouble(), o.getString("lon").toDouble()))
        }
    }

    /** Adresse d'un point. [road] et [ref] sont disjoints (jamais la même
     *  information répétée). */
    data class Address(val road: String, val ref: String, val text: String)

    /**
     * Adresse lisible d'un point par Nominatim reverse : nom de route, référence
     * routière et texte (numéro, rue, code postal, ville).
     */
    fun reverse(p: GeoPoint, street: Boolean = false): Address {
        // zoom=17 (rue) si [street], sinon 18 (bâtiment).
        val u = String.format(Locale.ROOT,
            "https://nominatim.openstreetmap.org/reverse?lat=%.6f&lon=%.6f" +
                "&format=jsonv2&namedetails=1&accept-language=%s&zoom=%d",
            p.lat, p.lon, I18n.lang, if (street) 17 else 18)
        return parseReverse(get(u))
    }

    /**
     * Référence de la sortie d'autoroute (`motorway_junction`) au point, ou "" sinon.
     */
    fun junctionRef(p: GeoPoint): String {
        val u = String.format(Locale.ROOT,
            "https://nominatim.openstreetmap.org/reverse?lat=%.6f&lon=%.6f&format=jsonv2&namedetails=1&accept-language=%s&zoom=18",
            p.lat, p.lon, I18n.lang)
        return parseJunction(get(u))
    }

    /**
     * Destination (`destination=…`) d'une bretelle à moins de 20 m du point, ou "" si
     * aucune. Overpass, requête ponctuelle à la demande.
     */
    fun rampTowards(p: GeoPoint): String {
        // This matches ways within 20 m whose highway tag ends in "_link" and that have a
        // destination tag. Only their tags are returned.
        val q = String.format(Locale.ROOT,
            "[out:json][timeout:10];way(around:20,%.6f,%.6f)[highway~\"_link$\"][destination];out tags;",
            p.lat, p.lon)
        val u = "https://overpass-api.de/api/interpreter?data=" + URLEncoder.encode(q, "UTF-8")
        return parseTowards(get(u))
    }

    fun parseTowards(json: String): String {
        val elements = JSONObject(json).optJSONArray("elements") ?: return ""
        val dest = (0 until elements.length())
            .firstNotNullOfOrNull { elements.getJSONObject(it).optJSONObject("tags")?.optString("destination")?.takeIf { d -> d.isNotBlank() } }
            ?: return ""
        // La balise `destination` peut contenir plusieurs destinations séparées par « ; » :
        // on garde les premières.
        return dest.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .take(TOWARDS_MAX).joinToString(", ")
    }

    /** Nombre maximal de destinations gardées. */
    private const val TOWARDS_MAX = 2

    fun parseJunction(json: String): String {
        val o = JSONObject(json)
        if (o.optString("type") != "motorway_junction") return ""
        // namedetails.ref is used, or the name if ref is blank. Only the first ";" value is
        // returned, so "12;12a" gives "12".
        val ref = o.optJSONObject("namedetails")?.optString("ref")
            .orEmpty().ifBlank { o.optString("name") }
        return ref.substringBefore(';').trim()
    }

    fun parseReverse(json: String): Address {
        val o = JSONObject(json)
        // A missing address gives an empty object, so every field below reads "".
        val a = o.optJSONObject("address") ?: JSONObject()
        // `ref` seulement si Nominatim classe le point comme route.
        val ref = if (o.optString("category") == "highway")
            o.optJSONObject("namedetails")?.optString("ref").orEmpty() else ""
        // road vide s'il répète ref.
        val road = a.optString("road").takeIf { it != ref }.orEmpty()
        val city = listOf("city", "town", "village", "municipality")
            .map { a.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        // This uses the raw road, even when road was cleared for repeating ref.
        val street = listOf(a.optString("house_number"), a.optString("road"))
            .filter { it.isNotBlank() }.joinToString(" ")
        val postal = listOf(a.optString("postcode"), city).filter { it.isNotBlank() }.joinToString(" ")
        // If no street, postcode or city is present, the text falls back to display_name.
        val text = listOf(street, postal).filter { it.isNotBlank() }.joinToString(", ")
            .ifBlank { o.optString("display_name") }
        return Address(road, ref, text)
    }

    @Volatile
    var profile: RouteProfile = RouteProfile.FAST

    @Volatile
    var avoidTolls: Boolean = false

    /** Fournisseur des points de fermeture connus. */
    @Volatile
    var closures: () -> List<GeoPoint> = { emptyList() }

    /** Nom traduit de la boucle de découverte. */
    val TIPS_LOOP: String
        get() = tr("Boucle de découverte")

    /** Fermetures dans la bande englobant [points], marge 0,02° en latitude et 0,03° en
     *  longitude. */
    fun closuresNear(points: List<GeoPoint>): List<GeoPoint> {
        val cl = closures()
        if (cl.isEmpty() || points.isEmpty()) return emptyList()
        // Example: points with lat 45.10 to 45.20 give a range of 45.08 to 45.22.
        val latR = points.minOf { it.lat } - 0.02..points.maxOf { it.lat } + 0.02
        val lonR = points.minOf { it.lon } - 0.03..points.maxOf { it.lon } + 0.03
        return cl.filter { it.lat in latR && it.lon in lonR }
    }

    /** Fermetures à moins de 40 m de [line], situées à [fromAlong] m ou au-delà le long
     *  du tracé. */
    fun closuresOn(line: List<GeoPoint>, fromAlong: Double = 0.0): List<GeoPoint> {
        if (line.size < 2) return emptyList()
        // The cheap box filter runs before projecting each closure onto the line.
        val near = closuresNear(line); if (near.isEmpty()) return emptyList()
        val cum = OsrmRoute.cumulative(line)
        return near.filter { c ->
            val (along, dOff) = Stops.project(line, cum, c)
            dOff < CLOSED_M && along >= fromAlong
        }
    }

    /** Mode hors-piste courant, valeur par défaut de [route] et [routeVia]. */
    @Volatile
    var offroadNow: () -> Boolean = { false }

    fun route(from: GeoPoint, to: GeoPoint, destination: String = "",
              offroad: Boolean = offroadNow()) = routeVia(listOf(from, to), destination, offroad)

    /** Itinéraire par les [points]. [offroad] : BRouter hors-piste seul. Sinon le mode
     *  sinueux d'abord si ce profil est choisi, puis BRouter avec le profil courant
     *  (péages évités en mode rapide si demandé), et OSRM en repli. */
    fun routeVia(points: List<GeoPoint>, destination: String = "",
                 offroad: Boolean = offroadNow()): OsrmRoute? {
        // Fewer than two points throws IllegalArgumentException.
        require(points.size >= 2)
        // Off-road skips profile, tolls and the OSRM fallback. A BRouter error propagates to the
        // caller.
        if (offroad) return OsrmRoute.parseBrouter(
            Brouter.route(points, emptyMap(), offroad = true), points, destination)
        // A curvy failure, whether thrown or null, falls through to the normal BRouter request.
        val result = if (profile == RouteProfile.CURVY) runCatching { routeCurvy(points, destination) }.getOrNull()
            else null
        return result ?: run {
            // avoid_toll is only added for the FAST profile.
            val p = if (avoidTolls && profile == RouteProfile.FAST) profile.params + ("avoid_toll" to "1") else profile.params
            // If BRouter fails, OSRM is tried. OSRM errors from get() propagate.
            runCatching { OsrmRoute.parseBrouter(Brouter.route(points, p), points, destination) }.getOrNull()
                ?: routeOsrm(points, destination)
        }
    }

    /** Mode sinueux : deux requêtes BRouter en parallèle (profil par défaut et
     *  minor_weight=2), départagées par [pickCurviest]. */
    fun routeCurvy(points: List<GeoPoint>, destination: String): OsrmRoute? {
        // Both configs use alt 0. nAlt is configs.size, which is 2.
        val configs = listOf(emptyMap<String, String>() to 0, mapOf("minor_weight" to "2") to 0)
        val pool = Executors.newFixedThreadPool(configs.size)
        val routes = try {
            // routeCurvyTask catches its own failures, so get() gives null for a failed config and
            // mapNotNull drops it.
            configs.map { (prof, alt) -> pool.submit(Callable { routeCurvyTask(points, prof, alt, configs, destination) }) }
                .mapNotNull { it.get() }
        } finally { pool.shutdown() }
        return pickCurviest(routes)
    }

    /** Une requête du mode sinueux : BRouter + une ligne de journal. */
    private fun routeCurvyTask(points: List<GeoPoint>, prof: Map<String, String>, alt: Int,
                               configs: List<Pair<Map<String, String>, Int>>, destination: String): OsrmRoute? {
        val t0 = System.currentTimeMillis()
        val result = runCatching {
            OsrmRoute.parseBrouter(Brouter.route(points, prof, curvy = true, alt = alt, share = configs.size), points, destination)
        }
        runCatching {
            // Whole seconds, truncated.
            val dt = (System.currentTimeMillis() - t0) / 1000
            val line = result.getOrNull()?.let { s -> tr("%s m, %s°/km", s.totalMeters.toInt(), s.curviness.toInt()) }
                ?: result.exceptionOrNull()?.message
            Journal.log("sinueux $prof alt $alt : $dt s, $line")
        }
        return result.getOrNull()
    }

    /** Boucle de [km] km depuis [start] : trois essais en parallèle à 120° d'écart,
     *  départagés par `Loop.score`. [progress] reçoit (courant, total). */
    fun loop(start: GeoPoint, km: Double, seed: Int,
             progress: (Int, Int) -> Unit = { _, _ -> }): OsrmRoute? {
        // For example, seed 3 gives 412.5 % 360 = 52.5°, so the tries go at 52.5°, 172.5° and
        // 292.5°.
        val base = seed * 137.5 % 360.0
        progress(1, 3)
        val done = AtomicInteger()
        val legs = 3
        val pool = Executors.newFixedThreadPool(legs)
        val results = try {
            (0 until legs).map { i -> pool.submit(Callable { loopTask(base, i, start, km, progress, done, legs) }) }
                .map { it.get() }
        } finally { pool.shutdown() }
        var best: Pair<OsrmRoute, Double>? = null
        for ((bearing, waypoints, route) in results) {
            if (route == null) continue
            val overlap = Loop.overlap(route.polyline)
            val score = Loop.score(route.totalMeters, route.curviness, overlap, km)
            runCatching {
                Journal.log("boucle ${bearing.toInt()}° : " +
                    tr("%s m, %s°/km, retour sur ses pas %s %%, note %s",
                        route.totalMeters.toInt(), route.curviness.toInt(), (overlap * 100.0).toInt(), score.toInt()))
            }
            // Only a strictly higher score replaces best, so ties keep the earlier bearing. A NaN
            // score never replaces the current best.
            if (best != null && !(score > best.second)) continue
            // Chaque point de passage recalé sur le sommet du tracé le plus proche.
            route.stops = waypoints.mapIndexed { i, w ->
                Place(tr("Point %s de la boucle", i + 1), route.polyline.minBy { Geo.distance(it, w) })
            }
            best = route to score
        }
        return best?.first
    }

    /** Un essai de boucle au cap [base] + [index] × 120°. */
    private fun loopTask(base: Double, index: Int, start: GeoPoint, km: Double, progress: (Int, Int) -> Unit,
                         done: AtomicInteger, legs: Int): Triple<Double, List<GeoPoint>, OsrmRoute?> {
        val bearing = base + index * 120.0
        val waypoints = Loop.waypoints(start, km, bearing)
        val t0 = System.currentTimeMillis()
        val route = runCatching {
            val points = listOf(start) + waypoints + start
            OsrmRoute.parseBrouter(Brouter.route(points, emptyMap(), curvy = true, share = legs), points,
                tr("Sortie de %s km", km.toInt()))
        }.getOrNull()
        runCatching {
            Journal.log("boucle ${bearing.toInt()}° : ${(System.currentTimeMillis() - t0) / 1000} s")
        }
        // The progress sequence is 1 (reported upfront), then 2, 3, 3. done + 1 is capped so the
        // last task reports 3/3 again, not 4/3.
        progress((done.incrementAndGet() + 1).coerceAtMost(legs), legs)
        return Triple(bearing, waypoints, route)
    }

    /**
     * Boucle par les sites choisis parmi [tips] et [sites], depuis [start] et retour.
     * Un site que BRouter ne peut atteindre (île) est écarté et la requête relancée ;
     * null s'il ne reste plus aucun site.
     */
    fun tipsLoop(start: GeoPoint, tips: List<Place>, sites: List<Place>, seed: Int): OsrmRoute? {
        val all = tips + sites
        val picked = Loop.pickTips(start, all.map { it.point }, seed, tips.size)
                           .map { all[it] }.toMutableList()
        while (picked.isNotEmpty()) {
            val points = listOf(start) + picked.map { it.point } + start
            val raw = try {
                Brouter.route(points, emptyMap(), curvy = true)
            } catch (err: Exception) {
                // islandStop gives the index of the unreachable stop; null rethrows. Each retry
                // drops one site, so the loop ends, at worst with null when picked is empty.
                val stop = Loop.islandStop(err.message, picked.size) ?: throw err
                picked.removeAt(stop); continue
            }
            var route = OsrmRoute.parseBrouter(raw, points, TIPS_LOOP)
            // Détour sur une étape courte : nouvel essai avec consider_town=0.
            if (Loop.shortLegDetour(route.polyline, points))
                // If the consider_town=0 retry fails, the first route is kept.
                runCatching { OsrmRoute.parseBrouter(Brouter.route(points, mapOf("consider_town" to "0"), curvy = true), points, TIPS_LOOP) }
                    .getOrNull()?.let { safe -> route = safe }
            // Chaque site recalé sur le sommet du tracé le plus proche.
            route.stops = picked.map { pl -> pl.copy(point = route.polyline.minBy { Geo.distance(it, pl.point) }) }
            return route
        }
        return null
    }

    /** Parmi les routes pas plus longues que 1,5× la plus courte ni plus lentes que
     *  1,6× la plus rapide, celle au meilleur `curviness`. null si la liste est vide. */
    fun pickCurviest(routes: List<OsrmRoute>): OsrmRoute? {
        if (routes.isEmpty()) return null
        val minDist = routes.minOf { it.totalMeters }
        val minTime = routes.minOf { it.durationS }
        // Example: for 10 km/600 s, 14 km/800 s and 16 km/700 s, the limits are 15 km and 960 s.
        // The third route is excluded, and the curvier of the first two wins.
        return routes.filter { it.totalMeters <= 1.5 * minDist && it.durationS <= 1.6 * minTime }
            .maxByOrNull { it.curviness }
    }

    /** Itinéraire OSRM, repli quand BRouter échoue. */
    fun routeOsrm(points: List<GeoPoint>, destination: String = ""): OsrmRoute? {
        val to = points.last()
        // OSRM expects lon,lat pairs separated by ";". Locale.ROOT keeps the decimal point.
        val coords = points.joinToString(";") { "%.6f,%.6f".format(Locale.ROOT, it.lon, it.lat) }
        val u = "https://router.project-osrm.org/route/v1/driving/$coords?overview=full&geometries=geojson&steps=true" +
            if (avoidTolls) "&exclude=toll" else ""
        val o = JSONObject(get(u))
        // A non-"Ok" code gives null; HTTP errors throw in get().
        if (o.optString("code") != "Ok") return null
        return OsrmRoute.parse(o.getJSONArray("routes").getJSONObject(0), to, destination)
    }

    /** Tracé hors-piste de A à B par BRouter, ou null si la requête échoue. */
    fun trailPath(from: GeoPoint, to: GeoPoint): TrailPath? {
        val raw = runCatching { Brouter.route(listOf(from, to), emptyMap(), offroad = true) }.getOrNull()
            ?: return null
        return parseTrail(raw)
    }

    fun parseTrail(text: String): TrailPath? {
        val feature = JSONObject(text).getJSONArray("features").getJSONObject(0)
        val coords = feature.getJSONObject("geometry").getJSONArray("coordinates")
        val line = (0 until coords.length()).map { i ->
            val c = coords.getJSONArray(i)
            GeoPoint(c.getDouble(1), c.getDouble(0))   // BRouter sert du [lon, lat, …]
        }
        // A line of fewer than two vertices gives null.
        if (line.size < 2) return null
        val surf = mutableListOf<List<GeoPoint>>()
        var offroadAcc = 0.0
        // Without messages, the result has no off-road distance and no rock segments.
        val msgs = feature.optJSONObject("properties")?.optJSONArray("messages") ?: return TrailPath(line, 0.0, surf)
        // Row 0 of messages holds column names. Columns 3 and 9 are used when a name is missing.
        val dIdx = (0 until msgs.getJSONArray(0).length()).firstOrNull { msgs.getJSONArray(0).getString(it) == "Distance" } ?: 3
        val tagsIdx = (0 until msgs.getJSONArray(0).length()).firstOrNull { msgs.getJSONArray(0).getString(it) == "WayTags" } ?: 9
        // Distance cumulée le long du tracé à chaque sommet.
        val cum = OsrmRoute.cumulative(line)
        var pos = 0.0
        for (i in 1 until msgs.length()) {
            val row = msgs.getJSONArray(i)
            // A row with no readable distance adds 0 and does not move pos.
            val d = row.optString(dIdx).toDoubleOrNull() ?: 0.0
            if (isOffroad(row.optString(tagsIdx))) offroadAcc += d
            if (ROCK.containsMatchIn(row.optString(tagsIdx))) {
                // Passage rocheux : sommets du tracé compris dans le segment.
                val slice = line.indices.filter { cum[it] >= pos && cum[it] <= pos + d }
                    .map { line[it] }
                // A slice of fewer than two vertices cannot be drawn as a line, so it is dropped.
                if (slice.size >= 2) surf += slice
            }
            pos += d
        }
        return TrailPath(line, offroadAcc, surf)
    }

    /** Voie non revêtue (OSM) : piste (`highway=track`) ou revêtement terre/gravier/
     *  herbe/sable/roche… (`surface=`). */
    fun isOffroad(tags: String) =
        "highway=track" in tags || UNPAVED.containsMatchIn(tags)

    /**
     * "rock" is also in UNPAVED, so rocky rows count toward offroadAcc as well as surf.
     */
    private val ROCK = Regex("""surface=(rock|rocks|rocky)\b""")
    private val UNPAVED = Regex(
        """surface=(ground|gravel|dirt|unpaved|grass|compacted|fine_gravel|sand|earth|mud|pebblestone|rock)""")

}
