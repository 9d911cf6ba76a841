package dev.ellenor.app

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.rangeTo

/**
 * Regroupe les jours du carnet en trajets, avec corrections manuelles
 * (fusionner / séparer).
 */
object Trips {
    /** Trajet: jours consécutifs, en ordre chronologique. */
    class Trip(val days: List<Carnet.Day>) {
        val key: String get() = days.first().file.name
        val start: Long get() = days.first().start
        /**
         * If the last day has no points, the end falls back to that day's start.
         */
        val end: Long get() = days.last().points.lastOrNull()?.t
            ?: days.last().start
    }

    private fun localDate(t: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate()

    /** Écart en jours calendaires entre les débuts de deux jours, au
     *  fuseau [zone] (0 = même jour, 1 = le lendemain). */
    fun dateGap(
        a: Carnet.Day,
        b: Carnet.Day,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // This counts calendar dates, not elapsed time. Starts at 23:30 and 00:10 the next day
        // give 1, and the result depends on [zone].
        return ChronoUnit.DAYS.between(localDate(a.start, zone), localDate(b.start, zone))
    }

    /** Regroupe les jours (de plus d'un point), triés par début, en trajets.
     *  Un nouveau trajet commence si l'écart dépasse [MAX_DATE_GAP] jours ou
     *  si le jour précédent s'achève au domicile [home].
     *  [splits]/[joins] = corrections manuelles (clé = nom du fichier du
     *  jour): séparer fait de ce jour le premier d'un nouveau trajet,
     *  fusionner le rattache au trajet précédent. */
    fun group(
        days: List<Carnet.Day>,
        splits: Set<String> = emptySet(),
        joins: Set<String> = emptySet(),
        home: GeoPoint? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Trip> {
        val trips = mutableListOf<MutableList<Carnet.Day>>()
        // Days with 0 or 1 point are dropped before grouping.
        for (d in days.filter { it.points.size > 1 }.sortedBy { it.start }) {
            val last = trips.lastOrNull()?.last()
            when {
                // Correction manuelle: force la séparation d'abord, sinon
                // joignable, sinon écart > MAX_DATE_GAP
                last == null || d.file.name in splits -> trips.add(mutableListOf(d))
                d.file.name in joins -> trips.last().add(d)
                // Only a gap of three or more calendar days breaks a trip. Days on the 1st and the
                // 3rd (gap 2) stay together.
                dateGap(last, d, zone) > MAX_DATE_GAP -> trips.add(mutableListOf(d))
                // Le jour précédent s'est terminé à la maison: nouveau départ
                atHome(last.points.lastOrNull()?.geo, home) -> trips.add(mutableListOf(d))
                else -> trips.last().add(d)
            }
        }
        return trips.map { Trip(it) }
    }

    /** Distance cumulée (m) le long de la trace. Un trou de plus d'une
     *  minute entre deux points ne compte pas. */
    fun along(points: List<Carnet.Point>): DoubleArray {
        val cum = DoubleArray(points.size)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            // The jump across a gap of over 60 s adds nothing, so cum stays flat over that gap.
            cum[i] = cum[i - 1] + if (b.t - a.t > 60_000L) 0.0
                else Geo.distance(a.geo, b.geo)
        }
        return cum
    }

    /** Index du dernier point de [points] (trié) à ou avant [t] ms, ramené
     *  dans la plage (recherche dichotomique). */
    private fun indexAt(points: List<Carnet.Point>, t: Long): Int {
        // [points] must be non-empty and sorted by t.
        if (t <= points.first().t) return 0
        if (t >= points.last().t) return points.lastIndex
        var lo = 0
        var hi = points.lastIndex
        // Invariant: points[lo].t <= t < points[hi].t, which the two early returns make hold on
        // entry.
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (points[mid].t <= t) lo = mid else hi = mid
        }
        return lo
    }

    /** Position 0..1 de [t] entre deux points, bornée. */
    private fun fraction(a: Carnet.Point, b: Carnet.Point, t: Long): Double =
        if (b.t <= a.t) 0.0
        else ((t - a.t).toDouble() / (b.t - a.t)).coerceIn(0.0, 1.0)

    /** Kilomètre au temps [t], interpolé entre les points voisins. */
    fun kmAt(points: List<Carnet.Point>, cum: DoubleArray, t: Long): Double {
        if (points.isEmpty()) return 0.0
        val i = indexAt(points, t)
        // At the last point j equals i. [fraction] then returns 0, so the value is that point's
        // own.
        val j = minOf(i + 1, points.lastIndex)
        val base = cum[i]
        return (base + (cum[j] - base) * fraction(points[i], points[j], t)) / 1000.0
    }

    /** Altitude au temps [t], interpolée comme [kmAt]. Null si aucun des
     *  deux points voisins n'a d'altitude. */
    fun eleAt(points: List<Carnet.Point>, t: Long): Double? {
        if (points.isEmpty()) return null
        val i = indexAt(points, t)
        val j = minOf(i + 1, points.lastIndex)
        val a = points[i].ele
        val b = points[j].ele
        return when {
            a != null && b != null -> a + (b - a) * fraction(points[i], points[j], t)
            a != null -> a
            else -> b
        }
    }

    /** Points espacés d'environ [stepM] mètres le long de la trace. */
    fun every(points: List<Carnet.Point>, stepM: Double): List<Carnet.Point> {
        val cum = along(points)
        val out = ArrayList<Carnet.Point>()
        var next = stepM
        for (i in points.indices) if (cum[i] >= next) { out.add(points[i]); next += stepM }
        return out
    }

    /** Fenêtre de [window] mètres la plus sinueuse le long de la trace:
     *  (début en m, fin en m, courbure). Départs testés tous les 500 m.
     *  Null si la trace est plus courte que [window]. */
    fun bestStretch(points: List<Carnet.Point>, window: Double = 10_000.0): Triple<Double, Double, Double>? {
        val cum = along(points)
        // An empty trace yields 0.0 and therefore null.
        if ((cum.lastOrNull() ?: 0.0) < window) return null
        var best: Triple<Double, Double, Double>? = null
        var from = 0
        var nextKm = 0.0
        for (i in points.indices) {
            if (cum[i] < nextKm) continue                   // espace d'environ 0.5 km
            nextKm = cum[i] + 500.0
            // [from] only moves forward, because cum never decreases as [i] grows.
            while (from < points.lastIndex && cum[from] - cum[i] < window) from++
            if (cum[from] - cum[i] < window * 0.95) break  // fin de trace trop proche
            val c = OsrmRoute.curviness(points.subList(i, from + 1).map { it.geo })
            if (best == null || c > best.third) best = Triple(cum[i], cum[from], c)
        }
        return best
    }

    /** Plages (en mètres le long de la trace) des tronçons d'environ
     *  [chunk] m dont la courbure atteint [threshold]; les plages qui se
     *  touchent sont fusionnées. */
    fun curvyRanges(
        points: List<Carnet.Point>, chunk: Double = 1500.0, threshold: Double = 130.0,
    ): List<ClosedFloatingPointRange<Double>> {
        val cum = along(points)
        val out = ArrayList<ClosedFloatingPointRange<Double>>()
        var from = 0
        while (from < points.lastIndex) {
            var to = from
            while (to < points.lastIndex && cum[to] - cum[from] < chunk) to++
            if (cum[to] - cum[from] >= chunk * 0.6) {
                val curvy = OsrmRoute.curviness(
                    points.subList(from, to + 1).map { it.geo },
                ) >= threshold
                val last = out.lastOrNull()
                if (curvy) when {
                    // Prolonge la plage précédente si elle touche celle-ci
                    last != null && abs(last.endInclusive - cum[from]) < 1.0 ->
                        out[out.lastIndex] = last.start..cum[to]
                    else -> out.add(cum[from]..cum[to])
                }
            }
            // [to] is always past [from], so this break is the only exit once the end is reached.
            if (to == points.lastIndex) break
            from = to
        }
        return out
    }

    /** Point le plus haut de la trace (null si aucun point n'a d'altitude). */
    fun highest(points: List<Carnet.Point>): Carnet.Point? =
        points.filter { it.ele != null }.maxByOrNull { it.ele!! }

    /** Profil altimétrique: [n] paires (km depuis le départ, altitude en m).
     *  Vide si la trace n'a pas de longueur ou aucune altitude. */
    fun profile(points: List<Carnet.Point>, n: Int = 160): List<Pair<Double, Double>> {
        val cum = along(points)
        val last = cum.lastOrNull() ?: return emptyList()
        if (last <= 0) return emptyList()
        if (points.none { it.ele != null }) return emptyList()
        val out = ArrayList<Pair<Double, Double>>()
        var j = 0
        for (k in 0 until n) {
            // [n] must be at least 2. With n = 160 and 15900 m, samples fall every 100 m.
            val d = last * k / (n - 1)
            // [j] only moves forward and lands on the first point at or past [d].
            while (j < cum.size - 1 && cum[j] < d) j++
            // Sans altitude ici: reprend la dernière connue avant
            val ele = points[j].ele
                ?: points.subList(0, j + 1).lastOrNull { it.ele != null }?.ele
                ?: continue
            out.add(d / 1000.0 to ele)
        }
        return out
    }

    /** Candidats situés à moins de [maxM] mètres de la trace [points]. */
    fun <T> nearTrack(
        points: List<GeoPoint>, candidates: List<T>, where: (T) -> GeoPoint, maxM: Double = 200.0,
    ): List<T> {
        if (points.size < 2) return emptyList()
        // Sous-échantillonne la trace à environ 3000 points au plus
        val stride = maxOf(1, points.size / 3000)
        // The last point is always kept so that the end of the trace is still covered.
        val pts = points.filterIndexed { i, _ -> i % stride == 0 } + points.last()
        return candidates.filter { candidate ->
            val p = where(candidate)
            pts.zipWithNext().any { (a, b) -> Geo.distanceToSegment(p, a, b) <= maxM }
        }
    }

    // Code pays à deux lettres vers drapeau emoji (regional indicator
    // symbols). Autre chose: chaîne vide.
    fun flag(cc: String): String {
        val a = cc.uppercase()
        if (a.length != 2 || a.any { it !in 'A'..'Z' }) return ""
        // 0x1F1E6 is REGIONAL INDICATOR A, so "fr" (uppercased first) gives the two symbols F and
        // R.
        return String(Character.toChars(0x1F1E6 - 'A'.code + a[0].code)) +
            String(Character.toChars(0x1F1E6 - 'A'.code + a[1].code))
    }

    /** Vrai si [p] est à moins de [HOME_M] mètres du domicile [home]. */
    fun atHome(p: GeoPoint?, home: GeoPoint?): Boolean =
        p != null && home != null && Geo.distance(p, home) < HOME_M

    /** Domicile: moyenne des débuts et fins de jour regroupés autour du
     *  point qui en a le plus à moins de [HOME_M] mètres. Null s'il y en a
     *  moins de trois. */
    fun detectHome(days: List<Carnet.Day>): GeoPoint? {
        val ends = days.flatMap {
            listOfNotNull(it.points.firstOrNull()?.geo, it.points.lastOrNull()?.geo)
        }
        // On a tie, the first endpoint counted wins. Each day contributes its first and its last
        // point.
        val center = ends.maxByOrNull { c -> ends.count { Geo.distance(it, c) < HOME_M } }
            ?: return null
        val near = ends.filter { Geo.distance(it, center) < HOME_M }
        // At least three endpoints must fall within [HOME_M] of the centre.
        if (near.size < 3) return null
        return GeoPoint(near.sumOf { it.lat } / near.size, near.sumOf { it.lon } / near.size)
    }

    /** Emoji et libellé d'un code météo (null si code absent ou inconnu). */
    fun weatherLabel(code: Int?): Pair<String, String>? = when (code) {
        null -> null
        0 -> "\u2600\uFE0F" to tr("grand soleil")
        1 -> "\uD83C\uDF24\uFE0F" to tr("plutôt ensoleillé")
        2 -> "\u26C5" to "nuageux"
        3 -> "\u2601\uFE0F" to "couvert"
        45, 48 -> "\uD83C\uDF2B\uFE0F" to "brouillard"
        in 51..57 -> "\uD83C\uDF26\uFE0F" to "bruine"
        in 61..67, in 80..82 -> "\uD83C\uDF27\uFE0F" to "pluie"
        in 71..77, 85, 86 -> "\uD83C\uDF28\uFE0F" to "neige"
        in 95..99 -> "\u26C8\uFE0F" to "orage"
        else -> null
    }

    /** Rayon du domicile, en mètres. */
    const val HOME_M = 1500.0

    /** Écart maximal, en jours, entre deux jours d'un même trajet. */
    const val MAX_DATE_GAP = 2

    /** Identifiant stable d'une photo: 8 premiers octets du SHA-256 de
     *  « uri@takenAt », en hexadécimal. */
    fun photoId(uri: String, takenAt: Long): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Eight bytes give 16 hex characters. %02x pads each byte to two digits.
        val hex = md.digest("$uri@$takenAt".toByteArray()).take(8)
            .joinToString("") { "%02x".format(it) }
        return hex
    }
}
