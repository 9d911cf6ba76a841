/*
 * Converts meters into the integer and unit the dashboard shows, switching to tenths of a larger
 * unit past a threshold.
 */
package dev.ellenor.protocol

/** Distance affichée : valeur entière + unité (les unités en dixièmes sont ×10). */
data class DashDistance(val value: Int, val unit: DistanceUnit) {
    companion object {
        fun fromMeters(meters: Double, imperial: Boolean = false): DashDistance =
            if (imperial) {
                val feet = (meters * 3.281).toInt()
                // Above 550 ft, tenths of a mile are truncated: 200 m is 656 ft, which gives 1
                // MILE_TENTHS.
                if (feet > 550) DashDistance((meters * 0.000621371192 * 10).toInt(), DistanceUnit.MILE_TENTHS)
                else DashDistance(feet, DistanceUnit.FEET)
            } else {
                if (meters > 999) DashDistance(Math.round(meters / 1000.0 * 10).toInt(), DistanceUnit.KM_TENTHS)
                else DashDistance(meters.toInt(), DistanceUnit.METERS)
            }
    }
}
