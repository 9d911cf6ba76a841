package dev.ellenor.app

import org.json.JSONObject

/**
 * Ce qui décrit un même écran moto. Sert à reconnaître l'écran que l'on a déjà appairé,
 * par un des moyens, pour ne pas en faire un second.
 */
data class BikeLink(
    val brand: DashBrand,
    val module: String = "",
    val ssid: String = "",
    val password: String = "",
    val wpa3: Boolean = true,
    val bluetooth: String = "",
    /** Le Tripper est natif, il n'y a pas de cockpit séparé. */
    val builtIn: Boolean = false,
    val round: Boolean = false,
    val safeZone: Int = 0
) {
    /**
     * Because && binds tighter than ||, a BMW or NONE brand is always empty, whatever its fields.
     * Other brands are empty only when both ssid and bluetooth are blank.
     */
    val empty get() = brand == DashBrand.NONE || brand == DashBrand.BMW || ssid.isBlank() && bluetooth.isBlank()

    /** Même écran que tel autre, le mot de passe étant alors sans importance. */
    fun sameScreen(o: BikeLink): Boolean {
        // A blank value on either side matches anything, so a link known by one means only is not
        // told apart from one known by both.
        fun same(a: String, b: String) = a == b || a.isBlank() || b.isBlank()
        // At least one non-blank ssid or bluetooth must be equal on both sides, so two links with
        // both blank never match. Password and the display flags are ignored.
        return brand == o.brand && module == o.module &&
            same(ssid, o.ssid) && same(bluetooth, o.bluetooth) &&
            (ssid.isNotBlank() && ssid == o.ssid || bluetooth.isNotBlank() && bluetooth == o.bluetooth)
    }

    fun toJson(): JSONObject =
        JSONObject().put("brand", brand.name).put("module", module).put("ssid", ssid)
            .put("password", password).put("wpa3", wpa3).put("bt", bluetooth)
            .put("builtIn", builtIn).put("round", round).put("safe", safeZone)

    /** Les réglages qui gardent la trace de ce même écran. */
    fun applyTo(s: Settings) {
        s.screenModule = module
        s.brand = brand
        s.ssid = ssid
        s.password = password
        s.wpa3 = wpa3
        s.moduleBluetooth = bluetooth
        s.tripperBuiltIn = builtIn
        s.roundDash = round
        s.safeZone = safeZone
    }

    companion object {
        fun of(s: Settings) = BikeLink(
            s.brand, s.screenModule, s.ssid, s.password, s.wpa3,
            s.moduleBluetooth, s.tripperBuiltIn, s.roundDash, s.safeZone
        )

        /**
         * A missing or unknown brand falls back to NONE, which makes the link empty. The wpa3
         * default of true matches the constructor's.
         */
        fun fromJson(o: JSONObject) = BikeLink(
            brand = DashBrand.entries.find { it.name == o.optString("brand") } ?: DashBrand.NONE,
            module = o.optString("module"),
            ssid = o.optString("ssid"),
            password = o.optString("password"),
            wpa3 = o.optBoolean("wpa3", true),
            bluetooth = o.optString("bt"),
            builtIn = o.optBoolean("builtIn"),
            round = o.optBoolean("round"),
            safeZone = o.optInt("safe")
        )
    }
}
