/*
 * Stores a note pinned to a GeoPoint and converts it to and from a JSONObject. fromJson reads the
 * keys that toJson writes, so a tip round-trips, except that an empty fromCode or place comes back
 * as null.
 */
package dev.ellenor.app

import org.json.JSONException
import org.json.JSONObject

data class Tip(
    val id: String, val fromCode: String?, val fromName: String,
    val point: GeoPoint, val place: String?, val text: String,
    val at: Long, val hasPhoto: Boolean, val mine: Boolean,
    val kind: TipKind? = null
) {
    val personal: Boolean get() = id.startsWith("p") // personal tips have ids prefixed with "p"
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("fromCode", fromCode).put("fromName", fromName)
        .put("lat", point.lat).put("lon", point.lon).put("place", place)
        .put("text", text).put("at", at).put("hasPhoto", hasPhoto)
        .put("mine", mine).put("kind", kind?.id)
    companion object {
        // A missing id, lat, lon, text or at makes the get calls throw JSONException. Other absent
        // fields fall back to an empty string, false, or TipKind.of("").
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = Tip(
            o.getString("id"), o.optString("fromCode").takeIf { it.isNotEmpty() },
            o.optString("fromName"), GeoPoint(o.getDouble("lat"), o.getDouble("lon")),
            o.optString("place").takeIf { it.isNotEmpty() }, o.getString("text"),
            o.getLong("at"), o.optBoolean("hasPhoto"), o.optBoolean("mine"),
            TipKind.of(o.optString("kind"))
        )
    }
}
