package dev.ellenor.app

import kotlin.math.sin

/**
 * A fake ride along a route. It emits a plausible [Fix] and turn-by-turn
 * [Guidance]: it glides along the provided route at a given speed.
 *
 * Pure math (no android.*).
 */
class SimulatedRide(
    val route: List<GeoPoint>,
    private val speedMs: Float,
    private val startOffsetM: Double = 0.0, // distance already travelled at t0
) : FixSource, RoutePlan {

    private val legs = route.zipWithNext { a, b -> Geo.distance(a, b) }
    private val total = legs.sum()
    private val t0 = System.currentTimeMillis()
    // cumulative distance at the start of each waypoint
    private val cum = DoubleArray(route.size).also { for (i in 1 until route.size) it[i] = it[i - 1] + legs[i - 1] }
    // intersections worth announcing: (distance-from-start, signed turn bearing).
    // A kink in the route geometry = a turn.
    private val turns: List<Pair<Double, Float>> = run {
        val raw = mutableListOf<Pair<Double, Float>>()
        for (i in 1 until route.size - 1) {
            // back / forward points far enough away to span GPS noise
            val p0 = (i - 1 downTo 0).firstOrNull { cum[i] - cum[it] >= 25.0 } ?: 0
            val p1 = (i + 1 until route.size).firstOrNull { cum[it] - cum[i] >= 25.0 } ?: (route.size - 1)
            val rel = Geo.relative(Geo.bearing(route[i], route[p1]), Geo.bearing(route[p0], route[i]))
            // Only bends of 35° or more either way count as turns.
            if (kotlin.math.abs(rel) >= 35f) raw.add(cum[i] to rel)
        }
        // keep only one turn per ~40 m, taking the biggest
        val deduped = mutableListOf<Pair<Double, Float>>()
        for (t in raw) {
            val last = deduped.lastOrNull()
            // Compares against the last kept turn. Within 40 m, only the sharper of the two
            // survives.
            if (last != null && t.first - last.first < 40.0) {
                if (kotlin.math.abs(t.second) > kotlin.math.abs(last.second)) deduped[deduped.lastIndex] = t
            } else deduped.add(t)
        }
        deduped.toList()
    }

    override val polyline: List<GeoPoint> get() = route

    /** Position + heading at [distance] metres along the route (looping). */
    fun positionAt(distance: Double): Pair<GeoPoint, Float> {
        // The double modulo keeps d in [0, total) even for negative input. For example, -10 on a
        // 1000 m route gives 990.
        var d = ((distance % total) + total) % total
        for (i in legs.indices) {
            if (d <= legs[i]) {
                val a = route[i]; val b = route[i + 1]
                // A zero-length leg (duplicate waypoint) uses fraction 0 instead of dividing by
                // zero.
                return Geo.interpolate(a, b, if (legs[i] == 0.0) 0.0 else d / legs[i]) to
                    Geo.bearing(a, b)
            }
            d -= legs[i]
        }
        // Reached only when no leg covers d, for example a route with fewer than two points. The
        // heading is then 0.
        return route.last() to 0f
    }

    fun travelled(now: Long): Double = startOffsetM + (now - t0) / 1000.0 * speedMs

    override fun current(nowMillis: Long): Fix {
        val (pos, bearing) = positionAt(travelled(nowMillis))
        // Altitude swings between 180 and 420 m, one cycle per about 5655 m (2π·900).
        return Fix(pos, bearing, speedMs, altitude = 300.0 + 120.0 * sin(travelled(nowMillis) / 900.0), timeMillis = nowMillis)
    }

    /**
     * The current maneuver and the one after it.
     * Returns (currentTurn, stepDistance, afterTurn); afterTurn is only set
     * when it follows within 300 m.
     * When the route has no real turns, returns a "continue".
     */
    fun maneuvers(now: Long): Triple<Float, Double, Float?> {
        val d = travelled(now) % total
        if (turns.isEmpty()) return Triple(0f, total - d, null)
        // When d is past the last turn, indexOfFirst gives -1, so the first turn of the next lap
        // is used.
        val i = turns.indexOfFirst { it.first > d }.coerceAtLeast(0)
        // Adds a lap for that wrapped case. With total 1000, a turn at 100 and d 900, the distance
        // is 100 - 900 + 1000 = 200.
        val distToCurrent = turns[i].first - d + if (turns[i].first <= d) total else 0.0
        val next = turns[(i + 1) % turns.size]
        val gap = next.first - turns[i].first
        // The gap is negative when the next turn wraps to the next lap. Turns at 950 and 50 on
        // 1000 m give -900 + 1000 = 100.
        val after = if (turns.size > 1 && (gap + total) % total < 300.0) next.second else null
        return Triple(turns[i].second, distToCurrent, after)
    }

    fun remaining(now: Long): Double = total - (travelled(now) % total)

    /** Turn-by-turn from the simulated route — no server involved. */
    override fun guidance(fix: Fix, now: Long): Guidance {
        val (turn, stepDist, after) = maneuvers(now)
        return Guidance(turn, stepDist, remaining(now), after, turnLabel(turn))
    }
}
