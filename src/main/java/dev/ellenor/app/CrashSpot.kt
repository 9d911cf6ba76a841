package dev.ellenor.app

/** Where a crash happened: a position fix or an approximate spot. */
data class CrashSpot(
    val point: GeoPoint,
    val fixAt: Long?,         // time of the fix, if any
    val accuracyM: Float?,    // accuracy in metres
    val approx: Boolean,      // true → the spot is approximate, not a fix
    val bearing: Float?,      // heading at the spot
    val altitude: Double?,
)
