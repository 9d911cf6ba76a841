// Contests of the app server stand-in: the /contests routes ContestManager calls.
package standin

import kotlin.math.ceil
import kotlin.math.roundToInt
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contests set up by their organisers ([add]) and the riders who join them: the server
 * publishes each day when due, judges the validations it receives and ranks the riders.
 */
internal class Contests(private val server: AppServer) {
    private class Rider(val id: String, val token: String, val form: JSONObject) {
        /** Validations by waypoint number, as received, with the server's verdict ("state", "why"). */
        val valid = LinkedHashMap<Int, JSONObject>()
        val trail = JSONArray()
        var last: JSONObject? = null
        val plans = JSONObject()
        val alerts = LinkedHashMap<String, JSONObject>()
        var out: String? = null
    }

    private class Contest(val code: String, val setup: JSONObject) {
        val riders = LinkedHashMap<String, Rider>()
        /** Organiser messages: id, t, text, and "to" when meant for one rider. */
        val messages = ArrayList<JSONObject>()
        val startsAt get() = setup.optLong("startsAt")
        val endsAt get() = setup.optLong("endsAt")
        /** Whole days between start and end, as ContestManager counts them. */
        val days get() = if (startsAt in 1 until endsAt) ceil((endsAt - startsAt) / DAY.toDouble()).roundToInt().coerceAtLeast(1) else 1
        fun dayAt(t: Long) = if (startsAt > 0) ((t - startsAt).floorDiv(DAY) + 1).toInt().coerceIn(1, days) else setup.optInt("day", 1)
        fun ended(now: Long) = endsAt in 1..now
        fun releasedAt(day: Int) = setup.optJSONArray("publish")?.optLong(day - 1) ?: 0L
        val waypoints get() = setup.optJSONArray("waypoints")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        fun waypoint(n: Int) = waypoints.firstOrNull { it.getInt("n") == n }
    }

    private val contests = HashMap<String, Contest>()

    /**
     * A contest in the fields ContestManager reads (name, organizer, startsAt, endsAt, radius, margin,
     * points, ranking, levels, lines and tracks or trace, waypoints, finishes, hours…), plus
     * "publish": by day, the instant (ms) that day's tracks and waypoints appear; a day without one
     * appears at once.
     */
    fun add(setup: JSONObject): String {
        var id: String
        do id = code(6) while (id in contests)
        contests[id] = Contest(id, JSONObject(setup.toString()))
        return id
    }

    fun message(code: String, text: String, riderId: String?) {
        val k = contest(code)
        require(riderId == null || riderId in k.riders) { "pilote inconnu : $riderId" }
        k.messages += JSONObject().put("id", "m" + server.nextId()).put("t", server.now()).put("text", text).put("to", riderId)
    }

    fun riders(code: String) = JSONArray(contest(code).riders.values.map { r ->
        JSONObject().put("id", r.id).put("form", r.form).put("valid", JSONArray(r.valid.values)).put("plans", r.plans)
            .put("alerts", JSONArray(r.alerts.values)).put("last", r.last).put("trail", r.trail).put("out", r.out)
    })

    fun routes(on: (String, String, (Call, List<String>) -> Any?) -> Unit) {
        on("GET", "/contests/*") { _, a -> summary(contest(a[0])) }
        on("POST", "/contests/*/join") { c, a -> join(c, contest(a[0])) }
        on("POST", "/contests/*/p/*") { c, a -> point(c.body, a[0], a[1]) }
        on("POST", "/contests/*/p/*/full") { c, a ->
            val (k, r) = rider(a[0], a[1], c.body)
            view(k, r).put("me", results(k, r))
        }
        on("POST", "/contests/*/p/*/plan") { c, a ->
            val (k, r) = rider(a[0], a[1], c.body)
            val d = c.body.getInt("day")
            if (d !in 1..k.days) refuse(400, "jour invalide")
            r.plans.put(d.toString(), JSONObject().put("tracks", c.body.optJSONArray("tracks") ?: JSONArray())
                .put("waypoints", c.body.optJSONArray("waypoints") ?: JSONArray()).put("trace", c.body.opt("trace")))
            Unit
        }
        on("POST", "/contests/*/p/*/alert") { c, a ->
            val (k, r) = rider(a[0], a[1], c.body)
            val kind = c.body.getString("kind")
            if (kind !in KINDS) refuse(400, "alerte inconnue")
            val id = c.body.getString("id")
            if (id !in r.alerts) {
                r.alerts[id] = JSONObject(c.body.toString()).put("received", server.now()).also { it.remove("token") }
                if (kind == "abandon") r.out = "abandon"
                server.note("compétition ${k.code} : alerte « $kind » de ${r.form.optString("name")}")
            }
        }
        on("POST", "/contests/*/p/*/leave") { c, a ->
            val (k, r) = rider(a[0], a[1], c.body)
            k.riders.remove(r.id)
        }
    }

    private fun contest(code: String) = contests[code.uppercase()] ?: refuse(404, "compétition inconnue")

    private fun rider(code: String, id: String, body: JSONObject): Pair<Contest, Rider> {
        val k = contest(code)
        val r = k.riders[id] ?: refuse(404, "inscription inconnue")
        if (r.token != body.optString("token")) refuse(403, "jeton refusé")
        return k to r
    }

    private fun dayOf(o: JSONObject?): Int? = o?.takeIf { it.has("day") && !it.isNull("day") }?.getInt("day")

    /** The contest as a rider sees it now: the published days only, today's number, messages. */
    private fun view(k: Contest, r: Rider?): JSONObject {
        val now = server.now()
        fun shown(day: Int?) = day == null || k.releasedAt(day) <= now
        val o = JSONObject(k.setup.toString())
        o.remove("publish")
        val lines = o.optJSONArray("lines")
        val tracks = o.optJSONArray("tracks")
        if (lines != null) {
            val keep = (0 until lines.length()).filter { shown(dayOf(tracks?.optJSONObject(it))) }
            o.put("lines", JSONArray(keep.map { lines.get(it) }))
            if (tracks != null) o.put("tracks", JSONArray(keep.map { tracks.optJSONObject(it) ?: JSONObject() }))
        }
        o.put("waypoints", JSONArray(k.waypoints.filter { shown(dayOf(it)) }))
        o.put("upcoming", JSONArray((1..k.days).filter { !shown(it) }.map { JSONObject().put("day", it).put("at", k.releasedAt(it)) }))
        o.put("day", k.dayAt(now)).put("ended", k.ended(now))
        if (r != null) o.put("messages", JSONArray(messages(k, r)))
        return o
    }

    private fun messages(k: Contest, r: Rider) = k.messages.filter { !it.has("to") || it.getString("to") == r.id }.map {
        JSONObject().put("id", it.getString("id")).put("t", it.getLong("t")).put("text", it.getString("text"))
            .put("mine", it.has("to"))
    }

    private fun summary(k: Contest): JSONObject {
        val v = view(k, null)
        val lines = v.optJSONArray("lines")?.let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
            ?: listOfNotNull(v.optJSONArray("trace"))
        val wps = v.getJSONArray("waypoints").let { a -> (0 until a.length()).filter { !a.getJSONObject(it).optBoolean("void") } }
        return JSONObject().put("name", k.setup.optString("name")).put("organizer", k.setup.optString("organizer"))
            .put("startsAt", k.startsAt).put("endsAt", k.endsAt).put("day", v.getInt("day")).put("ended", v.getBoolean("ended"))
            .put("meters", k.setup.optDouble("meters").takeIf { !it.isNaN() } ?: lines.sumOf { length(it) })
            .put("waypoints", wps.size).put("radius", k.setup.optInt("radius", 100))
    }

    /** Length of a line of [lat, lon] points, in metres. */
    private fun length(a: JSONArray) = (1 until a.length()).sumOf { i ->
        val p = a.getJSONArray(i - 1); val q = a.getJSONArray(i)
        Geo.distance(GeoPoint(p.getDouble(0), p.getDouble(1)), GeoPoint(q.getDouble(0), q.getDouble(1)))
    }

    private fun join(c: Call, k: Contest): JSONObject {
        val b = c.body
        if (k.ended(server.now())) refuse(410, "compétition terminée")
        if (b.optString("name").isBlank()) refuse(400, "nom manquant")
        if (!b.optBoolean("consent")) refuse(400, "consentement requis")
        val r = Rider("r" + server.nextId(), token(), JSONObject(b.toString()))
        k.riders[r.id] = r
        return JSONObject().put("id", r.id).put("token", r.token).put("contest", view(k, r))
    }

    private fun point(b: JSONObject, code: String, id: String): JSONObject {
        val (k, r) = rider(code, id, b)
        val now = server.now()
        if (b.has("lat") && b.has("lon")) {
            r.last = JSONObject().put("lat", b.getDouble("lat")).put("lon", b.getDouble("lon"))
                .put("speed", b.optDouble("speed", 0.0)).put("at", now)
            server.sawSpeed(b.getDouble("lat"), b.getDouble("lon"), b.optDouble("speed", 0.0))
        }
        b.optJSONArray("trail")?.let { a -> for (i in 0 until a.length()) r.trail.put(a.get(i)) }
        val saved = JSONArray()
        b.optJSONArray("valid")?.let { a ->
            for (i in 0 until a.length()) {
                val v = a.getJSONObject(i)
                val n = v.getInt("n")
                if (n !in r.valid) r.valid[n] = judge(k, v, b.optBoolean("mock"))
                saved.put(n)
            }
        }
        val seen = b.optLong("seen")
        return JSONObject().put("saved", saved).put("messages", JSONArray(messages(k, r).filter { it.getLong("t") > seen }))
            .put("ended", k.ended(now))
    }

    /** Ok when taken within the waypoint's radius (50 m of slack) from a real position. */
    private fun judge(k: Contest, v: JSONObject, mock: Boolean): JSONObject {
        val w = k.waypoint(v.getInt("n"))
        val o = JSONObject().put("n", v.getInt("n")).put("t", v.getLong("t")).put("lat", v.getDouble("lat"))
            .put("lon", v.getDouble("lon"))
        if (w == null) return o.put("state", "refused").put("why", "waypoint inconnu")
        if (w.optBoolean("void")) return o.put("state", "void")
        if (mock) return o.put("state", "check").put("why", "position simulée")
        val radius = w.optInt("radius", k.setup.optInt("radius", 100))
        val d = Geo.distance(GeoPoint(v.getDouble("lat"), v.getDouble("lon")), GeoPoint(w.getDouble("lat"), w.getDouble("lon")))
        return if (d <= radius + 50) o.put("state", "ok") else o.put("state", "check").put("why", "validé à ${d.toInt()} m du waypoint")
    }

    private fun pointsOf(k: Contest, w: JSONObject): Int {
        if (w.has("points") && !w.isNull("points")) return w.getInt("points")
        val levels = k.setup.optJSONArray("levels")
        val level = (0 until (levels?.length() ?: 0)).map { levels!!.getJSONObject(it) }
            .firstOrNull { it.optString("id") == w.optString("level") }
        return level?.optInt("points", 10) ?: k.setup.optInt("points", 10)
    }

    /**
     * The rider's standing: points of the accepted waypoints by day, then a rank among the riders
     * still in, by points or by the sum of daily places ("ranking": "places", smallest wins).
     */
    private fun results(k: Contest, r: Rider): JSONObject {
        val now = server.now()
        val today = k.dayAt(now)
        val places = k.setup.optString("ranking") == "places"
        fun ok(x: Rider) = x.valid.values.filter { it.getString("state") == "ok" }
        val points = k.riders.values.associateWith { x ->
            ok(x).groupBy { dayOf(k.waypoint(it.getInt("n"))) ?: k.dayAt(it.getLong("t")) }
                .mapValues { (_, l) -> l.sumOf { pointsOf(k, k.waypoint(it.getInt("n"))!!) } }
        }
        val ranked = k.riders.values.filter { it.out == null }
        val days = 1..(if (k.ended(now)) k.days else today)
        fun place(x: Rider, d: Int) = 1 + ranked.count { (points.getValue(it)[d] ?: 0) > (points.getValue(x)[d] ?: 0) }
        fun total(x: Rider) = if (places) days.sumOf { place(x, it) } else points.getValue(x).values.sum()
        val mine = total(r)
        val o = JSONObject().put("places", places).put("total", mine).put("of", ranked.size).put("count", ok(r).size)
        if (r.out != null) o.put("out", r.out)
        else o.put("rank", 1 + ranked.count { if (places) total(it) < mine else total(it) > mine })
        o.put("days", JSONArray(days.map { d ->
            JSONObject().put("day", d).put("total", points.getValue(r)[d] ?: 0).also { if (places) it.put("place", place(r, d)) }
        }))
        o.put("missed", JSONArray(k.waypoints.filter { w ->
            w.optBoolean("required") && !w.optBoolean("void") && (k.ended(now) || (dayOf(w) ?: k.days) < today) &&
                r.valid[w.getInt("n")]?.getString("state") != "ok"
        }.map { it.getInt("n") }))
        val falls = JSONObject()
        r.alerts.values.filter { it.getString("kind") in setOf("fall", "crash") }.groupBy { k.dayAt(it.getLong("t")) }
            .forEach { (d, l) -> falls.put(d.toString(), l.size) }
        o.put("falls", falls)
        o.put("valid", JSONArray(r.valid.values.map {
            JSONObject().put("n", it.getInt("n")).put("state", it.getString("state")).put("why", it.opt("why")) }))
        return o
    }

    private companion object {
        const val DAY = 86_400_000L
        val KINDS = setOf("help", "breakdown", "crash", "abandon", "ok", "fall")
    }
}
