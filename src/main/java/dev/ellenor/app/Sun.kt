package dev.ellenor.app

import java.util.Calendar
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object Sun {
    /** Sun's altitude above the horizon in degrees at [timeMs], standing at [lat]/[lon]. */
    fun elevation(lat: Double, lon: Double, timeMs: Long): Double {
        // Days since J2000: the Unix epoch is Julian day 2440587.5 and J2000 is 2451545.0, so
        // timeMs 0 gives -10957.5.
        val jd = timeMs / 86_400_000.0 + 2_440_587.5 - 2_451_545.0
        val g = Math.toRadians((357.529 + 0.98560028 * jd) % 360)
        val q = (280.459 + 0.98564736 * jd) % 360
        val l = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) % 360
        val e = Math.toRadians(23.439 - 0.00000036 * jd)
        val dec = asin(sin(e) * sin(Math.toRadians(l)))
        val raDeg = Math.toDegrees(atan2(cos(e) * sin(Math.toRadians(l)), cos(Math.toRadians(l))))
        val gmst = (18.697374558 + 24.06570982441908 * jd) % 24
        val lst = (gmst + lon / 15.0)
        // Kotlin % keeps the dividend's sign, so adding 540 first makes it positive; the result
        // lies in [-180, 180), e.g. -370 becomes -10.
        val ha = ((lst * 15.0 - raDeg) % 360 + 540) % 360 - 180
        val h = sin(Math.toRadians(lat)) * sin(dec) + cos(Math.toRadians(lat)) * cos(dec) * cos(Math.toRadians(ha))
        return Math.toDegrees(asin(h))
    }

    /** Dark when the sun is more than 3° below the horizon; without a point, local hours 19–7 count as dark. */
    fun isDark(point: GeoPoint?, timeMs: Long = System.currentTimeMillis()): Boolean {
        // This fallback reads hours in the device's default time zone, not at any route position.
        point ?: return Calendar.getInstance().apply { timeInMillis = timeMs }
            .get(Calendar.HOUR_OF_DAY).let { it < 7 || it >= 19 }
        return elevation(point.lat, point.lon, timeMs) < -3.0
    }

    /**
     * Where along a route you ride into darkness: scan departure..arrival and
     * return the timestamp (ms) and metres travelled where it first gets dark.
     * Null if the line is too short, it's already dark at the start, or it never gets dark.
     */
    fun nightfall(line: List<GeoPoint>, startMs: Long, durationS: Double): Pair<Long, Double>? {
        if (line.size < 2 || durationS <= 0) return null
        if (isDark(line.first(), startMs)) return null  // already dark at the start
        val cum = OsrmRoute.cumulative(line)
        val totalM = cum.last()
        var elapsedS = 0.0
        while (elapsedS < durationS) {
            // Clamping makes the final step land exactly on arrival.
            elapsedS = min(elapsedS + 300.0, durationS)        // 5-minute steps
            val metersIn = totalM * elapsedS / durationS       // approx (good enough)
            // indexOfFirst gives -1 when no cumulative distance reaches metersIn, which is taken
            // as the last point.
            val idx = cum.indexOfFirst { it >= metersIn }.let { if (it < 0) line.lastIndex else it }
            val p = line[idx]
            val t = startMs + (elapsedS * 1000).toLong()
            if (isDark(p, t)) return t to metersIn
        }
        return null
    }
}
