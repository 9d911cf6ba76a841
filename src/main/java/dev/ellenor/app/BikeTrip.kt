package dev.ellenor.app

/**
 * Un trajet roulé, de `from` à `to`, avec la moto.
 */
data class BikeTrip(
    val from: Long,
    val to: Long,
    val bike: String
)
