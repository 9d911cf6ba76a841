package dev.ellenor.app

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Outils de planification d'itinéraires en boucle.

object Loop {

    private const val ROAD_FACTOR = 1.35
    const val TIPS_RADIUS_M = 60_000.0
    private const val TIPS_MAX_M = 200_000.0

    /** Décale [p] de [meters] selon le cap [bearingDeg]. */
    fun offset(p: GeoPoint, meters: Double, bearingDeg: Double): GeoPoint {
        val br = Math.toRadians(bearingDeg)
        // A degree of longitude shrinks with cos(lat). At 60° it is about 55,660 m, and it
        // approaches zero near the poles.
        val mPerLng = 111_320.0 * cos(Math.toRadians(p.lat))
        return GeoPoint(p.lat + meters * cos(br) / 111_320.0, p.lon + meters * sin(br) / mPerLng)
    }

    /**
     * Trois points de passage sur un cercle dont le centre est décalé de [start] selon [bearingDeg].
     * Le rayon vaut km * 1000 / (2π × ROAD_FACTOR).
     */
    fun waypoints(start: GeoPoint, km: Double, bearingDeg: Double): List<GeoPoint> {
        // 8.4823 ≈ 2π × ROAD_FACTOR. For 30 km the radius is about 3,537 m.
        val meters = km * 1000.0 / 8.482300164692441
        val p = offset(start, meters, bearingDeg)
        // start lies on the circle at bearing+180 from the centre. These three offsets complete
        // the quarters, so start plus the three points are evenly spaced.
        return listOf(90.0, 180.0, 270.0).map { offset(p, meters, bearingDeg + 180.0 + it) }
    }

    /**
     * Vrai si un tronçon entre deux points consécutifs de [points], distants à vol d'oiseau de 1 km à [maxCrowM],
     * fait sur [line] plus de [ratio] fois cette distance.
     */
    fun shortLegDetour(
        line: List<GeoPoint>,
        points: List<GeoPoint>,
        maxCrowM: Double = 15_000.0,
        ratio: Double = 3.0
    ): Boolean {
        if (line.size < 2 || points.size < 2) return false
        // cum is indexed like line, so cum[b] - cum[a] is the distance driven between line[a] and
        // line[b].
        val cum = OsrmRoute.cumulative(line)
        var cursor = 0
        for (i in 0 until points.size - 1) {
            val lastLeg = i == points.size - 2
            // The search only moves forward from cursor, keeping legs in order. The last leg
            // always ends at the end of line.
            val next = if (lastLeg) line.size - 1 else {
                cursor.until(line.size)
                    .minBy { Geo.distance(line[it], points[i + 1]) }
            }
            val a = cursor
            cursor = next
            val direct = Geo.distance(points[i], points[i + 1])
            // Skipped legs still advance cursor.
            if (direct < 1_000.0 || direct > maxCrowM) continue
            val driven = cum[next] - cum[a]
            if (driven > ratio * direct) return true
        }
        return false
    }

    /** Part (0..1) des points échantillonnés d'un tracé situés à moins de 25 m d'un point nettement antérieur. */
    fun overlap(line: List<GeoPoint>): Double {
        if (line.size < 3) return 0.0
        // On échantillonne le tracé, sinon le calcul est quadratique pour rien.
        val step = 60.0
        val pts = ArrayList<GeoPoint>()
        pts.add(line.first())
        var acc = 0.0
        for (i in 1 until line.size) {
            acc += Geo.distance(line[i - 1], line[i])
            // Resetting acc drops the overshoot, so samples are at least 60 m apart along the
            // track.
            if (acc >= step) { pts.add(line[i]); acc = 0.0 }
        }
        var duplicated = 0
        for (i in pts.indices) {
            // j ≤ i-10 ignores the previous nine samples, so adjacent track at least 600 m back is
            // never counted.
            for (j in 0 until (i - 9)) {
                if (Geo.distance(pts[i], pts[j]) < 25.0) { duplicated++; break }
            }
        }
        return duplicated.toDouble() / pts.size
    }

    fun score(meters: Double, curviness: Double, overlap: Double, targetKm: Double): Double {
        // targetKm must be non-zero. Example: 80 m of 50 km target gives ratio 1.6, penalty 0.6
        // and factor 0.4.
        val devRatio = meters / 1000.0 / targetKm
        val penalty = when {
            devRatio < 0.70 -> (0.70 - devRatio) * 3.0
            devRatio > 1.40 -> (devRatio - 1.40) * 3.0
            else -> 0.0
        }
        // Each factor is floored at 0.05, so a route is never scored zero by overlap or length
        // alone.
        return curviness * (1.0 - overlap * 2.0).coerceAtLeast(0.05) * (1.0 - penalty).coerceAtLeast(0.05)
    }

    /**
     * Choisit jusqu'à 3 points dans [spots], situés entre 2 km et [TIPS_RADIUS_M] de [start], tirés selon [seed].
     * Les indices inférieurs à [first] sont essayés en premier. Un point n'est retenu que si la boucle passant
     * par les points retenus, triés par cap depuis le départ, reste dans le budget de distance.
     * @return les indices (dans [spots]) retenus, triés par cap depuis [start].
     */
    fun pickTips(start: GeoPoint, spots: List<GeoPoint>, seed: Int, first: Int = spots.size): List<Int> {
        val rng = Random(seed)
        val near = spots.indices.filter { val d = Geo.distance(start, spots[it]); d in 2_000.0..TIPS_RADIUS_M }
        val before = near.filter { it < first }.toMutableList()
        val after = near.filter { it >= first }.toMutableList()
        // Chaque groupe est mélangé séparément, les premiers indices passent avant les autres.
        val selected = mutableListOf<Int>()
        // A fixed seed gives the same selection for the same spots.
        val shuffled = before.shuffled(rng) + after.shuffled(rng)
        for (idx in shuffled) {
            if (selected.size == 3) break
            // Distance à vol d'oiseau de la boucle départ → points triés par cap → départ, majorée par ROAD_FACTOR.
            val ordered = (selected + idx).sortedBy { Geo.bearing(start, spots[it]) }
            val straight = (listOf(start) + ordered.map { spots[it] } + listOf(start))
                .zipWithNext { a, b -> Geo.distance(a, b) }.sum()
            // Greedy pick: a candidate is skipped if the loop exceeds 200 km, which means a
            // straight-line total above about 148 km.
            if (straight * ROAD_FACTOR <= TIPS_MAX_M) selected.add(idx)
        }
        return selected.sortedBy { Geo.bearing(start, spots[it]) }
    }

    /**
     * Index (0-based) de l'arrêt en cause d'après un message d'erreur de routage « island detected »,
     * ou null s'il n'y en a pas ou s'il sort de 0 until [stops].
     */
    fun islandStop(error: String?, stops: Int): Int? {
        val m = Regex("(start|target) island detected for section (\\d+)").find(error ?: return null) ?: return null
        // "start … section n" maps to stop n-1 and "target … section n" maps to stop n.
        val i = m.groupValues[2].toInt() + (if (m.groupValues[1] == "target") 1 else 0) - 1
        return if (i in 0 until stops) i else null
    }
}
