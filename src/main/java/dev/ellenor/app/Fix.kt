package dev.ellenor.app

import kotlin.math.cos
import kotlin.math.sin

/** A position fix with its heading, speed and optional altitude and accuracy. */
data class Fix(
    val point: GeoPoint,
    /** Heading in degrees. */
    val bearing: Float,
    /** Ground speed in m/s. */
    val speed: Float,
    /** Altitude, or null when unknown. */
    val altitude: Double?,
    /** Time in milliseconds at which the position was valid. */
    val timeMillis: Long,
    /** Horizontal accuracy radius in metres, or null when unknown. */
    val accuracy: Float? = null,
) {
    /** True when the accuracy is unknown or within [MAX_ACCURACY_M]. */
    val sharp: Boolean get() = (accuracy ?: 0f) <= MAX_ACCURACY_M

    /** Dead-reckons this fix forward by the time since [timeMillis]
     *  (clamped to 0..1 s) at constant bearing and speed. Below 2 m/s, or
     *  with no elapsed time, returns this unchanged. */
    fun ahead(now: Long): Fix {
        // A clock behind the fix gives 0 and returns this. A fix older than 1 s moves at most one
        // second's travel.
        val dt = (now - timeMillis).coerceIn(0, 1000) / 1000.0
        val v = speed.toDouble()
        if (speed < 2f || dt <= 0.0) return this

        val dist = v * dt // displacement, metres (heading 0 = north)
        val brg = Math.toRadians(bearing.toDouble())
        // Flat-earth step: 111,320 m per degree of latitude, with longitude degrees shrinking by
        // cos(lat). At 20 m/s for 0.5 s, 10 m due north adds about 0.00009° of latitude.
        val out = GeoPoint(
            lat = point.lat + dist * cos(brg) / 111_320.0,
            lon = point.lon +
                dist * sin(brg) / (111_320.0 * cos(Math.toRadians(point.lat))),
        )
        return copy(point = out)
    }

    companion object {
        /** Accuracy limit in metres for a [sharp] fix. */
        const val MAX_ACCURACY_M = 30f
    }
}
