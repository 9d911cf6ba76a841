package dev.ellenor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Le garage : les motos, la moto courante et les trajets par moto,
 *  persistés en JSON dans les préférences. */
class Garage(
    val bikes: MutableList<Bike> = ArrayList(),
    var currentId: String = "",
    var bilanFrom: Long = 0,
    // Jauge de carburant enregistrée (FuelGauge.toJson).
    var fuelSnap: JSONObject? = null,
    var linkedBike: String? = null,
    // Trajets (début, fin, id de moto).
    val trips: MutableList<BikeTrip> = ArrayList(),
) {
    /**
     * Throws if currentId matches no bike; load only returns a garage where byId(currentId) is
     * non-null.
     */
    val current: Bike get() = bikes.first { it.id == currentId }

    /** Moto par id — null si inconnu. */
    fun byId(id: String?): Bike? = bikes.firstOrNull { it.id == id }

    fun add(name: String, manual: Boolean, link: BikeLink?): Bike {
        // New id is the highest numeric suffix after "b" plus one; ids not of that form are
        // ignored. For example b1 and b3 give b4, and an empty list gives b1.
        val n = (bikes.mapNotNull { it.id.removePrefix("b").toIntOrNull() }.maxOrNull() ?: 0) + 1
        val b = Bike("b$n", name, manual, link = link)
        bikes.add(b)
        return b
    }

    /** Dash appairé : il va à la moto courante, à une autre moto qui porte
     *  déjà cet écran, ou à une nouvelle moto. */
    fun onPaired(link: BikeLink, name: String): Paired {
        // An empty link changes nothing but is still reported as Same.
        if (link.empty) return Paired.Same
        val cur = current
        val old = cur.link
        // If the current bike already has a link, it keeps this screen only when it is the same
        // screen. If it has no link, it takes the new one unless it is manual. A manual bike with
        // no link falls through.
        if (old != null && !old.empty) {
            if (old.sameScreen(link)) {
                cur.link = link
                return Paired.Same
            }
        } else if (!cur.manual) {
            cur.link = link
            return Paired.Same
        }
        // Otherwise the first other bike with the same screen gets the refreshed link. If there is
        // none, a new non-manual bike is created.
        val other = bikes.firstOrNull { it !== cur && it.link?.sameScreen(link) == true }
        if (other != null) {
            other.link = link
            return Paired.Other(other)
        }
        return Paired.Created(add(name, false, link))
    }

    /** Trajets qui chevauchent l'intervalle [from, to]. */
    fun tripsOf(from: Long, to: Long): List<BikeTrip> =
        trips.filter { it.to >= from && it.from <= to }

    fun toJson(): JSONObject = JSONObject()
        .put("bikes", JSONArray(bikes.map { it.toJson() }))
        .put("current", currentId)
        .put("bilanFrom", bilanFrom)
        .put("fuelSnap", fuelSnap)
        .put("linked", linkedBike)
        .put("trips", JSONArray(trips.map { JSONArray().put(it.from).put(it.to).put(it.bike) }))

    sealed interface Paired {
        data class Created(val bike: Bike) : Paired
        data class Other(val bike: Bike) : Paired
        data object Same : Paired
    }

    companion object {
        /** Seuil d'entretien de la chaîne (km). */
        const val CHAIN_KM = 800.0

        /** Seuil d'entretien de la chaîne sous la pluie (km). */
        const val CHAIN_RAIN_KM = 300.0

        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): Garage {
            val bikes = o.optJSONArray("bikes")?.let { a ->
                (0 until a.length()).map { Bike.fromJson(a.getJSONObject(it)) }
            }.orEmpty().toMutableList()
            val current = o.optString("current")
            val bilanFrom = o.optLong("bilanFrom")
            val fuelSnap = o.optJSONObject("fuelSnap")
            // A null linkedBike is not stored by toJson, so optString returns "", which maps back
            // to null.
            val linked = o.optString("linked").ifEmpty { null }
            val trips = o.optJSONArray("trips")?.let { a ->
                (0 until a.length()).map {
                    val t = a.getJSONArray(it)
                    // Each trip is stored as [from, to, bikeId]. A malformed entry throws
                    // JSONException, and load then rebuilds the whole garage.
                    BikeTrip(t.getLong(0), t.getLong(1), t.getString(2))
                }
            }.orEmpty().toMutableList()
            return Garage(bikes, current, bilanFrom, fuelSnap, linked, trips)
        }

        private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ellenor_garage", Context.MODE_PRIVATE)

        fun load(ctx: Context, settings: Settings, fuel: FuelGauge, now: Long = System.currentTimeMillis()): Garage {
            val s = prefs(ctx).getString("data", null)
            // Unparsable data, no bikes, or a current id with no bike all discard the stored
            // garage. A fresh one is built and overwrites it.
            if (s != null) runCatching { fromJson(JSONObject(s)) }.getOrNull()?.takeIf {
                it.bikes.isNotEmpty() && it.byId(it.currentId) != null
            }?.let { return it }

            // Premier lancement : une moto créée depuis le link des réglages.
            val link = BikeLink.of(settings).takeIf { it.brand != DashBrand.NONE }
            val prenom = settings.bikeForReports.take(2).filter { it.isNotBlank() }.joinToString(" ")
            val fresh = Garage()
            val cur = fresh.add(prenom.ifEmpty { tr("Ma moto") }, false, link)
            fresh.currentId = cur.id
            fresh.bilanFrom = now
            fresh.fuelSnap = fuel.toJson()
            save(ctx, fresh)
            return fresh
        }

        fun save(ctx: Context, g: Garage) {
            // apply() writes asynchronously, so a crash right after may lose this save.
            prefs(ctx).edit().putString("data", g.toJson().toString()).apply()
        }

        /** Entretien de la chaîne dû après [km] parcourus (seuil réduit sous la pluie). */
        fun chainDue(km: Double, rain: Boolean): Boolean =
            km >= CHAIN_KM || (rain && km >= CHAIN_RAIN_KM)
    }
}
