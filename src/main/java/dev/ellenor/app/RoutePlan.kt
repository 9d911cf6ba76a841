package dev.ellenor.app

/** Route polyline and the guidance it gives for a fix. */
interface RoutePlan {
    val polyline: List<GeoPoint>
    /**
     * The time is passed in, so callers supply the clock.
     */
    fun guidance(fix: Fix, now: Long): Guidance
}
