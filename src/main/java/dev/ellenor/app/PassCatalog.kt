package dev.ellenor.app

import java.io.InputStream
import java.util.zip.GZIPInputStream

/** Catalogue des cols embarqué hors-ligne.
 *  Format : `lat  lon  altitude_ou_vide  nom`, 1 col par ligne ; tableaux triés par latitude. */
class PassCatalog(
    private val lat: FloatArray,
    private val lon: FloatArray,
    private val ele: IntArray,     // Int.MIN_VALUE si l'altitude n'est pas connue
    private val names: Array<String>
) {
    val size: Int get() = lat.size

    /** Cols dans la boîte englobante (s/w/n/e) : recherche binaire sur la latitude,
     *  puis balayage jusqu'à lat > n. */
    fun inBox(s: Double, w: Double, n: Double, e: Double): List<TripEnricher.Pass> {
        // premier indice où lat >= s
        var r = 0; var h = lat.size
        while (r < h) { val m = (r + h) / 2; if (lat[m] < s) r = m + 1 else h = m }
        val out = ArrayList<TripEnricher.Pass>()
        while (r < lat.size && lat[r] <= n) {
            val lo = lon[r].toDouble()
            if (lo in w..e) out.add(TripEnricher.Pass(names[r], ele[r].takeIf { it != Int.MIN_VALUE }, GeoPoint(lat[r].toDouble(), lon[r].toDouble())))
            r++
        }
        return out
    }

    companion object {
        fun read(gz: InputStream): PassCatalog {
            val rows = GZIPInputStream(gz).bufferedReader().useLines { seq ->
                seq.mapNotNull { line ->
                    val c = line.split('\t')
                    if (c.size < 4) null else Triple(c[0].toFloat() to c[1].toFloat(), c[2].toIntOrNull() ?: Int.MIN_VALUE, c[3])
                }.toList()
            }.sortedBy { it.first.first }
            val n = rows.size
            return PassCatalog(
                FloatArray(n) { rows[it].first.first },
                FloatArray(n) { rows[it].first.second },
                IntArray(n) { rows[it].second },
                Array(n) { rows[it].third })
        }
    }
}
