package dev.ellenor.app

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Estimated effort of a route: distance, elevation gain and a theoretical speed model.
 */
object Effort {

    data class Stats(
        val meters: Double,
        val climb: Double,
        val maxSlope: Double,
        /** Baseline riding time at 100% pace, in seconds. */
        val seconds: Double,
        /** Whether the elevation was known along the whole route (no signal hole). */
        val complete: Boolean
    ) {
        /** Time required at a given effort level. 100% being the baseline. */
        fun secondsAt(pace: Int): Double = seconds * pace / 100.0

        operator fun plus(o: Stats) = Stats(
            meters + o.meters,
            climb + o.climb,
            maxOf(maxSlope, o.maxSlope),
            seconds + o.seconds,
            complete && o.complete
        )
    }

    /** Baseline speed in km/h on flat ground. */
    const val BASE_KMH = 25.0
    const val STEP_M = 50.0

    /**
     * This is the neutral value for plus. Complete is true so that a sum is not marked incomplete.
     */
    val NONE = Stats(0.0, 0.0, 0.0, 0.0, true)

    /** Speed model: any slope, up or down, reduces the speed. */
    fun speedKmh(slope: Double): Double = BASE_KMH / (1.0 + 8.0 * abs(slope))

    fun resample(pts: List<GeoPoint>, step: Double = STEP_M): List<GeoPoint> {
        if (pts.size < 2) return pts
        val q = mutableListOf(pts.first())
        var carry = 0.0
        for (i in 1 until pts.size) {
            val a = pts[i - 1]
            val b = pts[i]
            val len = Geo.distance(a, b)
            var next = step - carry
            while (next <= len) {
                val t = next / len
                q.add(GeoPoint(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t))
                next += step
            }
            // Distance already covered since the last emitted point carries into the next segment,
            // so the spacing stays even across vertices. Example: step 50, carry 30, len 45 puts a
            // point 20 m in, then carry = 75 % 50 = 25.
            carry = (carry + len) % step
        }
        // The real end is always kept, so the last gap can be shorter than the step.
        if (q.last() != pts.last()) q.add(pts.last())
        return q
    }

    fun of(pts: List<GeoPoint>, ele: (GeoPoint) -> Float?): Stats {
        val q = resample(pts)
        if (q.size < 2) return NONE
        val e = q.map(ele)
        var last = e.firstOrNull { it != null }?.toDouble()
        var gain = 0.0
        var maxSlope = 0.0
        var seconds = 0.0
        var meters = 0.0
        for (i in 1 until q.size) {
            meters += Geo.distance(q[i - 1], q[i])
            // The slope spans two steps (about 100 m) to smooth noise. At i = 1 it spans only one
            // step.
            val a = e[kotlin.math.max(0, i - 2)]
            val b = e[i]
            val span = Geo.distance(q[kotlin.math.max(0, i - 2)], q[i])
            val slope = if (a != null && b != null && span > 1.0) (b - a) / span else 0.0
            // measured over several points, a lone altitude spike does not count
            if (a != null && b != null && span >= STEP_M * 1.5) maxSlope = maxOf(maxSlope, abs(slope))
            // time adds up per segment, a climb cannot be erased by a descent
            seconds += Geo.distance(q[i - 1], q[i]) / (speedKmh(slope) / 3.6)
            // A point with no elevation still adds distance and time, but not gain.
            val cur = e[i]?.toDouble() ?: continue
            val prev = last ?: continue
            // There is a 5 m dead band. Gain counts only once the altitude exceeds the last kept
            // level by more than 5 m. For 100, 103, 108 the gain is 8, not 8 in small bits.
            if (cur > prev + 5.0) {
                gain += cur - prev
                last = cur
            } else if (cur < prev - 5.0) last = cur
        }
        return Stats(meters, gain, maxSlope, seconds, e.all { it != null })
    }

    /**
     * The steepest slope ahead of [here], along the route, with its distance ahead.
     * Null when the position is not (almost) on the route: no analysis of a path you are not taking.
     */
    fun steepestAhead(
        route: List<GeoPoint>,
        here: GeoPoint,
        ele: (GeoPoint) -> Float?,
        meters: Double = 2000.0
    ): Pair<Double, Double>? {
        if (route.size < 2) return null
        var nearest = 0
        var best = Geo.distance(here, route[0])
        for (i in 1 until route.size) {
            val d = Geo.distance(here, route[i])
            if (d < best) { best = d; nearest = i }
        }
        // more than 300m away from the route: not taking it, not analyzing it
        if (Geo.distance(here, route[nearest]) > 300.0) return null

        val seq = mutableListOf(here)
        var d = 0.0
        // This can run past the distance limit by at most one route segment, because the break
        // comes after adding it.
        for (j in (nearest + 1) until route.size) {
            d += Geo.distance(route[j - 1], route[j])
            seq.add(route[j])
            if (d > meters) break
        }
        val s = resample(seq, STEP_M)
        val e = s.map(ele)
        var worst: Pair<Double, Double>? = null
        for (i in 2 until s.size) {
            val a = e[i - 2] ?: continue
            val b = e[i] ?: continue
            val slope = (b - a) / (2 * STEP_M)
            // The sign is kept, so a negative value is a descent. The distance is where the 100 m
            // window starts, measured from here.
            if (worst == null || abs(slope) > abs(worst.first)) worst = slope to (i - 2) * STEP_M
        }
        return worst
    }

    /**
     * PACE SUGGESTION, a null answer means NO ANSWER and not a fake round number. Pace staying
     * at 100% and "I no longer know" are two very different messages for the rider.
     */
    fun suggestedPace(actualSeconds: Double, estimatedSeconds: Double): Int? {
        // under 10 minutes any figure would be noise pretending to be data
        if (estimatedSeconds < 600.0 || actualSeconds < 600.0) return null
        // Rounds to the nearest 5%. Actual 3900 s against an estimate of 3000 s gives 26 × 5 =
        // 130.
        val raw = (actualSeconds / estimatedSeconds * 100.0 / 5.0).roundToInt() * 5
        return raw.coerceIn(30, 300)
    }

    /** Formatted time: "59 min" then "1 h 12". */
    fun format(seconds: Double): String {
        val min = (seconds / 60.0).roundToInt()
        // 72 min gives "1 h 12", and 125 min gives "2 h 05".
        return if (min < 60) "$min min" else "${min / 60} h ${"%02d".format(min % 60)}"
    }

}
