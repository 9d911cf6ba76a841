package dev.ellenor.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * Météo le long de l'itinéraire, point par point, à l'heure de passage prévue.
 */
object Weather {

    /** Un point de prévision : position sur l'itinéraire, heure de passage prévue, conditions. */
    data class At(
        val along: Double,        // m depuis le départ
        val t: Long,              // heure de passage prévue (epoch ms)
        val temp: Double?,        // °C
        val rain: Double?,        // mm
        val prob: Int?,           // % de probabilité de précipitation
        val gust: Double?,        // km/h rafales
        val code: Int?,           // code WMO
    )

    /** Prévision complète pour un itinéraire, identifiée par [key]. */
    class Forecast(val key: String, val fetchedAt: Long, val points: List<At?>)

    /** Clé de cache = point de départ + point d'arrivée + distance arrondie. */
    fun key(r: OsrmRoute): String {
        val a = r.polyline.first(); val b = r.polyline.last()
        return String.format(Locale.ROOT, "%.5f,%.5f,%.5f,%.5f,%d",
            a.lat, a.lon, b.lat, b.lon, r.totalMeters.roundToInt())
    }

    /** Pas d'échantillonnage minimal le long de l'itinéraire (m). */
    const val STEP_M = 10_000.0

    /** Nombre maximal d'échantillons par itinéraire. */
    const val MAX_POINTS = 60

    const val STALE_MS = 1_800_000L

    /** Distance (along, point, heure de passage) : tous les 10 km (pas élargi au-delà du quota). */
    fun samples(line: List<GeoPoint>, totalM: Double, durationS: Double, startMs: Long): List<Sample> {
        if (line.size < 2 || totalM <= 0.0) return emptyList()
        val step = maxOf(STEP_M, totalM / (MAX_POINTS - 1))
        val cum = OsrmRoute.cumulative(line)
        val out = ArrayList<Sample>()
        var d = 0.0
        var j = 1
        while (true) {
            val along = if (totalM - d < step * 0.3) totalM else d
            while (j < cum.size - 1 && cum[j] < along) j++
            val seg = (cum[j] - cum[j - 1]).takeIf { it > 0 } ?: 1.0
            val fr = ((along - cum[j - 1]) / seg).coerceIn(0.0, 1.0)
            val p = GeoPoint(
                line[j - 1].lat + (line[j].lat - line[j - 1].lat) * fr,
                line[j - 1].lon + (line[j].lon - line[j - 1].lon) * fr
            )
            out += Sample(along, p, startMs + (1000.0 * durationS * along / totalM).toLong())
            if (along >= totalM) break
            d += step
        }
        return out
    }

    data class Sample(val along: Double, val point: GeoPoint, val t: Long)

    fun query(samples: List<Sample>): String =
        samples.joinToString(";") { s ->
            String.format(Locale.ROOT, "%.5f,%.5f,%d", s.point.lat, s.point.lon, (s.t / 1000))
        }

    /** Associe chaque échantillon au point de même rang de la réponse /weather (null s'il manque). */
    fun parse(body: String, samples: List<Sample>): List<At?> {
        val arr = JSONObject(body).getJSONArray("points")
        return samples.mapIndexed { i, s ->
            val o = if (i < arr.length()) arr.optJSONObject(i) else null
            o?.let {
                At(
                    s.along, s.t,
                    temp = parseOptDouble(it, "temp"),
                    rain = parseOptDouble(it, "rain"),
                    prob = parseOptDouble(it, "prob")?.roundToInt(),
                    gust = parseOptDouble(it, "gust"),
                    code = parseOptDouble(it, "code")?.roundToInt(),
                )
            }
        }
    }

    private fun parseOptDouble(obj: JSONObject, key: String): Double? {
        if (obj.isNull(key)) return null
        val v = obj.optDouble(key)
        return if (v.isNaN()) null else v
    }

    /** Minutes avant le prochain passage pluvieux (arrondies à 5), s'il tombe entre 10 et 45 min
     *  et qu'il ne pleut pas déjà au premier point. */
    fun rainAhead(points: List<At?>, nowMs: Long): Int? {
        if (points.firstOrNull()?.let(::isRain) == true) return null
        val hit = points.drop(1).filterNotNull().firstOrNull(::isRain) ?: return null
        val minutes = (hit.t - nowMs) / 60_000.0
        if (minutes < 10 || minutes > 45) return null
        return (((minutes / 5).roundToInt()) * 5).coerceAtLeast(10)
    }

    @Volatile var last: Forecast? = null

    /**
     * Prévision pour tout l'itinéraire par un appel GET /weather, mémorisée dans [last].
     */
    fun fetch(server: String, r: OsrmRoute, startMs: Long = System.currentTimeMillis()): Forecast {
        val samples = samples(r.polyline, r.totalMeters, r.durationS, startMs)
        val url = "${server.trimEnd('/')}/weather?p=${query(samples)}"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 20000
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            val key = key(r)
            val fetchedAt = System.currentTimeMillis()
            val points = parse(conn.inputStream.bufferedReader().readText(), samples)
            val f = Forecast(key, fetchedAt, points)
            last = f
            return f
        } finally { conn.disconnect() }
    }

    /** Conditions pour des échantillons donnés. */
    fun fetchPast(server: String, s: List<Sample>): List<At?> {
        val conn = URL("${server.trimEnd('/')}/weather?p=${query(s)}").openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 20000
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return parse(conn.inputStream.bufferedReader().readText(), s)
        } finally { conn.disconnect() }
    }

    /** Météo sur les prochains points de l'itinéraire à partir de [alongM]. */
    fun fetchAhead(
        server: String, r: OsrmRoute, alongM: Double, nowMs: Long = System.currentTimeMillis()
    ): List<At?> {
        // Reste de l'itinéraire à partir de [alongM] (un sommet avant inclus) ; seuls les
        // 8 premiers échantillons sont demandés.
        val full = r.polyline
        val cum = OsrmRoute.cumulative(full)
        val split = cum.indexOfFirst { it >= alongM }.coerceAtLeast(1)
        val within = listOf(full[split - 1]) + full.drop(split)
        val totalIn = (r.totalMeters - alongM).coerceAtLeast(1.0)
        val durS = r.durationS * totalIn / r.totalMeters
        val samples = samples(within, totalIn, durS, nowMs).take(8)
        val conn = URL("${server.trimEnd('/')}/weather?p=${query(samples)}").openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 20000
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            return parse(conn.inputStream.bufferedReader().readText(), samples)
        } finally { conn.disconnect() }
    }

    /** Couleur de bande par type de menace. */
    enum class Band(val color: String, val label: String, val icon: String) {
        STORM("#8E24AA", "orage", ""),
        COLD("#4FC3F7", tr("froid, verglas possible"), ""),
        RAIN("#1E63D6", "pluie", ""),
        WIND("#9E9E9E", "rafales", "");
    }

    /** Type dominant d'un point (rien = pas de bande). L'orage écrase tout, le froid vient
     *  avant la pluie (verglas), le vent s'affiche seul sinon. */
    fun bandOf(w: At): Band? = when {
        isStorm(w) -> Band.STORM
        isCold(w) -> Band.COLD
        isRain(w) -> Band.RAIN
        isWindy(w) -> Band.WIND
        else -> null
    }

    /** Convertit les prévisions en segments colorés [(type, polyline, premier passage)], du
     *  départ à l'arrivée, sans bande pour la météo calme. Chaque bande s'étend à mi-distance
     *  des échantillons qu'elle balise, pour que les couleurs se touchent sans trou. Le segment
     *  repart une maille avant et après la zone, pour la prolonger jusqu'à ses bords. */
    fun bands(line: List<GeoPoint>, points: List<At?>): List<Triple<Band, List<GeoPoint>, Long>> {
        val ref = points.filterNotNull()
        if (line.size < 2 || ref.isEmpty()) return emptyList()
        val cum = OsrmRoute.cumulative(line)
        val out = ArrayList<Triple<Band, List<GeoPoint>, Long>>()
        var current: Band? = null
        var zoneStart = 0.0
        var startT = 0L
        fun flush(end: Double) {
            val type = current ?: return
            val idx = cum.indices.filter { cum[it] in zoneStart..end }
            val body = idx.map { line[it] }
            val before = (cum.indexOfLast { it <= zoneStart }).coerceAtLeast(0)
            val after = cum.indexOfFirst { it >= end }.let { if (it < 0) line.size - 1 else it }
            val raw = listOf(line[before]) + body + listOf(line[after])
            // Retire les points répétés consécutifs.
            val poly = raw.filterIndexed { j, p -> j == 0 || p != raw[j - 1] }
            out += Triple(type, poly, startT)
        }
        ref.forEachIndexed { i, w ->
            val boundary = if (i == 0) 0.0 else (ref[i - 1].along + w.along) / 2.0
            val type = bandOf(w)
            if (type != current) {
                flush(boundary)
                current = type
                zoneStart = boundary
                startT = w.t
            }
        }
        flush(cum.last())
        return out.filter { it.second.size >= 2 }
    }

    fun isRain(w: At) = ((w.prob ?: 0) >= 50 && ((w.rain ?: 0.0) >= 0.2)) || ((w.rain
        ?: 0.0) >= 1.0)

    fun isCold(w: At) = (w.temp ?: 99.0) <= 3.0      // verglas possible dès 3 °C
    fun isWindy(w: At) = (w.gust ?: 0.0) >= 60.0     // rafales fortes
    fun isStorm(w: At) = (w.code ?: 0) >= 95         // orages
    private fun km(m: Double) = (m / 1000.0).roundToInt()
    private fun hour(t: Long, fmt: (Long) -> String) = tr("vers %s", fmt(t))

    /**
     * Résumé en langage clair : aléas groupés par type avec leur plage de kilomètres et leur
     * heure de passage, et mention explicite de la fin de la prévision.
     */
    data class Summary(val title: String, val alerts: List<String>, val bands: List<Band?> = alerts.map { null })

    fun summarize(points: List<At?>, fmt: (Long) -> String): Summary {
        val ref = points.filterNotNull()
        if (ref.isEmpty()) return Summary(tr("Météo indisponible pour ce trajet"), emptyList())
        val items = ArrayList<Pair<Band?, String>>()
        // Pluie : passages pluvieux continus, regroupés en plages de kilomètres.
        val rainRuns = ArrayList<MutableList<At>>()
        var prevRain = false
        points.forEach { w ->
            if (w != null && isRain(w)) {
                if (!prevRain) rainRuns.add(mutableListOf())
                rainRuns.last() += w
                prevRain = true
            } else prevRain = false
        }
        rainRuns.take(2).forEach { run ->
            val a = run.first(); val b = run.last()
            val where = if (km(a.along) == km(b.along)) tr("au km %s", km(a.along))
            else tr("du km %s au km %s", km(a.along), km(b.along))
            items += Band.RAIN to
                tr("Pluie probable %s, %s (%s %%)", where, hour(a.t, fmt), run.maxOf { it.prob ?: 0 })
        }
        if (rainRuns.size > 2) items += Band.RAIN to tr("Et %s autre%s passage%s pluvieux",
            rainRuns.size - 2, if (rainRuns.size > 3) "s" else "", if (rainRuns.size > 3) "s" else "")
        // Orages.
        ref.filter { isStorm(it) }.minByOrNull { it.t }?.let {
            items.add(0, Band.STORM to tr("Orages possibles au km %s, %s", km(it.along), hour(it.t, fmt)))
        }
        // Froid, rafales.
        ref.filter { isCold(it) }.minByOrNull { it.temp!! }?.let {
            items += Band.COLD to tr("%s °C au km %s, %s : verglas possible",
                it.temp!!.roundToInt(), km(it.along), hour(it.t, fmt))
        }
        ref.filter { isWindy(it) }.maxByOrNull { it.gust!! }?.let {
            items += Band.WIND to tr("Rafales jusqu'à %s km/h au km %s",
                it.gust!!.roundToInt(), km(it.along))
        }
        // Horizon de prévision atteint avant la fin du trajet.
        val lastIdx = points.indexOfLast { it != null }
        if (lastIdx < points.size - 1)
            items += (null to tr("Prévision jusqu'au km %s seulement (au-delà de 7 jours)", km(ref.last().along)))
        val temps = ref.mapNotNull { it.temp }
        val lo = temps.minOrNull()?.roundToInt()
        val hi = temps.maxOrNull()?.roundToInt()
        val tRange = when {
            lo == null -> ""
            hi != null && lo == hi -> tr(" · %s °C", lo)
            else -> tr(" · %s à %s °C", lo, hi)
        }
        val base = when {
            ref.any { isStorm(it) } -> tr("Orages possibles")
            rainRuns.isNotEmpty() -> tr("Pluie probable sur une partie du trajet")
            ref.any { (it.prob ?: 0) >= 30 } -> tr("Averses peu probables")
            else -> tr("Sec sur tout le trajet")
        }
        return Summary("$base$tRange", items.map { it.second }, items.map { it.first })
    }

    /** Une ligne de détail par point de prévision. */
    fun detail(points: List<At?>, fmt: (Long) -> String): List<String> =
        points.filterNotNull().map { w ->
            buildString {
                append("km ${km(w.along)} · ${fmt(w.t)}")
                w.temp?.let { append(" · ").append(it.roundToInt()).append(" °C") }
                if ((w.prob ?: 0) > 0 || (w.rain ?: 0.0) > 0) append(tr(" · pluie ")).append(w.prob ?: 0).append(" %")
                w.gust?.let { append(tr(" · rafales ")).append(it.roundToInt()) }
            }
        }

    // --- Persistance ---------------------------------------------------------------------
    // weather.json dans [dir] : clé d'itinéraire + horodatage + points.

    fun save(dir: File, f: Forecast): Result<Unit> = runCatching {
        val pts = JSONArray()
        f.points.forEach { w ->
            pts.put(if (w == null) JSONObject.NULL else JSONObject()
                .put("along", w.along).put("", w.t)
                .put("temp", w.temp ?: JSONObject.NULL).put("rain", w.rain ?: JSONObject.NULL)
                .put("prob", w.prob ?: JSONObject.NULL).put("gust", w.gust ?: JSONObject.NULL)
                .put("code", w.code ?: JSONObject.NULL)) // code WMO
        }
        File(dir, "weather.json").writeText(
            JSONObject().put("key", f.key).put("", f.fetchedAt).put("points", pts).toString())
    }

    fun load(dir: File): Forecast? = runCatching {
        val o = JSONObject(File(dir, "weather.json").readText())
        val pts = o.getJSONArray("points")
        val list = (0 until pts.length()).map { i ->
            pts.optJSONObject(i)?.let {
                At(
                    it.getDouble("along"), it.getLong(""),
                    loadOptDouble(it, "temp"), loadOptDouble(it, "rain"),
                    loadOptDouble(it, "prob")?.roundToInt(), loadOptDouble(it, "gust"),
                    loadOptDouble(it, "code")?.roundToInt(),
                )
            }
        }
        Forecast(o.getString("key"), o.getLong(""), list)
    }.getOrNull()

    private fun loadOptDouble(obj: JSONObject, key: String): Double? =
        if (obj.isNull(key)) null else obj.optDouble(key)
}
