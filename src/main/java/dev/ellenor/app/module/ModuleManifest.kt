/*
 * Turns a module's manifest JSON into an immutable ModuleManifest and rejects the whole package on
 * the first broken rule by throwing IllegalArgumentException. parse reads the top-level fields,
 * then the optional screen and cockpit sections and the settings list, through private helpers
 * that bound every count, length, path, port and UUID. Once built, the manifest serves the app:
 * consentLines writes the driver's consent text, settingValues merges stored setting values with
 * defaults through Setting.accept, and Qr.read decodes a screen's pairing QR with the recipe
 * checked at load.
 */
package dev.ellenor.app.module

import dev.ellenor.app.tr
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le manifest d'un module, validé ici AVANT d'installer quoi que ce soit :
 * une permission inconnue, un chemin hors du paquet, un service Bluetooth
 * interdit ⇒ refus du paquet entier.
 */
data class ModuleManifest(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val permissions: Set<Permission>,
    val screen: Screen?,
    val cockpit: Cockpit?,
    /** Version du contrat utilisée par le module ; l'hôte sait parler 1 et 2. */
    val api: Int = 1,
    /** Les réglages que le pilote administre depuis la page du module. */
    val settings: List<Setting> = emptyList(),
) {
    /** Le nom de l'onglet du module : sa marque, sinon son nom sans la parenthèse finale. */
    val tabName: String
        get() = screen?.brand ?: name.substringBefore(" (").trim().ifEmpty { name }

    /**
     * Ce que l'on demande au pilote, EN CLAIR : les permissions, puis les liaisons
     * avec l'écran s'il y en a. Jamais rédigé par le module.
     */
    fun consentLines(): List<String> {
        // Permissions come first, then one line per kind of screen link, so the text has the same
        // order no matter how the manifest listed them.
        val lines = mutableListOf<String>()
        // permissions is a Set with no useful order, so sorting by key fixes it: for {VOICE,
        // RIDE}, "ride" comes before "voice".
        permissions.sortedBy { it.key }
            .forEach { lines += tr("Voir ou faire : %s", it.label) }
        // A module with only a cockpit gets permission lines alone, because every link line
        // depends on screen.
        screen?.let {
            // wifi is true when there are UDP or TCP ports, so an api-1 module that declares only
            // TCP still gets this line.
            if (it.wifi) lines += tr("Parler à l'écran Wi-Fi de ta moto (seulement le réseau que tu choisiras, jamais internet)")
            // The line naming the TCP ports appears only under contract 2; the ports are sorted so
            // the listing is the same each time.
            if (api >= 2 && it.tcpPorts.isNotEmpty())
                lines += tr("Accepter les connexions de l'écran de ta moto sur les ports %s, seulement depuis son Wi-Fi",
                    it.tcpPorts.sorted().joinToString())
            if (it.bluetooth) lines += tr("Parler à l'écran Bluetooth de ta moto (seulement l'appareil que tu choisiras)")
            if (it.ble.isNotEmpty()) {
                // This counts characteristics across all services, not services. Two services with
                // 3 and 2 characteristics give 5.
                val chars = it.ble.values.sumOf { c -> c.size }
                lines += tr(
                    "Lire et écrire %s caractéristiques Bluetooth basse consommation de cet écran, et rien d'autre",
                    chars,
                )
            }
            // Any declared frames section gives this line, whatever its formats or size limits.
            if (it.frames != null) lines += tr("Recevoir l'image du guidage à afficher sur la moto (elle montre la carte autour de toi)")
        }
        return lines
    }

    /** L'état effectif de ces réglages : le stocké, borné ; le défaut sinon. */
    fun settingValues(stored: JSONObject?): JSONObject = JSONObject().apply {
        // Only declared settings are written, so stored keys the manifest no longer declares are
        // dropped. A null stored object gives every default.
        settings.forEach {
            // A stored value that accept refuses falls back to the default. It is refused when it
            // is missing, has the wrong type, lies outside min..max or is not among the options.
            // For a number setting with range 0..10, a stored 12 gives the default and a stored
            // 4.0 gives 4 as a Long.
            put(it.id, it.accept(stored?.opt(it.id)) ?: it.default)
        }
    }

    /**
     * Un réglage que le pilote administre — ce qu'il y a enregistré repasse
     * par [accept] avant d'atteindre le module : aucune valeur ne sort d'ici
     * hors de ces bornes.
     */
    data class Setting(
        val id: String,
        val label: String,
        val type: String,
        val default: Any,
        val help: String = "",
        val min: Double = 0.0,
        val max: Double = 0.0,
        val step: Double = 1.0,
        val unit: String = "",
        val options: List<Pair<Any, String>> = emptyList(),
    ) {
        /** La valeur telle qu'elle peut entrer dans le module, ou `null` sinon. */
        fun accept(v: Any?): Any? = when (type) {
            "toggle" -> v as? Boolean
            "number" -> (v as? Number)?.toDouble()
                ?.takeIf { it in min..max }?.let { toNumber(it) }
            else -> normalize(v)?.let { wanted -> options.firstOrNull { it.first == wanted }?.first }
        }
    }

    /** Ce qui se branche à l'écran de la moto. */
    data class Screen(
        val main: String,
        val udpPorts: Set<Int>,
        val tcpPorts: Set<Int>,
        val rfcomm: Set<UUID>,
        val frames: Frames?,
        /** Canaux RFCOMM fixes (1 à 30), pour les écrans qu'on ne joint pas par un UUID. */
        val rfcommChannels: Set<Int> = emptySet(),
        val lowLatency: Boolean = true,
        val multicast: Boolean = true,
        /** Services BLE de l'écran : service UUID → caractéristiques accessibles au module. */
        val ble: Map<UUID, Set<UUID>> = emptyMap(),
        /** Marques publiques de la liaison : une seule qui correspond suffit. */
        val detect: Detect = Detect(),
        /** La marque des écrans de ce module : elle remplace le nom long du module sur son onglet. */
        val brand: String? = null,
    ) {
        /**
         * Any UDP or TCP port counts as a Wi-Fi link.
         */
        val wifi get() = udpPorts.isNotEmpty() || tcpPorts.isNotEmpty()
        /**
         * Any RFCOMM UUID, fixed channel or BLE service counts as a Bluetooth link.
         */
        val bluetooth get() = rfcomm.isNotEmpty() || rfcommChannels.isNotEmpty() || ble.isNotEmpty()
        companion object {
            // A Screen with an empty main, no ports, no Bluetooth and no frames, so wifi and
            // bluetooth are both false for it. parse itself never returns a screen without at
            // least one link.
            val NONE = Screen("", emptySet(), emptySet(), emptySet(), null)
        }
    }

    /** Les pages du cockpit fournies par le module. */
    data class Cockpit(val main: String, val script: String?, val bike: String? = null)

    /** Images du guidage demandées par le module, bornées à la validation. */
    data class Frames(
        val maxWidth: Int,
        val maxHeight: Int,
        val maxFps: Int,
        val formats: Set<String>,  // "h264", "rgba", "jpeg" parmi les trois
    )

    /** Les marques publiques d'une liaison. */
    data class Detect(
        val bluetoothNames: List<String> = emptyList(),
        val wifiNames: List<String> = emptyList(),
        val services: Set<UUID> = emptySet(),
        /** Décodage du QR de jumelage de l'écran (API 2), si le module en sait lire un. */
        val qr: Qr? = null,
    ) {
        /** Correspond-elle à ce qu'une liaison vient de laisser voir ? */
        fun matches(name: String?, uuids: Collection<UUID> = emptyList(),
                    ssid: String? = null): Boolean =
            (name != null && bluetoothNames.any { name.startsWith(it, ignoreCase = true) }) ||
                (ssid != null && wifiNames.any { ssid.startsWith(it, ignoreCase = true) }) ||
                uuids.any { it in services }

        /**
         * Only the three name and service lists are checked, so a Detect that holds only a qr
         * recipe still counts as empty.
         */
        val empty get() = bluetoothNames.isEmpty() && wifiNames.isEmpty() && services.isEmpty()
    }

    /**
     * Décodage, par le module, du QR de jumelage affiché sur l'écran (API 2) :
     * préfixe, jetons positionnels et paires clé=valeur, encodage en pour-cent.
     */
    data class Qr(
        /** Le QR se lit s'il commence par l'un de ces préfixes. */
        val prefixes: List<String>,
        /** Les noms des jetons positionnels après le préfixe (%-décodés). */
        val fields: List<String>,
        /** Les paires `clé=valeur` que porte le QR, par nom logique (ssid, password). */
        val keys: Map<String, String>,
        /** Préfixes d'AUTRES QR de la même marque (l'URL de l'appli) : message, pas erreur. */
        val ignore: List<String>,
        /** Le nom Bluetooth se confond avec le SSID. */
        val bluetoothIsSsid: Boolean,
        /** Le réseau se rejoint en WPA3 (personal) ; sinon WPA2. */
        val wpa3: Boolean,
    ) {
        /**
         * Reading runs in this order: refuse known other QR codes, strip the longest matching
         * prefix, split the tokens, pick the ssid and password, check their bounds, then build the
         * result.
         */
        fun read(text: String): Read {
            val s = text.trim()
            // ignore is checked before prefixes, so a brand-app QR gets its own message even if it
            // also starts with an accepted prefix.
            if (ignore.any { s.startsWith(it, ignoreCase = true) })
                throw IllegalArgumentException(
                    tr("Ce QR code mène à l'appli de la marque : cherche celui de la connexion, dans le menu de l'écran"),
                )
            // The longest prefix is tried first, so with prefixes "ab" and "abc" the text "abcx"
            // leaves "x". An empty prefix matches everything and sorts last, so it only acts as a
            // fallback.
            val prefix = prefixes.sortedByDescending { it.length }
                .firstOrNull { s.startsWith(it, ignoreCase = true) }
                ?: throw IllegalArgumentException(tr("Ce QR code n'est pas celui de l'écran de ta moto"))
            // A leading "?" is removed so that a query in URL form reads the same as bare tokens.
            val rest = s.substring(prefix.length).removePrefix("?")
            // Empty tokens are dropped, so "a&&b=c" gives ["a", "b=c"].
            val all = rest.split('&').filter { it.isNotEmpty() }
            // The key is the text before the first '=' and the value is everything after it,
            // decoded. If a key repeats, associate keeps the last one.
            val pairs = all.filter { it.contains('=') }.associate {
                it.substringBefore('=') to dec(it.substringAfter('='))
            }
            // Tokens without '=' stay in their order. Their index is matched against fields.
            val pos = all.filter { !it.contains('=') }.map(::dec)
            // The key mapping is tried first, then the token's position in fields. With fields
            // ["-", "ssid", "password"] and the text "X&Net&secret123", ssid is "Net" and password
            // is "secret123". If a mapped key is missing from the QR, the lookup falls back to the
            // position.
            fun field(name: String): String? = keys[name]?.let(pairs::get)
                ?: fields.indexOf(name).takeIf { it >= 0 }?.let(pos::getOrNull)
            // The ssid is trimmed and the password is not, so spaces inside a password are kept.
            val ssid = field("ssid")?.trim().orEmpty()
            val password = field("password").orEmpty()
            // The network name must be 1 to 32 characters with no control characters. A missing
            // field becomes "" and fails here.
            if (ssid.length !in 1..32 || ssid.any(Char::isISOControl))
                throw IllegalArgumentException(tr("QR code sans nom de réseau Wi-Fi lisible"))
            // 8 to 63 characters is the length range of a WPA passphrase.
            if (password.length !in 8..63 || password.any(Char::isISOControl))
                throw IllegalArgumentException(tr("QR code sans mot de passe Wi-Fi lisible (8 à 63 caractères)"))
            // The Bluetooth name is the SSID only when the recipe says so; otherwise it is null.
            return Read(ssid, password, wpa3, ssid.takeIf { bluetoothIsSsid })
        }

        /** Décodage %-UTF-8 d'un jeton seulement s'il en porte ; le jeton brut si le décodage échoue. */
        private fun dec(s: String): String =
            if ('%' in s) runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s) else s

        /**
         * What a successful read gives back. wpa3 is copied from the recipe, not read from the QR.
         */
        data class Read(val ssid: String, val password: String, val wpa3: Boolean,
                        val bluetoothName: String?)
    }

    /** Permissions que le moteur sait accorder — tout le reste est refusé au chargement. */
    enum class Permission(val key: String, val label: String, val sensitive: Boolean = false) {
        RIDE("ride", tr("ta vitesse, ton cap, ton altitude et l'heure")),
        GUIDANCE("guidance", tr("le guidage : manœuvres, distances, noms des rues, limitations")),
        /**
         * POSITION is the only entry marked sensitive; every other entry keeps the default false.
         */
        POSITION("position", tr("ta position GPS exacte"), sensitive = true),
        VOICE("voice", tr("parler dans ton casque")),
        REPORT("report", tr("signaler un danger à ta position, visible des autres motards")),
        GROUP("group", tr("ton groupe : prénom, distance et direction de chaque membre (jamais leur position)")),
        HAZARDS("hazards", tr("les dangers signalés devant toi")),
        WEATHER("weather", tr("la pluie annoncée sur ton trajet")),
        STOPS("stops", tr("ta prochaine étape et ton autonomie d'essence")),
        TERRAIN("terrain", tr("la pente à venir")),
        TRIP("trip", tr("l'enregistrement de ton trajet et sa distance")),
        MEDIA("media", tr("la musique en cours (titre, artiste) et si tu es en appel (sans le nom)")),
        CONTEST("contest", tr("la course en cours : prochain waypoint et écart à la trace")),
        BIKE_DATA("bikeData", tr("les données de ta moto remontées par son pilote (essence, rapport, pneus, alertes)"));
        /**
         * The key must match exactly, case included: "bikeData" works but "bikedata" does not. An
         * unknown key gives null, which parse turns into a refusal.
         */
        companion object { fun of(k: String) = entries.firstOrNull { it.key == k } }
    }

    /**
     * Holds the validation patterns and limits, the parse entry point and its helpers. Each helper
     * throws on the first bad value.
     */
    companion object {
        /** La version de contrat la plus récente que l'hôte sait lire. */
        const val API = 2

        /** Ce qu'un décodeur QR sait lire : « - » = le jeton brut. */
        private val QR_FIELDS = setOf("ssid", "password", "-")

        /**
         * A first and last character around 1 to 62 middle characters gives 3 to 64 in all. That
         * matches the 64 limit in parse. "a.b" passes; "ab" and "-ab" fail.
         */
        private val ID = Regex("^[a-z0-9]([a-z0-9.-]{1,62})[a-z0-9]$")
        /**
         * Three dot-separated groups of 1 to 4 digits. At most 4+1+4+1+4 = 14 characters, the
         * limit given to str for version.
         */
        private val VERSION = Regex("^\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}$")

        /** Nom de marque d'un onglet : 1 à 12 lettres, chiffres, espaces ou tirets. */
        private val BRAND = Regex("^[\\p{L}\\p{N}][\\p{L}\\p{N} -]{0,11}$")

        /** Libellés des onglets intégrés, qu'aucune marque de module ne peut reprendre. */
        val BUILT_IN_TABS = setOf("aucun", "royal enfield", "bmw")
        /**
         * The path is relative. Its first segment cannot hold a dot or a slash, but later segments
         * can, so "a/../b.js" still matches. That is why each caller also refuses "..".
         */
        private val PATH = Regex("^[A-Za-z0-9_-]+(/[A-Za-z0-9_.-]+)*\\.(js|html)$")
        /**
         * The frame formats a module may ask for; parse refuses any other.
         */
        val FORMATS = setOf("h264", "rgba", "jpeg")
        /**
         * Services Bluetooth que les modules n'atteignent JAMAIS, même déclarés :
         * ceux de la mise à jour du logiciel de l'écran.
         */
        val BLE_FORBIDDEN = setOf(
            "0000fe59-0000-1000-8000-00805f9b34fb",
            "00001530-1212-efde-1523-785feabcd123",
            "8d53dc1d-1db7-4cd3-868b-8a527460aa84",
            "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0",
            "f000ffc0-0451-4000-b000-000000000000",
            "0000fef5-0000-1000-8000-00805f9b34fb",
        ).map { UUID.fromString(it) }.toSet()

        /** Identifiant d'un réglage : une lettre, puis lettres, chiffres ou _, 32 caractères au plus. */
        private val SETTING_ID = Regex("[a-zA-Z][a-zA-Z0-9_]{0,31}")

        /** Valeur d'option admise : texte, ou nombre passé par [toNumber] ; rien d'autre. */
        private fun normalize(v: Any?): Any? = when (v) {
            is String -> v
            is Number -> toNumber(v.toDouble())
            else -> null
        }

        /** Un nombre entier reste entier partout — c'est ainsi qu'il parle au module, et à la sauvegarde. */
        private fun toNumber(d: Double): Any =
            if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15) d.toLong() else d

        /** Les réglages déclarés sont validés au chargement : la page ne fait que les suivre. */
        private fun parseSettings(a: JSONArray?): List<Setting> {
            // A missing settings array means no settings.
            if (a == null) return emptyList()
            // More than 12 entries refuses the package; they are not cut down to 12.
            if (a.length() > 12) throw IllegalArgumentException(tr("« settings » : 12 réglages au plus"))
            return (0 until a.length()).map { i ->
                val s = a.optJSONObject(i)
                    ?: throw IllegalArgumentException(tr("« settings[%s] » : objet attendu", i))
                // optString gives "" when id is missing, and "" fails SETTING_ID.
                val id = s.optString("id")
                // The prefix used in error messages. It is built before id is checked but only
                // used once id has passed.
                val at = "settings.$id"
                // matches() needs the whole string to match, so the pattern has no anchors.
                if (!SETTING_ID.matches(id))
                    throw IllegalArgumentException(tr("« settings[%s].id » : lettres, chiffres et _, 32 caractères au plus", i))
                // The label is trimmed before the 1 to 40 character check, so a label of only
                // spaces counts as empty.
                val label = s.optString("label").trim()
                    .also { l -> if (l.length !in 1..40) throw IllegalArgumentException(tr("« %s.label » : de 1 à 40 caractères", at)) }
                // help is optional: an empty string passes, and only its length over 120 is
                // refused.
                val help = s.optString("help").trim()
                    .also { h -> if (h.length > 120) throw IllegalArgumentException(tr("« %s.help » : 120 caractères au plus", at)) }
                val type = s.optString("type")
                // Each branch builds a Setting whose default already passes accept, so
                // settingValues can return the default as it is.
                when (type) {
                    "toggle" -> {
                        // The default must be a JSON boolean; the string "true" is refused.
                        val d = s.opt("default") as? Boolean
                            ?: throw IllegalArgumentException(tr("« %s.default » : true ou false", at))
                        Setting(id, label, type, d, help)
                    }
                    "number" -> {
                        // optDouble gives NaN for a missing or non-numeric bound, and the next
                        // check refuses NaN.
                        val min = s.optDouble("min"); val max = s.optDouble("max")
                        val step = s.optDouble("step", 1.0)
                        // Both bounds must be present and strictly ordered; min equal to max is
                        // refused.
                        if (min.isNaN() || max.isNaN() || min >= max)
                            throw IllegalArgumentException(tr("« %s » : min et max, min plus petit que max", at))
                        // The comparisons are negated so that NaN fails them too. With range
                        // 0..100, a step of 0.1 gives 1000 steps and passes; a step of 0.05 gives
                        // 2000 and is refused.
                        if (!(step > 0) || !((max - min) / step <= 1000))
                            throw IllegalArgumentException(tr("« %s.step » : positif, 1 000 crans au plus", at))
                        // The unit is optional and at most 10 characters after trimming.
                        val unit = s.optString("unit").trim()
                        if (unit.length > 10) throw IllegalArgumentException(tr("« %s.unit » : 10 caractères au plus", at))
                        // The default must be a JSON number inside min..max. toNumber then stores
                        // 5.0 as the Long 5.
                        val d = s.opt("default").let { it as? Number }?.toDouble()?.takeIf { it in min..max }
                            ?: throw IllegalArgumentException(tr("« %s.default » : nombre entre %s et %s", at, min, max))
                        Setting(id, label, type, toNumber(d), help, min, max, step, unit)
                    }
                    "choice" -> {
                        // Between 2 and 8 choices are allowed. A missing array is refused too.
                        val o = s.optJSONArray("options")
                        if (o == null || o.length() !in 2..8)
                            throw IllegalArgumentException(tr("« %s.options » : de 2 à 8 choix", at))
                        // A missing or non-object entry gives a null value here and is refused.
                        // Values are only strings or numbers, passed through normalize.
                        val options = (0 until o.length()).map { j ->
                            val choice = o.optJSONObject(j)
                            val value = normalize(choice?.opt("value"))
                            val cLabel = choice?.optString("label")?.trim().orEmpty()
                            if (value == null || cLabel.length !in 1..30)
                                throw IllegalArgumentException(tr("« %s.options[%s] » : value (texte ou nombre) et label (1 à 30 caractères)", at, j))
                            value to cLabel
                        }
                        // Duplicates are checked after normalize, so 1 and 1.0 both become 1L and
                        // are refused.
                        if (options.map { it.first }.toSet().size != options.size)
                            throw IllegalArgumentException(tr("« %s.options » : valeurs en double", at))
                        // A throwaway Setting with a placeholder default lets accept check the
                        // declared default against the options. The real Setting is then built on
                        // the next line.
                        val d = Setting(id, label, type, 0, help, options = options).accept(s.opt("default"))
                            ?: throw IllegalArgumentException(tr("« %s.default » : une des valeurs de options", at))
                        Setting(id, label, type, d, help, options = options)
                    }
                    else -> throw IllegalArgumentException(tr("« %s.type » : toggle, number ou choice", at))
                }
            }.also { list ->
                if (list.map { it.id }.toSet().size != list.size)
                    // Setting ids must be unique, because settingValues writes one key per id.
                    throw IllegalArgumentException(tr("« settings » : identifiants en double"))
            }
        }

        /**
         * A missing array gives an empty list. Each element goes through optString, and order is
         * kept.
         */
        private fun strings(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.optString(it, "") }

        /** Noms de liaison à reconnaître : 2 à 32 caractères chacun, les 8 premiers gardés. */
        private fun parseNames(json: JSONObject, key: String): List<String> =
            strings(json.optJSONArray(key)).map { it.trim() }.on { names ->
                if (names.any { it.length !in 2..32 })
                    // Every name is checked for 2 to 32 characters, even those past the eighth,
                    // before only the first 8 are kept.
                    throw IllegalArgumentException(tr("« screen.detect.%s » : 2 à 32 caractères", key))
            }.let { if (it.size <= 8) it else it.take(8) }

        /** Un UUID lu du manifest, avec un message lisible s'il est invalide. */
        private fun uuid(s: String, what: String): UUID =
            try { UUID.fromString(s) } catch (_: Throwable) {
                // Any parse failure becomes a message naming the manifest field and the raw text.
                throw IllegalArgumentException(tr("« %s » : UUID invalide « %s »", what, s))
            }

        /**
         * La recette de décodage du QR, entièrement bornée. Exigence : une façon
         * de lire le SSID (positionnelle ou par clé).
         */
        private fun parseQr(q: JSONObject, api: Int): Qr {
            // A QR recipe needs contract 2, even though the rest of detect is read under contract
            // 1.
            if (api < 2) throw IllegalArgumentException(
                tr("« screen.detect.qr » : contrat 2 (« api »: 2)"),
            )
            // Unlike parseNames, a list with too many entries is refused rather than cut down.
            // Each entry is checked against len.
            fun list(key: String, max: Int, len: IntRange): List<String> =
                strings(q.optJSONArray(key)).on { l -> l.forEach {
                    if (it.length !in len) throw IllegalArgumentException(
                        tr("« screen.detect.qr.%s » : %s caractères", key, len),
                    )
                } }.let { if (it.size <= max) it
                else throw IllegalArgumentException(tr("« screen.detect.qr.%s » : %s au plus", key, max)) }
            // At least one prefix is needed. "" is allowed and matches any text.
            val prefixes = list("prefix", 8, 0..200).on { p ->
                if (p.isEmpty()) throw IllegalArgumentException(
                    tr("« screen.detect.qr.prefix » : au moins un début (\"\" : jeton brut)"),
                )
            }
            // Positional names are limited to ssid, password and "-", which marks a token to skip.
            val fields = list("fields", 8, 1..16).on { f ->
                f.forEach { if (it !in QR_FIELDS) throw IllegalArgumentException(
                    tr("« screen.detect.qr.fields » : %s", QR_FIELDS.joinToString()),
                ) }
            }
            // Maps a logical field to the key name it has inside the QR, for example ssid to a
            // short key.
            val keys = q.optJSONObject("keys")?.let { o ->
                o.keys().asSequence().associateWith { k -> o.optString(k) }
            }.orEmpty().on { m ->
                if (m.any { (k, v) -> k !in QR_FIELDS || k == "-" || v.length !in 1..32 })
                    throw IllegalArgumentException(
                        tr("« screen.detect.qr.keys » : ssid, password → nom de 1 à 32 caractères"),
                    )
            }
            // Without a ssid source, read would always fail, so the recipe is refused at load.
            if ("ssid" !in fields && "ssid" !in keys)
                throw IllegalArgumentException(tr("« screen.detect.qr » : où lire le SSID (fields ou keys)"))
            // Either absent or "" (no Bluetooth name), or "ssid" (the Bluetooth name equals the
            // network name).
            val btName = q.optString("bluetoothName", "")
            if (btName != "" && btName != "ssid")
                throw IllegalArgumentException(
                    tr("« screen.detect.qr.bluetoothName » : \"ssid\" (nom Bluetooth égal au SSID) ou absent"),
                )
            // Each ignore entry needs at least one character. An empty one would match every QR in
            // read and refuse them all.
            val ignore = list("ignore", 8, 1..200)
            // wpa3 is false unless the manifest says true, so WPA2 is used by default.
            return Qr(prefixes, fields, keys, ignore, btName == "ssid", q.optBoolean("wpa3", false))
        }

        /**
         * Like apply, it runs a check on the receiver and returns it, so validation fits inside a
         * call chain.
         */
        private inline fun <T> T.on(check: (T) -> Unit): T = apply(check)

        /**
         * A missing array gives no ports. A missing or non-integer element reads as -1 and is
         * refused. Duplicates collapse in the Set.
         */
        private fun parsePorts(a: JSONArray?, what: String): Set<Int> {
            if (a == null) return emptySet()
            if (a.length() > 8) throw IllegalArgumentException(tr("« %s » : 8 ports au plus", what))
            return (0 until a.length()).map { a.optInt(it, -1).also { p ->
                if (p !in 1..65535) throw IllegalArgumentException(tr("« %s » : port invalide", what))
            } }.toSet()
        }

        /**
         * Checks run in reading order: api, id, version, permissions, screen, cockpit, then name,
         * author, description and settings. The first failure is the message the user sees.
         */
        fun parse(text: String): ModuleManifest {
            // The parser's own message is kept so a syntax error can be found.
            val j = try { JSONObject(text) } catch (e: Throwable) {
                throw IllegalArgumentException(tr("manifest.json n'est pas du JSON valide : %s", e.message))
            }
            // A missing api reads as -1. require throws IllegalArgumentException too, so callers
            // see one exception type.
            val api = j.optInt("api", -1)
            require(api in 1..API) {
                tr("« api » : de 1 à %s (lu : %s) ; une version plus récente d'{app} est peut-être nécessaire", API, api)
            }
            // str caps the length at 64 first, then the pattern checks the characters.
            val id = str(j, "id", 64).also {
                if (!ID.matches(it)) throw IllegalArgumentException(
                    tr("« id » : lettres minuscules, chiffres, points et tirets (ex. com.exemple.ecran-ktm)"),
                )
            }
            // Capped at 14 characters, the longest that VERSION allows.
            val version = str(j, "version", 14)
                .also { if (!VERSION.matches(it)) throw IllegalArgumentException(tr("« version » : trois nombres, ex. 1.0.0")) }
            // A missing array means no permissions. One unknown key refuses the whole package, and
            // repeated keys collapse.
            val permissions = strings(j.optJSONArray("permissions")).map {
                Permission.of(it)
                    ?: throw IllegalArgumentException(tr("permission inconnue : « %s »", it))
            }.toSet()

            // The whole screen section is optional; when it is present, every sub-part is checked
            // before the Screen is built.
            val s = j.optJSONObject("screen")?.let { s ->
                val main = s.optString("main", "")
                // PATH allows both .js and .html, so the extension check narrows main to a script.
                if (!PATH.matches(main) || !main.endsWith(".js") || ".." in main)
                    throw IllegalArgumentException(tr("« screen.main » : chemin d'un fichier .js du paquet"))
                // A missing wifi object, or a missing udp or tcp array, gives an empty port set.
                val udp = parsePorts(s.optJSONObject("wifi")?.optJSONArray("udp"), "screen.wifi.udp")
                val tcp = parsePorts(s.optJSONObject("wifi")?.optJSONArray("tcp"), "screen.wifi.tcp")
                // Both rfcomm and channels are read from this same bluetooth object.
                val bt = s.optJSONObject("bluetooth")
                // The count is checked after duplicates are removed, so repeated UUIDs do not
                // count toward the 8.
                val rfcomm = strings(bt?.optJSONArray("rfcomm"))
                    .map { u -> runCatching { UUID.fromString(u) }.getOrElse {
                        throw IllegalArgumentException(tr("UUID Bluetooth invalide : « %s »", u))
                    } }.toSet()
                    .also { if (it.size > 8) throw IllegalArgumentException(tr("8 UUID Bluetooth au plus")) }
                // A missing or non-integer channel reads as 0 and is refused.
                val rfcommChannels = bt?.optJSONArray("channels")?.let { a ->
                    if (a.length() > 8)
                        throw IllegalArgumentException(tr("« screen.bluetooth.channels » : 8 canaux au plus"))
                    (0 until a.length()).map { i ->
                        a.optInt(i, 0).also { c ->
                            if (c !in 1..30)
                                throw IllegalArgumentException(tr("« screen.bluetooth.channels » : canaux de 1 à 30"))
                        }
                    }.toSet()
                } ?: emptySet()
                // A missing width, height or fps reads as 0 and fails these ranges.
                val frames = s.optJSONObject("frames")?.let { f ->
                    val w = f.optInt("maxWidth"); val h = f.optInt("maxHeight")
                    val fps = f.optInt("maxFps")
                    if (w !in 16..1920 || h !in 16..1920)
                        throw IllegalArgumentException(tr("« frames » : maxWidth et maxHeight entre 16 et 1920"))
                    if (fps !in 1..30) throw IllegalArgumentException(tr("« frames.maxFps » : entre 1 et 30"))
                    // The format list must be non-empty and every entry must be in FORMATS.
                    // Repeated entries collapse.
                    val f2 = strings(f.optJSONArray("formats")).toSet()
                    if (f2.isEmpty() || !FORMATS.containsAll(f2))
                        throw IllegalArgumentException(tr("« frames.formats » : parmi %s", FORMATS.joinToString()))
                    Frames(w, h, fps, f2)
                }
                // Each object key is a service UUID whose array lists its characteristics. A
                // forbidden service refuses the whole package rather than being dropped.
                val ble = s.optJSONObject("bluetooth")?.optJSONObject("ble")?.let { o ->
                    o.keys().asSequence().associate { key ->
                        val service = uuid(key, "screen.bluetooth.ble")
                        if (service in BLE_FORBIDDEN)
                            throw IllegalArgumentException(
                                tr("service BLE %s : mise à jour du logiciel de l'écran, interdit aux modules", service),
                            )
                        // Characteristics are counted after duplicates are removed: between 1 and
                        // 16 per service.
                        val chars = strings(o.optJSONArray(key))
                            .map { uuid(it, "screen.bluetooth.ble.$key") }.toSet()
                        if (chars.size !in 1..16)
                            throw IllegalArgumentException(
                                tr("« screen.bluetooth.ble.%s » : 1 à 16 caractéristiques", key),
                            )
                        // The service limit is checked only once the map is complete, after each
                        // service has been checked.
                        service to chars
                    }
                }.orEmpty().on {
                    if (it.size > 8)
                        throw IllegalArgumentException(tr("« screen.bluetooth.ble » : 8 services au plus"))
                }
                // Names are checked and cut to 8. Service UUIDs are cut to 8 without a message. A
                // missing detect gives an empty Detect.
                val detect = s.optJSONObject("detect")?.let { d ->
                    Detect(
                        parseNames(d, "bluetoothName"),
                        parseNames(d, "wifiName"),
                        strings(d.optJSONArray("service")).map { uuid(it, "screen.detect.service") }
                            .take(8).toSet(),
                        d.optJSONObject("qr")?.let { q -> parseQr(q, api) },
                    )
                } ?: Detect()
                // A screen section must declare at least one link of any kind. Frames alone do not
                // count.
                if (udp.isEmpty() && tcp.isEmpty() && rfcomm.isEmpty() && rfcommChannels.isEmpty() && ble.isEmpty())
                    throw IllegalArgumentException(
                        tr("« screen » : déclare au moins une liaison (wifi.udp, wifi.tcp, bluetooth.rfcomm, bluetooth.channels ou bluetooth.ble)"),
                    )
                // lowLatency and multicast are true unless the wifi object sets them to false.
                Screen(main, udp, tcp, rfcomm, frames, rfcommChannels,
                    lowLatency = s.optJSONObject("wifi")?.optBoolean("lowLatency", true) ?: true,
                    multicast = s.optJSONObject("wifi")?.optBoolean("multicast", true) ?: true,
                    ble = ble,
                    detect = detect,
                    brand = if (s.has("brand")) s.optString("brand").trim().also { b ->
                        if (!BRAND.matches(b))
                            throw IllegalArgumentException(
                                tr("« screen.brand » : 1 à 12 lettres, chiffres, espaces ou tirets (ex. Kove)"),
                            )
                        // The comparison is in lowercase, so "BMW" clashes with the "bmw" tab.
                        if (b.lowercase() in BUILT_IN_TABS)
                            throw IllegalArgumentException(tr("« screen.brand » : « %s » est déjà un choix d'{app}", b))
                    } else null,
                )
            }
            // All three cockpit paths must be .html or .js files that match PATH and contain no
            // "..".
            val c = j.optJSONObject("cockpit")?.let { c ->
                val main = c.optString("main", "")
                if (!PATH.matches(main) || !main.endsWith(".html") || ".." in main)
                    throw IllegalArgumentException(tr("« cockpit.main » : chemin d'un fichier .html du paquet"))
                // An empty or missing script or bike path is treated as absent.
                val script = c.optString("script", "").takeIf { it.isNotEmpty() }
                    ?.also { sc -> if (!PATH.matches(sc) || !sc.endsWith(".js") || ".." in sc)
                        throw IllegalArgumentException(tr("« cockpit.script » : chemin d'un fichier .js du paquet")) }
                val bike = c.optString("bike", "").takeIf { it.isNotEmpty() }
                    ?.also { b -> if (!PATH.matches(b) || !b.endsWith(".html") || ".." in b)
                        throw IllegalArgumentException(tr("« cockpit.bike » : chemin d'un fichier .html du paquet")) }
                Cockpit(main, script, bike)
            }
            // A manifest with neither section would have nothing to show, so it is refused.
            require(s != null || c != null) {
                tr("le module doit déclarer « screen », « cockpit », ou les deux")
            }

            // name and author are required, with at most 40 and 60 characters. description is
            // optional, with at most 300. Settings are parsed last, so their errors appear only
            // when everything else is valid.
            return ModuleManifest(
                id = id,
                name = str(j, "name", 40),
                version = version,
                author = str(j, "author", 60),
                description = str(j, "description", 300, required = false),
                permissions = permissions,
                screen = s,
                cockpit = c,
                api = api,
                settings = parseSettings(j.optJSONArray("settings")),
            )
        }

        /**
         * A missing key reads as "". The value is trimmed before both checks, so a value of only
         * spaces counts as missing, and length is measured after trimming.
         */
        private fun str(j: JSONObject, key: String, max: Int, required: Boolean = true): String {
            val v = j.optString(key, "").trim()
            if (required && v.isEmpty()) throw IllegalArgumentException(tr("champ « %s » manquant", key))
            if (v.length > max) throw IllegalArgumentException(tr("« %s » : %s caractères au plus", key, max))
            return v
        }
    }
}
