package dev.ellenor.app

/** A POI that sits along (or near) the route. */
data class RoutePoi(
    val place: Place,
    val along: Double,   // position along the route
    val offM: Double     // lateral distance from the polyline (0 = on it)
) {
    /** Rough detour: there and back, scaled by 1.4. */
    val detourM: Double get() = 2 * offM * 1.4
}
