package dev.ellenor.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Derniers points retenus, stockés sur l'appareil. Les 5 plus récents,
 *  distants de 150 m ou plus les uns des autres. */
class Recents(context: Context) {
    private val prefs =
        context.getSharedPreferences("ellenor_recents", Context.MODE_PRIVATE)

    /** Toutes les adresses, lues à chaque appel. */
    val all: List<Place> @JvmName("all") get() = getAll()

    /**
     * Unreadable or malformed stored JSON gives an empty list instead of throwing.
     */
    fun getAll(): List<Place> = runCatching {
        val a = JSONArray(prefs.getString("places", "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Place(o.getString("name"), GeoPoint(o.getDouble("lat"), o.getDouble("lon")))
        }
    }.getOrDefault(emptyList())

    private fun setAll(v: List<Place>) {
        prefs.edit().putString(
            "places",
            JSONArray(
                v.map { JSONObject().put("name", it.name).put("lat", it.point.lat).put("lon", it.point.lon) },
            ).toString(),
        ).apply()
    }

    /** Ajoute en tête, retire les points à moins de 150 m du nouveau ;
     *  garde les 5 plus récents. */
    fun add(place: Place) {
        // Filtering before prepending makes the new place replace any stored one within 150 m, so
        // the same spot never appears twice.
        val kept = getAll().filter { Geo.distance(it.point, place.point) >= 150.0 }
        // With five stored and none nearby, the oldest is dropped.
        setAll((listOf(place) + kept).take(MAX))
    }

    companion object {
        const val MAX = 5
    }
}
