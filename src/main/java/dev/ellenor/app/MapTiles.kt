package dev.ellenor.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import dev.ellenor.app.link.Journal
import java.io.File
import java.util.zip.InflaterInputStream
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.maplibre.android.MapLibre
import org.maplibre.android.module.http.HttpRequestUtil

/**
 * Tuiles OpenFreeMap : l'adresse versionnée des tuiles est remplacée par un modèle fixe
 * (épinglé dans « tiles-pin »), et la version réelle est réinjectée dans chaque requête
 * de tuile par un intercepteur branché sur le client HTTP de MapLibre.
 */
object MapTiles {

    const val INDEX = "https://tiles.openfreemap.org/planet"
    /** Modèle fixe par défaut. */
    const val OWN = "https://tiles.openfreemap.org/planet/ellenor/{z}/{x}/{y}.pbf"
    /**
     * The version segment excludes '/' and '"', so a match stays inside one JSON string.
     */
    private val VERSIONED = Regex("""https://tiles\.openfreemap\.org/planet/([^/"]+)/\{z\}/\{x\}/\{y\}\.pbf""")

    @Volatile private var version: String? = null
    @Volatile private var failedAt = 0L
    private var started = false
    /** Le modèle d'adresse retenu, persisté dans « tiles-pin ». */
    @Volatile private var template = OWN

    /**
     * Réécrit l'adresse versionnée d'un index avec le modèle et rend la version vue (null si
     * l'index porte déjà « ellenor » ou n'a pas d'adresse versionnée). Pur.
     */
    fun rewriteIndex(json: String, tpl: String = template): Pair<String, String?> = VERSIONED.find(json)?.let {
        val code = it.groupValues[1]
        // An index that already carries "ellenor" yields no version, so a rewritten copy never
        // overwrites the real version with the template's own segment.
        VERSIONED.replace(json) { tpl } to code.takeIf { c -> c != "ellenor" }
    } ?: (json to null)

    /** L'adresse à réclamer pour une tuile : la version v remplace le préfixe du modèle. Pur. */
    fun realUrl(url: String, v: String?, tpl: String = template): String {
        // The prefix is everything before "{z}". With OWN, the URL
        // ".../planet/ellenor/5/10/12.pbf" and v = "abc", the result is
        // ".../planet/abc/5/10/12.pbf".
        val own = tpl.substringBefore("{z}")
        return if (v != null && url.startsWith(own))
            "https://tiles.openfreemap.org/planet/$v/${url.removePrefix(own)}" else url
    }

    /**
     * Le modèle versionné le plus présent parmi les tuiles de zones enregistrées, OWN à défaut.
     */
    fun pickTemplate(counts: Map<String, Int>): String =
        counts.filterKeys { VERSIONED.matches(it) }
              .maxByOrNull { it.value }?.key ?: OWN

    /** Idempotent : fixe le modèle puis branche l'intercepteur sur MapLibre. */
    fun start(context: Context) {
        synchronized(this) {
            if (!started) {
                started = true
                val app = context.applicationContext
                val pin = File(app.filesDir, "tiles-pin")
                // « tiles-stable » : modèle fixe OWN, sans épinglage.
                val auOfficiel = File(app.filesDir, "tiles-stable").exists()
                // "tiles-stable" takes precedence over the pin. Only a template freshly chosen by
                // pinTo is written to the pin. A blank pin falls back to OWN.
                template = if (auOfficiel) "https://tiles.openfreemap.org/planet/ellenor/{z}/{x}/{y}.pbf"
                           else if (pin.exists()) pin.readText().ifBlank { OWN }
                           else pinTo(File(app.filesDir, "mbgl-offline.db"))
                            .getOrElse { Journal.log("cartes : adresse des tuiles non fixée (${it.message})"); OWN }
                           .also { runCatching { pin.writeText(it) } }
                MapLibre.getInstance(app)
                HttpRequestUtil.setOkHttpClient(OkHttpClient.Builder()
                    .dispatcher(Dispatcher().apply { maxRequestsPerHost = 20 })
                    .addInterceptor { chain ->
                        val req = chain.request()
                        val url = req.url.toString()
                        if (url == INDEX) {
                            val resp = chain.proceed(req)
                            val body = resp.body
                            if (!resp.isSuccessful || body == null) return@addInterceptor resp
                            val (fixed, code) = rewriteIndex(body.string())
                            code?.let { version = it }
                            resp.newBuilder()
                                .removeHeader("Content-Length")
                                .body(fixed.toResponseBody(body.contentType())).build()
                        } else if (url.startsWith(template.substringBefore("{z}"))) {
                            // Tile requests wait for the index fetch when no version is known yet.
                            // If it yields null, realUrl returns the URL unchanged and the fixed
                            // template itself is requested.
                            chain.proceed(req.newBuilder().url(realUrl(url, version ?: fetchVersion())).build())
                        } else chain.proceed(req)
                    }.build())
                // MapLibre.getInstance already ran above, so the trailing call is skipped.
                return
            }
        }
        // Déjà démarré : seule l'instance MapLibre est assurée.
        MapLibre.getInstance(context.applicationContext)
    }

    /**
     * Synchronized, so a burst of tile requests triggers one index fetch. After a failure, it
     * returns null for 60 seconds instead of refetching.
     */
    private fun fetchVersion(): String? = synchronized(this) {
        version ?: run {
            if (System.currentTimeMillis() - failedAt < 60_000L) return@run null
            runCatching {
                // Uses the plain client, which has no interceptor, so this call does not re-enter
                // the interceptor that invoked it.
                plain.newCall(Request.Builder().url(INDEX).build())
                    .execute().use { it.body?.string() }.orEmpty().let { rewriteIndex(it).second }
            }.getOrNull().also { if (it == null) failedAt = System.currentTimeMillis() else version = it }
        }
    }

    /**
     * Fixe le modèle d'après les tuiles de zones de la base hors ligne et réécrit l'index
     * enregistré avec ce modèle. Rend le modèle retenu, ou l'échec.
     */
    private fun pinTo(db: File): Result<String> = runCatching {
        if (!db.exists()) return@runCatching OWN
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READWRITE).use { sql ->
            val counts = mutableMapOf<String, Int>()
            sql.rawQuery("SELECT t.url_template, count(*) FROM region_tiles r " +
                "JOIN tiles t ON t.id = r.tile_id WHERE t.url_template GLOB ? GROUP BY 1",
                arrayOf("https://tiles.openfreemap.org/planet/*/{z}/{x}/{y}.pbf"))
                .use { c -> while (c.moveToNext()) counts[c.getString(0)] = c.getInt(1) }
            val tpl = pickTemplate(counts)
            // L'index en cache (décompressé au besoin) est réécrit avec le modèle retenu.
            sql.rawQuery("SELECT id, data, compressed FROM resources WHERE url = ?",
                arrayOf(INDEX)).use { c ->
                if (c.moveToFirst() && !c.isNull(1)) {
                    var raw = c.getBlob(1)
                    if (c.getInt(2) != 0)
                        // Data is inflated here and written back uncompressed, with compressed = 0
                        // so the flag matches the stored bytes.
                        raw = InflaterInputStream(raw.inputStream()).readBytes()
                    val (fixed) = rewriteIndex(String(raw), tpl)
                    sql.execSQL("UPDATE resources SET data = ?, compressed = 0 WHERE id = ?",
                        arrayOf<Any>(fixed.toByteArray(), c.getLong(0)))
                }
            }
            // Tiles stored under any other template are never requested under that URL, so they go
            // unused offline.
            val lues = counts.filterKeys { it != tpl }.values.sum()
            Journal.log("cartes : adresse fixe des tuiles " +
                tpl.removePrefix("https://tiles.openfreemap.org/planet/").substringBefore('/') +
                " (${counts[tpl] ?: 0} tuiles de zones" +
                (if (lues > 0) tr(", %s d'autres semaines non lues hors ligne", lues) else "") + ")")
            tpl
        }
    }

    /** Client sans intercepteur, pour lire l'index. */
    private val plain: OkHttpClient by lazy { OkHttpClient() }
}
