// Stand-in for the app's own server (Settings.serverUrl): an in-memory JDK HTTP server on loopback.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.friendCodeOf
import dev.ellenor.app.isFriendCode
import dev.ellenor.app.HazardType
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.Stops

/**
 * The app's server, kept in memory: it stores what the app posts, answers from what it stores,
 * computes weather, ground and traffic, and checks the tokens it handed out. Errors come back as
 * `{"error": "…"}` with a status of 400 or more. Start it with [start] and point
 * Settings.serverUrl at [url].
 */
class AppServer private constructor(private val http: HttpServer) {
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** What the server would have mailed or told its operators (sign-in codes, admin key), oldest first. */
    val log: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The server's clock (epoch ms). */
    fun now() = System.currentTimeMillis()

    /** The key the admin routes ask for in `X-Admin-Key`. */
    val adminKey = token()

    fun stop() = http.stop(0)

    internal fun note(line: String) { log += line; println("[app server] $line") }

    private val rides = Rides(this)
    private val contests = Contests(this)

    // --- What the operators give the server -------------------------------------------------

    /** The release /version.json answers (code, apk), as its operator publishes it; none at first. */
    @Volatile var release: JSONObject? = null

    /** Adds a module package (a zip with manifest.json) to the catalogue, with its signature. */
    @Synchronized fun addModule(pkg: ByteArray, signature: String) {
        val zip = ZipInputStream(ByteArrayInputStream(pkg))
        var manifest: JSONObject? = null
        while (true) {
            val e = zip.nextEntry ?: break
            if (e.name == "manifest.json") manifest = JSONObject(String(zip.readBytes()))
        }
        val m = manifest ?: throw IllegalArgumentException("manifest.json absent")
        val detect = JSONObject()
        m.optJSONObject("screen")?.optJSONObject("detect")?.let { d ->
            for (k in listOf("bluetoothName", "wifiName", "service")) d.optJSONArray(k)?.let { detect.put(k, it) }
        }
        val listing = JSONObject().put("id", m.getString("id")).put("name", m.getString("name"))
            .put("version", m.getString("version")).put("author", m.getString("author"))
            .put("description", m.optString("description"))
            .put("permissions", m.optJSONArray("permissions") ?: JSONArray())
            .put("kinds", JSONArray(listOf("screen", "cockpit").filter { m.has(it) }))
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(pkg).joinToString("") { "%02x".format(it) })
            .put("signature", signature).put("size", pkg.size).put("detect", detect)
        modules.getOrPut(listing.getString("id")) { LinkedHashMap() }[listing.getString("version")] = listing to pkg
    }

    /** Adds a contest as its organiser sets it up; returns its 6-character code. See [Contests.add]. */
    @Synchronized fun addContest(contest: JSONObject): String = contests.add(contest)

    /** A message from a contest's organisers, to every rider or to one. */
    @Synchronized fun contestMessage(code: String, text: String, riderId: String? = null) =
        contests.message(code, text, riderId)

    /** A contest's riders as the organisers see them (form, validations, plans, alerts, last position). */
    @Synchronized fun contestRiders(code: String): JSONArray = contests.riders(code)

    // --- State ------------------------------------------------------------------------------

    private val reports = mutableListOf<JSONObject>()
    private val inboxes = HashMap<String, MutableList<JSONObject>>()
    private val friendRequests = HashMap<String, LinkedHashMap<String, String>>()
    private class Tip(val json: JSONObject, val photo: ByteArray?, val to: MutableSet<String>, var onBoard: Boolean = true) {
        /** The friends it was sent to: they have it in their inbox, the board shows it to the others. */
        val sentTo = to.toSet()
    }
    private val tips = LinkedHashMap<String, Tip>()
    private class Carnet(val id: String, val token: String, var payload: JSONObject) {
        val photos = LinkedHashMap<String, ByteArray>()
        val likes = LinkedHashMap<String, Int>()
    }
    private val carnets = HashMap<String, Carnet>()
    private class Account(val email: String, val passport: String) { val trips = LinkedHashSet<String>() }
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private val mailedCodes = HashMap<String, Pair<String, Long>>()
    private class Hazard(val json: JSONObject, val votes: HashMap<String, Boolean> = HashMap())
    private val hazards = LinkedHashMap<String, Hazard>()
    /** Recent speeds posted with positions (lat, lon, m/s, ms): what traffic is computed from. */
    private val speeds = ArrayList<DoubleArray>()
    private class Live(val id: String, val token: String, val name: String, val endsAt: Long) { var last: JSONObject? = null }
    private val lives = HashMap<String, Live>()
    private val modules = LinkedHashMap<String, LinkedHashMap<String, Pair<JSONObject, ByteArray>>>()
    private val moduleReports = mutableListOf<JSONObject>()
    private var seq = 0
    internal fun nextId() = (++seq).toString()

    /** Notes a speed seen at a place, for [traffic]. */
    internal fun sawSpeed(lat: Double, lon: Double, speed: Double) {
        speeds.removeAll { now() - it[3] > TRAFFIC_MS }
        speeds += doubleArrayOf(lat, lon, speed, now().toDouble())
    }

    // --- Routes -----------------------------------------------------------------------------

    private class Route(val method: String, val path: List<String>, val run: (Call, List<String>) -> Any?)
    private val routes = ArrayList<Route>()
    private fun on(method: String, path: String, run: (Call, List<String>) -> Any?) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, run)
    }

    init {
        on("GET", "/") { _, _ -> "ellenor: app server (stand-in)\n" }
        on("GET", "/version.json") { _, _ -> release ?: refuse(404, "aucune version publiée") }
        on("POST", "/feedback") { c, _ -> feedback(c) }
        on("GET", "/feedback/replies") { _, _ -> JSONArray() }
        on("GET", "/notice") { _, _ -> JSONObject() }
        on("GET", "/admin/alerts") { c, _ ->
            if (c.header("X-Admin-Key") != adminKey) refuse(403, "clé refusée")
            JSONObject().put("count", reports.size).put("latest", reports.maxOfOrNull { it.getLong("at") } ?: 0)
        }
        // Traces shared between friends.
        on("POST", "/shares") { c, _ -> share(c) }
        on("GET", "/inbox") { c, _ -> JSONArray(inboxes[friendCodeOf(c.device)].orEmpty()) }
        on("DELETE", "/inbox/*") { c, a ->
            if (inboxes[friendCodeOf(c.device)]?.removeIf { it.getString("id") == a[0] } != true) refuse(404, "trace inconnue")
        }
        // Tips and the friends' board.
        on("POST", "/tips") { c, _ -> sendTip(c) }
        on("GET", "/tips") { c, _ -> JSONArray(tips.values.filter { friendCodeOf(c.device) in it.to }.map { it.json }) }
        on("GET", "/tips/*/photo") { c, a -> photo(tipFor(c, a[0])) }
        on("DELETE", "/tips/*") { c, a -> tipFor(c, a[0]).to -= friendCodeOf(c.device) }
        on("POST", "/tips/board") { c, _ ->
            val friends = c.strings("friends").toSet()
            // The phone's own tips come back too: its tip book keeps only what the board still holds.
            val me = friendCodeOf(c.device)
            JSONArray(tips.values.filter { t -> val from = t.json.getString("fromCode")
                t.onBoard && (from == me || from in friends && me !in t.sentTo) }.map { it.json })
        }
        on("GET", "/tips/board/*/*/photo") { _, a ->
            photo(tips[a[1]]?.takeIf { it.onBoard && it.json.getString("fromCode") == a[0] } ?: refuse(404, "bon plan inconnu"))
        }
        on("DELETE", "/tips/board/*") { c, a ->
            val t = tips[a[0]]?.takeIf { it.onBoard } ?: refuse(404, "bon plan inconnu")
            if (t.json.getString("fromCode") != friendCodeOf(c.device)) refuse(403, "ce bon plan n'est pas à toi")
            t.onBoard = false
        }
        // Friends.
        on("POST", "/friends") { c, _ ->
            friendRequests.getOrPut(c.body.getString("to")) { LinkedHashMap() }[friendCodeOf(c.device)] =
                c.body.optString("name")
        }
        on("GET", "/friends/incoming") { c, _ ->
            JSONArray(friendRequests.remove(friendCodeOf(c.device)).orEmpty().map { (code, name) ->
                JSONObject().put("code", code).put("name", name) })
        }
        // Published trips, their photos, their hearts and the public page.
        on("POST", "/carnets") { c, _ ->
            val k = Carnet(code(8), token(), c.body).also { carnets[it.id] = it }
            JSONObject().put("url", "$url/c/${k.id}").put("id", k.id).put("token", k.token)
        }
        on("PUT", "/carnets/*") { c, a ->
            val k = carnet(a[0], c.body.optString("token"))
            k.payload = c.body.also { it.remove("token") }
            JSONObject().put("url", "$url/c/${k.id}")
        }
        on("DELETE", "/carnets/*") { c, a -> carnets.remove(carnet(a[0], c.body.optString("token")).id) }
        on("GET", "/carnets/*/photos") { c, a -> JSONArray(carnet(a[0], c.query["token"]).photos.keys) }
        on("PUT", "/carnets/*/photos/*") { c, a ->
            if (c.raw.isEmpty()) refuse(400, "photo vide")
            carnet(a[0], c.header("X-Token")).photos[a[1]] = c.raw
        }
        on("GET", "/carnets/*/likes") { _, a ->
            JSONObject().put("likes", JSONObject((carnets[a[0]] ?: refuse(404, "parcours inconnu")).likes))
        }
        on("GET", "/c/*") { _, a ->
            val k = carnets[a[0]] ?: refuse(404, "parcours inconnu")
            JSONObject(k.payload.toString()).put("likes", JSONObject(k.likes))
                .put("photos", JSONArray(k.photos.keys))
        }
        on("GET", "/c/*/photos/*") { _, a ->
            Bytes(carnets[a[0]]?.photos?.get(a[1]) ?: refuse(404, "photo inconnue"), "image/jpeg")
        }
        on("POST", "/c/*/likes/*") { _, a ->
            val k = carnets[a[0]] ?: refuse(404, "parcours inconnu")
            JSONObject().put("count", k.likes.merge(a[1], 1) { x, y -> x + y })
        }
        // E-mail account and passport.
        on("POST", "/account/code") { c, _ ->
            val email = c.body.getString("email").trim().lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) refuse(400, "adresse invalide")
            val code = (100000 + SecureRandom().nextInt(900000)).toString()
            mailedCodes[email] = code to now() + CODE_MS
            note("e-mail à $email : ton code de connexion est $code")
        }
        on("POST", "/account/login") { c, _ ->
            val email = c.body.getString("email").trim().lowercase()
            val sent = mailedCodes[email]
            if (sent == null || sent.second < now() || sent.first != c.body.getString("code").trim())
                refuse(403, "code incorrect ou expiré")
            mailedCodes.remove(email)
            val acc = accounts.getOrPut(email) { Account(email, code(10)) }
            val t = token().also { sessions[it] = acc }
            JSONObject().put("token", t).put("passport", "$url/p/${acc.passport}")
        }
        on("GET", "/account") { c, _ ->
            val acc = account(c)
            JSONObject().put("email", acc.email).put("passport", "$url/p/${acc.passport}").put("trips", tripsOf(acc))
        }
        on("POST", "/account/trips") { c, _ ->
            val acc = account(c)
            acc.trips += carnet(c.body.getString("id"), c.body.getString("token")).id
        }
        on("POST", "/account/logout") { c, _ -> account(c); sessions.remove(c.bearer) }
        on("DELETE", "/account") { c, _ ->
            val acc = account(c)
            accounts.remove(acc.email); sessions.values.removeAll { it === acc }
        }
        on("GET", "/p/*") { _, a ->
            val acc = accounts.values.firstOrNull { it.passport == a[0] } ?: refuse(404, "passeport inconnu")
            JSONObject().put("trips", tripsOf(acc))
        }
        // Shared hazards and traffic.
        on("GET", "/hazards") { c, _ ->
            val lat = c.number("lat"); val lon = c.number("lon")
            hazards.values.removeAll { it.json.getLong("expiresAt") <= now() }
            JSONArray(hazards.values.map { it.json }.filter {
                Geo.distance(GeoPoint(lat, lon), GeoPoint(it.getDouble("lat"), it.getDouble("lon"))) <= HAZARD_RANGE_M })
        }
        on("POST", "/hazards") { c, _ -> report(c) }
        on("POST", "/hazards/*/*/vote") { c, a -> vote(c, a[0], a[1]) }
        on("POST", "/traffic") { c, _ -> traffic(c) }
        // Live position share.
        on("POST", "/live") { c, _ ->
            val hours = c.body.getInt("hours")
            if (hours <= 0) refuse(400, "durée invalide")
            val l = Live(code(12, "23456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"), token(), c.body.optString("name"),
                now() + hours * 3_600_000L).also { lives[it.id] = it }
            JSONObject().put("id", l.id).put("token", l.token).put("url", "$url/s/${l.id}").put("endsAt", l.endsAt)
        }
        on("POST", "/live/*") { c, a ->
            val l = live(a[0], c.body.optString("token"))
            val lat = c.body.getDouble("lat"); val lon = c.body.getDouble("lon"); val speed = c.body.optDouble("speed", 0.0)
            l.last = JSONObject().put("lat", lat).put("lon", lon).put("speed", speed).put("at", now())
            sawSpeed(lat, lon, speed)
        }
        on("DELETE", "/live/*") { c, a -> lives.remove(live(a[0], c.body.optString("token")).id) }
        on("GET", "/s/*") { _, a ->
            val l = lives[a[0]] ?: refuse(404, "partage inconnu")
            if (l.endsAt <= now()) refuse(410, "partage terminé")
            (l.last?.let { JSONObject(it.toString()) } ?: JSONObject()).put("name", l.name).put("endsAt", l.endsAt)
        }
        // Weather and ground along samples "lat,lon,unixS;…".
        on("GET", "/weather") { c, _ ->
            JSONObject().put("points", JSONArray(samples(c).map { (lat, lon, t) ->
                if (t > now() + FORECAST_MS) JSONObject.NULL else Sky.forecast(lat, lon, t) }))
        }
        on("GET", "/weather/ground") { c, _ ->
            JSONObject().put("points", JSONArray(samples(c).map { (lat, lon, t) ->
                if (t > now() + FORECAST_MS) JSONObject.NULL else Sky.ground(lat, lon, t) }))
        }
        // Module catalogue.
        on("GET", "/modules") { _, _ ->
            JSONObject().put("modules", JSONArray(modules.values.map { versions ->
                val l = versions.values.last().first
                JSONObject(l.toString()).put("validatedFor", JSONArray(moduleReports.filter {
                    it.getString("id") == l.getString("id") && it.optString("version") == l.getString("version") &&
                        it.optBoolean("works") }.map { "${it.optString("brand")} ${it.optString("model")}".trim() }.distinct()))
            })).put("revoked", JSONArray())
        }
        on("GET", "/modules/*/*") { _, a ->
            Bytes(modules[a[0]]?.get(a[1])?.second ?: refuse(404, "module inconnu"), "application/zip")
        }
        on("POST", "/modules/*/reports") { c, a ->
            if (a[0] !in modules) refuse(404, "module inconnu")
            moduleReports += JSONObject(c.body.toString()).put("id", a[0]).put("at", now())
        }
        rides.routes(::on)
        contests.routes(::on)
    }

    private fun feedback(c: Call): JSONObject {
        if (c.body.getString("text").trim().length < 3) refuse(400, "message trop court")
        val r = JSONObject(c.body.toString()).put("id", nextId()).put("device", c.device).put("at", now())
        reports += r
        return JSONObject().put("id", r.getString("id"))
    }

    private fun share(c: Call): JSONObject {
        val trace = c.body.getJSONObject("trace")
        trace.getJSONArray("points")
        val to = c.strings("to").filter(::isFriendCode).distinct()
        for (code in to) inboxes.getOrPut(code) { ArrayList() } +=
            JSONObject(trace.toString()).put("id", nextId()).put("sentAt", now()).put("fromCode", friendCodeOf(c.device))
        return JSONObject().put("delivered", to.size)
    }

    private fun sendTip(c: Call): JSONObject {
        val t = c.body.getJSONObject("tip")
        val photo = if (t.isNull("photo")) null else Base64.getDecoder().decode(t.getString("photo"))
        val json = JSONObject().put("id", nextId()).put("fromCode", friendCodeOf(c.device))
            .put("fromName", t.optString("fromName")).put("lat", t.getDouble("lat")).put("lon", t.getDouble("lon"))
            .put("place", t.opt("place")).put("text", t.getString("text")).put("kind", t.opt("kind"))
            .put("sentAt", now()).put("hasPhoto", photo != null)
        tips[json.getString("id")] = Tip(json, photo, c.strings("friends").take(200).toMutableSet())
        return JSONObject().put("id", json.getString("id")).put("sentAt", json.getLong("sentAt"))
    }

    /** A tip sent to this phone, or by it. */
    private fun tipFor(c: Call, id: String): Tip {
        val me = friendCodeOf(c.device)
        return tips[id]?.takeIf { me in it.to || it.json.getString("fromCode") == me } ?: refuse(404, "bon plan inconnu")
    }

    private fun photo(t: Tip) = Bytes(t.photo ?: refuse(404, "pas de photo"), "image/jpeg")

    /** The published trip, once its management token is checked. */
    private fun carnet(id: String, token: String?): Carnet {
        val k = carnets[id] ?: refuse(404, "parcours inconnu")
        if (token != k.token) refuse(403, "jeton refusé")
        return k
    }

    private fun tripsOf(acc: Account) = JSONArray(acc.trips.mapNotNull { carnets[it] }.map {
        JSONObject().put("id", it.id).put("url", "$url/c/${it.id}").put("title", it.payload.optString("title")) })

    private fun account(c: Call) = sessions[c.bearer] ?: refuse(401, "session inconnue")

    private fun report(c: Call): JSONObject {
        val type = c.body.getString("type")
        val life = HazardType.entries.firstOrNull { it.name == type }?.lifetimeMillis ?: refuse(400, "type inconnu")
        val lat = c.body.getDouble("lat"); val lon = c.body.getDouble("lon")
        val json = JSONObject().put("id", nextId()).put("type", type).put("lat", lat).put("lon", lon)
            .put("bearing", c.body.optDouble("bearing", 0.0)).put("reportedAt", now()).put("expiresAt", now() + life)
            .put("cell", "${floor(lat * 10).toInt()}_${floor(lon * 10).toInt()}").put("confirmations", 0)
        hazards[json.getString("id")] = Hazard(json)
        return JSONObject().put("id", json.getString("id")).put("cell", json.getString("cell"))
    }

    /** One vote per phone: confirmations renew the hazard, more "gone" than confirmations remove it. */
    private fun vote(c: Call, cell: String, id: String) {
        val h = hazards[id]?.takeIf { it.json.getString("cell") == cell && it.json.getLong("expiresAt") > now() }
            ?: refuse(404, "signalement inconnu")
        h.votes[c.device] = when (c.body.getString("vote")) {
            "confirm" -> true
            "gone" -> false
            else -> refuse(400, "vote inconnu")
        }
        val yes = h.votes.values.count { it }
        if (h.votes.size - yes > yes) { hazards.remove(id); return }
        h.json.put("confirmations", yes)
        if (h.votes[c.device] == true) h.json.put("expiresAt", now() + HazardType.valueOf(h.json.getString("type")).lifetimeMillis)
    }

    /**
     * Delays along a line from the speeds phones posted in the last 15 minutes within 60 m of it:
     * each 500 m stretch whose mean speed is under 4 m/s costs the time lost against 50 km/h.
     */
    private fun traffic(c: Call): JSONObject {
        val a = c.body.getJSONArray("points")
        if (a.length() > 4000) refuse(400, "4000 points au plus")
        val line = (0 until a.length()).map { a.getJSONArray(it).let { p -> p.getDouble(0) to p.getDouble(1) } }
        speeds.removeAll { now() - it[3] > TRAFFIC_MS }
        val pts = line.map { (lat, lon) -> GeoPoint(lat, lon) }
        val cum = OsrmRoute.cumulative(pts)
        val start = cum.lastOrNull() ?: 0.0
        val slow = HashMap<Int, MutableList<Double>>()
        if (pts.size >= 2) for (s in speeds) {
            val (along, off) = Stops.project(pts, cum, GeoPoint(s[0], s[1]))
            if (off <= 60) slow.getOrPut((along / 500).toInt()) { ArrayList() } += s[2]
        }
        val spans = slow.toSortedMap().mapNotNull { (bucket, v) ->
            val mean = v.average()
            if (mean >= 4) null
            else JSONObject().put("along", minOf(bucket * 500.0 + 250, start))
                .put("delayS", (500 / maxOf(mean, 0.5) - 500 / 13.9).toInt())
        }
        return JSONObject().put("spans", JSONArray(spans))
    }

    private fun live(id: String, token: String?): Live {
        val l = lives[id] ?: refuse(404, "partage inconnu")
        if (l.token != token) refuse(403, "jeton refusé")
        if (l.endsAt <= now()) refuse(410, "partage terminé")
        return l
    }

    /** The samples of `p`, each `lat,lon,unixS`, joined by `;`. */
    private fun samples(c: Call): List<Triple<Double, Double, Long>> = (c.query["p"] ?: refuse(400, "p manquant"))
        .split(';').filter { it.isNotBlank() }.map { s ->
            val f = s.split(',')
            runCatching { Triple(f[0].toDouble(), f[1].toDouble(), f[2].toLong() * 1000) }.getOrNull()
                ?: refuse(400, "échantillon illisible : $s")
        }

    // --- Plumbing ---------------------------------------------------------------------------

    private fun serve(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val c = Call(ex)
            val matching = routes.filter { r ->
                r.path.size == c.path.size && r.path.indices.all { r.path[it] == "*" || r.path[it] == c.path[it] } }
            val route = matching.firstOrNull { it.method == c.method }
                ?: refuse(if (matching.isEmpty()) 404 else 405, "route inconnue : ${c.method} ${ex.requestURI.path}")
            val args = route.path.indices.filter { route.path[it] == "*" }.map { c.path[it] }
            when (val r = synchronized(this) { route.run(c, args) }) {
                is Bytes -> { type = r.type; r.data }
                is String -> { type = "text/plain; charset=utf-8"; r.toByteArray() }
                is JSONObject, is JSONArray -> r.toString().toByteArray()
                else -> "{}".toByteArray()
            }
        } catch (e: Refused) {
            status = e.status
            JSONObject().put("error", e.message).toString().toByteArray()
        } catch (e: JSONException) {
            status = 400
            JSONObject().put("error", "requête illisible : ${e.message}").toString().toByteArray()
        } catch (e: Exception) {
            status = 500
            JSONObject().put("error", e.toString()).toString().toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    companion object {
        /** Starts a server on a free loopback port. */
        @JvmStatic
        fun start(): AppServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = AppServer(http)
            http.createContext("/") { server.serve(it) }
            http.start()
            server.note("démarré sur ${server.url}, clé d'administration ${server.adminKey}")
            return server
        }

        private const val CODE_MS = 15 * 60_000L
        private const val TRAFFIC_MS = 15 * 60_000L
        private const val FORECAST_MS = 7 * 86_400_000L
        private const val HAZARD_RANGE_M = 100_000.0
    }
}

/** A refusal, answered as `{"error": message}` with [status]. */
internal class Refused(val status: Int, message: String) : Exception(message)

internal fun refuse(status: Int, message: String): Nothing = throw Refused(status, message)

/** Bytes answered with their own content type. */
internal class Bytes(val data: ByteArray, val type: String)

/** One request: method, decoded path segments, query, raw body and its JSON. */
internal class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
    val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val raw: ByteArray = ex.requestBody.readBytes()
    val body: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    /** The phone's id (X-Device), which Cloud sends with every call. */
    val device: String get() = header("X-Device") ?: refuse(400, "appareil inconnu (X-Device)")
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")
    fun number(key: String) = query[key]?.toDoubleOrNull() ?: refuse(400, "$key manquant")
    fun strings(key: String): List<String> = body.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
}

internal fun token(): String = UUID.randomUUID().toString().replace("-", "")

/** A random code, by default without the look-alikes 0, O, 1 and I. */
internal fun code(n: Int, alphabet: String = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"): String {
    val r = SecureRandom()
    return (1..n).map { alphabet[r.nextInt(alphabet.length)] }.joinToString("")
}
