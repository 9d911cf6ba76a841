package dev.ellenor.app

import dev.ellenor.app.link.Journal
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client HTTP minimal du serveur : de simples requêtes JSON via HttpURLConnection.
 * L'URL de base est relue à chaque appel. Les appels lancés par [async] journalisent
 * leurs échecs sans les propager.
 */
class Cloud(private val baseUrl: () -> String, private val deviceId: String) {
    /**
     * A single thread runs the async calls one at a time, in the order they were submitted. The
     * done callbacks also run on this thread, not on the UI thread.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    val enabled: Boolean get() = baseUrl().startsWith("https://") || baseUrl().startsWith("http://")

    class HttpException(val status: Int, msg: String) : Exception(msg)

    fun callWith(method: String, path: String, headers: Map<String, String>): JSONObject =
        JSONObject(call(method, path, null, headers))

    /**
     * @throws HttpException si code >= 400 (le message d'erreur du serveur est extrait).
     */
    fun call(
        method: String, path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap(),
    ): String {
        val c = (URL(baseUrl() + path).openConnection() as HttpURLConnection).apply {
            // En-têtes propres à l'appel d'abord ; les en-têtes communs qui suivent les remplacent.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            // Timeouts are in milliseconds: 8 s to connect, 10 s to read.
            requestMethod = method; connectTimeout = 8000; readTimeout = 10000
            setRequestProperty("X-Device", deviceId)
            setRequestProperty("User-Agent", "ADNNav/0.1 (+https://moto-nav.example)")
            setRequestProperty("Accept-Language", I18n.lang)
            if (body != null) {
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray()) }
            }
        }
        val code = c.responseCode
        // The error stream can be null, and the text then falls back to empty.
        val txt = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        // The server's "error" field is used when the body is JSON carrying it; otherwise the
        // message is "HTTP <code>".
        if (code >= 400) throw HttpException(code, runCatching { JSONObject(txt).getString("error") }.getOrDefault("HTTP $code"))
        return txt
    }

    /** Exécute un appel réseau hors thread UI et journalise l'échec, sans jamais crasher. */
    fun async(what: String, f: () -> Unit) {
        // Without an http(s) base URL the call is dropped silently, and done is never invoked.
        if (!enabled) return
        // Any exception, including a JSONException raised while parsing, is only logged; done is
        // then not called.
        io.execute { runCatching(f).onFailure { Journal.log("serveur : $what impossible (${it.message})") } }
    }

    /** Partage une trace allégée avec des amis ; rend le nombre de destinataires servis. */
    fun share(to: List<String>, t: SavedTrace, fromName: String): Int {
        val pts = JSONArray(SavedTrace.simplify(t.points).map { JSONArray().put(it.lon).put(it.lat) })
        return JSONObject(call("POST", "/shares", JSONObject()
            .put("to", JSONArray(to.distinct()))
            .put("trace", JSONObject().put("name", t.name).put("points", pts).put("meters", t.meters)
                .put("note", t.note).put("fromName", fromName).put("offroadM", t.offroadMeters)
                .put("unverifiedM", t.unverifiedMeters)))).getInt("delivered")
    }

    /** Traces reçues : identifiant serveur et trace, dont l'id local est préfixé de « r ». */
    fun inbox(): List<Pair<String, SavedTrace>> {
        val arr = JSONArray(call("GET", "/inbox"))
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val id = o.getString("id")
            // The id is read before the object is rewritten with the "r" prefix, so the server id
            // stays usable for deleteFromInbox.
            id to SavedTrace.fromJson(o.put("id", "r" + o.getString("id")))
        }
    }

    fun deleteFromInbox(serverId: String) = call("DELETE", "/inbox/$serverId")

    /**
     * Duplicates are removed before capping, so up to 200 distinct codes are sent.
     */
    fun publishTip(friends: List<String>, tip: JSONObject) =
        JSONObject(call("POST", "/tips",
            JSONObject().put("friends", JSONArray(friends.distinct().take(200))).put("tip", tip)))

    /** Le planning des amis donnés (au plus 200 codes). */
    fun board(friends: List<String>): JSONArray =
        JSONArray(call("POST", "/tips/board", JSONObject().put("friends", JSONArray(friends.distinct().take(200)))))

    /** Une photo du planning (JPEG). */
    fun boardPhoto(code: String, id: String): ByteArray = bytes("/tips/board/$code/$id/photo")

    fun unpublishTip(id: String) = call("DELETE", "/tips/board/$id")

    /** Liste des astuces. */
    fun tips(): JSONArray = JSONArray(call("GET", "/tips"))

    /** Photo d'une astuce (JPEG). */
    fun tipPhoto(id: String): ByteArray = bytes("/tips/$id/photo")

    fun bytes(path: String): ByteArray {
        val conn = (java.net.URL(baseUrl() + path).openConnection() as java.net.HttpURLConnection).apply {
            // Photo downloads get a longer read timeout of 20 s.
            connectTimeout = 8000; readTimeout = 20000
            setRequestProperty("X-Device", deviceId)
            setRequestProperty("User-Agent", "ADNNav/0.1 (+https://moto-nav.example)")
            setRequestProperty("Accept-Language", I18n.lang)
        }
        // Unlike call, no error body is read here; the message is always "HTTP <code>".
        val code = conn.responseCode
        if (code >= 400) { conn.errorStream?.close(); conn.disconnect(); throw HttpException(code, "HTTP $code") }
        return conn.inputStream.use { it.readBytes() }
    }

    fun deleteTip(id: String) = call("DELETE", "/tips/$id")

    // --- Amis ---

    /** Envoie une demande d'ami au code donné, avec mon nom. */
    fun befriend(to: String, myName: String) {
        call("POST", "/friends", JSONObject().put("to", to).put("name", myName))
    }

    /** Demandes d'amis reçues ; sans nom, le code sert de nom. */
    fun incomingFriends(): List<Contact> {
        val arr = JSONArray(call("GET", "/friends/incoming"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i); Contact(o.getString("code"), o.optString("name").ifEmpty { o.getString("code") })
        }
    }

    /**
     * Publie le carnet.
     * @return Triple(url, id, jeton de gestion).
     */
    fun publishCarnet(title: String, days: List<Carnet.Day>, carnet: Carnet): Triple<String, String, String> {
        val arr = JSONArray()
        days.forEachIndexed { i, d ->
            arr.put(JSONObject()
                .put("title", d.title ?: tr("Jour %s", i + 1))
                .put("start", d.start)
                .put("meters", carnet.stats(d).meters)
                // Trace allégée, en [lon, lat].
                .put("track", JSONArray(SavedTrace.simplify(d.points.map { it.geo }).map { JSONArray().put(it.lon).put(it.lat) }))
                // Notes des pauses, puis notes de la journée.
                .put("notes", JSONArray(d.pauses.mapNotNull { it.note } + d.notes.map { it.second })))
        }
        val r = JSONObject(call("POST", "/carnets", JSONObject().put("title", title).put("days", arr)))
        return Triple(r.getString("url"), r.getString("id"), r.getString("token"))
    }

    /** Supprime un carnet publié, avec son jeton de gestion. */
    fun unpublishCarnet(id: String, token: String) =
        call("DELETE", "/carnets/$id", JSONObject().put("token", token))

    /**
     * Account calls send the account token as a Bearer header through callWith or call.
     */
    private fun bearer(token: String) = mapOf("Authorization" to "Bearer $token")

    // --- Compte e-mail ---

    /** Demande un code par courriel. */
    fun accountCode(email: String) {
        call("POST", "/account/code", JSONObject().put("email", email))
    }

    /** @return jeton de compte et identifiant Passeport. */
    fun accountLogin(email: String, code: String): Pair<String, String> {
        val r = JSONObject(call("POST", "/account/login", JSONObject().put("email", email).put("code", code)))
        return r.getString("token") to r.getString("passport")
    }

    /** Informations du compte. */
    fun account(token: String): JSONObject = callWith("GET", "/account", bearer(token))

    /** Rattache un parcours publié au compte. */
    fun claimTrip(token: String, id: String, pubToken: String) {
        call("POST", "/account/trips", JSONObject().put("id", id).put("token", pubToken), bearer(token))
    }

    fun accountLogout(token: String) {
        call("POST", "/account/logout", headers = bearer(token))
    }

    /** Supprime le compte serveur. */
    fun deleteAccount(token: String) {
        call("DELETE", "/account", headers = bearer(token))
    }

    /**
     * Publie une trace finalisée sur l'interface de visualisation. Sans identifiant ni jeton,
     * c'est une publication. Avec les deux, c'est une mise à jour du même parcours : le
     * serveur accepte une réécriture avec le jeton de gestion.
     * @return Triple(url, id, jeton de gestion).
     */
    fun publishTrip(payload: JSONObject, id: String?, token: String?): Triple<String, String, String> {
        if (id != null && token != null) {
            runCatching {
                // The payload is copied through its text so that adding the token leaves the
                // caller's object unchanged. The return inside runCatching leaves publishTrip
                // directly on success.
                val r = JSONObject(call("PUT", "/carnets/$id", JSONObject(payload.toString()).put("token", token)))
                return Triple(r.getString("url"), id, token)
            }.onFailure { if ((it as? HttpException)?.status != 404) throw it }
            // 404 : le parcours n'existe plus ; on republie à neuf.
        }
        // Reached on first publication, or after a 404 on PUT. The server then issues a new id and
        // token, which the caller must store in place of the old ones.
        val r = JSONObject(call("POST", "/carnets", payload))
        return Triple(r.getString("url"), r.getString("id"), r.getString("token"))
    }

    /** Identifiants des photos déjà envoyées pour ce parcours. */
    fun tripPhotos(id: String, token: String): Set<String> {
        // The token goes in the query string, so it is URL-encoded.
        val raw = call("GET", "/carnets/$id/photos?token=" + java.net.URLEncoder.encode(token, "UTF-8"))
        val arr = org.json.JSONArray(raw)
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    /** Envoie une photo JPEG du parcours. */
    fun uploadTripPhoto(id: String, token: String, photoId: String, jpeg: ByteArray) {
        val c = (java.net.URL(baseUrl() + "/carnets/$id/photos/$photoId").openConnection()
            as java.net.HttpURLConnection).apply {
            // Uploads allow 60 s to read, since the body can be large.
            requestMethod = "PUT"; connectTimeout = 10000; readTimeout = 60000; doOutput = true
            setRequestProperty("X-Device", deviceId)
            setRequestProperty("User-Agent", "ADNNav/0.1 (+https://moto-nav.example)")
            setRequestProperty("Accept-Language", I18n.lang)
            // The management token travels in a header here, not in a JSON body.
            setRequestProperty("X-Token", token)
            setRequestProperty("Content-Type", "image/jpeg")
            // The length must equal the bytes written exactly. It lets the body stream without
            // being buffered first.
            setFixedLengthStreamingMode(jpeg.size)
            outputStream.use { it.write(jpeg) }
        }
        if (c.responseCode >= 400) {
            val txt = c.errorStream?.bufferedReader()?.use { it.readText() }
            throw HttpException(c.responseCode, runCatching { JSONObject(txt ?: "").getString("error") }
                .getOrDefault("HTTP ${c.responseCode}"))
        }
        c.disconnect()
    }

    // --- Signalements partagés -------------------------------------------------------------

    /** Signalements autour de at ; done reçoit la liste et la réponse brute. */
    fun fetchHazards(at: GeoPoint, done: (List<Hazard>, rawJson: String) -> Unit) {
        async(tr("lecture des signalements")) {
            val raw = call("GET", "/hazards?lat=${at.lat}&lon=${at.lon}")
            done(parseHazards(raw), raw)
        }
    }

    /** Partage un signalement, puis rend l'identifiant serveur et la cellule. */
    fun report(h: Hazard, done: (id: String, cell: String) -> Unit) {
        async(tr("envoi du signalement")) {
            val r = JSONObject(call("POST", "/hazards",
                JSONObject().put("type", h.type.name).put("lat", h.point.lat).put("lon", h.point.lon)
                    .put("bearing", h.bearing)))
            Journal.log("serveur : signalement ${h.type.label} partagé (${r.getString("id")})")
            done(r.getString("id"), r.getString("cell"))
        }
    }

    /** Signale que le point est (toujours) là ou ne l'est plus ; best-effort, 404 ignoré. */
    fun vote(h: Hazard, stillThere: Boolean) {
        // A hazard lacking a server id or cell was never shared, so there is nothing to vote on.
        val remote = h.remoteId ?: return; val cell = h.cell ?: return
        async("vote") {
            runCatching {
                call("POST", "/hazards/$cell/$remote/vote",
                    JSONObject().put("vote", if (stillThere) "confirm" else "gone"))
            }.onFailure { if ((it as? HttpException)?.status != 404) throw it }  // 404 : ignoré
            // Also logged when the 404 was ignored.
            Journal.log("serveur : vote ${if (stillThere) tr("toujours là") else "disparu"} sur $remote")
        }
    }

    /**
     * Retards de trafic le long d'un tracé.
     *
     * @param done reçoit des paires `(along, delayS)` : position le long du tracé et retard
     *        en secondes.
     */
    fun traffic(line: List<GeoPoint>, done: (List<Pair<Double, Double>>) -> Unit) {
        async(tr("lecture du trafic")) {
            // Échantillonnage régulier à environ 4000 points, en gardant le dernier point.
            val step = (line.size + 3999) / 4000
            val coords = JSONArray().apply {
                line.forEachIndexed { i, p ->
                    if (i % step == 0 || i == line.lastIndex) {
                        // This endpoint takes [lat, lon], the reverse of the [lon, lat] order used
                        // for shares and carnets.
                        put(JSONArray().put(p.lat).put(p.lon))
                    }
                }
            }
            val r = JSONObject(call("POST", "/traffic", JSONObject().put("points", coords)))
            val spans = r.getJSONArray("spans")
            done(List(spans.length()) { i -> spans.getJSONObject(i).let { it.getDouble("along") to it.getDouble("delayS") } })
        }
    }

    companion object {
        fun parseHazards(raw: String): List<Hazard> =
            JSONArray(raw).let { arr ->
                List(arr.length()) { i -> parseHazard(arr.getJSONObject(i)) }
            }

        /**
         * Missing lat, lon, reportedAt, expiresAt or id throws, which fails the whole list in
         * parseHazards.
         */
        fun parseHazard(o: JSONObject): Hazard =
            Hazard(
                id = 0,
                type = runCatching { HazardType.valueOf(o.getString("type")) }
                    .getOrDefault(HazardType.DANGER),
                point = GeoPoint(o.getDouble("lat"), o.getDouble("lon")),
                bearing = o.optDouble("bearing", 0.0).toFloat(),
                reportedBy = o.optString("source").ifEmpty { "un motard" },
                timeMillis = o.getLong("reportedAt"),
                expiresAt = o.getLong("expiresAt"),
                remoteId = o.getString("id"),
                cell = o.optString("cell").ifEmpty { null },
                source = o.optString("source").ifEmpty { null },
                confirmations = o.optInt("confirmations"),
            )
    }
}
