package dev.ellenor.app

import java.io.InputStream
import java.text.Normalizer
import java.util.Locale
import java.util.zip.GZIPInputStream

/** Recherche hors-ligne de lieux (communes, cols, sites) sur une clé normalisée,
 *  classement par pertinence, puis distance, puis rang. */
class OfflinePlaces(private val entries: List<Entry>) {

    class Entry(val label: String, val key: String, val point: GeoPoint, val rank: Int)

    companion object {
        fun norm(t: String): String =
            Normalizer.normalize(t, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
                .lowercase(Locale.ROOT).replace("[^a-z0-9]".toRegex(), " ").replace(" +".toRegex(), " ").trim()

        private fun rows(gz: InputStream, n: Int): List<List<String>> =
            GZIPInputStream(gz).bufferedReader().useLines { seq ->
                seq.map { it.split('\t') }.filter { it.size >= n }.toList()
            }

        /** @param communes colonnes : lat lon code rang nom
         *  @param cols colonnes : lat lon valeur nom
         *  @param sites colonnes : lat lon - rang nom */
        fun read(communes: InputStream?, cols: InputStream?, sites: InputStream?): OfflinePlaces {
            val out = ArrayList<Entry>(60_000)
            if (communes != null) for (c in rows(communes, 5))
                out.add(Entry("${c[4]} (${c[2]})", norm(c[4]), GeoPoint(c[0].toDouble(), c[1].toDouble()), c[3].toIntOrNull() ?: 0))
            if (cols != null) for (c in rows(cols, 4)) {   // la 3e colonne sert à la fois au libellé et au rang
                val cp = c[2].toIntOrNull()
                out.add(Entry("${c[3]}${cp?.let { " ($it m)" } ?: ""}", norm(c[3]), GeoPoint(c[0].toDouble(), c[1].toDouble()), cp ?: 0))
            }
            if (sites != null) for (c in rows(sites, 5))
                out.add(Entry(c[4], norm(c[4]), GeoPoint(c[0].toDouble(), c[1].toDouble()), c[3].toIntOrNull() ?: 0))
            return OfflinePlaces(out)
        }
    }

    fun search(query: String, near: GeoPoint?): List<Place> {
        val q = norm(query)
        if (q.length < 2) return emptyList()
        // 0 : clé exacte, 1 : préfixe, 2 : début d'un mot, sinon écarté
        return entries
            .map { it to when { it.key == q -> 0; it.key.startsWith(q) -> 1; it.key.contains(" $q") -> 2; else -> -1 } }
            .filter { it.second >= 0 }
            .sortedWith(compareBy({ it.second }, { if (near != null) (Geo.distance(near, it.first.point) / 100_000.0).toInt() else 0 }, { -it.first.rank }))
            .take(6).map { Place(it.first.label, it.first.point) }
    }
}
