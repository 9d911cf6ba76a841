package dev.ellenor.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import dev.ellenor.app.link.Journal
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

// Partage de position en direct via le serveur (Cloud) : démarrage, envoi périodique de la position, arrêt.
// L'état du partage en cours est conservé dans les préférences.
class LiveShare(context: Context, private val cloud: Cloud) {

    private val prefs = context.getSharedPreferences("ellenor_live", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    var id: String? = prefs.getString("id", null)            // identifiant du partage en cours
        private set
    private var token: String? = prefs.getString("token", null)
    var url: String? = prefs.getString("url", null)
        private set
    var endsAt: Long = prefs.getLong("endsAt", 0L)
        private set

    var lastOk = 0L                                          // heure du dernier envoi réussi
        private set
    private var lastSent = 0L

    @Volatile private var sending = false

    /** Appelé quand le partage se termine. */
    var onEnded: () -> Unit = {}

    /**
     * Stays false once endsAt has passed, even though id remains set until tick() or stop() clears
     * it.
     */
    val active: Boolean get() = id != null && System.currentTimeMillis() < endsAt

    fun start(name: String, hours: Int, done: (error: String?) -> Unit) {
        if (!cloud.enabled) { done(tr("Serveur non configuré")); return }
        cloud.async(tr("partage de position")) {
            // Network and JSON failures are both captured here and reported through done on the
            // main thread.
            val resp = runCatching { JSONObject(cloud.call("POST", "/live", JSONObject().put("name", name).put("hours", hours))).also { it.getString("id"); it.getString("token"); it.getString("url"); it.getLong("endsAt") } }
            main.post {
                val o = resp.getOrElse { done(it.message ?: "erreur"); return@post }
                id = o.getString("id"); token = o.getString("token"); url = o.getString("url"); endsAt = o.getLong("endsAt")
                // Persisted so the constructor can restore a share that is still running after a
                // restart.
                prefs.edit().putString("id", id).putString("token", token).putString("url", url).putLong("endsAt", endsAt).apply()
                // Zeroing lastSent makes the first tick after start send immediately.
                lastSent = 0L; lastOk = 0L
                Journal.log("partage de position démarré jusqu'à " + SimpleDateFormat("HH:mm", I18n.locale).format(Date(endsAt)))
                done(null)
            }
        }
    }

    /** Envoie la position au plus une fois toutes les [INTERVAL_MS] ; termine le partage à son échéance. */
    fun tick(fix: Fix?, now: Long) {
        val i = id ?: return
        if (now >= endsAt) { clear(); return }
        // lastSent moves even if the send then fails, so a failure waits a full INTERVAL_MS before
        // retrying. sending blocks overlapping requests and is released in finally on the worker.
        if (fix == null || sending || now - lastSent < INTERVAL_MS) return
        lastSent = now; sending = true
        // The token is read now because clear() may null it before the request runs.
        val t = token
        cloud.async(tr("envoi de position")) {
            try {
                cloud.call("POST", "/live/$i", JSONObject().put("token", t).put("lat", fix.point.lat).put("lon", fix.point.lon).put("speed", fix.speed))
                main.post { lastOk = System.currentTimeMillis() }
            } catch (e: Cloud.HttpException) {
                // le serveur ne connaît plus ce partage — on l'oublie
                if (e.status == 403 || e.status == 404 || e.status == 410) main.post { clear() }
            } finally { sending = false }
        }
    }

    /** Arrête le partage de position côté serveur et localement. */
    fun stop() {
        val i = id ?: return
        val t = token
        // The DELETE result is not awaited. The local share ends at once, whatever the server
        // replies.
        cloud.async(tr("fin du partage de position")) { cloud.call("DELETE", "/live/$i", JSONObject().put("token", t)) }
        clear()
    }

    private fun clear() {
        // Makes clear() idempotent, so onEnded fires only once per share.
        if (id == null) return
        id = null; token = null; url = null; endsAt = 0L
        // Wipes the whole preference file, which holds only the share keys.
        prefs.edit().clear().apply()
        Journal.log("partage de position terminé")
        onEnded()
    }

    companion object { const val INTERVAL_MS = 30_000L }
}
