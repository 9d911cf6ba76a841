package dev.ellenor.app

/** Un lieu trouvé (nom lisible + point géographique). */
data class Place(val name: String, val point: GeoPoint)
