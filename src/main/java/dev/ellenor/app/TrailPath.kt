package dev.ellenor.app

/** A trail route: its [points], the off-road length and the [rock] segments. */
data class TrailPath(
    val points: List<GeoPoint>,
    val offroadMeters: Double,    // how much of it is off-road
    val rock: List<List<GeoPoint>> = emptyList()
)
