package dev.ellenor.app

import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.cos

/**
 * The offline place catalogue, read from a columnar gzipped TSV.
 * Columnar = flat coordinate arrays sorted by latitude, so a distance
 * query binary-searches the band and scans only the rows inside it.
 */
class SiteCatalog(
    private val lat: FloatArray,
    private val lon: FloatArray,
    private val kind: CharArray,
    private val score: IntArray,
    private val names: Array<String>,
) {
    val size get() = lat.size

    /**
     * Spots near [p], best first: highest score, nearest, and
     * balanced across categories (≤[perKind] per kind).
     */
    fun best(p: GeoPoint, radiusM: Double, perKind: Int): List<Place> {
        // One degree of latitude is about 111,320 m, so 1000 m is about 0.00898°.
        val dLat = radiusM / 111_320.0
        // Longitude degrees shrink by cos(lat), so at 60° the band doubles.
        val dLon = dLat / cos(Math.toRadians(p.lat))
        // binary search the latitude band
        var lo = 0; var hi = lat.size
        val minLat = p.lat - dLat
        // Lower bound: this finds the first row with lat >= minLat. It relies on lat being
        // ascending, which read() guarantees.
        while (lo < hi) { val m = (lo + hi) / 2; if (lat[m] < minLat) lo = m + 1 else hi = m }
        val inside = ArrayList<Pair<Int, Double>>() // row, distance
        var i = lo
        while (i < lat.size && lat[i] <= p.lat + dLat) {
            // A cheap box test comes before the exact distance check.
            if (abs(lon[i] - p.lon) <= dLon) {
                val d = Geo.distance(p, GeoPoint(lat[i].toDouble(), lon[i].toDouble()))
                if (d <= radiusM) inside.add(i to d)
            }
            i++
        }
        // highest score first, nearest next, balanced across categories
        inside.sortWith(compareBy({ -score[it.first] }, { it.second }))
        val byKind = inside.groupBy { kind[it.first] }
        val picked = ArrayList<Pair<Int, Double>>()
        // Output is grouped kind by kind, in the order each kind's best row appears. Within a
        // kind, rows go by score, then distance.
        for ((_, rows) in byKind) picked += rows.take(perKind)
        return picked.map { (idx, _) ->
            Place(names[idx], GeoPoint(lat[idx].toDouble(), lon[idx].toDouble()))
        }
    }

    companion object {
        fun read(gz: InputStream): SiteCatalog {
            // The whole file is read into memory. Short rows are dropped, and a non-numeric lat or
            // lon throws NumberFormatException.
            val rows = GZIPInputStream(gz).bufferedReader().readLines()
                .map { it.split('\t') }
                .filter { it.size >= 5 }
                .sortedBy { it[0].toFloat() } // arrays sorted by lat
            return SiteCatalog(
                lat = FloatArray(rows.size) { rows[it][0].toFloat() },
                lon = FloatArray(rows.size) { rows[it][1].toFloat() },
                kind = CharArray(rows.size) { rows[it][2].firstOrNull() ?: '?' },
                score = IntArray(rows.size) { rows[it][3].toIntOrNull() ?: 0 },
                names = Array(rows.size) { rows[it][4] },
            )
        }
    }
}
