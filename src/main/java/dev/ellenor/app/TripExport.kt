/*
 * Builds a version-2 JSON export of a trip as a root object with a title, an optional cover and
 * one object per day. build walks trip.days in order, takes each day's totals from Carnet.stats
 * and its place names from the TripEnricher, and adds the simplified track, curvy ranges, best
 * stretch, highest point, profile, passes, pauses, fuel stops and a time-sorted mix of photos and
 * videos. Track distances come from Trips.along and Trips.kmAt. Coordinates go through r5, and
 * distances keep one decimal.
 */
package dev.ellenor.app

import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction du JSON d'export d'un voyage (schéma v2). Ce qui dépend
 * d'Android ou du réseau arrive préparé via [TripEnricher] et les listes
 * de photos et de vidéos par jour.
 *
 * Arrondis : lon/lat à 5 décimales, km à 0.1, métriques à l'entier.
 */
object TripExport {

    /** Photo exportée : son identifiant et sa légende éventuelle. */
    data class PhotoOut(val photo: DayPhotos.Photo, val id: String, val caption: String?)

    /** Vidéo exportée par sa référence `yt`, entrelacée dans le temps avec les photos. */
    data class VideoOut(
        val video: TripVideos.Video,
        val id: String,
        val yt: String,
        val caption: String? = null,
    )

    /**
     * A title already set on the day always wins. Otherwise, if both end places are known, equal
     * names give the loop title and different names give "from → to". If either place is missing,
     * the title is built from the day number n.
     */
    fun dayTitle(day: Carnet.Day, n: Int, from: TripEnricher.Place?, to: TripEnricher.Place?): String =
        day.title ?: when {
            from != null && to != null ->
                if (from.name == to.name) tr("Boucle autour de %s", from.name)
                else from.name + " → " + to.name
            else -> tr("Jour %s", n)
        }

    /** ISO pays (minuscules) traversés : départ, fil GPS espacé, pauses, photos, arrivée. */
    fun countries(day: Carnet.Day, photos: List<DayPhotos.Photo>, e: TripEnricher): List<String> =
        (listOfNotNull(day.points.firstOrNull()?.let { it.t to it.geo }) +
            Trips.every(day.points, 30000.0).map { it.t to it.geo } +
            day.pauses.map { it.start to it.point } +
            photos.mapNotNull { p -> p.point?.let { p.takenAt to it } } +
            listOfNotNull(day.points.lastOrNull()?.let { it.t to it.geo }))
            .sortedBy { it.first }
            .mapNotNull { e.place(it.second)?.cc?.lowercase()?.takeIf { c -> c.isNotEmpty() } }
            .distinct()

    /**
     * Adds lon and lat, rounded to five decimals, only when p is non-null, and returns the same
     * object so calls can chain.
     */
    private fun JSONObject.pt(p: GeoPoint?): JSONObject =
        apply { if (p != null) put("lon", r5(p.lon)).put("lat", r5(p.lat)) }

    fun build(
        title: String, trip: Trips.Trip,
        photos: Map<Carnet.Day, List<PhotoOut>>,
        carnet: Carnet, e: TripEnricher,
        cover: String?, videos: Map<Carnet.Day, List<VideoOut>> = emptyMap(),
    ): JSONObject {
        // Day objects are appended in trip.days order, and the 1-based position idx + 1 numbers
        // untitled days.
        val dayArr = JSONArray()
        trip.days.forEachIndexed { idx, day ->
            val st = carnet.stats(day)
            // first() and last() throw NoSuchElementException on an empty point list, so every day
            // needs at least one point. A null place only drops the from/to keys and changes the
            // title.
            val from = e.place(day.points.first().geo)
            val to = e.place(day.points.last().geo)
            // A day missing from either map exports with no photos or no videos.
            val dayPhotos = photos[day].orEmpty()
            val dayVideos = videos[day].orEmpty()
            dayArr.put(JSONObject()
                .put("title", dayTitle(day, idx + 1, from, to))
                .put("start", day.start).put("end", day.points.last().t)
                .put("meters", st.meters.roundToInt()).put("movingMs", st.movingMs)
                .put("climb", st.climb.roundToInt())
                .put("countries", JSONArray(countries(day, dayPhotos.map { it.photo }, e)))
                .apply {
                    from?.let { put("from", it.name) }
                    to?.let { put("to", it.name) }
                    st.altMax?.let { put("altMax", it.roundToInt()) }
                    // Fil allégé ; cAlong donne la distance cumulée de chaque
                    // point gardé, les indices de `curvy` y pointent.
                    val along = Trips.along(day.points)
                    // The point budget is 40000 divided by the day count, clamped to 800..3000:
                    // one day gives 3000, 20 days give 2000 and 100 days give 800.
                    val colored = lighten(day.points.map { it.geo }, pointsPerDay(trip.days.size))
                    // cAlong[ci] holds the cumulative distance of kept point ci, taken from the
                    // first original point at or after the scan position with equal geo.
                    val cAlong = DoubleArray(colored.size)
                    run {
                        // j only moves forward and is not advanced after a match. Kept points are
                        // matched only if they appear in the same order as in day.points. A kept
                        // point with no match pushes j past the end, so it and all later ones get
                        // the last cumulative distance.
                        var j = 0
                        colored.forEachIndexed { ci, p ->
                            while (j < day.points.size && day.points[j].geo != p) j++
                            cAlong[ci] = along[j.coerceAtMost(along.lastIndex)]
                        }
                    }
                    // Each track entry is a [lon, lat] pair rounded by r5.
                    put("track", JSONArray(colored.map {
                        JSONArray().put(r5(it.lon)).put(r5(it.lat))
                    }))
                    // Plages sinueuses, en indices du fil allégé.
                    val curvy = JSONArray()
                    // Curvy ranges are turned into indices of the simplified track. Example: with
                    // cAlong = [0, 500, 1200, 2000] and a range 400..1500, the indices are 1 and
                    // 2, so [1, 2] is written. A range covering fewer than two kept points is
                    // dropped.
                    Trips.curvyRanges(day.points)
                        .forEach { r ->
                            val idx = colored.indices.filter { r.contains(cAlong[it]) }
                            if (idx.size >= 2) curvy.put(JSONArray().put(idx.first()).put(idx.last()))
                        }
                    put("curvy", curvy)
                    // Meilleur tronçon : bornes en km et sinuosité.
                    Trips.bestStretch(day.points)?.let { b ->
                        put("best", JSONObject()
                            .put("from", (b.first / 100.0).roundToInt() / 10.0)
                            .put("to", (b.second / 100.0).roundToInt() / 10.0)
                            .put("curv", b.third.roundToInt()))
                    }
                    // Point le plus haut de la journée.
                    Trips.highest(day.points)?.let { hi ->
                        put("highest", JSONObject()
                            .put("ele", hi.ele!!.roundToInt())
                            .put("km", (Trips.kmAt(day.points, along, hi.t) * 10.0).roundToInt() / 10.0)
                            .pt(hi.geo)
                            .also { o -> e.place(hi.geo)?.name?.let { o.put("place", it) } })
                    }
                    // Profil d'altitude : paires (km, altitude).
                    put("profile", JSONArray(Trips.profile(day.points).map {
                        // (x * 10).roundToInt() / 10.0 keeps one decimal: 3.46 becomes 34.6, then
                        // 35, then 3.5. The best, highest, pass, photo and video km values use the
                        // same pattern.
                        JSONArray().put((it.first * 10.0).roundToInt() / 10.0).put(it.second.roundToInt())
                    }))
                    // Cols franchis, pointés sur le fil (km) au point le plus proche.
                    put("passes", JSONArray(e.passesOf(day).orEmpty().map { p ->
                        JSONObject().put("name", p.name)
                            .put("km", (Trips.kmAt(day.points, along,
                                day.points.minBy { g -> Geo.distance(g.geo, p.point) }.t) * 10.0).roundToInt() / 10.0)
                            .also { p.ele?.let { e -> it.put("ele", e) } }
                            .pt(p.point)
                    }))
                    // Only the second member of each note pair is kept, and repeats are removed
                    // while first-seen order is kept.
                    put("notes", JSONArray(day.notes.map { it.second }.distinct()))
                    // Pauses : durée en minutes, jusqu'au dernier point si non terminée.
                    val pauses = JSONArray()
                    // A pause with no end is measured to the last point's time.
                    day.pauses.forEach { p ->
                        val end = p.end ?: day.points.last().t
                        // Integer division truncates the duration: 150000 ms gives 2 minutes.
                        pauses.put(JSONObject().put("t", p.start)
                            .put("min", ((end - p.start) / 60_000).toInt())
                            .pt(p.point)
                            .also { o -> p.note?.let { o.put("note", it) } }
                            .also { o -> e.place(p.point)?.name?.let { o.put("place", it) } })
                    }
                    put("pauses", pauses)
                    // Pleins de carburant.
                    val fuel = JSONArray()
                    // Litres, place and coordinates are written only when known.
                    day.fuels.forEach { f ->
                        fuel.put(JSONObject().put("t", f.t)
                            .also { o -> f.liters?.let { o.put("l", it) } }
                            .also { o -> e.place(f.point)?.name?.let { o.put("place", it) } }
                            .pt(f.point))
                    }
                    put("fuel", fuel)
                    // Vidéos : référence `yt` seule, sans média.
                    fun vj(v: VideoOut) = JSONObject().put("id", v.id)
                        .put("t", v.video.takenAt).put("yt", v.yt)
                        .also { o -> if (v.video.durationMs > 0L) o.put("dur", v.video.durationMs / 1000L) }
                        .also { o -> v.caption?.let { o.put("caption", it) } }
                        .put("km", (Trips.kmAt(day.points, along, v.video.takenAt) * 10.0).roundToInt() / 10.0)
                        .pt(v.video.point)
                        .also { o -> Trips.eleAt(day.points, v.video.takenAt)?.let { o.put("ele", it.roundToInt()) } }
                        .also { o -> v.video.point?.let { pt ->
                            e.place(pt)?.let { place -> o.put("place", place.name).put("cc", place.cc) }
                        } }
                    // Photos + vidéos entrelacées dans le temps.
                    put("photos", JSONArray(dayPhotos.map { s -> s.photo.takenAt to s }
                        .plus(dayVideos.map { v -> v.video.takenAt to vj(v) })
                        .sortedBy { it.first }
                        .map { (_, s) ->
                            if (s is JSONObject) return@map s
                            // Videos were already turned into JSONObjects by vj, so only PhotoOut
                            // values reach this cast. sortedBy is stable, so at equal timestamps
                            // photos stay ahead of videos.
                            s as PhotoOut
                        val p = s.photo
                        // A photo gets its km on the full track, plus elevation, place and country
                        // code, caption, pause and sky values only when each is available.
                        JSONObject().put("id", s.id).put("t", p.takenAt)
                            .put("km", (Trips.kmAt(day.points, along, p.takenAt) * 10.0).roundToInt() / 10.0)
                            .pt(p.point)
                            .also { o -> Trips.eleAt(day.points, p.takenAt)?.let { o.put("ele", it.roundToInt()) } }
                            .also { o -> e.place(p.point)?.let { place -> o.put("place", place.name).put("cc", place.cc) } }
                            .also { o -> s.caption?.let { c -> o.put("caption", c) } }
                            .also { o -> p.pause?.let { pn -> o.put("pause", pn) } }
                            .also { o ->
                                e.sky(p)?.let { sk ->
                                    sk.temp?.let { o.put("temp", it.roundToInt()) }
                                    sk.code?.let { o.put("code", it) }
                                }
                            }
                    }))
                })
        }
        // The root carries the schema number 2 with the title and the days array.
        return JSONObject()
            .put("v", 2).put("title", title).put("days", dayArr)
            .apply {
                // The cover key is omitted when cover is null.
                cover?.let { put("cover", it) }
            }
    }

    /** Position courante, même format lon/lat que l'export. */
    fun here(p: GeoPoint, t: Long, place: String?): JSONObject =
        JSONObject().put("lon", r5(p.lon)).put("lat", r5(p.lat)).put("t", t)
            .apply { place?.let { put("place", it) } }

    /** Budget de points du tracé par journée selon le nombre de journées,
     *  borné à 800…3000. */
    fun pointsPerDay(days: Int) = (40000 / max(days, 1)).coerceIn(800, 3000)

    /** Allège le fil d'une journée jusqu'à `max` points (tolérance qui
     *  s'élargit si nécessaire). */
    fun lighten(points: List<GeoPoint>, max: Int): List<GeoPoint> {
        // The tolerance starts at 8.0 and is multiplied by 1.6 each round until the result fits
        // max or the tolerance reaches 2000. That allows at most 12 retries, ending near 2252, so
        // the result can still exceed max.
        var tol = 8.0
        var out = SavedTrace.simplify(points, tol)
        while (out.size > max && tol < 2000.0) { tol *= 1.6; out = SavedTrace.simplify(points, tol) }
        return out
    }

    /**
     * Math.round rounds half up to a long before dividing: 2.3456789 becomes 234567.89, then
     * 234568, then 2.34568.
     */
    private fun r5(v: Double) = Math.round(v * 1e5) / 1e5
}
