package dev.ellenor.app.module

import android.content.Context
import android.bluetooth.BluetoothManager
import android.os.Build
import dev.ellenor.app.Cloud
import dev.ellenor.app.tr
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalogue de modules signés : récupérer, télécharger, vérifier, installer.
 * Un paquet téléchargé doit correspondre à son entrée de catalogue
 * (taille, sha256, id, version) et porter une signature valide pour la clé embarquée.
 */
object ModuleCatalog {

    /** Clé publique du signataire des catalogues (base64). */
    private const val KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOMlz79HvrF8R4LfAlLnXsusJD28jAer+ineOT7WQ6hOdP3UO+IJ17ioDsOxlzyR5RG7reaLlWcb3C49xBUTGiw=="
    /**
     * The key is parsed once, on first use.
     */
    private val key by lazy { ModulePackage.publicKey(KEY) }

    data class Listing(
        val id: String,
        val name: String,
        val version: String,
        val author: String,
        val description: String,
        val permissions: Set<ModuleManifest.Permission>,
        val kinds: List<String>,
        val sha256: String,
        val signature: String,
        val size: Int,
        val detect: ModuleManifest.Detect = ModuleManifest.Detect(),
        /** Retours: modèles de moto sur lesquels le module a été essayé. */
        val validatedFor: List<String> = emptyList(),
    ) {
        /** Aucun modèle validé : module « expérimental ». */
        val experimental get() = validatedFor.isEmpty()
    }

    data class Catalogue(val modules: List<Listing>, val revoked: Set<String>)

    data class Installed(
        val pkg: ModulePackage,
        /** Permissions effectivement accordées (⊆ demandées). */
        val granted: Set<ModuleManifest.Permission>,
    )

    /** Récupère le catalogue et ses révocations ; les entrées illisibles sont ignorées. */
    fun fetch(cloud: dev.ellenor.app.Cloud): Catalogue {
        /**
         * A response that is not a JSON object throws out of fetch; only per-entry errors are
         * absorbed.
         */
        val j = JSONObject(cloud.call("GET", "/modules"))
        val arr = j.optJSONArray("modules") ?: JSONArray()
        /**
         * Each entry is parsed on its own, so a missing required field or wrong type drops that
         * module and not the whole catalogue.
         */
        val modules = (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val pa = o.optJSONArray("permissions") ?: JSONArray()
                Listing(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    version = o.getString("version"),
                    author = o.getString("author"),
                    description = o.optString("description"),
                    permissions = (0 until pa.length())
                        .mapNotNull { ModuleManifest.Permission.of(pa.getString(it)) }.toSet(),
                    kinds = o.optJSONArray("kinds")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
                    sha256 = o.getString("sha256"),
                    signature = o.getString("signature"),
                    size = o.getInt("size"),
                    detect = o.optJSONObject("detect")?.let { d ->
                        fun names(n: String) = d.optJSONArray(n).let { a -> if (a != null) (0 until a.length()).map { a.optString(it) } else emptyList() }
                        // Service strings that are not valid UUIDs are dropped, and permission
                        // keys that Permission.of does not map are dropped too.
                        ModuleManifest.Detect(
                            names("bluetoothName"),
                            names("wifiName"),
                            names("service").mapNotNull { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }.toSet(),
                        )
                    } ?: ModuleManifest.Detect(),
                    validatedFor = o.optJSONArray("validatedFor")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                )
            }.getOrNull()
        }
        /**
         * Each revoked entry is read as an object's "id"; entries that are not objects are
         * skipped.
         */
        val revoked = (0 until (j.optJSONArray("revoked") ?: JSONArray()).let { a -> a.length() }).mapNotNull { i ->
            j.optJSONArray("revoked")?.optJSONObject(i)?.optString("id")
        }.toSet()
        return Catalogue(modules, revoked)
    }

    /** Télécharge et vérifie un paquet contre son entrée de catalogue. */
    fun download(cloud: dev.ellenor.app.Cloud, l: Listing): ByteArray {
        val bytes = cloud.bytes("/modules/${l.id}/${l.version}")
        // Size and sha256 are checked before the package is parsed, so altered bytes are rejected
        // before ModulePackage.read sees them.
        require(bytes.size == l.size && ModulePackage.sha256(bytes) == l.sha256) {
            tr("paquet altéré pendant le téléchargement")
        }
        val pkg = ModulePackage.read(bytes)
        // Id and version must match the listing, so a validly signed package of another module or
        // version cannot be served under this entry.
        require(pkg.manifest.id == l.id && pkg.manifest.version == l.version) {
            tr("paquet différent de celui du catalogue")
        }
        require(ModulePackage.verify(pkg, l.signature, key)) {
            tr("signature du catalogue invalide : module refusé")
        }
        return bytes
    }

    private fun dir(ctx: Context) = File(ctx.filesDir, "modules").apply { mkdirs() }

    /** Installe un paquet déjà téléchargé (re-vérifie la signature catalogue). */
    fun install(
        ctx: Context, bytes: ByteArray, signature: String, granted: Set<ModuleManifest.Permission>,
    ): ModulePackage {
        val pkg = ModulePackage.read(bytes)
        // The bytes and signature come from the caller, so the signature is checked again here
        // rather than relying on download.
        require(ModulePackage.verify(pkg, signature, key)) { tr("signature du catalogue invalide") }
        // Dépôt via un fichier temporaire renommé ensuite : un arrêt en plein
        // dépôt ne laisse pas de paquet tronqué sous le nom définitif.
        val target = File(dir(ctx), "${pkg.manifest.id}.dlx")
        val tmp = File(dir(ctx), "${pkg.manifest.id}.dlx.tmp").apply { writeBytes(bytes) }
        tmp.renameTo(target)
        File(dir(ctx), "${pkg.manifest.id}.json").writeText(
            JSONObject()
                .put("signature", signature)
                .put("granted", JSONArray(granted.intersect(pkg.manifest.permissions).map { it.key }))
                .toString(),
        )
        return pkg
    }

    fun uninstall(ctx: Context, id: String) {
        File(dir(ctx), "$id.dlx").delete()
        File(dir(ctx), "$id.json").delete()
        // The module's entry in ModuleHost prefs, keyed by id, is removed along with its files.
        ModuleHost.prefs(ctx).edit().remove(id).apply()
    }

    fun installed(ctx: Context): List<Installed> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".dlx") } ?: emptyArray()).mapNotNull { f ->
            runCatching {
                // A .dlx without a readable .json beside it throws here, so runCatching drops it
                // from the list.
                val meta = JSONObject(File(f.parentFile, f.name.removeSuffix(".dlx") + ".json").readText())
                val pkg = ModulePackage.read(f.readBytes())
                // Revérifiée à chaque lecture : paquet modifié = installation ignorée.
                if (!ModulePackage.verify(pkg, meta.getString("signature"), key)) return@runCatching null
                val ga = meta.optJSONArray("granted") ?: JSONArray()
                Installed(
                    pkg,
                    (0 until ga.length()).mapNotNull { ModuleManifest.Permission.of(ga.getString(it)) }.toSet(),
                )
            }.getOrNull()
        }.sortedBy { it.pkg.manifest.name }

    /**
     * Reads and re-verifies every installed package on each call.
     */
    fun installed(ctx: Context, id: String): Installed? =
        installed(ctx).firstOrNull { it.pkg.manifest.id == id }

    /** Appareils Bluetooth appairés (nom + services). Vide si interdit. */
    @android.annotation.SuppressLint("MissingPermission")
    fun myBike(ctx: Context): List<Pair<String, List<UUID>>> =
        if (Build.VERSION.SDK_INT >= 31 &&
            ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) emptyList()
        else runCatching {
            // Any failure reading bonded devices yields an empty list.
            ctx.getSystemService(BluetoothManager::class.java)?.adapter
                ?.bondedDevices.orEmpty()
                .map { d -> d.name to (d.uuids ?: emptyArray()).map { it.uuid } }
        }.getOrDefault(emptyList())

    /** Détection d'un module contre la moto visible : bike > wifi, rien par défaut. */
    fun recognized(
        d: ModuleManifest.Detect,
        bike: List<Pair<String, List<UUID>>>,
        ssid: String,
    ): String? {
        if (d.empty) return null // jamais « reconnu » si non déclaré
        // The first bonded device that matches wins, and its name is returned, so Bluetooth is
        // tried before the SSID.
        bike.firstOrNull { (name, uuids) -> d.matches(name, uuids) }?.first?.let { return it }
        // A blank SSID never matches.
        if (ssid.isNotBlank() && d.matches(null, ssid = ssid)) return ssid
        return null
    }

    /** Retour d'essai : POST minimal (version, verdict, véhicule). */
    fun report(
        cloud: dev.ellenor.app.Cloud,
        id: String, version: String, works: Boolean,
        brand: String, model: String, year: Int?, screen: String,
    ) {
        cloud.call(
            "POST", "/modules/$id/reports", JSONObject()
                .put("version", version)
                .put("works", works)
                .put("brand", brand)
                .put("model", model)
                .put("year", year ?: JSONObject.NULL)
                .put("screen", screen),
        )
    }

    /** Vrai si le module n'est pas installé ou si des permissions demandées ne sont pas encore accordées. */
    fun needsConsent(l: Listing, current: Installed?): Boolean =
        current == null || !current.granted.containsAll(l.permissions)

    /** Désinstalle les modules dont l'identifiant est révoqué ; renvoie leurs noms. */
    fun applyRevocations(ctx: Context, revoked: Set<String>): List<String> =
        installed(ctx).filter { it.pkg.manifest.id in revoked }
            .map { uninstall(ctx, it.pkg.manifest.id); it.pkg.manifest.name }
}
