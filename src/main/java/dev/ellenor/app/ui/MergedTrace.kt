package dev.ellenor.app.ui

import dev.ellenor.app.GeoPoint

/** Résultat d'une fusion : points encha\u00eenés, longueur, raccords cumulés, jointures. */
class MergedTrace(
    val points: List<GeoPoint>,
    val meters: Double,
    val gapMeters: Double,
    val joins: List<GeoPoint>,
)
