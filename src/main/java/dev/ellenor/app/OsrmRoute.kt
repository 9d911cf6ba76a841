package dev.ellenor.app

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class OsrmRoute(
    override val polyline: List<GeoPoint>,
    val steps: List<Step>,
    val destination: GeoPoint,
    val destinationName: String,
    val durationS: Double,
    /** Piste importée (route lisse). */
    val isTrack: Boolean = false,
    /** Étapes du trajet (waypoints intermédiaires), projetées sur la ligne. */
    stops: List<Place> = emptyList(),
    /** Tracé source (piste). */
    val track: List<GeoPoint>? = null,
    /** Limitations de vitesse le long du trajet : (abscisse, kmh ?). */
    val limits: List<Pair<Double, Int?>> = emptyList(),
    /** Portions dans l'agglomération le long du trajet (abscisse de fin de segment → urbain ?). */
    val urban: List<Pair<Double, Boolean>> = emptyList(),
    /** Mètres de hors-piste inclus dans le tracé. */
    val offroadMeters: Double = 0.0,
) : RoutePlan {

    /** Manœuvre OSRM : abscisse (m depuis le départ), indication, libellé FR. */
    data class Step(
        val along: Double,
        /** Indication Mapbox (bearing_after − bearing_before), 0 si arrivée. */
        val angle: Float,
        val label: String,
        /** Type OSRM (turn, roundabout, exit roundabout, end of road…). */
        val type: String,
        @Volatile var road: String = "",
        /** Numéro de route (ex. "N38", "D1091"). */
        @Volatile var ref: String = "",
        /** Rang de sortie (1..n) pour type=roundabout. */
        val exit: Int = 0,
        /** Directions indiquées par le panneau (destinations OSRM). */
        @Volatile var towards: String = "",
        /** Abscisse du nom de l'axe pour un rond-point (1re voie en sortie). */
        val nameAt: Double = along + 40.0,
        /** Autoroute : abscisse du nœud d'accès (−1 si aucun à proximité). */
        val junctionAt: Double = -1.0,
        /** Numéro de sortie d'autoroute ("18", "18B"). */
        @Volatile var junction: String = "",
    ) {
        /** Manœuvre impliquant une sortie (autoroute, fourche). */
        val isExit get() = junctionAt >= 0 || junction.isNotEmpty()

        /**
         * Example: "N38 · Avenue X". Blank parts are omitted.
         */
        val roadLabel: String
            get() = listOf(ref, road).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Déjà parcouru : progression mesurée le long de la ligne. */
    @Volatile var lastAlong = 0.0
        private set
    /** Dernier segment de projection : centre de la fenêtre de recherche suivante. */
    private var lastIndex = 0
    var offRouteMeters = 0.0
        private set
    private var offSince = 0L

    /** Étapes projetées le long de la ligne (piste importée). */
    @Volatile var stops: List<Place> = stops

    /** Segments de trafic sur la route restante : abscisse de départ dans le tracé, retard en s. */
    @Volatile var traffic: List<Pair<Double, Double>> = emptyList()

    /** Retard de trafic encore à venir (segments au-delà de la progression). */
    fun trafficAfter(along: Double): Double =
        traffic.sumOf { if (it.first >= along) it.second else 0.0 }

    /**
     * Computed once, index-aligned with polyline.
     */
    private val cum = cumulative(polyline)
    val totalMeters: Double get() = cum.lastOrNull() ?: 0.0

    /** Indice de virage du tracé, portions urbaines exclues. */
    val curviness: Double by lazy { Companion.curviness(polyline, skip = { isUrban(it) }) }

    /** Projette sur la ligne (mètres) → (abscisse, distance). Fenêtre courte autour du dernier indice : anti-téléportation entre deux branches. */
    private fun project(p: GeoPoint): Pair<Double, Double> {
        var bestAlong = cum[lastIndex]
        var bestDist = Double.MAX_VALUE
        // The search covers 20 segments behind and 400 ahead of the last match. A far-off branch
        // of the same line, such as the return half of an out-and-back, can only win once progress
        // has moved near it.
        var i = max(0, lastIndex - 20)
        val end = min(polyline.size - 1, lastIndex + 400)
        while (i < end) {
            val a = polyline[i]
            val b = polyline[i + 1]
            val segLen = cum[i + 1] - cum[i]
            // Flat-earth approximation around vertex a: 110540 m per degree of latitude, and
            // 111320 m per degree of longitude scaled by cos(lat). At 45° latitude, 0.001° of
            // longitude is about 78.7 m.
            val ax = (b.lon - a.lon) * 111320.0 * cos(Math.toRadians(a.lat))
            val ay = (b.lat - a.lat) * 110540.0
            val px = (p.lon - a.lon) * 111320.0 * cos(Math.toRadians(a.lat))
            val py = (p.lat - a.lat) * 110540.0
            val len2 = ax * ax + ay * ay
            // t is clamped to 0..1 so the foot stays on the segment. A zero-length segment
            // measures the distance to a.
            val t = if (len2 == 0.0) 0.0 else ((px * ax + py * ay) / len2).coerceIn(0.0, 1.0)
            val ex = px - t * ax
            val ey = py - t * ay
            val dist = sqrt(ex * ex + ey * ey)
            if (dist < bestDist) {
                bestDist = dist
                bestAlong = cum[i] + t * segLen
                lastIndex = i
            }
            i++
        }
        return bestAlong to bestDist
    }

    override fun guidance(fix: Fix, now: Long): Guidance {
        val (along, off) = project(fix.point)
        offRouteMeters = off
        lastAlong = along

        // offSince keeps the first moment the fix was off route. It resets as soon as the fix is
        // back within 60 m, so rerouting needs 5 s of continuous deviation.
        if (off > OFF_ROUTE_M) {
            if (offSince == 0L) offSince = now
        } else {
            offSince = 0L
        }

        // Prochaine manœuvre encore devant nous.
        val nextIdx = steps.indexOfFirst { it.along > along + 5.0 }
        val remain = (totalMeters - along).coerceAtLeast(0.0)
        // ETA scales the full duration by the remaining share, then adds traffic delays ahead. For
        // example, 600 s, 10000 m total and 2500 m remaining gives 150 s plus traffic.
        val eta = if (durationS > 0 && totalMeters > 0)
            durationS * remain / totalMeters + trafficAfter(along) else null
        // With no manoeuvre ahead, guidance reports arrival with stepIndex equal to steps.size.
        if (nextIdx < 0) {
            return Guidance(
                0f, remain, remain, null, "Arrivee",
                offTrackMeters = if (isTrack && off > OFF_ROUTE_M) off else null,
                speedLimit = if (off < OFF_ROUTE_M) speedLimitAt(along) else null,
                secondsRemaining = eta, step = null,
                stepIndex = steps.size, stepCount = steps.size,
            )
        }
        val step = steps[nextIdx]
        // Manœuvre qui suit la prochaine dans moins de 300 m → angle annoncé ensuite.
        val then = steps.getOrNull(nextIdx + 1)
            ?.takeIf { it.along - step.along < 300.0 && kotlin.math.abs(it.angle) > 10f }
        // At exactly 60 m off route, neither offTrackMeters nor speedLimit is set.
        return Guidance(
            turnAngle = step.angle,
            metersToManeuver = step.along - along,
            metersRemaining = remain,
            thenAngle = then?.angle,
            instruction = step.label,
            offTrackMeters = if (isTrack && off > OFF_ROUTE_M) off else null,
            speedLimit = if (off < OFF_ROUTE_M) speedLimitAt(along) else null,
            secondsRemaining = eta,
            step = step,
            stepIndex = nextIdx,
            stepCount = steps.size,
        )
    }

    /** Portion urbaine à l'abscisse donnée (dichotomie sur les abscisses croissantes). */
    private fun isUrban(along: Double): Boolean {
        if (urban.isEmpty()) return false
        var lo = 0; var hi = urban.size - 1
        // This finds the first entry whose end abscissa is ≥ along, which is the portion
        // containing along. Past the last end it returns the last entry. For example,
        // [(100,true),(250,false)] at 120 gives false.
        while (lo < hi) { val mid = (lo + hi) / 2; if (urban[mid].first < along) lo = mid + 1 else hi = mid }
        return urban[lo].second
    }

    /** Premier point du tracé atteint à l'abscisse donnée (dernier point au-delà). */
    fun pointAt(along: Double): GeoPoint {
        // Returns a vertex without interpolation.
        val i = cum.indexOfFirst { it >= along }.let { if (it < 0) polyline.size - 1 else it }
        return polyline[i]
    }

    /** Limitation en vigueur à l'abscisse donnée (dichotomie) — null si inconnue. */
    fun speedLimitAt(along: Double): Int? {
        if (limits.isEmpty()) return null
        var lo = 0; var hi = limits.size - 1
        while (lo < hi) { val mid = (lo + hi) / 2; if (limits[mid].first < along) lo = mid + 1 else hi = mid }
        return limits[lo].second
    }

    /**
     * Imported tracks never ask for a reroute.
     */
    fun needsReroute(now: Long) = !isTrack && offSince != 0L && now - offSince >= OFF_ROUTE_MS

    companion object {
        const val OFF_ROUTE_M = 60.0
        const val OFF_ROUTE_MS = 5_000L
        /** Voie a priori dans l'agglomération. */
        private val URBAN_WAY = Regex("""(?:^|\s)highway=(residential|living_street|service|pedestrian)(?:\s|$)""")

        /** Nœud d'accès d'autoroute (par opposition à un simple échangeur départemental). */
        private val JUNCTION = Regex("""(?:^|\s)highway=motorway_junction(?:\s|$)""")
        /** Voie rapide : le numéro d'un nœud de sortie ne compte que là. */
        private val FAST_WAY = Regex("""(?:^|\s)highway=(motorway|trunk)(?:\s|$)""")
        /** Anneau de rond-point. */
        private val RING_WAY = Regex("""(?:^|\s)junction=(roundabout|circular)(?:\s|$)""")
        /** Limitation de vitesse dans les tags d'une voie. */
        private val MAXSPEED = Regex("""(?:^|\s)maxspeed=(\S+)""")

        fun parse(r: JSONObject, destination: GeoPoint, name: String): OsrmRoute {
            val coords = r.getJSONObject("geometry").getJSONArray("coordinates")
            val polyline = (0 until coords.length()).map {
                val c = coords.getJSONArray(it)
                GeoPoint(c.getDouble(1), c.getDouble(0))
            }
            val cum = cumulative(polyline)
            val steps = ArrayList<Step>()
            val legs = r.getJSONArray("legs")
            var idxFrom = 0
            for (li in 0 until legs.length()) {
                val legSteps = legs.getJSONObject(li).getJSONArray("steps")
                for (si in 0 until legSteps.length()) {
                    val s = legSteps.getJSONObject(si)
                    val m = s.getJSONObject("maneuver")
                    val type = m.getString("type")
                    if (type == "depart") continue
                    // Recherche bornée vers l'avant : la même géométrie passe souvent
                    // deux fois (aller-retour) — globalement on prendrait le mauvais passage.
                    val loc = m.getJSONArray("location")
                    val pos = GeoPoint(loc.getDouble(1), loc.getDouble(0))
                    // The search resumes from the previous manoeuvre's vertex, so idxFrom never
                    // decreases and step abscissas never decrease within the route.
                    var bestI = idxFrom
                    var bestD = Double.MAX_VALUE
                    for (i in idxFrom until min(polyline.size, idxFrom + 2000)) {
                        val d = Geo.distance(polyline[i], pos)
                        if (d < bestD) {
                            bestD = d
                            bestI = i
                        }
                        // The scan stops once the line is more than 500 m beyond the best match,
                        // or after 2000 vertices.
                        if (d > bestD + 500) break
                    }
                    idxFrom = bestI
                    val name = s.optString("name").takeUnless { it.isBlank() }.orEmpty()
                    val sfx = if (name.isNotBlank()) " $name" else ""
                    // Arrivée d'une étape intermédiaire : signalée comme une étape.
                    if (type == "arrive" && li < legs.length() - 1) {
                        steps += Step(cum[idxFrom], 0f, "Etape$sfx", "waypoint")
                        continue
                    }
                    val angle = if (type == "arrive") 0f else Geo.relative(
                        m.optDouble("bearing_after", 0.0).toFloat(),
                        m.optDouble("bearing_before", 0.0).toFloat(),
                    )
                    val label = when (type) {
                        "arrive" -> "Arrivee"
                        "roundabout", "rotary" ->
                            "Rond-point sortie ${m.optInt("exit", 1)}"
                        else -> turnLabel(angle)
                    }
                    steps += Step(
                        cum[idxFrom], angle, "$label$sfx", type, s.optString("name"),
                        ref = s.optString("ref"),
                        exit = if (type == "roundabout" || type == "rotary") m.optInt("exit", 1) else 0,
                        towards = s.optString("destinations"),
                        junction = if (type == "off ramp" || type == "fork")
                            s.optString("exits").substringBefore(';') else "",
                    )
                }
            }
            // When duration is missing, optDouble gives NaN. NaN > 0 is false, so guidance then
            // reports no ETA.
            return OsrmRoute(polyline, steps, destination, name, r.optDouble("duration"))
        }

        /**
         * Piste avec étapes : chaque étape est rejointe par un détour acheminé
         * sur le réseau routier depuis le point du tracé le plus proche, avec
         * retour au même point, puis le tracé reprend.
         */
        fun trackWithStops(track: List<GeoPoint>, name: String, stops: List<Place>,
                           startAlong: Double = 0.0): OsrmRoute {
            val cum = cumulative(track)
            // Départ partiel : commencer au premier point du tracé à partir de
            // startAlong, pas au début du tracé.
            var cur = cum.indexOfFirst { it >= startAlong }.coerceAtLeast(0)
            // Étapes ordonnées par leur projection le long du tracé.
            val ordered = stops
                .map { s -> s to Stops.project(track, cum, s.point).first }
                // Étapes déjà franchies (marge de 50 m) écartées.
                .filter { it.second >= startAlong - 50.0 }
                .sortedBy { it.second }
            val full = ArrayList<GeoPoint>()
            val anchors = ArrayList<Pair<Int, Place>>()  // index dans full, étape
            val placedStops = ArrayList<Place>()  // étapes effectivement ancrées
            for ((stop, along) in ordered) {
                val fromAlong = cum.indexOfFirst { it >= along }
                    .let { if (it < 0) track.size - 1 else it }.coerceAtLeast(cur)
                val out = fromAlong
                val leg = Routing.routeVia(listOf(track[out], stop.point, track[out]), stop.name)
                // If routing fails, the stop is dropped. It is left out of placedStops and gets no
                // waypoint step.
                if (leg != null) {
                    // This includes track[out]. The detour starts and ends near it, and cur = out
                    // adds it again. Joints closer than 0.5 m are dropped by the deduplication in
                    // fromTrack.
                    full.addAll(track.subList(cur, out + 1))
                    // Étape reportée au point du détour le plus proche de sa position.
                    val at = leg.polyline.indices.minBy { Geo.distance(leg.polyline[it], stop.point) }
                    anchors += (full.size + at) to stop
                    placedStops += stop
                    full.addAll(leg.polyline)
                    cur = out
                }
            }
            full.addAll(track.subList(cur, track.size))
            // Manœuvres extraites de la ligne complète (piste et détours).
            val d = fromTrack(full, name)
            // Étapes reprojetées sur la ligne finale.
            val lineCum = cumulative(d.polyline)
            val anchorSteps = anchors.map { (i, stop) ->
                val p = full[minOf(i, full.size - 1)]
                Step(Stops.project(d.polyline, lineCum, p).first, 0f, "Etape", "waypoint")
            }
            val steps = (d.steps + anchorSteps).sortedBy { it.along }
            // Ligne avec détours ; le tracé source est gardé à part, avec les
            // étapes effectivement ancrées.
            return OsrmRoute(d.polyline, steps, track.last(), name, d.durationS,
                isTrack = true, stops = placedStops, track = track)
        }

        /** Piste seule (sans étapes) : manœuvres « virages » extraites du tracé. */
        fun fromTrack(points: List<GeoPoint>, name: String): OsrmRoute {
            // Tracés pleins de points doublons (arrêts...) : on les écarte, mais
            // la fin réelle est toujours gardée.
            val deduped = points.zipWithNext()
                .filter { (a, b) -> Geo.distance(a, b) > 0.5 }
                .map { it.first } + points.last()
            val cum = cumulative(deduped)
            val total = cum.lastOrNull() ?: 0.0
            fun at(d: Double): GeoPoint {
                val i = cum.indexOfFirst { it >= d }.let { if (it < 0) deduped.size - 1 else it }
                // j ≥ 1 keeps j − 1 valid, so a distance of 0 interpolates on the first segment.
                val j = i.coerceAtLeast(1)
                val span = cum[j] - cum[j - 1]
                val t = if (span == 0.0) 0.0 else ((d - cum[j - 1]) / span).coerceIn(0.0, 1.0)
                return GeoPoint(
                    deduped[j - 1].lat + t * (deduped[j].lat - deduped[j - 1].lat),
                    deduped[j - 1].lon + t * (deduped[j].lon - deduped[j - 1].lon),
                )
            }
            val steps = ArrayList<Step>()
            // Tracks of 100 m or less get only the arrival step. at() is reached only here, where
            // deduped has at least two points.
            if (total > 100) {
                val half = 40.0
                val step = 10.0
                val angles = ArrayList<Pair<Double, Float>>()
                var d = half
                // Samples every 10 m compare the bearing over the 40 m before and the 40 m after.
                while (d < total - half) {
                    val before = Geo.bearing(at(d - half), at(d))
                    val after = Geo.bearing(at(d), at(d + half))
                    angles += d to Geo.relative(after, before)
                    d += step
                }
                var i = 0
                while (i < angles.size) {
                    // A run of samples at ≥35° collapses into one turn at its sharpest sample.
                    if (kotlin.math.abs(angles[i].second) >= 35f) {
                        var best = i
                        while (i < angles.size && kotlin.math.abs(angles[i].second) >= 35f) {
                            if (kotlin.math.abs(angles[i].second) > kotlin.math.abs(angles[best].second)) best = i
                            i++
                        }
                        val (along, angle) = angles[best]
                        // A turn closer than 80 m to the previous kept turn is dropped.
                        if (steps.isEmpty() || along - steps.last().along >= 80) {
                            steps += Step(along, angle, turnLabel(angle), "turn")
                        }
                    } else i++
                }
            }
            steps += Step(total, 0f, "Arrivee", "arrive")
            // 60 km/h moyen estimé pour l'ETA d'une piste.
            return OsrmRoute(deduped, steps, deduped.last(), name, total / (60 / 3.6), isTrack = true)
        }

        /** BRouter GeoJSON → route guidée (mêmes panneaux qu'OSRM). */
        fun parseBrouter(text: String, points: List<GeoPoint>, name: String): OsrmRoute {
            val json = JSONObject(text)
            val feature = json.getJSONArray("features").getJSONObject(0)
            val props = feature.getJSONObject("properties")
            val coords = feature.getJSONObject("geometry").getJSONArray("coordinates")
            val polyline = (0 until coords.length()).map {
                val c = coords.getJSONArray(it)
                GeoPoint(c.getDouble(1), c.getDouble(0))
            }
            require(polyline.size >= 2) { tr("itinéraire vide") }
            val cum = cumulative(polyline)
            val steps = ArrayList<Step>()
            // voicehints = [index géométrie, commande, exit, longueur, azimut°].
            val hints = props.optJSONArray("voicehints")
            if (hints != null) for (i in 0 until hints.length()) {
                val h = hints.getJSONArray(i)
                // The geometry index is clamped into the polyline.
                val idx = h.getInt(0).coerceIn(0, polyline.size - 1)
                val command = h.getInt(1)
                val exit = kotlin.math.abs(h.optInt(2))
                var angle = h.optDouble(4, 0.0).toFloat()
                val (label, type) = when (command) {
                    2, 4 -> "Tourne a gauche" to "turn"
                    5, 7 -> "Tourne a droite" to "turn"
                    3 -> "Serre a gauche" to "turn"
                    6 -> "Serre a droite" to "turn"
                    8 -> "Reste a gauche" to "turn"
                    9 -> "Reste a droite" to "turn"
                    // Hairpins get a fixed ±150° instead of the hint's azimuth.
                    10 -> { angle = -150f; "Epingle a gauche" to "turn" }
                    11 -> { angle = 150f; "Epingle a droite" to "turn" }
                    13, 14 -> "Rond-point sortie ${exit.coerceAtLeast(1)}" to "roundabout"
                    15 -> "Demi-tour" to "turn"
                    17 -> "Sortie a gauche" to "turn"
                    18 -> "Sortie a droite" to "turn"
                    1 -> "Tout droit" to "turn"
                    else -> continue
                }
                // Angles are folded into −180..180.
                while (angle > 180) angle -= 360
                while (angle < -180) angle += 360
                steps += Step(cum[idx], angle, label, type, exit = if (type == "roundabout") exit.coerceAtLeast(1) else 0)
            }
            // Étapes intermédiaires : point du tracé le plus proche, au-delà de l'étape précédente.
            var alongFrom = 0.0
            // The first and last points are the start and destination. Each waypoint is searched
            // only at or beyond the previous one's abscissa.
            for (p in points.drop(1).dropLast(1)) {
                var bestAlong = alongFrom
                var bestD = Double.MAX_VALUE
                for (i in polyline.indices) {
                    if (cum[i] < alongFrom) continue
                    val d = Geo.distance(polyline[i], p)
                    if (d < bestD) { bestD = d; bestAlong = cum[i] }
                }
                steps += Step(bestAlong, 0f, "Etape", "waypoint")
                alongFrom = bestAlong
            }
            // Sorting happens before the arrival is appended, so the arrival stays last.
            if (steps.size > 1) steps.sortBy { it.along }
            steps += Step(cum.last(), 0f, "Arrivee", "arrive")
            // Limitations et portions urbaines le long du tracé.
            val limits = ArrayList<Pair<Double, Int?>>()
            val urban = ArrayList<Pair<Double, Boolean>>()
            // Nœuds de sortie d'autoroute et portions de rond-point (début, fin).
            val squares = ArrayList<Double>()
            val rings = ArrayList<Pair<Double, Double>>()
            val messages = props.optJSONArray("messages")
            var offroadMeters = 0.0
            if (messages != null) {
                val keys = messages.getJSONArray(0)
                // Column indices come from the header row. If the header lacks the names, WayTags
                // falls back to 9 and NodeTags to 10.
                val col = IntArray(2) { i ->
                    val name = if (i == 0) "WayTags" else "NodeTags"
                    (0 until keys.length()).firstOrNull { keys.getString(it) == name } ?: (9 + i)
                }
                val dist = (0 until keys.length()).firstOrNull { keys.getString(it) == "Distance" } ?: 3
                var along = 0.0
                // Row 0 is the header.
                for (i in 1 until messages.length()) {
                    val row = messages.getJSONArray(i)
                    // Each row's Distance adds to the running abscissa. limits and urban are keyed
                    // by end abscissa, as the binary searches expect.
                    val seg = row.optString(dist).toDoubleOrNull() ?: 0.0
                    along += seg
                    val way = row.optString(col[0])
                    val limit = speedLimit(way)
                    if (Routing.isOffroad(way)) offroadMeters += seg
                    limits += along to limit
                    // A portion is urban if its limit is at most 50 km/h or the way is
                    // residential, living_street, service or pedestrian.
                    urban += along to ((limit != null && limit <= 50) || URBAN_WAY.containsMatchIn(way))
                    if (RING_WAY.containsMatchIn(way))
                        // The ring starts at the previous row's end abscissa, because limits was
                        // just appended for this row. The first row starts at 0.
                        rings += (limits.getOrNull(limits.size - 2)?.first ?: 0.0) to along
                    // A junction node counts only on a motorway or trunk way.
                    if (JUNCTION.containsMatchIn(row.optString(col[1])) && FAST_WAY.containsMatchIn(way))
                        squares += along
                }
            }
            // Sortie d'autoroute : virage à moins de 100 m d'un nœud de sortie → abscisse du nœud.
            steps.replaceAll { st ->
                if (st.type != "turn") return@replaceAll st
                // A turn within ±100 m of exit nodes takes the nearest one.
                squares.filter { it <= st.along + 100 && it >= st.along - 100 }
                    .minByOrNull { kotlin.math.abs(it - st.along) }?.let { st.copy(junctionAt = it) } ?: st
            }
            // Rond-point : le nom de l'axe est lu 40 m après la fin de l'anneau
            // (anneaux enchaînés suivis), ou 100 m après l'entrée si inconnue.
            steps.replaceAll { st ->
                if (st.type != "roundabout") return@replaceAll st
                var ringEnd = st.along
                for ((from, to) in rings) {
                    // Rings are visited in row order, so a ring that starts within 30 m of the
                    // current end extends the end. For example, a step at 1000 with rings 990–1050
                    // and 1060–1090 gives ringEnd 1090 and nameAt 1130.
                    if (from <= ringEnd + 30 && to > ringEnd) ringEnd = to
                }
                // When no ring is found, nameAt becomes along + 100.
                st.copy(nameAt = (if (ringEnd > st.along) ringEnd else st.along + 60) + 40)
            }
            // Without total-time, 70 km/h is assumed, so 7 km gives 360 s.
            var t = props.optString("total-time").toDoubleOrNull()
                ?: (cum.last() / (70 / 3.6))
            return OsrmRoute(
                polyline, steps, points.last(), name, t,
                limits = limits, urban = urban, offroadMeters = offroadMeters,
            )
        }

        /** Limitation (km/h) depuis les clés de tags d'une voie OSM. */
        fun speedLimit(tags: String): Int? {
            val mm = MAXSPEED.find(tags) ?: return null
            val v = mm.groupValues[1]
            // A numeric value outside 5..150 gives null without trying the named zones.
            v.toIntOrNull()?.let { kmh -> return kmh.takeIf { it in 5..150 } }
            // "FR:urban" becomes "urban" and gives 50. A value with no colon is matched whole.
            return when (v.substringAfter(':')) {
                "motorway" -> 130
                "trunk" -> 110
                "rural" -> 80
                "urban" -> 50
                "living_street" -> 20
                "zone30" -> 30
                else -> null
            }
        }

        /** Indice de virage (°/km) : somme des écarts de cap sur le tracé, rapportée à la longueur mesurée. */
        fun curviness(line: List<GeoPoint>, step: Double = 25.0, skip: (Double) -> Boolean = { false }): Double {
            if (line.size < 3) return 0.0
            // Rééchantillonnage tous les `step` mètres le long du tracé.
            val dense = ArrayList<GeoPoint>()
            dense += line[0]
            var moved = 0.0
            for (i in 1 until line.size) {
                var seg0 = line[i - 1]
                val seg1 = line[i]
                var seg = Geo.distance(seg0, seg1)
                // The seg > 0 guard stops an endless loop on coincident points. The leftover
                // distance moved carries across vertices.
                while (moved + seg >= step && seg > 0) {
                    val t = (step - moved) / seg
                    seg0 = GeoPoint(seg0.lat + t * (seg1.lat - seg0.lat),
                        seg0.lon + t * (seg1.lon - seg0.lon))
                    dense += seg0
                    seg = Geo.distance(seg0, seg1)
                    moved = 0.0
                }
                moved += seg
            }
            if (dense.size < 3) return 0.0
            var sum = 0.0
            var measured = 0
            var prev = Geo.bearing(dense[0], dense[1])
            for (i in 2 until dense.size) {
                val b = Geo.bearing(dense[i - 1], dense[i])
                // The bearing difference is wrapped into 0..180. For example, 350° to 10° gives
                // (10 − 350 + 540) % 360 − 180 = 20.
                val d = abs((b - prev + 540) % 360 - 180)
                // Portions sautées non comptées ; seuls les écarts de 2° à 35° s'ajoutent.
                if (!skip(i * step)) {
                    measured++
                    if (d in 2f..35f) sum += d
                }
                prev = b
            }
            if (measured < 3) return 0.0  // trop peu de mesures
            // The result is in degrees per km. A sum of 300° over 40 measures of 25 m (1 km) gives
            // 300.
            return sum / (measured * step / 1000.0)
        }

        /**
         * Thresholds are in degrees per km.
         */
        fun curvinessLabel(c: Double) = when {
            c < 70 -> tr("peu de virages")
            c < 130 -> tr("quelques virages")
            else -> tr("beaucoup de virages")
        }

        /**
         * cum[0] is 0 and values never decrease. cum[i] is the distance to polyline[i].
         */
        fun cumulative(line: List<GeoPoint>) = DoubleArray(line.size).also { a ->
            for (i in 1 until line.size) a[i] = a[i - 1] + Geo.distance(line[i - 1], line[i])
        }
    }
}
