package dev.ellenor.app

/**
 * Cadrage souhaité de la carte : centre, zoom fractionnaire MapLibre (z) et
 * cap de rotation.
 */
data class MapCamera(
    val center: GeoPoint,
    val zoom: Double,
    val bearing: Float,
    val night: Boolean = false,
)
