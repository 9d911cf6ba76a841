package dev.ellenor.app

import android.app.ActivityManager
import android.content.Context
import android.content.res.AssetManager
import btools.router.FormatJson
import btools.router.RoutingContext
import btools.router.RoutingEngine
import btools.router.RoutingParamCollector
import dev.ellenor.app.link.Journal
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import org.json.JSONObject

/** Segments BRouter 5×5° et calcul local, avec repli serveur (brouter.de). */
object Brouter {

    const val SEGMENTS_URL = "https://brouter.de/brouter/segments4/"
    private const val TT_PROFILE = "moto-tt.brf"
    private const val UA = "MotoGuide/0.1 (+https://motoguide.example)"

    private var dir: File? = null
    private var assets: AssetManager? = null
    /* Mémoire accordée au moteur local, selon la classe mémoire de l'appareil
     * (entre 64 et 256 Mo). */
    private var memoryMb = 64

    /** Dernière erreur de téléchargement. */
    @Volatile var lastError: String? = null

    /** Moteur du dernier trajet calculé : téléphone ou serveur. */
    @Volatile var lastEngine: String = ""
    private val running = AtomicInteger()
    val busyLocal get() = running.get() > 0
    /* Un calcul seul (share = 1) est exclusif ; les calculs partagés (share > 1)
     * tournent en parallèle, chacun avec sa part de la mémoire. */
    private val lock = ReentrantReadWriteLock()

    /** Progression des téléchargements en cours : clé de tuile → pourcentage. */
    val downloads = ConcurrentHashMap<String, Int>()

    /** Prépare les dossiers et copie les profils embarqués. */
    fun init(ctx: Context) {
        val d = File(ctx.filesDir, "brouter")
        File(d, "profiles2").mkdirs()
        File(d, "segments4").mkdirs()
        assets = ctx.assets
        // Chaque fichier embarqué est recopié si sa taille a changé.
        for (name in listOf("car-vario.brf", "moto-sinueux.brf",
                            TT_PROFILE, "lookups.dat")) {
            val target = File(d, "profiles2/$name")
            val bytes = ctx.assets.open("brouter/$name").use { it.readBytes() }
            // Only the length is compared, so a file with changed content but the same size is
            // kept as it is.
            if (!target.exists() || target.length() != bytes.size.toLong()) {
                target.writeBytes(bytes)
            }
        }
        val am = ctx.getSystemService(ActivityManager::class.java)
        // memoryClass is in MB and is clamped to the range, so 512 becomes 256 and 32 becomes 64.
        memoryMb = (am?.memoryClass ?: 64).coerceIn(64, 256)
        // dir is set last, so hasTiles and installedTiles report nothing until the profiles have
        // been copied.
        dir = d
    }

    val segmentsDir: File get() = File(checkNotNull(dir) { "Brouter.init" }, "segments4")

    /* Fichier profil utilisé par le moteur local, selon le réglage. */
    private fun profileFile(curvy: Boolean, offroad: Boolean = false): File =
        File(checkNotNull(dir) { "Brouter.init" }, "profiles2/${profileName(curvy, offroad)}")

    private fun profileName(curvy: Boolean, offroad: Boolean) = when {
        offroad -> TT_PROFILE
        curvy -> "moto-sinueux.brf"
        else -> "car-vario.brf"
    }

    /** Nom lisible d'une tuile : « E0_N45 » → « 45–50° N · 0–5° E ». */
    fun tileLabel(tile: String): String {
        val m = Regex("([EW])(\\d+)_([NS])(\\d+)").matchEntire(tile) ?: return tile
        val lon = m.groupValues[2].toInt().let { if (m.groupValues[1] == "W") it - 5 else it }
        val lat = m.groupValues[4].toInt().let { if (m.groupValues[3] == "S") it - 5 else it }
        val ns = m.groupValues[3]
        val ew = if (m.groupValues[1] == "E") "E" else "O"
        return "$lat–${lat + 5}° $ns · $lon–${lon + 5}° $ew"
    }

    /** Nom normalisé (« E5_N45 ») de la tuile 5°×5° qui contient le point. */
    fun tile(lat: Double, lon: Double): String {
        // floor rounds negative coordinates downward. For example, lon −0.5 gives −5, which
        // becomes "W5", and lat 47.3 gives 45, which becomes "N45".
        val lo = (floor(lon / 5.0) * 5).toInt().let { if (it < 0) "W${-it}" else "E$it" }
        val la = (floor(lat / 5.0) * 5).toInt().let { if (it < 0) "S${-it}" else "N$it" }
        return "${lo}_${la}"
    }

    /** Tuiles nécessaires pour couvrir un tracé (bbox + marge en degrés). */
    fun tilesFor(points: List<GeoPoint>, marginDeg: Double = 0.0): Set<String> {
        // An empty list throws NoSuchElementException here, so hasTiles also needs at least one
        // point.
        val laMin = points.minOf { it.lat } - marginDeg
        val laMax = points.maxOf { it.lat } + marginDeg
        val loMin = points.minOf { it.lon } - marginDeg
        val loMax = points.maxOf { it.lon } + marginDeg
        val out = sortedSetOf<String>()
        var la = floor(laMin / 5.0) * 5
        while (la <= laMax) {
            var lo = floor(loMin / 5.0) * 5
            // Each 5° cell is named from its centre, so values on a cell edge cannot fall into the
            // neighbouring tile. For example, latitudes 44–46 visit cells 40 and 45, which gives
            // two rows.
            while (lo <= loMax) { out += tile(la + 2.5, lo + 2.5); lo += 5 }
            la += 5
        }
        return out
    }

    /** Toutes les tuiles du tracé sont-elles présentes sur cet appareil ? */
    fun hasTiles(points: List<GeoPoint>): Boolean =
        dir != null && tilesFor(points).all { File(segmentsDir, "$it.rd5").length() > 0 }

    /** Tuiles installées, triées par nom. */
    fun installedTiles(): List<File> =
        if (dir == null) emptyList()
        else segmentsDir.listFiles { f -> f.name.endsWith(".rd5") }?.sortedBy { it.name }.orEmpty()

    /** Taille d'une tuile sur le serveur, null si inconnue. */
    fun remoteSize(tile: String): Long? = runCatching {
        val c = URL("$SEGMENTS_URL$tile.rd5").openConnection() as HttpURLConnection
        c.requestMethod = "HEAD"; c.setRequestProperty("User-Agent", UA); c.connectTimeout = 8000
        // Returns null unless the response is 200 with a positive length.
        try { c.contentLengthLong.takeIf { c.responseCode == 200 && it > 0 } } finally { c.disconnect() }
    }.getOrNull()

    /** Télécharge une tuile dans un fichier .part, renommé si la taille est complète
     *  (Content-Length cohérent avec les octets reçus). */
    fun download(tile: String) {
        // A tile already present in the map is not started a second time.
        if (downloads.containsKey(tile)) return
        downloads[tile] = 0
        Thread {
            val part = File(segmentsDir, "$tile.rd5.part")
            runCatching {
                val c = URL("$SEGMENTS_URL$tile.rd5").openConnection() as HttpURLConnection
                c.setRequestProperty("User-Agent", UA); c.connectTimeout = 10_000; c.readTimeout = 30_000
                try {
                    if (c.responseCode != 200) error("HTTP ${c.responseCode}")
                    // When the length is unknown (−1), expected becomes 1. Any non-empty body then
                    // counts as complete, and the percentage can exceed 100.
                    val expected = c.contentLengthLong.coerceAtLeast(1L)
                    var total = 0L
                    c.inputStream.use { input ->
                        part.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf); if (n < 0) break
                                out.write(buf, 0, n); total += n
                                downloads[tile] = (total * 100 / expected).toInt()
                            }
                        }
                    }
                    if (total < expected) error(tr("téléchargement incomplet"))
                } finally { c.disconnect() }
                // The .rd5 name appears only after the size check, so hasTiles never counts a
                // partial download.
                if (!part.renameTo(File(segmentsDir, "$tile.rd5"))) error(tr("enregistrement impossible"))
            }.onFailure { e -> part.delete(); lastError = "$tile : ${e.message}"; Journal.log("BRouter $tile : ${e.message}") }
            // This runs after both success and failure, so the same tile can be downloaded again
            // later.
            downloads.remove(tile)
        }.start()
    }

    /** Supprime une tuile du téléphone. */
    fun delete(tile: String) { File(segmentsDir, "$tile.rd5").delete() }

    /** Calcule un itinéraire avec les paramètres de profil donnés : sur le
     *  téléphone si toutes les tuiles du tracé sont présentes, sinon (ou en cas
     *  d'échec) avec le serveur. */
    fun route(
        points: List<GeoPoint>,
        params: Map<String, String>,
        curvy: Boolean = false,
        alt: Int = 0,   // 0 = meilleure voie, ≥ 1 = alternative
        share: Int = 1, // nombre de calculs qui se partagent la mémoire locale
        offroad: Boolean = false, // hors-chemin : profil serveur envoyé
    ): String {
        require(points.size >= 2)
        val avoid = Routing.closuresNear(points)
        if (hasTiles(points)) {
            // A local failure is swallowed and falls through to the server. On success, the result
            // is returned directly from route.
            runCatching { routeLocal(points, params, avoid, curvy, alt, share, offroad) }
                .onSuccess { lastEngine = tr("téléphone"); return it }
        }
        val customProfile = when {
            offroad -> uploaded(TT_PROFILE)
            curvy -> uploaded("moto-sinueux.brf")
            else -> null
        }
        // Sans profil sinueux envoyé, on applique les réglages de SMALL.
        val effective = if (curvy && customProfile == null) RouteProfile.SMALL.params + params else params
        // Sans profil hors-chemin envoyé, on le demande par paramètre.
        val off = if (offroad && customProfile == null) mapOf("use_offroad" to "1") else emptyMap()
        // A null profile makes routeOnline fall back to "car-vario".
        val geojson = routeOnline(points, effective + off, avoid, alt,
            profile = customProfile)
        lastEngine = "serveur"
        return geojson
    }

    /** Envoie au serveur BRouter un profil embarqué et renvoie son identifiant,
     *  gardé une heure ; null en cas d'échec. */
    private val uploadedIds = ConcurrentHashMap<String, Pair<String, Long>>()
    private fun uploaded(name: String): String? {
        // Identifiers are reused for one hour (3 600 000 ms). A failed upload is not cached, so
        // the next call tries again.
        uploadedIds[name]?.let { (id, t) ->
            if (System.currentTimeMillis() - t < HOUR) return id
        }
        val id = runCatching {
            // assets is only set by init, which must therefore have run first.
            val bytes = assets!!.open("brouter/$name").use { it.readBytes() }
            val c = URL("https://brouter.de/brouter/profile").openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("User-Agent", UA); c.connectTimeout = 8000; c.readTimeout = 15000
            try {
                c.outputStream.use { it.write(bytes) }
                JSONObject(c.inputStream.bufferedReader().use { it.readText() }).getString("profileid")
            } finally { c.disconnect() }
        }.getOrElse { e -> Journal.log("profil $name non envoyé au serveur : ${e.message}"); null }
        if (id != null) uploadedIds[name] = id to System.currentTimeMillis()
        return id
    }

    /** Calcul sur le téléphone ; la mémoire est divisée entre [share] calculs
     *  simultanés. */
    fun routeLocal(points: List<GeoPoint>, params: Map<String, String>, avoid: List<GeoPoint> = emptyList(), curvy: Boolean = false, alt: Int = 0, share: Int = 1, offroad: Boolean = false): String {
        // A single calculation (share = 1) takes the write lock and runs alone. Shared
        // calculations take the read lock and run together, each with memoryMb / share; for
        // example 256 / 3 gives 85 MB each. share must be at least 1, because 0 would divide by
        // zero.
        val lk = if (share > 1) lock.readLock() else lock.writeLock()
        lk.lock()
        try {
            return local(points, params, avoid, curvy, alt, memoryMb / share, offroad)
        } finally { lk.unlock() }
    }

    private fun local(points: List<GeoPoint>, params: Map<String, String>, avoid: List<GeoPoint>, curvy: Boolean, alt: Int, mem: Int, offroad: Boolean): String {
        val rc = RoutingContext()
        rc.localFunction = profileFile(curvy, offroad).absolutePath
        rc.memoryclass = mem
        val prc = RoutingParamCollector()
        val wpl = prc.getWayPointList(lonlats(points))
        val all = HashMap<String, String>().apply {
            put("timode", "9")
            put("alternativeidx", alt.toString())
            // Profile settings take the "profile:" prefix, the same as in the server query.
            params.forEach { (k, v) -> put("profile:$k", v) }
            // Closures become no-go circles of 40 m, and nogos keeps only the first 30.
            if (avoid.isNotEmpty()) put("nogos", nogos(avoid, 40))
        }
        prc.setParams(rc, wpl, all)
        val engine = RoutingEngine(null, null, segmentsDir, wpl, rc, 0)
        engine.quite = true
        // The counter covers only the engine run and is decremented in finally, so busyLocal drops
        // back even when doRun throws.
        running.incrementAndGet()
        // The local engine is given at most 60 s.
        try { engine.doRun(60_000) } finally { running.decrementAndGet() }
        engine.errorMessage?.let { error(it) }
        val track = engine.foundTrack ?: error(tr("aucun itinéraire"))
        return FormatJson(rc).format(track)
    }

    /** Limitation de vitesse sur les 80 m devant, d'après un calcul local ; null
     *  si le moteur local est occupé, s'il manque une tuile ou en cas d'échec. */
    fun limitAhead(from: GeoPoint, bearing: Float): Int? {
        val meters = 80.0
        val rad = Math.toRadians(bearing.toDouble())
        // One degree of latitude is about 111 320 m, and longitude degrees shrink by cos(lat). At
        // lat 45, 80 m north adds about 0.000719°, while 80 m east adds about 0.001016°.
        val ahead = GeoPoint(
            from.lat + meters * cos(rad) / 111_320.0,
            from.lon + meters * sin(rad) / (111_320.0 * cos(Math.toRadians(from.lat))),
        )
        val points = listOf(from, ahead)
        // The busy check comes first so that a limit lookup returns null instead of waiting on the
        // lock behind a long route calculation.
        if (busyLocal || !hasTiles(points)) return null
        val geojson = runCatching { routeLocal(points, RouteProfile.FAST.params) }
            .getOrNull() ?: return null
        // Only the first speed limit along the short path is used.
        return OsrmRoute.parseBrouter(geojson, points, "").limits.firstOrNull()?.second
    }

    /** Repli serveur brouter.de. [profile] : identifiant d'un profil envoyé au
     *  serveur, « car-vario » sinon. */
    fun routeOnline(points: List<GeoPoint>, params: Map<String, String>, avoid: List<GeoPoint> = emptyList(), alt: Int = 0, profile: String? = null): String {
        val url = buildString {
            append("https://brouter.de/brouter?lonlats=").append(lonlats(points))
            append("&profile=").append(profile ?: "car-vario")
            append("&alternativeidx=").append(alt)
            append("&format=geojson&timode=9")
            params.forEach { (k, v) -> append("&profile:").append(k).append('=').append(v) }
            if (avoid.isNotEmpty()) append("&nogos=").append(nogos(avoid, 40))
        }
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", UA); c.connectTimeout = 8000; c.readTimeout = 30000
        try {
            if (c.responseCode != 200) {
                // The server's error text is cut to 120 characters for the message.
                val err = c.errorStream?.bufferedReader()?.use { it.readText() }?.take(120)
                error(err ?: "HTTP ${c.responseCode}")
            }
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. Longitude comes first: lat 45.5, lon 6.25
     * gives "6.250000,45.500000".
     */
    private fun lonlats(pts: List<GeoPoint>) = pts.joinToString("|") { "%.6f,%.6f".format(Locale.ROOT, it.lon, it.lat) }
    private fun nogos(avoid: List<GeoPoint>, radiusM: Int) =
        avoid.take(30).joinToString("|") { "%.6f,%.6f,%d".format(Locale.ROOT, it.lon, it.lat, radiusM) }
}
