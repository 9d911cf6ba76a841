/*
 * Enriches a trip with place names for its key points, the mountain passes crossed each day and
 * past weather at each located photo, holding results in three maps loaded from a JSON file at
 * construction and written back by save(). enrich first works out what is still uncached, then
 * fetches places, then passes, then weather, reporting progress before each item and saving along
 * the way. Each lookup runs inside runCatching, so a failure is logged, leaves that entry uncached
 * and lets the rest continue. missing counts the same gaps without any network access, while
 * place, passesOf and sky only read the maps.
 */
package dev.ellenor.app

import dev.ellenor.app.link.Journal
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enrichit un voyage avec des données externes, mises en cache dans
 * un fichier JSON. Chaque source échoue indépendamment :
 * - lieu nommé : Nominatim (une requête toutes les 1,1 s), repli Photon
 * - cols franchis : catalogue local, sinon Overpass ; gardés près de la trace
 * - météo passée : Open-Meteo, par cellule de 0,1°
 *
 * Ne touche jamais au format du carnet source.
 */
class TripEnricher(private val file: File) {
    data class Place(val name: String, val cc: String)
    data class Progress(val step: String, val done: Int, val total: Int)
    /** Cols franchis par un jour : nom, altitude si connue, position. */
    data class Pass(val name: String, val ele: Int?, val point: GeoPoint)
    data class Sky(val temp: Double?, val code: Int?)

    /**
     * When set, findPasses asks this catalog for passes in the day's box and falls back to
     * Overpass only if the catalog is null or its inBox returns null; the Lazy defers loading the
     * catalog until the first day that needs passes.
     */
    var catalog: Lazy<PassCatalog>? = null

    /**
     * Points are keyed by key(), so nearby points share one lookup: 45.12349,6.5 and 45.1231,6.5
     * both map to "45.123,6.500".
     */
    private val places = mutableMapOf<String, Place>()  // clé cellule
    /**
     * The presence of a key, even with an empty list, marks the day as done, so it is never
     * fetched again.
     */
    private val passes = mutableMapOf<String, List<Pass>>()  // par nom de fichier du jour
    /**
     * Keyed by photo uri + "@" + takenAt, the same key that sky(), missing() and weather() build.
     */
    private val skies = mutableMapOf<String, Sky>()

    init {
        // A missing file leaves all three maps empty; a parse error stops reading at that point,
        // keeping whatever entries were already loaded.
        runCatching {
            if (!file.exists()) return@runCatching
            val o = JSONObject(file.readText())
            o.optJSONObject("places")?.let { po ->
                for (k in po.keys()) po.getJSONArray(k).let { a ->
                    places[k] = Place(a.getString(0), a.getString(1))
                }
            }
            // Un cache de cols antérieur à passesV=2 est ignoré et se recalcule.
            val plausible = o.optJSONObject("passes")
                ?.takeIf { o.optInt("passesV") >= 2 }
            // save writes JSON null for an unknown altitude; optInt then falls back to
            // Int.MIN_VALUE, which is turned back into null.
            plausible?.let { po ->
                for (k in po.keys()) po.getJSONArray(k).let { arr ->
                    passes[k] = (0 until arr.length()).map { i ->
                        arr.getJSONArray(i).let { Pass(it.getString(0),
                            it.optInt(1, Int.MIN_VALUE).takeIf { e -> e != Int.MIN_VALUE },
                            GeoPoint(it.getDouble(2), it.getDouble(3))) }
                    }
                }
            }
            // A null temperature reads back as NaN and becomes null; a null or absent code falls
            // back to -1 and becomes null.
            o.optJSONObject("skies")?.let { so ->
                for (k in so.keys()) so.getJSONArray(k).let { a ->
                    skies[k] = Sky(
                        a.optDouble(0).takeIf { !it.isNaN() },
                        a.optInt(1, -1).takeIf { it >= 0 })
                }
            }
        }
    }

    /**
     * Rebuilds the whole document from the three maps and overwrites the file; passesV is written
     * as 2 so that init accepts the passes. A write error is silently dropped.
     */
    @Synchronized
    private fun save() {
        val po = JSONObject()
        places.forEach { (k, v) -> po.put(k, JSONArray().put(v.name).put(v.cc)) }
        val fo = JSONObject()
        passes.forEach { (k, list) ->
            fo.put(k, JSONArray(list.map { p ->
                JSONArray().put(p.name).put(p.ele ?: JSONObject.NULL)
                    .put(p.point.lat).put(p.point.lon) }))
        }
        val so = JSONObject()
        skies.forEach { (k, s) ->
            so.put(k, JSONArray().put(s.temp ?: JSONObject.NULL).put(s.code ?: JSONObject.NULL)) }
        runCatching {
            file.writeText(JSONObject().put("places", po)
                .put("passes", fo).put("passesV", 2).put("skies", so).toString())
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so keys stay
     * stable between runs.
     */
    private fun key(p: GeoPoint) = "%.3f,%.3f".format(Locale.ROOT, p.lat, p.lon)
    fun place(p: GeoPoint?) = p?.let { places[key(it)] }
    // Cols d'au moins MIN_PASS_ELE m (altitude inconnue : gardé), un seul par nom.
    fun passesOf(day: Carnet.Day): List<Pass>? =
        passes[day.file.name]?.filter { (it.ele ?: MIN_PASS_ELE) >= MIN_PASS_ELE }?.distinctBy { it.name }

    /**
     * Returns null while the photo's weather has not been fetched or could not be matched to an
     * hour.
     */
    fun sky(photo: DayPhotos.Photo): Sky? = skies[photo.uri + "@" + photo.takenAt]

    /** Éléments encore manquants. */
    fun missing(trip: Trips.Trip, photos: Map<Carnet.Day, List<DayPhotos.Photo>>): Int {
        // Counts endpoints without removing duplicates, unlike enrich, which dedups by key; this
        // count can therefore differ from enrich's total.
        var n = 0
        trip.days.forEach { d ->
            val ends = endpoints(d)
            n += ends.count { place(it) == null }
            // A day counts as one missing item until its passes entry exists.
            n += if (d.file.name !in passes) 1 else 0
            n += (photos[d] ?: emptyList()).count { p ->
                p.point != null && (place(p.point) == null ||
                        p.uri + "@" + p.takenAt !in skies) }
        }
        return n
    }

    private fun endpoints(d: Carnet.Day): List<GeoPoint> {
        // The result is the first and last track points, every pause and fuel stop, and one
        // sampled track point per 30 km.
        val pts = d.points
        val ends = listOfNotNull(pts.firstOrNull()?.geo, pts.lastOrNull()?.geo)
        val marks = d.pauses.map { it.point } + d.fuels.map { it.point }
        // Un point de la trace tous les 30 km.
        val chemin = Trips.every(pts, 30_000.0).map { it.geo }
        return ends + marks + chemin
    }

    /** Enrichissement complet avec progression ; tolérant aux échecs. */
    fun enrich(trip: Trips.Trip, photos: Map<Carnet.Day, List<DayPhotos.Photo>>,
               progress: (Progress) -> Unit) {
        val points = mutableListOf<GeoPoint>()
        trip.days.forEach { d ->
            points += endpoints(d)
            points += (photos[d] ?: emptyList()).mapNotNull { it.point }
        }
        // Deduplicating by key means that two points rounding to the same cell are looked up only
        // once.
        val placeTodo = points.filter { place(it) == null }.distinctBy { key(it) }
        val passTodo = trip.days.filter { d -> d.file.name !in passes }
        // Weather is fetched per day rather than per photo, so each day with at least one
        // unresolved located photo counts as a single step.
        val skyTodo = trip.days.filter { d ->
            (photos[d] ?: emptyList()).any { it.point != null && it.uri + "@" + it.takenAt !in skies } }
        // Example: 12 places, 3 days without passes and 2 days needing weather give a total of 17
        // progress steps.
        val total = placeTodo.size + passTodo.size + skyTodo.size
        var done = 0

        placeTodo.forEachIndexed { i, p ->
            progress(Progress("Noms des lieux · %s sur %s".tr(i + 1, placeTodo.size), done, total))
            // A null result stores nothing, so the point stays missing and is tried again on the
            // next run.
            runCatching { reverse(p)?.let { places[key(p)] = it } }
                .onFailure { Journal.log("carnet : lieu introuvable (${it.message})") }
            done++
            if (i % 10 == 9) save()
        }
        // Inside the loop, saves happen only after the 10th, 20th and so on; with 25 places this
        // final save writes the last 5.
        save()
        passTodo.forEachIndexed { i, d ->
            progress(Progress("Cols franchis · jour %s sur %s".tr(i + 1, passTodo.size), done, total))
            // Only a successful lookup records the day, even with an empty list; a failure leaves
            // it to be retried later.
            runCatching { passes[d.file.name] = findPasses(d) }
                .onFailure { Journal.log("carnet : cols indisponibles (${it.message})") }
            done++
            save()
        }
        skyTodo.forEachIndexed { i, d ->
            progress(Progress("Météo des photos · jour %s sur %s".tr(i + 1, skyTodo.size), done, total))
            // weather() writes straight into skies; any photo it cannot match simply stays
            // missing.
            runCatching { weather(skyTodo(photos, d)) }
                .onFailure { Journal.log("carnet : météo passée indisponible (${it.message})") }
            done++
            save()
        }
        progress(Progress("Terminé".tr(), total, total))
    }

    private fun skyTodo(map: Map<Carnet.Day, List<DayPhotos.Photo>>, d: Carnet.Day) =
        (map[d] ?: emptyList()).filter { it.point != null && it.uri + "@" + it.takenAt !in skies }

    // ── Réseau ────────────────────────────────────────────────────

    private fun get(url: String, post: String? = null): String {
        // Any status other than 200 throws through check; the connection is always disconnected in
        // finally. Timeouts are 10 s to connect and 30 s to read.
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", UA)
        c.setRequestProperty("Accept-Language", I18n.lang)
        c.connectTimeout = 10000; c.readTimeout = 30000
        if (post != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The body is written as UTF-8 form data before the response code is read.
            c.outputStream.use { it.write(post.toByteArray(Charsets.UTF_8)) }
        }
        try {
            check(c.responseCode == 200) { "HTTP ${c.responseCode}" }
            return c.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } finally { c.disconnect() }
    }

    // Nominatim d'abord ; Photon en repli s'il est indisponible.
    private fun reverse(p: GeoPoint) = try { nominatim(p) }
        catch (e: Exception) {
            // Only an exception triggers the fallback; a null result from Nominatim is returned as
            // is, without trying Photon.
            Journal.log("carnet : Nominatim indisponible (${e.message}), repli Photon")
            photon(p)
        }

    private fun photon(p: GeoPoint): Place? {
        val url = "https://photon.komoot.io/reverse?lat=%.5f&lon=%.5f&lang=fr"
            .format(Locale.ROOT, p.lat, p.lon)
        return parsePhoton(get(url))
    }

    private fun nominatim(p: GeoPoint): Place? {
        // Keeps at least 1100 ms between calls across all instances: if the last call was 400 ms
        // ago, this sleeps 700 ms. Sleeping inside the lock makes concurrent callers queue one
        // after another.
        synchronized(lock) {
            val wait = 1100 - (System.currentTimeMillis() - lastNominatim)
            if (wait > 0) Thread.sleep(wait)
            lastNominatim = System.currentTimeMillis()
        }
        val url = "https://nominatim.openstreetmap.org/reverse" +
                "?lat=%.5f&lon=%.5f&format=jsonv2&zoom=13&addressdetails=1".format(Locale.ROOT, p.lat, p.lon)
        val o = JSONObject(get(url))
        val a = o.optJSONObject("address") ?: return null
        // Takes the first non-empty settlement-like field in this order, then the top-level name;
        // if none is found, the result is null.
        val name = listOf("village", "town", "city", "municipality", "hamlet", "suburb", "county")
            .firstNotNullOfOrNull { a.optString(it).ifEmpty { null } }
            ?: o.optString("name").takeIf { it.isNotEmpty() } ?: return null
        return Place(name.take(60), a.optString("country_code"))
    }

    /** Cols nommés présents dans la bbox : requête unique par jour. */
    private fun findPasses(d: Carnet.Day): List<Pass> {
        val geo = d.points.map { it.geo }
        // The box is padded by 0.01° on each side. A day with no points makes minOf throw, which
        // enrich catches, leaving the day unrecorded.
        val s = geo.minOf { it.lat } - 0.01; val n = geo.maxOf { it.lat } + 0.01
        val w = geo.minOf { it.lon } - 0.01; val e = geo.maxOf { it.lon } + 0.01
        val found = catalog?.value?.inBox(s, w, n, e)
            ?: overpass(s, w, n, e)   // repli réseau sans catalogue local
        // Keeps passes within 150 of the track, then orders them by the index of their nearest
        // track point, so they appear in crossing order.
        return Trips.nearTrack(geo, found, { it.point }, 150.0)
            .sortedBy { p -> geo.indices.minBy { Geo.distance(geo[it], p.point) } }
    }

    private fun overpass(s: Double, w: Double, n: Double, e: Double): List<Pass> {
        // The box is given as south, west, north, east, and only named nodes tagged
        // mountain_pass=yes are returned.
        val q = ("[out:json][timeout:25];" +
                "node[\"mountain_pass\"=\"yes\"][\"name\"]" +
                "(%.4f,%.4f,%.4f,%.4f);out body;").format(Locale.ROOT, s, w, n, e)
        val o = JSONObject(get("https://overpass-api.de/api/interpreter",
            "data=" + URLEncoder.encode(q, "UTF-8")))
        return o.getJSONArray("elements").let { els -> (0 until els.length()).map { els.getJSONObject(it) } }
                .map { el ->
            val t = el.getJSONObject("tags")
            // The French name is preferred; if neither name is present, getString throws and the
            // whole day fails.
            val name = t.optString("name:fr").ifEmpty { t.getString("name") }
            // Altitude parfois écrite avec une virgule décimale.
            val ele = t.optString("ele").replace(",", ".").toDoubleOrNull()?.toInt()
            Pass(name, ele, GeoPoint(el.getDouble("lat"), el.getDouble("lon")))
        }
    }

    private fun weather(photos: List<DayPhotos.Photo>) {
        // Cellules de 0,1° (50 au plus) : l'API accepte plusieurs lieux
        // par appel.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        // Only the first 50 distinct cells are requested; photos in later cells get index -1 below
        // and are skipped until a later run.
        val cells = photos.map { Pair(cell(it.point!!.lat), cell(it.point!!.lon)) }
            .distinct().take(50)
        // The date range spans the UTC days of the earliest and latest photos.
        val from = fmt.format(Date(photos.minOf { it.takenAt }))
        val to = fmt.format(Date(photos.maxOf { it.takenAt }))
        val url = "https://historical-forecast-api.open-meteo.com/v1/forecast" +
                "?latitude=" + cells.joinToString(",") { it.first.toString() } +
                "&longitude=" + cells.joinToString(",") { it.second.toString() } +
                "&start_date=$from&end_date=$to" +
                "&hourly=temperature_2m,weather_code&timeformat=unixtime"
        val body = get(url).trim()
        // Open-Meteo answers with a single object for one location and with an array for several,
        // in the same order as the cells.
        val arr = if (body.startsWith("[")) JSONArray(body).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) } } else listOf(JSONObject(body))
        photos.forEach { ph ->
            val idx = cells.indexOf(Pair(cell(ph.point!!.lat), cell(ph.point!!.lon)))
            val h = arr.getOrNull(idx)?.optJSONObject("hourly") ?: return@forEach
            val times = h.getJSONArray("time")
            val t0 = ph.takenAt / 1000
            // Picks the hourly timestamp closest to the photo time, both in Unix seconds.
            val i = (0 until times.length()).minByOrNull { abs(times.getLong(it) - t0) } ?: return@forEach
            // A match more than 5400 s (90 min) away is rejected, leaving the photo without
            // weather.
            if (times.length() == 0 || abs(times.getLong(i) - t0) > 5400) return@forEach
            skies[ph.uri + "@" + ph.takenAt] = Sky(
                h.getJSONArray("temperature_2m").optDouble(i).takeIf { !it.isNaN() },
                h.getJSONArray("weather_code").optInt(i, -1).takeIf { it >= 0 })
        }
    }

    /**
     * Rounds to the nearest 0.1: 45.16 becomes 45.2 and 6.04 becomes 6.0.
     */
    private fun cell(d: Double) = (d * 10).roundToLong() / 10.0

    companion object {
        // Altitude minimale (m) d'un col retenu.
        const val MIN_PASS_ELE = 300
        private const val UA = "ADNNav/0.1 (+https://app.example)"
        @Volatile
        private var lastNominatim = 0L
        private val lock = Object()

        /**
         * Lit le lieu d'une réponse Photon : ville, sinon nom d'un objet
         * « place », sinon localité, sinon comté.
         */
        fun parsePhoton(json: String): Place? {
            // Only the first feature is read; a response with no features gives null.
            val props = JSONObject(json).optJSONArray("features")?.optJSONObject(0)
                ?.optJSONObject("properties") ?: return null
            val name = props.optString("city").ifEmpty { null }
                ?: props.optString("name").takeIf { it.isNotEmpty() &&
                    props.optString("osm_key") == "place" }
                ?: props.optString("locality").ifEmpty { null }
                ?: props.optString("county").ifEmpty { null }
                ?: return null
            // The country code is lowercased, and the name is truncated to 60 characters as in
            // nominatim().
            return Place(name.take(60), props.optString("countrycode").lowercase())
        }
    }
}
