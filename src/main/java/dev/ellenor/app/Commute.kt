package dev.ellenor.app

/** Choix de la destination entre deux points, selon celui dont on est proche. */
object Commute {

    /** Distance en mètres sous laquelle on est considéré près d'un point. */
    const val NEAR_M = 1_500.0

    /** 1 si on est près de [home] et plus près que de [office], 0 dans le cas inverse, null sinon. */
    fun destination(here: GeoPoint, home: GeoPoint, office: GeoPoint): Int? {
        val dHome = Geo.distance(here, home)
        val dOffice = Geo.distance(here, office)
        return when {
            // Comparisons are strict, so equal distances give null. Home at 400 m and office at 1
            // 200 m give 1.
            dHome <= NEAR_M && dHome < dOffice -> 1
            dOffice <= NEAR_M && dOffice < dHome -> 0
            else -> null
        }
    }
}
