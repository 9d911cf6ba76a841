/*
 * Defines four levels whose declaration order fixes their ordinals.
 */
package dev.ellenor.app

/**
 * Ordinals run from N1 at 0 to N3 at 3, with MANEUVER at 1.
 */
enum class Level { N1, MANEUVER, N2, N3 }
