package dev.ellenor.app

import org.json.JSONObject

/** Transmission : à chaîne (à graisser), sans chaîne, ou pas encore dit. */
enum class Drive { CHAIN, NONE, UNKNOWN }

/** Une moto du garage : son écran, sa chaîne, sa jauge de carburant enregistrée. */
class Bike(
    val id: String,
    var name: String,
    val manual: Boolean,
    var link: BikeLink? = null,
    var drive: Drive = Drive.UNKNOWN,
    var chainKm: Double = 0.0,
    var chainRain: Boolean = false,
    // Jauge enregistrée (FuelGauge.toJson) quand une autre moto roule.
    var fuel: JSONObject? = null,
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("manual", manual)
        .put("link", link?.toJson()).put("drive", drive.name).put("chainKm", chainKm)
        .put("chainRain", chainRain).put("fuel", fuel)

    companion object {
        fun fromJson(o: JSONObject) = Bike(
            id = o.getString("id"),
            name = o.optString("name"),
            manual = o.optBoolean("manual"),
            link = o.optJSONObject("link")?.let { BikeLink.fromJson(it) },
            drive = Drive.entries.find { it.name == o.optString("drive") } ?: Drive.UNKNOWN,
            chainKm = o.optDouble("chainKm", 0.0),
            chainRain = o.optBoolean("chainRain"),
            fuel = o.optJSONObject("fuel"),
        )
    }
}
