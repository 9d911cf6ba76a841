/*
 * Holds optional rescue details as short strings and turns them into compact JSON under short
 * keys, then into an unpadded base64url fragment; fromJson reads the same keys back.
 */
package dev.ellenor.app

import android.util.Base64
import org.json.JSONObject

/** Identité secours, champs courts facultatifs. */
data class RescueProfile(
    val birthYear: String = "",
    val blood: String = "",
    val allergies: String = "",
    val treatments: String = "",
    val conditions: String = "",
    val bike: String = "",
    val outfit: String = "",
    val other: String = "",
) {
    /**
     * Whitespace-only fields count as empty.
     */
    fun isEmpty() = listOf(birthYear, blood, allergies, treatments,
        conditions, bike, outfit, other).all { it.isBlank() }

    fun toJson() = JSONObject().apply {
        // Blank fields are left out; the others are trimmed, then cut to MAX characters, so a
        // 130-character value keeps its first 120.
        fields().forEach { (key, value) ->
            if (value.isNotBlank()) put(key, value.trim().take(MAX))
        }
    }

    /** Clés courtes du JSON, associées à chaque champ. */
    fun fields() = listOf(
        "y" to birthYear, "g" to blood, "al" to allergies, "tr" to treatments,
        "sa" to conditions, "mo" to bike, "te" to outfit, "au" to other,
    )

    /** JSON encodé en base64url, sans remplissage ni retour à la ligne. */
    fun fragment(): String = Base64.encodeToString(
        toJson().toString().toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )

    companion object {
        const val MAX = 120

        // A missing key reads as an empty string through optString, so fields left out by toJson
        // come back blank.
        fun fromJson(o: JSONObject) = RescueProfile(
            birthYear = o.optString("y"),
            blood = o.optString("g"),
            allergies = o.optString("al"),
            treatments = o.optString("tr"),
            conditions = o.optString("sa"),
            bike = o.optString("mo"),
            outfit = o.optString("te"),
            other = o.optString("au"),
        )
    }
}
