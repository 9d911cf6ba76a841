package dev.ellenor.app

/** Un point géographique, en degrés (WGS 84). */
data class GeoPoint(val lat: Double, val lon: Double)
