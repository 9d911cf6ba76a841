/*
 * Flags grip hazards along a route: snow on the ground, ice, mud on unpaved ways and wet rock.
 * Points are spaced along the line with spaced, and fetch and parse attach ground weather to each
 * one. surfaces then classifies road surface from vector-tile transportation layers, kept in a
 * small LRU cache behind a tile URL template loaded on first use. evaluate merges consecutive
 * samples of one hazard kind into stretches and measures unclassified surface where mud was
 * possible. describe turns the resulting Report into text lines.
 */
package dev.ellenor.app

import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.tan
import org.json.JSONObject

/**
 * Risques d'adhérence le long du tracé : neige au sol, gel, boue sur chemin non
 * revêtu, rochers mouillés, estimés d'après le modèle météo au sol (weather/ground).
 *
 * La boue ne vise que les chemins non revêtus d'après la carte ; les risques sont
 * signalés par portions d'au moins 200 m.
 */
object Ground {
    /**
     * Sent as the User-Agent header on every tile and template request made by get.
     */
    private const val UA = "TrailApp/0.1 (+https://trailapp.example)"
    /**
     * Zoom level of the tiles fetched; surfaces uses the matching 2^14 tiles per side.
     */
    private const val Z = 14
    /**
     * Shortest hazard run, counted as sample span plus one step, that evaluate keeps.
     */
    private const val MIN_STRETCH_M = 200.0
    /**
     * describe writes at most this many stretch lines and then one summary line for the rest.
     */
    private const val MAX_LINES = 4
    /**
     * Search radius in metres around a sample; surfaces converts it to tile units for surfaceAt.
     */
    private const val NEAR_M = 20.0

    /**
     * Ground weather at one point; per the text in line, rain36 is rain over 36 hours in mm, and a
     * lastRainH of 0 is reported as rain still falling.
     */
    data class At(val rain36: Double, val snow36: Double, val lastRainH: Int?,
                  val temp: Double?, val snowCm: Int?, val soil: Double?)

    /** Genres de risque, dans l'ordre de priorité de [kindOf]. */
    enum class Kind { SNOW, ICE, MUD, ROCK }
    /**
     * UNKNOWN means no tile could be loaded or no way lay within NEAR_M.
     */
    enum class Surf { PAVED, UNPAVED, UNKNOWN }
    /**
     * along is metres from the start, t is passed to the clock formatter, and at is null where the
     * model gave no data.
     */
    class Sample(val along: Double, val point: GeoPoint, val t: Long,
                 val surf: Surf, val rock: Boolean, val at: At?)
    /**
     * fromM and toM are the first and last sample distances, at is the run's most severe weather,
     * and t is the first sample's time.
     */
    class Stretch(val kind: Kind, val fromM: Double, val toM: Double, val at: At,
                  val t: Long, val pts: List<GeoPoint>)
    /**
     * unknownM is the distance of unclassified surface where mud was possible.
     */
    class Report(val stretches: List<Stretch>, val unknownM: Double)

    /**
     * For example, 5 mm of rain with soil at 0.5 counts as mud, and 5 mm with soil at 0.3 does
     * not; a missing soil value counts as 0.
     */
    fun mud(w: At) = w.rain36 >= 8.0 || (w.rain36 >= 3.0 && (w.soil ?: 0.0) >= 0.4)
    /**
     * A missing temperature defaults to 99, so such a point is never icy.
     */
    fun icy(w: At) = (w.temp ?: 99.0) <= 0.0 && (w.rain36 >= 1.0 || w.snow36 > 0)
    fun snowy(w: At) = (w.snowCm ?: 0) >= 2
    /**
     * A missing temperature defaults to 0, which fails the strict > 0 test, so such a point is
     * never wet rock.
     */
    fun wetRock(w: At) = (w.temp ?: 0.0) > 0.0 && w.rain36 >= 2.0

    /** Le danger d'un point : priorité neige, puis gel, puis boue, puis rochers. */
    fun kindOf(w: At, surf: Surf, rock: Boolean): Kind? = when {
        snowy(w) -> Kind.SNOW
        icy(w) -> Kind.ICE
        surf == Surf.UNPAVED && mud(w) -> Kind.MUD
        rock && wetRock(w) -> Kind.ROCK
        else -> null
    }

    /** Points interpolés tous les [step] mètres le long du tracé, avec leur distance depuis le départ. */
    fun spaced(line: List<GeoPoint>, step: Double): List<Pair<Double, GeoPoint>> {
        // With fewer than two points there is no segment to interpolate on.
        if (line.size < 2) return emptyList()
        val cum = OsrmRoute.cumulative(line)
        val total = cum.last()
        val out = mutableListOf<Pair<Double, GeoPoint>>()
        var along = 0.0
        var j = 1
        // Samples fall at 0, step, 2·step… and a final clamped one at the total; for a 450 m line
        // with step 200 that gives 0, 200, 400 and 450.
        while (true) {
            val a = minOf(along, total)
            // j only moves forward, so the whole walk is linear in the line length.
            while (j < cum.size - 1 && cum[j] < a) j++
            val seg = (cum[j] - cum[j - 1]).takeIf { it > 0 } ?: 1.0
            val f = ((a - cum[j - 1]) / seg).coerceIn(0.0, 1.0)
            out += a to GeoPoint(
                line[j - 1].lat + (line[j].lat - line[j - 1].lat) * f,
                line[j - 1].lon + (line[j].lon - line[j - 1].lon) * f,
            )
            if (a >= total) break
            along += step
        }
        return out
    }

    /** Météo au sol par serveur : null pour un point que le modèle n'a pas couvert. */
    fun fetch(server: String, asks: List<Weather.Sample>): List<At?> {
        // One request covers every asked point; parse returns one entry per ask, in the same
        // order.
        val url = URL("${server.trimEnd('/')}/weather/ground?p=${Weather.query(asks)}")
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 20_000
        try {
            // A non-200 status becomes an exception, so callers get either a full list or a throw.
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            return parse(c.inputStream.bufferedReader().readText(), asks.size)
        } finally {
            c.disconnect()
        }
    }

    fun parse(body: String, n: Int): List<At?> {
        val pts = JSONObject(body).getJSONArray("points")
        // The result always has n entries; an index missing from points or not holding an object
        // maps to null.
        return (0 until n).map { i ->
            val p = pts.optJSONObject(i) ?: return@map null
            At(
                rain36 = p.num("rain36") ?: 0.0,
                snow36 = p.num("snow36") ?: 0.0,
                lastRainH = p.num("lastRainH")?.roundToInt(),
                temp = p.num("temp"),
                snowCm = p.num("snowCm")?.roundToInt(),
                soil = p.num("soil"),
            )
        }
    }

    /**
     * optDouble yields NaN for non-numeric values, so text or NaN is treated the same as an absent
     * key.
     */
    private fun JSONObject.num(key: String): Double? =
        if (isNull(key) || !has(key)) null else optDouble(key).takeIf { !it.isNaN() }

    /**
     * Revêtement de chaque échantillon, lu sur les vectrices OpenFreeMap
     * (`surface`/`class` des axes) : route goudronnée, chemin
     * non revêtu, ou inconnu faute de tuile ou de donnée.
     */
    fun surfaces(points: List<GeoPoint>): List<Surf> = points.map { p ->
        val merc = 256.0 * 64.0                       // nombre de tuiles par côté à z14
        // fx and fy are fractional tile coordinates in Web Mercator; the integer part picks the
        // tile and the remainder is scaled by extent to tile units.
        val fx = (p.lon + 180) / 360 * merc
        val lat = Math.toRadians(p.lat)
        val fy = (1 - Math.log(tan(lat) + 1 / cos(lat)) / Math.PI) / 2 * merc
        val tx = floor(fx).toInt()
        val ty = floor(fy).toInt()
        val layer = tile(tx, ty) ?: return@map Surf.UNKNOWN
        // Tile units per metre at this latitude, using the equatorial circumference in metres;
        // with extent 4096 at the equator that is about 1.67, so 20 m is about 33 units.
        val scale = merc * layer.extent / (cos(lat) * 40_075_016.686)
        surfaceAt(layer, (fx - tx) * layer.extent, (fy - ty) * layer.extent, NEAR_M * scale)
    }

    /** Classes de voies qui ne sont pas des routes : chemin de fer, ferry, téléphérique… */
    private val NOT_ROADS = setOf("rail", "transit", "ferry", "aerialway", "pier", "bridge")

    /**
     * Revêtement du chemin le plus proche à moins de [maxD] unités de tuile ;
     * `track` et `path` sans revêtement indiqué comptent comme non revêtus.
     */
    fun surfaceAt(layer: Mvt.Layer, px: Double, py: Double, maxD: Double): Surf {
        var best: Mvt.Way? = null
        var bestD = maxD
        for (w in layer.ways) {
            // Rail, ferry and similar classes are skipped so the nearest road-like way wins.
            if (w.cls in NOT_ROADS) continue
            for (line in w.lines) {
                // Coordinates are flat x,y pairs; each step of 2 measures the segment to the next
                // pair.
                for (i in 0 until line.size - 3 step 2) {
                    val d = segDist(px, py,
                        line[i].toDouble(), line[i + 1].toDouble(),
                        line[i + 2].toDouble(), line[i + 3].toDouble())
                    if (d < bestD) {
                        bestD = d
                        best = w
                    }
                }
            }
        }
        val w = best ?: return Surf.UNKNOWN
        // Only an explicit "unpaved" tag, or a track or path with no surface tag, gives UNPAVED;
        // any other nearby way counts as paved.
        return if (w.surface == "unpaved" || (w.surface == null && w.cls in setOf("track", "path")))
            Surf.UNPAVED else Surf.PAVED
    }

    private fun segDist(px: Double, py: Double, ax: Double, ay: Double,
                        bx: Double, by: Double): Double {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // t is the projection of P onto AB, clamped to the segment; a degenerate segment measures
        // to A.
        val t = if (len2 == 0.0) 0.0
                else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /**
     * Access-ordered map: reads move a tile to the end, and inserts evict the least recently used
     * once more than 96 layers are held.
     */
    private val tiles = object : LinkedHashMap<Long, Mvt.Layer>(64, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, Mvt.Layer>) = size > 96
    }

    @Volatile private var template: String? = null

    private fun tile(x: Int, y: Int): Mvt.Layer? {
        // Packs x into the high 32 bits and y into the low bits; both are non-negative here, so
        // the or does not mix them.
        val key = (x.toLong() shl 32) or y.toLong()
        synchronized(tiles) { tiles[key] }?.let { return it }
        // Any failure yields null and nothing is cached, so a later call for the same tile tries
        // again.
        val layer = runCatching {
            // The template comes from the first entry of the tile JSON's tiles array and is reused
            // afterwards; concurrent first calls may each fetch it.
            val tpl = template ?: JSONObject(String(get("https://tiles.openfreemap.org/planet")))
                .getJSONArray("tiles").getString(0).also { template = it }
            Mvt.transportation(get(tpl.replace("{z}", "$Z").replace("{x}", "$x").replace("{y}", "$y")))
        }.getOrNull() ?: return null
        synchronized(tiles) { tiles[key] = layer }
        return layer
    }

    private fun get(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 20_000
        c.setRequestProperty("User-Agent", UA)
        try {
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            val raw = c.inputStream.use { it.readBytes() }
            // Les tuiles peuvent arriver gzippées : on rend le protobuf brut au décodeur.
            return if (raw.size > 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte())
                GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
        } finally {
            c.disconnect()
        }
    }

    /** Fusionne les échantillons dangereux consécutifs du même genre. */
    fun evaluate(samples: List<Sample>, step: Double): Report {
        val found = ArrayList<Stretch>()
        var run = ArrayList<Sample>()
        var runKind: Kind? = null
        // Keeps the finished run only if it is long enough; with step 50, samples at 1000 to 1150
        // give 150 + 50 = 200 and are kept, while three samples give 150 and are dropped.
        fun close() {
            val k = runKind ?: return
            if (run.isEmpty() || run.last().along - run.first().along + step < MIN_STRETCH_M)
                return
            // Every sample in a run has non-null weather, because kindOf only ran where at was
            // set, so the list is never empty.
            val at = run.mapNotNull { it.at }.let { all ->
                when (k) {
                    // ICE keeps the coldest point, SNOW the deepest snow, and MUD and ROCK the
                    // wettest point.
                    Kind.ICE -> all.minBy { it.temp ?: 99.0 }
                    Kind.SNOW -> all.maxBy { it.snowCm ?: 0 }
                    else -> all.maxBy { it.rain36 }
                }
            }
            found += Stretch(k, run.first().along, run.last().along, at,
                run.first().t, run.map { it.point })
        }
        for (s in samples) {
            val k = s.at?.let { kindOf(it, s.surf, s.rock) }
            // A change of kind, including into or out of null, closes the current run and starts a
            // new one.
            if (k != runKind) { close(); run = ArrayList(); runKind = k }
            if (k != null) run += s
        }
        // Flushes the run that was still open at the end of the samples.
        close()
        // Revêtement inconnu là où la boue serait possible : on dit sur quelle distance.
        var unknown = 0
        for (s in samples) {
            // Counts UNKNOWN samples where mud would apply and no other hazard was flagged; each
            // one stands for one step of distance.
            if (s.surf == Surf.UNKNOWN && s.at != null && mud(s.at) && kindOf(s.at, s.surf, s.rock) == null)
                unknown++
        }
        return Report(found, unknown * step)
    }

    fun describe(r: Report, header: String, clock: (Long) -> String): List<String> {
        val lines = r.stretches.take(MAX_LINES).map { line(it, clock) }.toMutableList()
        if (r.stretches.size > MAX_LINES)
            lines += tr("Et %s autres portions, surlignées sur la carte.",
                r.stretches.size - MAX_LINES)
        if (r.unknownM >= 500)
            lines += tr("Revêtement inconnu sur %s : boue non évaluée.",
                formatDistance(r.unknownM))
        // With no stretch and less than 500 m unknown there is nothing to say, so the header is
        // not emitted either.
        if (lines.isEmpty()) return emptyList()
        return listOf(header) + lines +
            tr("Estimation d'après la météo de la zone : l'état réel peut être différent.")
    }

    private fun km(m: Double) = (m / 1000.0).roundToInt()
    /**
     * Distances round to whole km, so 1400 to 1450 m reads as around km 1, and 1400 to 1600 m as
     * from km 1 to km 2.
     */
    private fun range(s: Stretch) = if (km(s.fromM) == km(s.toM))
        tr("vers le km %s", km(s.fromM)) else tr("du km %s au km %s", km(s.fromM), km(s.toM))

    private fun line(s: Stretch, clock: (Long) -> String): String {
        val at = s.at
        return when (s.kind) {
            Kind.ICE -> tr(
                "Gel possible %s, vers %s : %s ces 36 dernières heures et il fera %s °C à ton passage. Flaques, ornières et coins à l'ombre peuvent être verglacés.",
                range(s), clock(s.t),
                if (at.rain36 >= 1) tr("il a plu") else tr("il a neigé"),
                (at.temp ?: 0.0).roundToInt())
            Kind.SNOW -> tr("Neige au sol %s : environ %s cm d'après le modèle météo.",
                range(s), at.snowCm ?: 0)
            Kind.MUD -> {
                // Below 8 mm, mud can only come from the 3 mm plus wet soil rule, so the text
                // cites the soil instead.
                val rain = if (at.rain36 >= 8) tr("environ %s mm de pluie ces 36 dernières heures", at.rain36.roundToInt())
                    else tr("un sol encore gorgé d'eau d'après le modèle météo")
                tr("Boue possible %s : chemin non revêtu d'après la carte, et %s.",
                    range(s), rain) +
                    if ((at.lastRainH ?: -1) == 0) " " + tr("Il pleut encore à ton passage.") else ""
            }
            Kind.ROCK -> tr("Passage rocheux %s après la pluie : la pierre mouillée glisse.",
                range(s))
        }
    }
}
