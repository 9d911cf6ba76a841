package dev.ellenor.app

import android.content.Context
import dev.ellenor.app.link.ElleNor
import dev.ellenor.app.link.VideoStreamer
import org.json.JSONObject
import java.util.UUID

/**
 * Used when no server URL is stored, and in place of a stored LEGACY_SERVER.
 */
const val DEFAULT_SERVER = "https://app-server.example"
// Older server address: a stored value equal to it is read back as DEFAULT_SERVER.
const val LEGACY_SERVER = "https://legacy-server.example"

/**
 * Everything the app remembers between runs, in one SharedPreferences file.
 */
class Settings(context: Context) {
    /**
     * Every setting lives in this one private file. Renaming a key string makes its stored value
     * unreachable and brings back the default.
     */
    private val prefs = context.getSharedPreferences("ellenor", Context.MODE_PRIVATE)

    /** The dash Wi-Fi network name. */
    var ssid: String
        get() = prefs.getString("ssid", "") ?: ""
        set(v) = prefs.edit().putString("ssid", v).apply()

    /**
     * Used when no password is stored. Its eight characters meet the WPA passphrase minimum.
     */
    var password: String
        get() = prefs.getString("password", "12345678") ?: "12345678"
        set(v) = prefs.edit().putString("password", v).apply()

    var wpa3: Boolean
        get() = prefs.getBoolean("wpa3", true)
        set(v) = prefs.edit().putBoolean("wpa3", v).apply()

    /** The dash's address on its Wi-Fi, the broadcast address used when the interface gives none, the
     *  port it listens on, the phone's port it answers to and its video port; runs and tests point them
     *  at this machine. */
    var dashIp: String
        get() = prefs.getString("dashIp", ElleNor.DASH_IP) ?: ElleNor.DASH_IP
        set(v) = prefs.edit().putString("dashIp", v).apply()

    var dashBroadcast: String
        get() = prefs.getString("dashBroadcast", "192.168.1.255") ?: "192.168.1.255"
        set(v) = prefs.edit().putString("dashBroadcast", v).apply()

    var dashPort: Int
        get() = prefs.getInt("dashPort", ElleNor.SEND_PORT)
        set(v) = prefs.edit().putInt("dashPort", v).apply()

    var dashReplyPort: Int
        get() = prefs.getInt("dashReplyPort", ElleNor.RECEIVE_PORT)
        set(v) = prefs.edit().putInt("dashReplyPort", v).apply()

    var dashVideoPort: Int
        get() = prefs.getInt("dashVideoPort", VideoStreamer.PORT)
        set(v) = prefs.edit().putInt("dashVideoPort", v).apply()

    var autoConnect: Boolean
        get() = prefs.getBoolean("autoConnect", true)
        set(v) = prefs.edit().putBoolean("autoConnect", v).apply()

    /** The paired dash's brand; without a stored brand it falls back to the
     *  legacy noDash flag. */
    var brand: DashBrand
        get() {
            // An unknown stored brand name finds no entry and falls through to the noDash flag,
            // the same as when no brand is stored.
            val v = prefs.getString("brand", null)
                ?.let { name -> DashBrand.entries.find { it.name == name } }
                ?: if (prefs.getBoolean("noDash", false)) DashBrand.NONE else DashBrand.ROYAL_ENFIELD
            // A module brand needs a screen module; a stored screen module means a module setup.
            if (v == DashBrand.MODULE && screenModule.isEmpty()) return DashBrand.NONE
            // Setting brand never clears screenModule, so storing ROYAL_ENFIELD while a screen
            // module is saved still reads back as MODULE, and storing MODULE with no screen module
            // reads back as NONE.
            if (v == DashBrand.ROYAL_ENFIELD && screenModule.isNotEmpty()) return DashBrand.MODULE
            return v
        }
        set(v) = prefs.edit().putString("brand", v.name).apply()

    /** Legacy flag, now derived from the brand. */
    var noDash: Boolean
        get() = brand == DashBrand.NONE
        set(v) { brand = if (v) DashBrand.NONE else DashBrand.ROYAL_ENFIELD }

    /** Colour skin, stored by id. */
    var skin: Skin
        get() = Skins.byId(prefs.getString("skin", null))
        set(v) = prefs.edit().putString("skin", v.id).apply()

    /** No dash Wi-Fi set up and no module Bluetooth link. */
    val unpaired: Boolean
        get() = ssid.isBlank() && !(brand == DashBrand.MODULE && moduleBluetooth.isNotBlank())

    /** True for Royal Enfield and module dashes. */
    val reLink: Boolean
        get() = brand == DashBrand.ROYAL_ENFIELD || brand == DashBrand.MODULE

    /**
     * Derived from brand only and has no setter.
     */
    val bmwTft: Boolean
        get() = brand == DashBrand.BMW

    var joystickSeen: Boolean
        get() = prefs.getBoolean("joystickSeen", false)
        set(v) = prefs.edit().putBoolean("joystickSeen", v).apply()

    var wheelies: Int
        get() = prefs.getInt("wheelies", 0)
        set(v) = prefs.edit().putInt("wheelies", v).apply()

    var layoutNewsSeen: Boolean
        get() = prefs.getBoolean("layoutNewsSeen", false)
        set(v) = prefs.edit().putBoolean("layoutNewsSeen", v).apply()

    var tripperBuiltIn: Boolean
        get() = prefs.getBoolean("tripperBuiltIn", false)
        set(v) = prefs.edit().putBoolean("tripperBuiltIn", v).apply()

    var bikeCockpit: String
        get() = prefs.getString("bikeCockpit", "") ?: ""
        set(v) = prefs.edit().putString("bikeCockpit", v).apply()

    /** The module's Bluetooth address; empty = not paired. */
    var moduleBluetooth: String
        get() = prefs.getString("moduleBluetooth", "") ?: ""
        set(v) = prefs.edit().putString("moduleBluetooth", v).apply()

    /** The screen module; empty when no module is set up. */
    var screenModule: String
        get() = prefs.getString("screenModule", "") ?: ""
        set(v) = prefs.edit().putString("screenModule", v).apply()

    /** Always four tab-separated slots, padded with empty strings. */
    var bikeForReports: List<String>
        get() {
            val v = prefs.getString("bikeForReports", "") ?: ""
            // Padding before take(4) yields exactly four slots: "a\tb" becomes [a, b, "", ""] and
            // an empty string becomes four empties. Slots past the fourth are dropped, and a slot
            // value containing a tab shifts the later slots.
            return (v.split('\t') + List(4) { "" }).take(4)
        }
        set(v) = prefs.edit().putString("bikeForReports", v.joinToString("\t")).apply()

    var moduleDev: Boolean
        get() = prefs.getBoolean("moduleDev", false)
        set(v) = prefs.edit().putBoolean("moduleDev", v).apply()

    var accountToken: String
        get() = prefs.getString("accountToken", "") ?: ""
        set(v) = prefs.edit().putString("accountToken", v).apply()

    var accountEmail: String
        get() = prefs.getString("accountEmail", "") ?: ""
        set(v) = prefs.edit().putString("accountEmail", v).apply()

    var passportUrl: String
        get() = prefs.getString("passportUrl", "") ?: ""
        set(v) = prefs.edit().putString("passportUrl", v).apply()

    var devUnlocked: Boolean
        get() = prefs.getBoolean("devUnlocked", false)
        set(v) = prefs.edit().putBoolean("devUnlocked", v).apply()

    var showZones: Boolean
        get() = prefs.getBoolean("showZones", false)
        set(v) = prefs.edit().putBoolean("showZones", v).apply()

    /** Stored as a JSON object; unreadable data yields an empty map. */
    var shownTraces: Map<String, String>
        get() = runCatching {
            // A missing value parses as "{}". Malformed JSON or a failing getString makes the
            // whole map empty, not just one entry.
            val o = org.json.JSONObject(prefs.getString("shownTraces", null) ?: "{}")
            o.keys().asSequence().associateWith { o.getString(it) }
        }.getOrElse { emptyMap() }
        set(v) = prefs.edit().putString("shownTraces", org.json.JSONObject(v).toString()).apply()

    var simulate: Boolean
        get() = prefs.getBoolean("simulate", false)
        set(v) = prefs.edit().putBoolean("simulate", v).apply()

    var cockpitAuto: Boolean
        get() = prefs.getBoolean("cockpitAuto", true)
        set(v) = prefs.edit().putBoolean("cockpitAuto", v).apply()

    var lockDisabled: Boolean
        get() = prefs.getBoolean("lockDisabled", false)
        set(v) = prefs.edit().putBoolean("lockDisabled", v).apply()

    /** Voice level for one profile; defaults to ALL. */
    fun voice(profile: Profile): VoiceLevel =
        VoiceLevel.valueOf(prefs.getString("voice_${profile.name}", VoiceLevel.ALL.name) ?: "ALL")
    /**
     * The key includes the profile's enum name, so renaming a Profile entry loses its stored
     * level.
     */
    fun setVoice(profile: Profile, v: VoiceLevel) =
        prefs.edit().putString("voice_${profile.name}", v.name).apply()

    var dayKm: Boolean
        get() = prefs.getBoolean("dayKm", false)
        set(v) = prefs.edit().putBoolean("dayKm", v).apply()

    var returnByTrack: Boolean
        get() = prefs.getBoolean("returnByTrack", true)
        set(v) = prefs.edit().putBoolean("returnByTrack", v).apply()

    var navZoom: Float
        get() = prefs.getFloat("navZoom", 0f)
        set(v) = prefs.edit().putFloat("navZoom", v).apply()

    var navNorthUp: Boolean
        get() = prefs.getBoolean("navNorthUp", false)
        set(v) = prefs.edit().putBoolean("navNorthUp", v).apply()

    var mapTheme: Int
        get() = prefs.getInt("mapTheme", 0)
        set(v) = prefs.edit().putInt("mapTheme", v).apply()

    /** Trace picked for a contest code and day; null when none. */
    fun contestTrace(code: String, day: Int): String? =
        prefs.getString("ctTrace:$code:$day", null)
    /**
     * SharedPreferences treats putString with null as a removal, so passing null clears the pick
     * and contestTrace then returns null.
     */
    fun setContestTrace(code: String, day: Int, id: String?) =
        prefs.edit().putString("ctTrace:$code:$day", id).apply()

    /** Comma-separated ids for a contest code and day, empties dropped. */
    fun contestVariants(code: String, day: Int): List<String> =
        prefs.getString("ctVars:$code:$day", "")!!
            .split(',').filter { it.isNotEmpty() }
    /**
     * Duplicates are dropped on save and empty ids vanish on read. An id containing a comma reads
     * back as two ids, e.g. ["a,b", "c"] returns [a, b, c].
     */
    fun setContestVariants(code: String, day: Int, ids: List<String>) =
        prefs.edit().putString("ctVars:$code:$day", ids.distinct().joinToString(",")).apply()

    /** Hidden ids for a contest code and day, comma-separated. */
    fun contestHidden(code: String, day: Int): Set<String> =
        prefs.getString("ctHide:$code:$day", "")!!
            .split(',').filter { it.isNotEmpty() }.toSet()
    /**
     * The same comma rule as the variants applies: an id containing a comma is split on read.
     */
    fun setContestHidden(code: String, day: Int, ids: Set<String>) =
        prefs.edit().putString("ctHide:$code:$day", ids.joinToString(",")).apply()

    /** Setting the pace also marks it as tuned. */
    var pace: Int
        get() = prefs.getInt("pace", 100)
        set(v) = prefs.edit().putInt("pace", v).putBoolean("paceTuned", true).apply()

    /**
     * Only the pace setter writes this flag, so setting pace to its default of 100 still counts as
     * tuned.
     */
    val paceTuned: Boolean
        get() = prefs.getBoolean("paceTuned", false)

    /** Comma-separated dash cell keys. */
    var dashCells: String
        get() = prefs.getString("dashCells", "DAY,ALT") ?: "DAY,ALT"
        set(v) = prefs.edit().putString("dashCells", v).apply()

    /** Map base options; tt selects a separate set of keys and defaults. */
    fun baseRelief(tt: Boolean): Boolean =
        prefs.getBoolean(if (tt) "ttRelief" else "offroad", tt)
    /**
     * The tt and non-tt options use separate keys. The tt set defaults to on and to 25 for
     * satellite, while the other set defaults to off and 0.
     */
    fun baseContours(tt: Boolean): Boolean =
        prefs.getBoolean(if (tt) "ttContours" else "contours", tt)
    fun baseSatellite(tt: Boolean): Int =
        prefs.getInt(if (tt) "ttSatellite" else "satellite", if (tt) 25 else 0)
    fun setBaseRelief(tt: Boolean, v: Boolean) =
        prefs.edit().putBoolean(if (tt) "ttRelief" else "offroad", v).apply()
    fun setBaseContours(tt: Boolean, v: Boolean) =
        prefs.edit().putBoolean(if (tt) "ttContours" else "contours", v).apply()
    fun setBaseSatellite(tt: Boolean, v: Int) =
        prefs.edit().putInt(if (tt) "ttSatellite" else "satellite", v).apply()

    var screenOrientation: Int
        get() = prefs.getInt("screenOrientation", 0)
        set(v) = prefs.edit().putInt("screenOrientation", v).apply()

    var roundDash: Boolean
        get() = prefs.getBoolean("roundDash", false)
        set(v) = prefs.edit().putBoolean("roundDash", v).apply()

    var remotePan: Int
        get() = prefs.getInt("remotePan", 1)
        set(v) = prefs.edit().putInt("remotePan", v).apply()

    var safeZone: Int
        get() = prefs.getInt("safeZone", 0)
        set(v) = prefs.edit().putInt("safeZone", v).apply()

    var avoidTolls: Boolean
        get() = prefs.getBoolean("avoidTolls", false)
        set(v) = prefs.edit().putBoolean("avoidTolls", v).apply()

    /** Defaults to FAST, also when the stored value is unknown. */
    var routeProfile: RouteProfile
        get() = runCatching {
            // An unknown stored name makes valueOf throw, which yields FAST.
            RouteProfile.valueOf(prefs.getString("routeProfile", RouteProfile.FAST.name)!!)
        }.getOrDefault(RouteProfile.FAST)
        set(v) = prefs.edit().putString("routeProfile", v.name).apply()

    var riderName: String
        get() = prefs.getString("riderName", "") ?: ""
        set(v) = prefs.edit().putString("riderName", v).apply()

    /** Server base URL; saved trimmed and without trailing slashes. */
    var serverUrl: String
        get() {
            val stored = prefs.getString("serverUrl", DEFAULT_SERVER) ?: DEFAULT_SERVER
            // A stored legacy host is read back as the default one.
            return if (stored == LEGACY_SERVER) DEFAULT_SERVER else stored
        }
        set(v) = prefs.edit().putString("serverUrl", v.trim().trimEnd('/')).apply()

    /** Saved trimmed. */
    var adminKey: String
        get() = prefs.getString("adminKey", "") ?: ""
        set(v) = prefs.edit().putString("adminKey", v.trim()).apply()

    /** Contest alert distances, comma-separated; values outside 20..20000 are
     *  dropped. Default 1000 + 300. */
    var contestAlerts: List<Int>
        get() = (prefs.getString("contestAlerts", "1000,300") ?: "")
            .split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in 20..20000 }
        set(v) = prefs.edit().putString("contestAlerts",
            v.distinct().sortedDescending().joinToString(",")).apply()

    var contestNearLimit: Int
        get() = prefs.getInt("contestNearLimit", 80)
        set(v) = prefs.edit().putInt("contestNearLimit", v).apply()

    var contestFreeOrder: Boolean
        get() = prefs.getBoolean("contestFreeOrder", false)
        set(v) = prefs.edit().putBoolean("contestFreeOrder", v).apply()

    var contestSayValidated: Boolean
        get() = prefs.getBoolean("contestSayValidated", true)
        set(v) = prefs.edit().putBoolean("contestSayValidated", v).apply()

    var noticeSeen: String
        get() = prefs.getString("noticeSeen", "") ?: ""
        set(v) = prefs.edit().putString("noticeSeen", v).apply()

    var adminSeen: Long
        get() = prefs.getLong("adminSeen", 0L)
        set(v) = prefs.edit().putLong("adminSeen", v).apply()

    var replySeen: Long
        get() = prefs.getLong("replySeen", 0L)
        set(v) = prefs.edit().putLong("replySeen", v).apply()

    var contestAreas: String
        get() = prefs.getString("contestAreas", "") ?: ""
        set(v) = prefs.edit().putString("contestAreas", v).apply()

    /** Saved commute slot i, stored as JSON; null when missing or unreadable. */
    fun commute(i: Int): Place? =
        prefs.getString("commute$i", null)?.let {
            // A missing name, lat or lon, or malformed JSON, gives null rather than a partial
            // place.
            runCatching { JSONObject(it).let { o -> Place(o.getString("name"),
                GeoPoint(o.getDouble("lat"), o.getDouble("lon"))) } }.getOrNull() }

    fun setCommute(i: Int, place: Place?) {
        // One editor covers both the remove and the write branch, so a single apply commits either
        // one.
        val e = prefs.edit()
        // Null removes the slot's key, so commute(i) then returns null.
        if (place == null) e.remove("commute$i") else e.putString("commute$i",
            JSONObject().put("name", place.name).put("lat", place.point.lat)
                .put("lon", place.point.lon).toString())
        e.apply()
    }

    var feedbackAt: Long
        get() = prefs.getLong("feedbackAt", 0L)
        set(v) = prefs.edit().putLong("feedbackAt", v).apply()

    /** Per-install id, generated once from a random UUID (20 hex chars). */
    val deviceId: String
        get() = prefs.getString("deviceId", null) ?: run {
            // The dashes are removed before take(20), so the id is the first 20 of the 32 hex
            // digits. It is made on the first read and reused after that.
            val id = UUID.randomUUID().toString().replace("-", "").take(20)
            // apply() writes in the background, so the id is returned at once rather than read
            // back from prefs.
            prefs.edit().putString("deviceId", id).apply(); id
        }

    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) = prefs.edit().putBoolean("onboarded", v).apply()
}
