package dev.ellenor.app

/**
 * Détection de fin de sortie depuis le carnet personnel : tout est déjà sur le téléphone.
 * On lit le carnet depuis l'arrêt publié, on détecte l'arrêt, puis le widget pluie est
 * échantillonné sur la trace réelle.
 */
object RideEnd {
    /** Durée sans bouger qui fonde « la moto ne bouge plus ». */
    const val STOP_MS = 30 * 60_000L

    /** Distance minimale, en mètres, pour qu'une sortie compte. */
    const val MIN_M = 1_000.0

    class Trip(
        val from: Long,
        val to: Long,
        val meters: Double,
        val movingMs: Long,
        val points: List<Carnet.Point>,
    )

    /**
     * Les points du carnet postérieurs à [after], avec distance et temps en mouvement.
     * Null si aucun point, ou moins de [MIN_M] mètres depuis l'arrêt publié.
     */
    fun pending(carnet: Carnet, after: Long): Trip? {
        val points = mutableListOf<Carnet.Point>()
        var meters = 0.0
        var moving = 0L
        for (d in carnet.days) {
            // Assumes a day's points are in time order. A day whose last point is at or before the
            // published stop has nothing new, and an empty day falls back to 0, so it is skipped
            // too.
            if ((d.points.lastOrNull()?.t ?: 0L) <= after) continue
            // The window starts at after + 1 so the published stop point is not counted again, as
            // with the t > after filter below. Long.MAX_VALUE leaves the end open.
            val stats = carnet.stats(d, after + 1, Long.MAX_VALUE)
            meters += stats.meters
            moving += stats.movingMs
            points += d.points.filter { it.t > after }
        }
        if (points.isEmpty() || meters < MIN_M) return null
        /**
         * The start and end times follow day order, so the trip spans the first to the last new
         * point.
         */
        return Trip(points.first().t, points.last().t, meters, moving, points)
    }

    /**
     * La coupure depuis la fin de la trace justifie-t-elle qu'on considère qu'on est rentré ?
     * [arrived] (« VOUS ÊTES ARRIVÉ », confirmé ou non) clôt tout de suite.
     */
    fun due(t: Trip, now: Long, arrived: Boolean): Boolean =
        arrived || now - t.to >= STOP_MS

    /**
     * Distance parcourue depuis [since], en km ; un saut de plus d'une minute entre deux
     * points ne compte pas.
     */
    fun kmAfter(t: Trip, since: Long): Double =
        t.points.filter { it.t >= since }.zipWithNext().sumOf { (a, b) ->
            if (b.t - a.t <= 60_000) Geo.distance(a.geo, b.geo) else 0.0
        } / 1000.0

    /**
     * Points du widget pluie : le départ, un point à chaque pas et le dernier point, 20 au
     * plus. Le pas s'adapte à la longueur de la trace, jamais moins de 10 km.
     */
    fun rainSamples(t: Trip): List<Weather.Sample> {
        val samples = mutableListOf<Weather.Sample>()
        // Dividing by 19 gives the start plus 19 steps, which is 20 samples. A 300 km trace steps
        // every 15.8 km. A 100 km trace would step every 5.3 km, so it is floored to 10 km.
        val step = maxOf(10_000.0, t.meters / 19)
        var travelled = 0.0
        var next = 0.0
        t.points.forEachIndexed { i, p ->
            if (i > 0) travelled += Geo.distance(t.points[i - 1].geo, p.geo)
            // Le départ, puis un point à chaque pas, et toujours le dernier.
            if (travelled >= next || i == t.points.lastIndex) {
                samples += Weather.Sample(travelled, p.geo, p.t)
                // The next sample is measured from where this one was taken, not from a fixed
                // grid.
                next = travelled + step
            }
        }
        // If more than 20 samples arise, the ones past the 20th are dropped, including the last
        // point.
        return samples.take(20)
    }

    /** Vrai si un point au moins annonce une pluie de 0.3 ou plus. */
    fun rained(points: List<Weather.At?>): Boolean =
        points.any { (it?.rain ?: 0.0) >= 0.3 }
}
