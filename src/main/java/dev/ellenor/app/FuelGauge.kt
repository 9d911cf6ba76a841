package dev.ellenor.app

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Jauge carburant estimée : carburant = réservoir - distance / conso, recalée au plein.
 * L'autonomie remontée par la moto prime tant qu'elle est récente.
 */
class FuelGauge(
    var tankLiters: Double = 17.0,
    var litersPer100: Double = 3.8,
    var kmSinceFill: Double = 0.0,
    var filledAt: Long = 0L,
    /** Litres réels mis au plein (0 = inconnu, tank complet supposé). */
    var litersAtFill: Double = 0.0
) {
    private var last: Fix? = null
    var warned = false
    var reserveWarned = false

    /** Distance max réservoir plein, selon ta conso. */
    val fullRangeKm get() = tankLiters * 100.0 / litersPer100

    /** Autonomie restante estimée (plein calé sur les litres réels si connus). */
    private val estimatedKm: Double
        get() {
            // With 10 L put in at 3.8 L/100, the start is about 263 km. With liters unknown, a 17
            // L tank gives about 447 km.
            val start = if (litersAtFill > 0) litersAtFill * 100.0 / litersPer100 else fullRangeKm
            return (start - kmSinceFill).coerceAtLeast(0.0)
        }

    /** Autonomie restante : celle de la moto si reçue il y a moins de 2 min, sinon l'estimation. */
    val rangeKm: Double
        get() {
            val km = bikeRangeKm
            // The bike's value wins only for 120 000 ms after bikeRangeAt, so bikeRangeAt must be
            // updated together with bikeRangeKm.
            if (km != null && System.currentTimeMillis() - bikeRangeAt < 120_000) return km
            return estimatedKm
        }

    /** Autonomie remontée par le tableau de bord moto — plus précise que l'estimation. */
    var bikeRangeKm: Double? = null
    var bikeRangeAt = 0L

    fun add(fix: Fix): Alert? {
        val prev = last
        // The first fix only sets the baseline and adds no distance.
        if (prev == null) { last = fix; return null }
        // Fix en double (même horodatage que le précédent) → on n'avance pas le compteur.
        if (fix.timeMillis == prev.timeMillis) return null
        // The baseline moves even when the segment is then rejected, so after a gap or jump
        // counting resumes from this fix.
        last = fix
        val dtMs = fix.timeMillis - prev.timeMillis
        val meters = Geo.distance(prev.point, fix.point)
        // Trou GPS/téléphone bloqué : rattraper exigerait de supposer une route faite.
        // On repart du point suivant plutôt que d'avancer la jauge à vide.
        if (dtMs <= 0 || dtMs > GAP_MAX_MS || meters > JUMP_MAX_M) return null
        // Slow fixes still move the baseline, so position jitter while stopped is never summed
        // into kmSinceFill.
        if (fix.speed < 2f) return null
        kmSinceFill += meters / 1000.0
        // Reserve is tested first and also sets warned, so LOW never follows RESERVE. If range
        // drops from above 60 km to under 30 km in one step, only RESERVE fires.
        if (!reserveWarned && rangeKm <= RESERVE_KM) { reserveWarned = true; warned = true; return Alert.RESERVE }
        if (!warned && rangeKm <= WARN_KM) { warned = true; return Alert.LOW }
        return null
    }

    fun filled(now: Long = System.currentTimeMillis(), liters: Double = 0.0) {
        kmSinceFill = 0.0; filledAt = now; litersAtFill = liters; warned = false; reserveWarned = false
    }

    enum class Alert { LOW, RESERVE }

    fun toJson() = JSONObject().put("tank", tankLiters).put("cons", litersPer100)
        .put("km", kmSinceFill).put("at", filledAt).put("liters", litersAtFill)
        .put("warned", warned).put("reserve", reserveWarned)

    fun restore(o: JSONObject) {
        tankLiters = o.optDouble("tank", tankLiters)
        litersPer100 = o.optDouble("cons", litersPer100)
        // Missing trip fields reset to zero, while missing tank and consumption keep their current
        // values.
        kmSinceFill = o.optDouble("km", 0.0)
        filledAt = o.optLong("at", 0L)
        litersAtFill = o.optDouble("liters", 0.0)
        warned = o.optBoolean("warned", false)
        reserveWarned = o.optBoolean("reserve", false)
    }

    companion object {
        /** Autonomie sous laquelle on prévient une première fois. */
        const val WARN_KM = 60.0
        /** Autonomie de réserve : seconde alerte. */
        const val RESERVE_KM = 30.0
        /** Écart GPS au-delà duquel on cale sans avancer le compteur. */
        private const val GAP_MAX_MS = 60_000L
        private const val JUMP_MAX_M = 2_000f

        fun save(ctx: Context, f: FuelGauge) {
            // Values are stored as Float, so the doubles lose precision across save/load.
            ctx.getSharedPreferences("ellenor_fuel", Context.MODE_PRIVATE).edit()
                .putFloat("tank", f.tankLiters.toFloat())
                .putFloat("cons", f.litersPer100.toFloat())
                .putFloat("km", f.kmSinceFill.toFloat())
                .putLong("at", f.filledAt)
                .putFloat("liters", f.litersAtFill.toFloat())
                .putBoolean("warned", f.warned)
                .putBoolean("reserve", f.reserveWarned)
                .apply()
        }

        fun load(ctx: Context): FuelGauge {
            val p = ctx.getSharedPreferences("ellenor_fuel", Context.MODE_PRIVATE)
            return FuelGauge(
                p.getFloat("tank", 17f).toDouble(), p.getFloat("cons", 3.8f).toDouble(),
                p.getFloat("km", 0f).toDouble(), p.getLong("at", 0L),
                p.getFloat("liters", 0f).toDouble()
            ).also { it.warned = p.getBoolean("warned", false); it.reserveWarned = p.getBoolean("reserve", false) }
        }

        @Throws(IOException::class, JSONException::class)
        fun stationsNear(p: GeoPoint): List<Place> {
            // Élargit le cadre si rien dans la première box (carburant rare = gros cadre vide).
            for (scale in listOf(0.12, 0.3)) { // ~13 km puis ~33 km de rayon
            // viewbox = gauche,haut,droite,bas — bounded recherche strictement dans la box.
            val vb = "%.4f,%.4f,%.4f,%.4f".format(
                Locale.ROOT, p.lon - scale * 1.4, p.lat + scale,
                p.lon + scale * 1.4, p.lat - scale
            )
            val url = "https://nominatim.openstreetmap.org/search?amenity=fuel&format=jsonv2&addressdetails=1&limit=40&accept-language=${I18n.lang}&bounded=1&viewbox=$vb"
            val c = URL(url).openConnection() as HttpURLConnection
            c.setRequestProperty("User-Agent", "SampleApp/0.1 (+https://app.example)")
            c.connectTimeout = 8000; c.readTimeout = 12000
            // The connection is closed even if reading throws. An IOException from the first box
            // aborts the search without trying the wider box.
            val body = try { c.inputStream.bufferedReader().readText() } finally { c.disconnect() }
            val arr = JSONArray(body)
            // Libellé = enseigne + commune, dédupliqué ; commune absente si aucun
            // des champs village/town/city/municipality n'est rempli.
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val addr = o.optJSONObject("address")
                val town = if (addr == null) null else listOf("village", "town", "city", "municipality")
                    .firstNotNullOfOrNull { k -> addr.optString(k).takeIf(String::isNotEmpty) }
                // If name is empty and display_name is missing, getString throws JSONException.
                val brand = o.optString("name").ifEmpty { o.getString("display_name").substringBefore(",") }
                val label = listOfNotNull(brand.ifEmpty { null }, town)
                    .distinct().joinToString(", ")
                Place(label.ifEmpty { tr("Station-service") },
                    GeoPoint(o.getString("lat").toDouble(), o.getString("lon").toDouble()))
            }.sortedBy { Geo.distance(p, it.point) }.takeIf(List<Place>::isNotEmpty)?.let { return it }
            }
            return emptyList()
        }
    }
}
