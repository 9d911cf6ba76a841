package dev.ellenor.app

import android.content.Context
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class Favorites(context: Context) {

    /**
     * The whole list is one JSON array string under "places", and every change rewrites all of it.
     */
    private val p = context.getSharedPreferences("ellenor_favorites", Context.MODE_PRIVATE)

    /** Toutes les adresses, lues à chaque appel. */
    val all: List<Place> @JvmName("all") get() = getAll()

    fun getAll(): List<Place> {
        val arr = JSONArray(p.getString("places", "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Place(o.getString("name"), GeoPoint(o.getDouble("lat"), o.getDouble("lon")))
        }
    }

    private fun setAll(v: List<Place>) {
        p.edit().putString("places", JSONArray(v.map {
            JSONObject().put("name", it.name).put("lat", it.point.lat).put("lon", it.point.lon)
        }).toString()).apply()
    }

    /** The first favorite within 150 m of [pt], or null. */
    fun near(pt: GeoPoint): Place? = getAll().find { Geo.distance(it.point, pt) < 150 }

    /** Add, or update the name AND the position if the spot is already there. */
    fun add(place: Place) {
        // Every entry within 150 m is dropped, so the updated place moves to the end of the list.
        setAll(getAll().filterNot { Geo.distance(it.point, place.point) < 150 } + place)
    }

    fun remove(place: Place) = setAll(getAll().filter { it != place })

    fun rename(place: Place, name: String) =
        setAll(getAll().map { if (it == place) it.copy(name = name) else it })

    fun move(place: Place, delta: Int) {
        val l = getAll().toMutableList()
        val i = l.indexOf(place)
        // delta −1 moves the place up one slot. An unknown place or an out-of-range target does
        // nothing.
        if (i < 0 || i + delta !in l.indices) return
        l.removeAt(i)
        l.add(i + delta, place)
        setAll(l)
    }

    /** Search for the typed name. */
    fun matching(q: String): List<Place> {
        val k = q.fold()
        // A blank query matches nothing, not everything.
        if (k.isEmpty()) return emptyList()
        return getAll().filter { it.name.fold().contains(k) }
    }

    companion object {
        /** Matching without case OR accent: "Digne" finds "Digne-les-Bains". */
        fun String.fold() =
            Normalizer.normalize(trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    }
}
