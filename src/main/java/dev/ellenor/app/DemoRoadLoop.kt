package dev.ellenor.app

/** Boucle de démonstration des Monts d'Or (mode démo) : fermée, le dernier point rejoint le premier. */
val DEMO_ROAD_LOOP: List<GeoPoint> = listOf(
    GeoPoint(45.8126, 4.7981), GeoPoint(45.8245, 4.7840), GeoPoint(45.8370, 4.7717),
    GeoPoint(45.8465, 4.7850), GeoPoint(45.8560, 4.7980), GeoPoint(45.8700, 4.8210),
    GeoPoint(45.8650, 4.8330), GeoPoint(45.8440, 4.8280), GeoPoint(45.8340, 4.8230),
    GeoPoint(45.8180, 4.8440), GeoPoint(45.8160, 4.8190), GeoPoint(45.8126, 4.7981),
)
