// Group rides of the app server stand-in: the /rides routes GroupManager and RideEve call.
package standin

import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.Weather
import dev.ellenor.app.friendCodeOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rides kept in memory: the organiser's token guards the admin routes, each member's token its
 * position; positions, help calls and who has seen them are shared at each poll.
 */
internal class Rides(private val server: AppServer) {
    private class Member(val id: String, val token: String, val name: String, val color: String, val ghost: Boolean,
                         val friendCode: String) {
        var lat: Double? = null; var lon: Double? = null; var at: Long? = null; var stoppedSince: Long? = null
        var offline: Boolean? = null; var skin: String? = null
        /** The member's call for help: kind, key (the phone's start time), at, and where. */
        var help: JSONObject? = null
        /** Names of the members who have received that call. */
        val seen = LinkedHashSet<String>()
    }

    private class Ride(val code: String, val adminToken: String, val organizer: String, val createdAt: Long) {
        var name = ""; var hours = 8; var startAt: Long? = null; var startedAt: Long? = null
        var state = "planned"
        var route: JSONArray? = null; var routeVersion = 0; var routeMeters: Double? = null
        var intercomLink: String? = null; var regroup: JSONObject? = null; var watch: String? = null
        var opener: String? = null; var sweeper: String? = null
        val members = LinkedHashMap<String, Member>()
        /** Ids and friend codes of the members the organiser removed. */
        val kicked = HashSet<String>()
        /** A running ride lasts its hours; a planned one is kept 14 days after its start. */
        val endsAt: Long get() = if (state == "planned") (startAt ?: createdAt) + 14 * DAY
            else (startedAt ?: createdAt) + hours * HOUR
        fun ended(now: Long) = state == "ended" || now >= endsAt
    }

    private val rides = HashMap<String, Ride>()

    fun routes(on: (String, String, (Call, List<String>) -> Any?) -> Unit) {
        on("POST", "/rides") { c, _ -> create(c) }
        on("GET", "/rides/*") { _, a -> info(ride(a[0]), true) }
        on("POST", "/rides/*/join") { c, a -> join(c, ride(a[0])) }
        on("POST", "/rides/*/position") { c, a -> position(c, ride(a[0])) }
        on("POST", "/rides/*/start") { c, a ->
            val r = admin(c, a[0], running = true)
            if (r.state == "planned") { r.state = "running"; r.startedAt = server.now() }
            info(r, true)
        }
        on("POST", "/rides/*/edit") { c, a -> edit(c.body, admin(c, a[0], running = true)) }
        on("POST", "/rides/*/regroup") { c, a ->
            admin(c, a[0], running = true).regroup =
                JSONObject().put("lat", c.body.getDouble("lat")).put("lon", c.body.getDouble("lon"))
        }
        on("POST", "/rides/*/roles") { c, a ->
            val r = admin(c, a[0], running = true)
            fun member(k: String) = if (c.body.isNull(k)) null
                else c.body.getString(k).also { if (it !in r.members) refuse(400, "membre inconnu") }
            r.opener = member("opener"); r.sweeper = member("sweeper")
        }
        on("POST", "/rides/*/kick") { c, a ->
            val r = admin(c, a[0], running = false)
            val m = r.members.remove(c.body.getString("id")) ?: refuse(404, "membre inconnu")
            r.kicked += m.id; r.kicked += m.friendCode
            if (r.opener == m.id) r.opener = null
            if (r.sweeper == m.id) r.sweeper = null
        }
        on("POST", "/rides/*/watch") { c, a ->
            val r = admin(c, a[0], running = true)
            JSONObject().put("url", "${server.url}/w/${r.watch ?: code(10).also { r.watch = it }}")
        }
        on("DELETE", "/rides/*/watch") { c, a -> admin(c, a[0], running = false).watch = null }
        on("POST", "/rides/*/end") { c, a -> admin(c, a[0], running = false).state = "ended" }
        on("DELETE", "/rides/*") { c, a -> rides.remove(admin(c, a[0], running = false).code) }
        on("GET", "/rides/*/weather") { _, a -> weather(ride(a[0])) }
        on("GET", "/w/*") { _, a ->
            val r = rides.values.firstOrNull { it.watch == a[0] } ?: refuse(404, "page inconnue")
            JSONObject().put("name", r.name).put("state", state(r)).put("regroup", r.regroup)
                .put("members", JSONArray(r.members.values.filter { !it.ghost && it.lat != null }.map {
                    JSONObject().put("name", it.name).put("color", it.color).put("lat", it.lat).put("lon", it.lon).put("at", it.at) }))
        }
    }

    private fun ride(code: String) = rides[code.uppercase()] ?: refuse(404, "sortie inconnue")

    /** The ride, once its organiser's token is checked; [running] refuses an ended ride. */
    private fun admin(c: Call, code: String, running: Boolean): Ride {
        val r = ride(code)
        if (c.body.optString("adminToken") != r.adminToken) refuse(403, "réservé à l'organisateur")
        if (running && r.ended(server.now())) refuse(410, "sortie terminée")
        return r
    }

    private fun state(r: Ride) = if (r.ended(server.now())) "ended" else r.state

    private fun create(c: Call): JSONObject {
        val b = c.body
        var id: String
        do id = code(6) while (id in rides)
        val r = Ride(id, token(), b.optString("organizer"), server.now())
        r.name = b.getString("name").trim().ifEmpty { refuse(400, "nom manquant") }
        r.hours = hours(b.optInt("hours", 8))
        if (b.has("startAt") && !b.isNull("startAt")) r.startAt = b.getLong("startAt")
        b.optJSONArray("route")?.takeIf { it.length() >= 2 }?.let {
            r.route = it; r.routeVersion = 1; r.routeMeters = b.optDouble("routeMeters").takeIf { m -> !m.isNaN() }
        }
        if (b.optBoolean("start")) { r.state = "running"; r.startedAt = r.createdAt }
        rides[id] = r
        return JSONObject().put("code", id).put("adminToken", r.adminToken)
    }

    private fun hours(h: Int) = h.takeIf { it in 1..72 } ?: refuse(400, "durée invalide (1 à 72 h)")

    private fun join(c: Call, r: Ride): JSONObject {
        val b = c.body
        if (r.ended(server.now())) refuse(410, "sortie terminée")
        if (b.has("adminToken") && b.getString("adminToken") != r.adminToken) refuse(403, "jeton d'organisateur refusé")
        val fc = friendCodeOf(c.device)
        if (fc in r.kicked) refuse(403, "tu as été retiré de cette sortie")
        // A phone that joins again replaces its earlier place.
        r.members.values.removeAll { it.friendCode == fc }
        val m = Member("m" + server.nextId(), token(), b.getString("name").trim().ifEmpty { refuse(400, "nom manquant") },
            b.optString("color", "#FFD400"), b.optBoolean("ghost"), fc)
        r.members[m.id] = m
        return JSONObject().put("id", m.id).put("token", m.token)
    }

    private fun position(c: Call, r: Ride): JSONObject {
        val b = c.body
        val id = b.getString("id")
        val m = r.members[id] ?: refuse(403, if (id in r.kicked) "retiré de la sortie par l'organisateur" else "inscription inconnue")
        if (m.token != b.optString("token")) refuse(403, "jeton refusé")
        val now = server.now()
        if (r.ended(now)) return JSONObject().put("ride", info(r, false)).put("members", JSONArray())
        if (b.has("offline")) m.offline = b.getBoolean("offline")
        b.optString("skin").takeIf { it.isNotEmpty() }?.let { m.skin = it }
        if (r.state == "running" && b.has("lat") && b.has("lon")) {
            val speed = b.optDouble("speed", 0.0)
            m.lat = b.getDouble("lat"); m.lon = b.getDouble("lon"); m.at = now
            m.stoppedSince = if (speed < 1) m.stoppedSince ?: now else null
            server.sawSpeed(m.lat!!, m.lon!!, speed)
        }
        if (b.has("help")) {
            val h = b.optJSONObject("help")
            if (h == null) { m.help = null; m.seen.clear() }
            else if (m.help?.optLong("key") != h.optLong("key")) {
                m.help = JSONObject().put("kind", h.optString("kind")).put("key", h.optLong("key")).put("at", now)
                    .put("lat", m.lat).put("lon", m.lon)
                m.seen.clear()
            }
        }
        val others = r.members.values.filter { it !== m }
        // This poll hands the others' calls to this member.
        others.forEach { o -> if (o.help != null) o.seen += m.name }
        val res = JSONObject().put("ride", info(r, b.optInt("routeVersion", -1) != r.routeVersion))
            .put("members", JSONArray(others.map { view(r, it) }))
        m.help?.let { res.put("myHelp", JSONObject(it.toString()).put("seen", JSONArray(m.seen))) }
        return res
    }

    /** A member as the others see it: a ghost shows no position. */
    private fun view(r: Ride, m: Member): JSONObject {
        val o = JSONObject().put("id", m.id).put("name", m.name).put("color", m.color).put("ghost", m.ghost)
            .put("friendCode", m.friendCode).put("offline", m.offline).put("skin", m.skin)
            .put("role", when (m.id) { r.opener -> "opener"; r.sweeper -> "sweeper"; else -> null })
        if (!m.ghost) o.put("lat", m.lat).put("lon", m.lon).put("at", m.at).put("stoppedSince", m.stoppedSince)
        m.help?.let { h -> o.put("help", JSONObject().put("kind", h.getString("kind")).put("at", h.getLong("at"))
            .put("lat", h.opt("lat")).put("lon", h.opt("lon"))) }
        return o
    }

    private fun info(r: Ride, withRoute: Boolean): JSONObject {
        val ended = r.ended(server.now())
        val o = JSONObject().put("code", r.code).put("name", r.name).put("organizer", r.organizer)
            .put("state", state(r)).put("hours", r.hours).put("endsAt", r.endsAt).put("startAt", r.startAt)
            .put("routeVersion", r.routeVersion).put("routeMeters", r.routeMeters).put("watched", r.watch != null)
            .put("intercomLink", r.intercomLink).put("regroup", r.regroup).put("ended", ended)
            .put("members", r.members.size)
        if (withRoute) o.put("route", r.route)
        return o
    }

    private fun edit(b: JSONObject, r: Ride): JSONObject {
        if (b.has("name")) r.name = b.getString("name").trim().ifEmpty { refuse(400, "nom manquant") }
        if (b.has("startAt")) r.startAt = if (b.isNull("startAt")) null else b.getLong("startAt")
        if (b.has("hours")) r.hours = hours(b.getInt("hours"))
        if (b.has("intercomLink")) r.intercomLink = if (b.isNull("intercomLink")) null else b.getString("intercomLink")
        if (b.has("route")) {
            r.route = b.optJSONArray("route")?.takeIf { it.length() >= 2 }
            r.routeMeters = if (r.route == null) null else b.optDouble("routeMeters").takeIf { !it.isNaN() }
            r.routeVersion++
        }
        return info(r, true)
    }

    /**
     * The weather along the route (or at the regroup point) at the planned start, riding at
     * 60 km/h: a title and one line per risk. Nothing without a place or beyond 7 days.
     */
    private fun weather(r: Ride): JSONObject {
        val start = r.startAt ?: r.startedAt ?: server.now()
        val route = r.route?.let { a -> (0 until a.length()).map { a.getJSONArray(it).let { p -> p.getDouble(1) to p.getDouble(0) } } }
            ?: r.regroup?.let { listOf(it.getDouble("lat") to it.getDouble("lon")) } ?: return JSONObject()
        if (start > server.now() + 7 * DAY) return JSONObject()
        // One sample every 10 km: (km, hour).
        val samples = ArrayList<Pair<Int, Weather.At>>()
        var along = 0.0
        var next = 0.0
        route.forEachIndexed { i, p ->
            if (i > 0) along += Geo.distance(GeoPoint(route[i - 1].first, route[i - 1].second), GeoPoint(p.first, p.second))
            if (along >= next || i == route.lastIndex) {
                val t = start + (along / 60_000 * HOUR).toLong()
                val h = Sky.hour(p.first, p.second, t)
                samples += (along / 1000).toInt() to Weather.At(along, t, h.temp, h.rain, h.prob, h.gust, h.code)
                next = along + 10_000
            }
        }
        val alerts = ArrayList<String>()
        samples.firstOrNull { Weather.isStorm(it.second) }?.let { alerts += "Orages possibles vers le km ${it.first}" }
        samples.firstOrNull { Weather.isRain(it.second) }
            ?.let { alerts += "Pluie probable vers le km ${it.first} (${it.second.prob} %)" }
        samples.minByOrNull { it.second.temp!! }?.takeIf { Weather.isCold(it.second) }
            ?.let { alerts += "${it.second.temp!!.toInt()} °C vers le km ${it.first} : verglas possible" }
        samples.maxByOrNull { it.second.gust!! }?.takeIf { Weather.isWindy(it.second) }
            ?.let { alerts += "Rafales jusqu'à ${it.second.gust!!.toInt()} km/h vers le km ${it.first}" }
        val temps = samples.map { it.second.temp!!.toInt() }
        val title = (if (alerts.isEmpty()) "sec" else alerts.first().substringBefore(" vers")) +
            ", ${temps.min()} à ${temps.max()} °C"
        return JSONObject().put("weather", JSONObject().put("title", title).put("alerts", JSONArray(alerts)))
    }

    private companion object {
        const val HOUR = 3_600_000L
        const val DAY = 86_400_000L
    }
}
