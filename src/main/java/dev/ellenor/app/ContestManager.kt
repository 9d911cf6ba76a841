package dev.ellenor.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.telephony.SmsManager
import dev.ellenor.app.link.Journal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Suivi d'une compétition : inscription, validation locale des waypoints à portée,
 * envoi périodique des points, messages et alertes de l'organisation.
 */
class ContestManager(
    private val context: Context,
    private val cloud: Cloud,
    private val settings: Settings,
    private val say: (Level, String, Boolean) -> Unit,
    private val post: (() -> Unit) -> Unit,
) {
    /** L'épreuve telle que servie par le serveur. */
    data class Session(
        val code: String,
        val id: String,           // identifiant du pilote dans cette compétition
        val token: String,        // jeton joint à chaque appel
        val name: String,
        val organizer: String,
        val endsAt: Long,
        val tracks: List<Track>,
        val meters: Double,
        val waypoints: List<Waypoint>,
        /** Marge hors-trace par défaut (mètres), quand aucun niveau n'en porte une. */
        val margin: Int,
        /** Rayon sous lequel un waypoint confidentiel se dévoile (mètres). */
        val reveal: Int,
        val levels: List<Tier> = emptyList(),
        val day: Int = 1,             // jour courant : 1, 2, …
        val days: Int = 1,            // durée de la course en jours
        val upcoming: List<Pair<Int, Long>> = emptyList(),  // (jour, instant de publication)
        /** Une arrivée par jour, ou une seule partagée. */
        val finishes: List<Finish> = emptyList(),
        val defaultPoints: Int = 10,   // points d'un waypoint sans valeur ni niveau
        val hours: Pair<String, String>? = null,
        /** Classement « places » ; sinon aux points. */
        val places: Boolean = false,
        /** Numéro de l'organisation pour le SMS de secours. Vide = pas de SMS. */
        val orgPhone: String = "",
        val startsAt: Long = 0L,
        /** Coins de la zone de la course ; null si non fournie. */
        val area: Pair<GeoPoint, GeoPoint>? = null,
        val raw: JSONObject = JSONObject(),      // l'épreuve brute, pour la sauvegarde et les champs absents
    ) {
        /** Toutes les traces mises bout à bout. */
        val trace: List<GeoPoint> get() = tracks.flatMap { it.points }

        fun level(id: String?): Tier? = levels.firstOrNull { it.id == id }
        /** Marge hors-trace de cette trace : celle de son niveau, sinon la course. */
        fun marginOf(t: Track): Int = level(t.level)?.margin ?: margin
        /** Points d'un waypoint : sur lui, sinon son niveau, sinon la valeur de la course. */
        fun pointsOf(w: Waypoint): Int = w.points ?: level(w.level)?.points ?: defaultPoints

        /** Jours qui ont des traces ou des waypoints datés ; le jour courant y figure toujours. */
        val releasedDays: List<Int>
            get() = (tracks.mapNotNull { it.day } + waypoints.mapNotNull { it.day })
                .toSet().plus(day)
                .filter { it in 1..days }.sorted()

        /** Traces d'un jour (celles sans date tiennent tous les jours). */
        fun tracksOf(d: Int): List<Track> = tracks.filter { it.day == null || it.day == d }
        /** Waypoints d'un jour (ceux sans date tiennent tous les jours), hors annulés. */
        fun waypointsOf(d: Int): List<Waypoint> =
            waypoints.filter { (it.day == null || it.day == d) && !it.void }
        /** Arrivée de la journée : celle posée le jour, sinon la première. */
        fun finishOf(d: Int): Finish? = finishes.getOrNull(d - 1) ?: finishes.firstOrNull()

        /**
         * Départ d'une journée : celui fourni, sinon l'arrivée de la veille, sinon (premier jour)
         * le début de la première trace ou l'arrivée.
         */
        fun startOf(d: Int): GeoPoint? {
            // An entry in "starts" at index d-1 wins over everything else.
            raw.optJSONArray("starts")?.optJSONObject(d - 1)?.let { o ->
                return GeoPoint(o.getDouble("lat"), o.getDouble("lon"))
            }
            // With a single shared finish, every day after the first starts at that finish.
            return if (d > 1) finishOf(d - 1)?.point
            else tracksOf(1).firstOrNull()?.points?.firstOrNull() ?: finishOf(1)?.point
        }

        /**
         * Repères de départ et d'arrivée du jour : un seul si les deux sont à moins de 100 m,
         * sinon chaque repère avec son étiquette.
         */
        fun flagsOf(d: Int): List<Pair<GeoPoint, String>> {
            val start = startOf(d)
            val finish = finishOf(d)?.point
            // Under 100 m only the finish point is shown, with the combined label.
            return if (start != null && finish != null && Geo.distance(start, finish) < 100)
                listOf(finish to tr("Départ · arrivée"))
            else listOfNotNull(start?.let { it to tr("Départ") },
                finish?.let { it to tr("Arrivée") })
        }

        /** Plage horaire du jour (ouverture, fermeture) ; null si absente ou incohérente. */
        fun window(d: Int): Pair<Long, Long>? {
            // windows[d-1] holds [open, close]. A missing bound reads as 0.
            val w = raw.optJSONObject("hours")?.optJSONArray("windows")?.optJSONArray(d - 1)
                ?: return null
            val open = w.optLong(0)
            val close = w.optLong(1)
            // A close that is not after the open means no window.
            return if (close > open) open to close else null
        }
    }

    data class Finish(val point: GeoPoint, val radius: Int)

    data class Tier(val id: String, val name: String, val color: Int,
                    val points: Int, val margin: Int? = null)

    data class Track(val id: String, val name: String, val level: String?, val day: Int?,
                     val meters: Double, val points: List<GeoPoint>)

    data class Waypoint(
        val n: Int,
        val name: String,
        val point: GeoPoint,
        val radius: Int,
        val hidden: Boolean,
        val level: String? = null,
        val day: Int? = null,
        val points: Int? = null,
        val required: Boolean = false,
        val void: Boolean = false,            // annulé : on ne le cherche plus
    )

    data class Validation(val n: Int, val t: Long, val point: GeoPoint)

    data class Message(val id: String, val t: Long, val text: String, val mine: Boolean)

    data class RiderAlert(
        val id: String,
        val kind: String,
        val t: Long,
        val lat: Double?,
        val lon: Double?,
    )

    /** Choix d'un jour : traces et waypoints retenus ; [sent] une fois acquitté par le serveur. */
    data class Plan(
        val tracks: Set<String> = emptySet(),
        val waypoints: Set<Int> = emptySet(),
        val sent: Boolean = false,
    ) {
        val empty: Boolean get() = tracks.isEmpty() && waypoints.isEmpty()
    }

    private val file = File(context.filesDir, "contest.json")

    var session: Session? = null
        private set
    var validated: Map<Int, Validation> = emptyMap()
        private set
    /** Validations pas encore acquittées par le serveur. */
    var pending: Set<Int> = emptySet()
        private set
    /** Choix par jour : { jour → plan } */
    var plans: Map<Int, Plan> = emptyMap()
        private set
    var traces: TraceStore? = null

    /**
     * Written by the location code, read when the points are sent.
     */
    @Volatile var mockSeen = false  // lu depuis le fil d'envoi
    private var planSending = false
    var elsewhere = false
    private var lastRefresh = 0L
    private var refreshing = false
    var lastError: String? = null
        private set
    var lastOk = 0L
        private set
    var nextDistance: Double? = null
        private set
    /** Distance à la trace la plus proche quand on est hors de toutes les marges, sinon null. */
    var offTrack: Double? = null
        private set
    var offMargin = 0
        private set
    private var offSince = 0L
    private var offSaid = false
    private var arrivedDay = 0
    private var awayDay = 0
    private var lastTrail = 0L
    private val trail = ArrayList<DoubleArray>()   // lat, lon, ms depuis le dernier envoi acquitté
    var messages: List<Message> = emptyList()
        private set
    var results: JSONObject? = null
        private set
    /** Alertes pilote en file, rejouées jusqu'à acquittement. */
    var alerts: List<RiderAlert> = emptyList()
        private set
    var abandoned = false
        private set
    private var alertSending = false
    private var lastAlertTry = 0L
    private var lastSend = 0L
    private var inFlight = false
    private var nearSaid = false  // « limite hors trace dans … » déjà annoncée
    private var announced = mutableMapOf<Int, Int>()  // n° → palier déjà annoncé
    private var me = ""

    var ended = false
        private set
    /** Inscription refusée par le serveur (403/404) : on ne renvoie plus rien. */
    private var lost = false

    private var skipped: Set<Int> = emptySet()
    private var skipDay = 0                     // jour auquel valent skipped et pick
    @Volatile private var pick: Int? = null
    /** Ordre libre : waypoint pris comme cap, gardé tant qu'un autre n'est pas nettement plus proche. */
    @Volatile private var aimed: Int? = null
    var version = 0
        private set

    var onUpdate: () -> Unit = {}
    var onDayReleased: (Int) -> Unit = {}

    init { load() }

    val active get() = session != null
    val day get() = session?.day ?: 1

    /** Dans la plage du jour, à OPEN_MARGIN_MS près ; vrai s'il n'y a pas de plage. */
    fun open(now: Long): Boolean {
        val s = session ?: return true
        val (open, close) = s.window(day) ?: return true
        // Example: window 08:00–18:00 with the 2 h margin → open from 06:00 to 20:00, both ends
        // inclusive.
        return now <= close + OPEN_MARGIN_MS && open - OPEN_MARGIN_MS <= now
    }

    /** Cette trace appartient-elle à la compétition (trace de l'épreuve, du jour, ou variante) ? */
    fun owns(id: String): Boolean {
        val s = session ?: return false
        if (id.startsWith("contest-${s.code}")) return true
        for (day in 1..s.days)
            if (settings.contestTrace(s.code, day) == id
                || id in settings.contestVariants(s.code, day)) return true
        return false
    }

    /**
     * A day with no plan gets an empty plan, which is not stored.
     */
    fun plan(d: Int = day): Plan = plans[d] ?: Plan()

    /** Traces choisies pour le jour, sinon toutes celles du jour. */
    fun activeTracks(): List<Track> {
        val s = session ?: return emptyList()
        val plan = plan()
        // Chosen tracks are taken from all tracks, not only those of the day.
        if (plan.tracks.isNotEmpty()) return s.tracks.filter { it.id in plan.tracks }
        return s.tracksOf(day)
    }

    /** Waypoints choisis pour le jour, sinon tous ceux du jour. */
    fun targets(): List<Waypoint> {
        val s = session ?: return emptyList()
        val plan = plan()
        if (plan.waypoints.isNotEmpty()) return s.waypoints.filter { it.n in plan.waypoints && !it.void }
        return s.waypointsOf(day)
    }

    /**
     * Ajoute une variante du jour ; elle devient la trace du jour seulement si aucune autre,
     * encore présente, ne l'est déjà.
     */
    fun addVariant(d: Int, t: SavedTrace, traces: TraceStore): Boolean {
        val code = session?.code ?: return false
        settings.setContestVariants(code, d, settings.contestVariants(code, d) + t.id)
        settings.setContestHidden(code, d, settings.contestHidden(code, d) - t.id)
        val current = settings.contestTrace(code, d)
        // The variant is already recorded and unhidden before this point. Only the day's trace is
        // kept when another one still exists in the store.
        if (current != null && current != t.id && traces.has(current)) return false
        retain(d, t)
        return true
    }

    fun retain(d: Int, t: SavedTrace) {
        val s = session ?: return
        settings.setContestVariants(s.code, d,
            settings.contestVariants(s.code, d) + (settings.contestTrace(s.code, d)?.let { listOf(it) } ?: emptyList()) + t.id)
        settings.setContestTrace(s.code, d, t.id)
        // Les waypoints que la trace longe deviennent le choix du jour.
        setWaypoints(d, passedBy(d, t.points).map { it.n }.toSet())
    }

    fun nextVariantName(d: Int): String {
        val existing = session?.code?.let { settings.contestVariants(it, d).size } ?: 0
        // Letters A to Z for the first 26 variants, then numbers. Example: 2 existing → "C", 26
        // existing → "27".
        val suffix = if (existing < 26) ('A' + existing).toString() else (existing + 1).toString()
        return tr("Tracé ") + suffix
    }

    /** Waypoint à viser parmi ceux qui restent. */
    fun next(here: GeoPoint?): Waypoint? {
        val open = remaining(here)
        // A pick made on another day is ignored.
        val pick = pick?.takeIf { skipDay == day }
        val waypoint = choose(open, here, pick, settings.contestFreeOrder, aimed)
        if (waypoint != null) {
            // aimed only moves in free order, where choose needs it as its hysteresis reference.
            if (settings.contestFreeOrder) aimed = waypoint.n
            return waypoint
        }
        return null
    }

    /** Non validés et visibles ; les passés ne sont repris que quand il ne reste qu'eux. */
    private fun remaining(here: GeoPoint?): List<Waypoint> {
        val open = targets().filter { !shownValid(it) && visible(it, here) }
        val passed = skips()
        val without = open.filter { it.n !in passed }
        // Skipped waypoints come back only when nothing else remains.
        return without.ifEmpty { open }
    }

    /** Les [k] restants les plus proches de [here]. */
    fun nearest(here: GeoPoint, k: Int = 3): List<Waypoint> =
        remaining(here).sortedBy { Geo.distance(here, it.point) }.take(k)

    /** Waypoints passés, valables seulement le jour où ils l'ont été. */
    fun skips(): Set<Int> = if (skipDay == day) skipped else emptySet()

    /** Passe le waypoint visé et annonce le suivant. */
    fun skip(here: GeoPoint?): Waypoint? {
        val current = next(here) ?: return null
        // skips() drops a skip set from another day before the new one is added.
        skipped = skips() + current.n
        skipDay = day
        pick = null
        aimed = null
        return changedAim(here)
    }

    /** Vise un waypoint précis. */
    fun aim(w: Waypoint, here: GeoPoint?): Waypoint? {
        // Aiming at a waypoint removes it from the skipped ones.
        skipped = skips() - w.n
        skipDay = day
        pick = w.n
        aimed = null
        return changedAim(here)
    }

    private fun changedAim(here: GeoPoint?): Waypoint? {
        // Every change of aim is saved and followed by announcing the new target.
        version++
        save()
        onUpdate()
        val target = next(here)
        say(Level.N2, if (target == null) tr("Plus de waypoint à faire")
            else tr("Cap sur le waypoint %s", target.n), true)
        return target
    }

    /** Confidentiel et pas encore dévoilé : jusqu'à la fin de son jour (ou de l'épreuve). */
    fun secret(w: Waypoint): Boolean {
        val s = session ?: return w.hidden
        // A secret waypoint stays secret while its day (or, without a day, the last day) is not
        // behind the current day, unless the contest has ended. Example: a day-2 waypoint is
        // revealed from day 3 onward.
        return w.hidden && !ended && (w.day ?: s.days) >= s.day
    }

    /** Validé et montrable : un confidentiel validé reste caché. */
    fun shownValid(w: Waypoint): Boolean = w.n in validated && !secret(w)

    /** Public, ou confidentiel à moins de la distance de dévoilement. */
    fun visible(w: Waypoint, here: GeoPoint?): Boolean {
        if (!secret(w)) return true
        // Without a session the reveal distance is 0, so the waypoint is revealed only on the
        // exact spot.
        return here != null && Geo.distance(here, w.point) <= (session?.reveal ?: 0)
    }

    fun toggleTrack(d: Int, id: String, on: Boolean) {
        setPlan(d) { it.copy(tracks = if (on) it.tracks + id else it.tracks - id) }
    }

    fun toggleWaypoint(d: Int, n: Int, on: Boolean) {
        setPlan(d) { it.copy(waypoints = if (on) it.waypoints + n else it.waypoints - n) }
    }

    fun clearPlan(d: Int) {
        setPlan(d) { Plan() }
    }

    fun setWaypoints(d: Int, ns: Set<Int>) {
        setPlan(d) { it.copy(waypoints = ns) }
    }

    /** Waypoints visibles du jour dont le rayon touche un segment de [pts]. */
    fun passedBy(d: Int, pts: List<GeoPoint>): List<Waypoint> {
        val s = session ?: return emptyList()
        if (pts.size < 2) return emptyList()
        val legs = pts.zipWithNext()
        return s.waypointsOf(d)
            .filter { visible(it, null) }.filter { w -> legs.any { (a, b) -> Geo.distanceToSegment(w.point, a, b) <= w.radius } }
    }

    private fun setPlan(d: Int, f: (Plan) -> Plan) {
        // Any change marks the day's plan as unsent so that it goes back to the server.
        plans = plans + (d to f(plan(d)).copy(sent = false))
        version++
        save()
        onUpdate()
        sendPlans()
    }

    /**
     * Un point. fix peut être null (pas de localisation) : l'état part quand même au serveur.
     */
    fun tick(
        fix: Fix?,
        now: Long,
    ) {
        val s = session ?: return

        // No validation after the end or after abandoning. The trail and the sends continue.
        if (fix != null && !ended && !abandoned) {
            check(s, fix, now)
        }

        // Le tracé s'accumule, borné, et n'est retiré qu'à l'acquittement de l'envoi.
        if (fix != null && !ended && now - lastTrail >= TRAIL_MS) {
            lastTrail = now
            trail.add(doubleArrayOf(fix.point.lat, fix.point.lon, fix.timeMillis.toDouble()))
            // Beyond TRAIL_MAX the oldest points are dropped.
            if (trail.size > TRAIL_MAX) trail.subList(0, trail.size - TRAIL_MAX).clear()
        }
        if (alerts.isNotEmpty() && now - lastAlertTry > SEND_MS) sendAlerts()
        // Un jour attendu déjà publié : relecture du carnet plus serrée.
        val unlocked = s.upcoming.any { it.second <= now }
        if (!ended && !refreshing) {
            // The reread runs when the interval has passed: 30 s once any expected day's
            // publication time has passed, 10 min otherwise. It also runs right away when a
            // publication time falls between the last reread (exclusive) and now. Example:
            // lastRefresh at 10:00:00, a day published at 10:03:00, tick at 10:03:05 → reread at
            // once instead of at 10:10.
            if (now - lastRefresh > (if (unlocked) DUE_RETRY_MS else REFRESH_MS)
                || s.upcoming.any { lastRefresh + 1 <= it.second && it.second <= now }) refresh(now)
        }
        // Unsent plans are retried on every tick. sendPlans ignores the call while a send is in
        // flight.
        if (plans.values.any { !it.sent }) sendPlans()

        if (lost || inFlight) return
        // Des validations en attente partent plus vite que le rythme normal.
        val catching = pending.isNotEmpty() && now - lastSend >= 3000L
        if (now - lastSend < SEND_MS && !catching) return
        lastSend = now
        inFlight = true
        val mine = validated.values.filter { it.n in pending }
        val fields = JSONObject()
            .put("token", s.token)
        // No position is sent after the end, only the state.
        if (!ended && fix != null) fields.put("lat", fix.point.lat).put("lon", fix.point.lon).put("speed", fix.speed)
        val mockSent = mockSeen
        if (mockSent) fields.put("mock", true)
        // Only the points present now are counted. Points added while the request is in flight
        // stay in trail for the next send.
        val trailSent = trail.size
        if (trailSent > 0) fields.put("trail", JSONArray().apply { for (p in trail) put(JSONArray().put(p[0]).put(p[1]).put(p[2].toLong())) })
        // Date du dernier message reçu.
        messages.maxOfOrNull { it.t }?.let { fields.put("seen", it) }
        fields.put("valid", JSONArray().apply {
            for (v in mine) put(JSONObject().put("n", v.n).put("t", v.t)
                .put("lat", v.point.lat).put("lon", v.point.lon))
        })
        cloud.async(tr("compétition")) {
            try {
                val response = JSONObject(
                    cloud.call("POST", "/contests/${s.code}/p/${s.id}", fields),
                )
                val saved = response.optJSONArray("saved")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: emptyList()
                post {
                    // Only the numbers the server lists in "saved" leave pending. The others are
                    // resent with the next point.
                    pending = pending - saved.toSet()
                    // The mock flag is cleared only after a send that carried it succeeded.
                    if (mockSent) mockSeen = false
                    // Only the sent prefix is removed, capped at the current size in case trail
                    // shrank meanwhile.
                    trail.subList(0, trailSent.coerceAtMost(trail.size)).clear()
                    response.optJSONArray("messages")?.let { receive(it) }
                    lastOk = System.currentTimeMillis()
                    lastError = null
                    if (response.optBoolean("ended") && !ended) {
                        ended = true
                        version++
                        say(
                            Level.N2,
                            tr("Compétition terminée"),
                            true,
                        )
                    }
                    save()
                    onUpdate()
                }
            } catch (e: Cloud.HttpException) {
                post {
                    lastError = e.message
                    // 404/403 : inscription inconnue ou refusée — inutile de retenter.
                    if (e.status == 404 || e.status == 403) {
                        Journal.log("compétition : inscription perdue (${e.message})")
                        ended = true
                        lost = true
                        version++
                    }
                    onUpdate()
                }
            } catch (e: Exception) {
                post {
                    lastError = tr("réseau : %s", e.message)
                    onUpdate()
                }
            } finally {
                // inFlight is released on every outcome, and through post, so it never races the
                // success handling.
                post { inFlight = false }
            }
        }
    }

    /**
     * Relit le carnet complet (/full) : épreuve à jour, résultats et messages.
     */
    fun refresh(now: Long = System.currentTimeMillis()) {
        val s = session ?: return
        if (refreshing) return
        refreshing = true
        lastRefresh = now
        cloud.async(tr("carnet de la compétition")) {
            try {
                val full = JSONObject(
                    cloud.call("POST", "/contests/${s.code}/p/${s.id}/full", JSONObject().put("token", s.token)),
                )
                val fresh = parse(s.code, s.id, s.token, full)
                post {
                    full.optJSONObject("me")?.let { results = it }
                    full.optJSONArray("messages")?.let { receive(it) }
                    val current = session
                    // The reply is dropped if the session changed during the request, for example
                    // after leave or a join to another code.
                    if (current != null && current.code == fresh.code) {
                        // Days released by this reply that were not released before. Only the
                        // highest one is announced.
                        val opened = fresh.releasedDays - current.releasedDays.toSet()
                        // The raw JSON text is compared so that version and the file change only
                        // when the contest itself changed.
                        val changed = fresh.raw.toString() != current.raw.toString()
                        session = fresh
                        // Nouveau jour : les annonces du jour précédent s'effacent.
                        if (fresh.day != current.day) {
                            // On a day change, distance announcements and the off-track timer
                            // restart from zero.
                            announced.clear(); offSince = 0; offSaid = false
                        }
                        if (changed) {
                            version++
                            save()
                        }
                        // Jour nouvellement publié : on l'annonce.
                        opened.maxOrNull()?.let { latest ->
                            Journal.log("compétition : carnet du jour $latest reçu")
                            say(Level.N3, tr("Carnet du jour %s reçu", latest), false)
                            onDayReleased(latest)
                        }
                        onUpdate()
                    }
                }
            } catch (e: Cloud.HttpException) {
                // The contest ends here without setting lost, so point sends continue.
                post { if (e.status == 404 || e.status == 403) { ended = true; version++; onUpdate() } }
            } catch (_: Exception) {
            } finally {
                post { refreshing = false }
            }
        }
    }

    /**
     * Envoie le premier plan non acquitté, un à la fois ; il n'est marqué envoyé que s'il
     * n'a pas changé pendant l'envoi.
     */
    private fun sendPlans() {
        val s = session ?: return
        if (planSending || ended) return
        // The first unsent plan in the map's iteration order, one at a time.
        val (d, plan) = plans.entries.firstOrNull { !it.value.sent } ?: return
        planSending = true
        val body = JSONObject().put("token", s.token).put("day", d)
            .put("tracks", JSONArray(plan.tracks.toList<Any>()))
            .put("waypoints", JSONArray(plan.waypoints.toList<Any>()))
        cloud.async(tr("journée prévue")) {
            // La trace retenue pour le jour part avec le plan, si elle est enregistrée.
            settings.contestTrace(s.code, d)?.let { traces?.get(it) }?.let { trace ->
                body.put("trace", JSONArray(trace.points.map { JSONArray().put(it.lat).put(it.lon) }))
            }
            val ok = try {
                cloud.call("POST", "/contests/${s.code}/p/${s.id}/plan", body)
                true
            } catch (_: Throwable) {
                false
            }
            post {
                planSending = false
                // The plan is marked sent only if it is still exactly the plan that was sent. If
                // it changed meanwhile, or the call failed, it stays unsent and tick sends it
                // again.
                if (ok && plans[d] == plan) {
                    plans = plans + (d to plan.copy(sent = true))
                    save()
                    onUpdate()
                }
            }
        }
    }

    /** Ajoute les messages inconnus (30 au plus) et les annonce, sauf en silence. */
    private fun receive(a: JSONArray, silent: Boolean = false) {
        // Messages already known by id are ignored, so replaying the same list does nothing.
        val known = messages.map { it.id }.toSet()
        val parsed = (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            Message(o.optString("id"), o.optLong("t"), o.optString("text"), o.optBoolean("mine"))
        }.filter { it.id !in known }
        if (parsed.isEmpty()) return
        // Only the last 30 are kept. Example: 28 known + 5 new → the 3 oldest are dropped.
        messages = (messages + parsed).takeLast(30)
        if (!silent) parsed.forEach {
            Journal.log("compétition : message reçu")
            say(Level.N2, tr("Message de l'organisation. %s", it.text), true)
        }
        version++
        save()
        onUpdate()
    }

    /** Émet une alerte pilote ; « abandon » arrête la validation des waypoints. */
    fun alert(kind: String, here: GeoPoint?) {
        val s = session ?: return
        alerts = alerts + RiderAlert(UUID.randomUUID().toString().take(12), kind, System.currentTimeMillis(),
            here?.lat, here?.lon)
        // Abandon takes effect right away, without waiting for the server to acknowledge it.
        if (kind == "abandon") abandoned = true
        Journal.log("compétition : alerte $kind")
        version++
        save()
        onUpdate()
        // Le réseau d'abord ; le SMS seulement en cas d'échec.
        sendAlerts(smsIfFails = s.orgPhone.isNotEmpty() && kind != "fall")
    }

    /** Envoie la file d'alertes dans l'ordre, une à la fois. */
    private fun sendAlerts(smsIfFails: Boolean = false) {
        val s = session ?: return
        val alert = alerts.firstOrNull() ?: return
        // Only one alert is in flight; the others wait their turn.
        if (alertSending) return
        alertSending = true
        lastAlertTry = System.currentTimeMillis()
        val body = JSONObject().put("token", s.token).put("id", alert.id).put("kind", alert.kind)
            .put("t", alert.t).also { b ->
                alert.lat?.let { b.put("lat", it).put("lon", alert.lon) }
            }
        cloud.async(tr("alerte à l'organisation")) {
            val failure: Throwable? =
                try {
                    cloud.call("POST", "/contests/${s.code}/p/${s.id}/alert", body)
                    null
                } catch (t: Throwable) {
                    t
                }
            post {
                alertSending = false
                // 400, 403 and 404 are final refusals, so the alert is dropped. Any other failure,
                // including a non-HTTP one, keeps it queued for tick to retry after SEND_MS.
                if (failure != null && (failure as? Cloud.HttpException)?.status !in setOf(400, 403, 404)) {
                    // Échec réseau : l'alerte reste en file, le SMS prend le relais si permis.
                    if (smsIfFails) {
                        val sent = sms(s, alert)
                        say(
                            Level.N1,
                            if (sent) tr("Pas de réseau internet : alerte envoyée par SMS") else tr("Alerte pas encore envoyée. Appelle l'organisation"),
                            true,
                        )
                    }
                } else {
                    // Acquittée, ou refusée pour de bon : on la retire.
                    alerts = alerts.filter { it.id != alert.id }
                    version++
                    save()
                    onUpdate()
                    if (failure == null) {
                        // After an acknowledgment, the log is reread to pick up the organisation's
                        // reaction.
                        refresh()
                        if (alert.kind != "fall") say(Level.N2, tr("Alerte transmise à l'organisation"), true)
                    }
                    // Alerts are sent one after another: the next one starts only once this one is
                    // settled.
                    if (alerts.isNotEmpty()) sendAlerts()
                }
            }
        }
    }

    /** SMS de secours au numéro de l'organisation. */
    private fun sms(s: Session, a: RiderAlert): Boolean {
        // Without the SEND_SMS permission, returns false without trying.
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED) return false
        // An unknown kind is sent as is.
        val text = ALERT_TEXT[a.kind] ?: a.kind
        val time = SimpleDateFormat("HH:mm", I18n.locale).format(Date(a.t))
        // Locale.ROOT keeps a decimal point in the coordinates of the link, whatever the language.
        val position = a.lat?.let { " Position %.5f, %.5f à %s : https://maps.google.com/?q=%.5f,%.5f"
            .format(Locale.ROOT, it, a.lon, time, it, a.lon) } ?: tr(" Position inconnue (%s).", time)
        val body = tr("{app} · %s : %s : %s.%s",
            s.name, me.ifBlank { tr("un pilote") }, text.uppercase(Locale.ROOT), position)
        val error = try {
            val sms = context.getSystemService(SmsManager::class.java)
            // divideMessage splits a text that is too long into parts sent as a single multipart
            // SMS.
            sms.sendMultipartTextMessage(s.orgPhone, null,
                sms.divideMessage(body), null, null)
            null
        } catch (t: Throwable) { t }
        error?.let { Journal.log("compétition : SMS impossible (${it.message})") }
        return error == null
    }

    /** Validation locale des waypoints à portée, puis annonces de distance et de hors-trace. */
    private fun check(
        s: Session,
        fix: Fix,
        now: Long,
    ) {
        val point = fix.point

        // Every waypoint of the session is tested, not only the plan's. Any waypoint of the day
        // inside its radius is validated, secret ones included, using the fix time.
        for (waypoint in s.waypoints) {
            if (waypoint.n in validated || waypoint.void) continue
            if (waypoint.day != null && waypoint.day != s.day) continue
            if (Geo.distance(point, waypoint.point) <= waypoint.radius) {
                validated = validated + (waypoint.n to Validation(waypoint.n, fix.timeMillis, point))
                pending = pending + waypoint.n
                version++
                save()
                Journal.log("compétition : waypoint ${waypoint.n} validé")
                // A secret waypoint is validated silently so that its position is not given away.
                if (settings.contestSayValidated && !secret(waypoint)) say(Level.N2, tr("Waypoint %s validé", waypoint.n), true)
                onUpdate()
            }
        }

        // Navigation ailleurs : ni cap, ni hors-trace.
        if (elsewhere) {
            nextDistance = null
            offTrack = null
            offSince = 0
            offSaid = false
            nearSaid = false
            return
        }

        // Paliers de distance au waypoint visé, chacun annoncé une fois en se rapprochant.
        nextDistance = next(point)?.let { target ->
            Geo.distance(point, target.point).also { dist ->
                settings.contestAlerts.filter { it > target.radius }.sorted()
                    .firstOrNull { dist <= it }?.let { level ->
                        if (level < (announced[target.n] ?: Int.MAX_VALUE)) {
                            announced[target.n] = level
                            say(Level.N2, tr("Waypoint %s dans %s", target.n, spoken(level)), false)
                        }
                    }
            }
        }

        // Arrivée annoncée une fois par jour, après s'en être éloigné.
        s.finishOf(s.day)?.let { finish ->
            val distToFinish = Geo.distance(point, finish.point)
            // The "away" radius for the day comes from "aways"[day-1]. optDouble gives NaN when
            // the entry is missing, which is replaced by 2000 m.
            val awayRadius = s.raw.optJSONArray("aways")?.optDouble(s.day - 1)?.takeIf { !it.isNaN() } ?: 2000.0
            if (distToFinish > awayRadius) {
                awayDay = s.day
            }
            // Arrival counts only after having been beyond awayRadius on the same day, so starting
            // at the finish does not trigger it. It is announced at most once per day.
            if (awayDay == s.day && arrivedDay != s.day && distToFinish <= finish.radius) {
                arrivedDay = s.day
                say(Level.N2, tr("Arrivée"), true)
            }
        }

        // Hors trace : au-delà de la marge de chacune des traces actives.
        val distances = activeTracks().map { distanceToTrace(point, it.points) to s.marginOf(it) }
        val best = distances.minOfOrNull { it.first } ?: 0.0
        // Off track only when outside the margin of every active track. With no active track,
        // never.
        val off = distances.isNotEmpty() && distances.all { it.first > it.second }
        this.offTrack = if (off) best else null
        offMargin = distances.minByOrNull { it.first }?.second ?: s.margin
        // Trace qui laisse le plus de marge : c'est elle qui décide de l'approche de la limite.
        val critical = distances.maxByOrNull { it.second - it.first }
        val band = settings.contestNearLimit
        if (critical != null && band > 0) {
            // Example: band 80, margin 300 → near from 240 m. Once announced, it stays near until
            // the distance drops below 195 m (65 %).
            val state = nearState(critical.first, critical.second, band, nearSaid)
            if (state && !nearSaid && !off) {
                // The remaining distance is rounded down to tens, with a minimum of 10. Example:
                // margin 300, distance 243 → 57 → "50 mètres".
                say(Level.N2, tr("Limite hors trace dans %s", spoken((((critical.second - critical.first) / 10.0).toInt().coerceAtLeast(1)) * 10)), true)
            }
            nearSaid = state
        }
        if (off) {
            if (offSince == 0L) offSince = now
            // 10 s grace period before announcing off track, so one stray fix does not trigger it.
            if (!offSaid && now - offSince > 10_000) {
                offSaid = true
                say(Level.N2, tr("Hors trace"), true)
            }
        } else {
            // "Retour sur la trace" is said only if "Hors trace" had been said.
            if (offSaid) say(Level.N3, tr("Retour sur la trace"), false)
            offSince = 0; offSaid = false
        }
    }

    /** L'épreuve vue sans s'inscrire (GET). */
    fun peek(code: String, done: (JSONObject?, String?) -> Unit) {
        cloud.async(tr("lecture de la compétition")) {
            try {
                val full = cloud.call("GET", "/contests/${code.uppercase(Locale.ROOT)}")
                val project = JSONObject(full)
                post {
                    done(project, null)
                }
            } catch (e: Exception) {
                post {
                    done(null, e.message ?: "erreur")
                }
            }
        }
    }

    /**
     * S'inscrit à l'épreuve et repart d'un état local vierge.
     */
    fun join(
        code: String,
        fields: JSONObject,
        done: (String?) -> Unit,
    ) {
        cloud.async(tr("inscription à la compétition")) {
            try {
                val response =
                    JSONObject(
                        cloud.call("POST", "/contests/${code.uppercase(Locale.ROOT)}/join", fields),
                    )
                val parsed = parse(code.uppercase(Locale.ROOT), response.getString("id"), response.getString("token"), response.getJSONObject("contest"))
                post {
                    session = parsed
                    validated = emptyMap()
                    pending = emptySet()
                    plans = emptyMap()
                    ended = false
                    lost = false
                    announced.clear()
                    abandoned = false
                    alerts = emptyList()
                    messages = emptyList()
                    results = null
                    trail.clear()
                    // Example: number 12 and name "Lea" give "n° 12 Lea". A blank number is left
                    // out.
                    me = listOfNotNull(fields.optString("number").takeIf { it.isNotBlank() }?.let { "n° $it" }, fields.optString("name")).joinToString(" ")
                    // Messages present at join time are stored without being spoken.
                    response.getJSONObject("contest").optJSONArray("messages")?.let { receive(it, silent = true) }
                    // Marks a reread as just done, because join already returned the contest.
                    lastRefresh = System.currentTimeMillis()
                    version++
                    save()
                    onUpdate()
                    done(null)
                }
            } catch (e: Exception) {
                post { done(e.message ?: "erreur") }
            }
        }
    }

    /**
     * Quitte la compétition côté serveur, puis efface l'état local. En cas d'échec, on garde
     * tout et l'erreur est rapportée.
     */
    fun leave(done: (String?) -> Unit) {
        val s = session ?: return done(null)
        cloud.async(tr("départ de la compétition")) {
            val failure: Throwable? =
                try {
                    cloud.call("POST", "/contests/${s.code}/p/${s.id}/leave", JSONObject().put("token", s.token))
                    null
                } catch (t: Throwable) {
                    t
                }
            // 404/403 : déjà plus inscrit — traité comme un succès.
            val failureMessage =
                if (failure != null && (failure as? Cloud.HttpException)?.status !in setOf(403, 404)) failure.message else null
            post {
                if (failureMessage == null) {
                    session = null
                    validated = emptyMap()
                    pending = emptySet()
                    plans = emptyMap()
                    alerts = emptyList()
                    messages = emptyList()
                    results = null
                    abandoned = false
                    trail.clear()
                    file.delete()
                    version++
                    onUpdate()
                }
                done(failureMessage)
            }
        }
    }

    /** Efface l'état local ; l'inscription reste côté serveur. */
    fun forget() {
        session = null
        validated = emptyMap()
        pending = emptySet()
        plans = emptyMap()
        alerts = emptyList()
        messages = emptyList()
        results = null
        abandoned = false
        trail.clear()
        file.delete()
        version++
        onUpdate()
    }

    /** La compétition comme trace enregistrable. */
    fun asTrace(): SavedTrace? {
        val s = session ?: return null
        return SavedTrace(
            "contest-${s.code}",
            s.name,
            s.trace,
            s.meters,
            System.currentTimeMillis(),
        )
    }

    /** Une trace de la compétition comme trace enregistrable. */
    fun asTrace(t: Track): SavedTrace? {
        val s = session ?: return null
        return SavedTrace(
            "contest-${s.code}-${t.id}",
            "${s.name} · ${t.name}",
            t.points,
            t.meters,
            System.currentTimeMillis(),
        )
    }

    private fun save() {
        val s = session ?: return
        val json =
            JSONObject()
                .put("code", s.code)
                .put("id", s.id)
                .put("token", s.token)
                .put("ended", ended)
                .put("contest", s.raw)
                .put(
                    "validated",
                    JSONArray().apply {
                        for (v in validated.values) put(JSONObject().put("n", v.n).put("t", v.t).put("lat", v.point.lat).put("lon", v.point.lon))
                    },
                )
                .put("pending", JSONArray(pending.toList()))
                .put("me", me)
                .put("abandoned", abandoned)
                .put("results", results)
                .put("messages", JSONArray().apply { for (m in messages) put(JSONObject().put("id", m.id).put("t", m.t).put("text", m.text).put("mine", m.mine)) })
                .put("alerts", JSONArray().apply { for (a in alerts) put(JSONObject().put("id", a.id).put("kind", a.kind).put("t", a.t).also { o -> a.lat?.let { o.put("lat", it).put("lon", a.lon) } }) })
                .put("skip", JSONObject().put("day", skipDay).put("n", JSONArray(skipped.toList())).put("pick", pick ?: 0))
                .put("plans", JSONObject().apply {
                    for ((d, plan) in plans) put(d.toString(), JSONObject()
                        .put("tracks", JSONArray(plan.tracks.toList()))
                        .put("waypoints", JSONArray(plan.waypoints.toList()))
                        .put("sent", plan.sent))
                })
        // A failed write is ignored; the in-memory state stays as it is.
        runCatching { file.writeText(json.toString()) }
    }

    /**
     * The fields are assigned in order. If reading fails partway, those already read stay set, and
     * the error is logged.
     */
    private fun load(): Result<Unit> = runCatching {
        if (!file.exists()) return@runCatching
        val json = JSONObject(file.readText())
        session =
            parse(
                json.getString("code"),
                json.getString("id"),
                json.getString("token"),
                json.getJSONObject("contest"),
            )
        ended = json.optBoolean("ended")
        validated = (json.optJSONArray("validated") ?: JSONArray())
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }
                .associate { it.getInt("n") to Validation(it.getInt("n"), it.getLong("t"), GeoPoint(it.getDouble("lat"), it.getDouble("lon"))) }
            }
        me = json.optString("me")
        abandoned = json.optBoolean("abandoned")
        results = json.optJSONObject("results")
        json.optJSONArray("messages")?.let { a ->
            messages = (0 until a.length()).map { a.getJSONObject(it) }
                .map { Message(it.optString("id"), it.optLong("t"), it.optString("text"), it.optBoolean("mine")) }
        }
        json.optJSONArray("alerts")?.let { a -> alerts = (0 until a.length())
            .map { a.getJSONObject(it) }
            .map { RiderAlert(it.optString("id"), it.optString("kind"), it.optLong("t"),
                if (it.has("lat")) it.getDouble("lat") else null, if (it.has("lon")) it.getDouble("lon") else null) }
        }
        pending = (json.optJSONArray("pending") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() }
        json.optJSONObject("skip")?.let { o -> skipDay = o.optInt("day")
            skipped = ints(o.optJSONArray("n")).toSet()
            pick = o.optInt("pick").takeIf { it > 0 }
        }
        // Plan keys are days in text form. A key that is not an integer, or an entry that is not
        // an object, is skipped.
        plans = json.optJSONObject("plans")?.let { o -> o.keys().asSequence().mapNotNull { k ->
            val p = o.optJSONObject(k) ?: return@mapNotNull null
            ((k.toIntOrNull() ?: return@mapNotNull null) to
                    Plan(strings(p.optJSONArray("tracks")).toSet(), ints(p.optJSONArray("waypoints")).toSet(), p.optBoolean("sent"))) }
            .toMap()
        } ?: emptyMap()
    }.onFailure { Journal.log("compétition : fichier illisible (${it.message})") }

    companion object {
        /**
         * Waypoint visé parmi [open]. [pick] prime s'il y figure. En ordre libre : le plus proche,
         * mais [aimed] est gardé tant que le plus proche ne l'est pas d'au moins SWITCH_M de plus.
         * Sinon, le premier de la liste.
         */
        fun choose(open: List<Waypoint>, here: GeoPoint?, pick: Int?, free: Boolean, aimed: Int?): Waypoint? {
            // pick wins even in free order, but only if it is still among the open waypoints.
            open.firstOrNull { it.n == pick }?.let { return it }
            if (free && here != null) {
                val nearest = open.minByOrNull { Geo.distance(here, it.point) } ?: return null
                val kept = open.firstOrNull { it.n == aimed }
                // Example with SWITCH_M 200: the kept waypoint is at 900 m. A nearest one at 750 m
                // is not enough (750 ≥ 700), but one at 650 m takes over.
                return if (kept == null || Geo.distance(here, nearest.point) < Geo.distance(here, kept.point) - SWITCH_M) nearest else kept
            }
            // Without free order or without a position, the first open waypoint in session order
            // is chosen.
            return open.firstOrNull()
        }

        /** Distance dite à voix haute. */
        fun spoken(m: Int): String =
            if (m >= 1000 && m % 1000 == 0) tr("%s kilomètre%s", m / 1000, if (m >= 2000) "s" else "")
            else if (m >= 1000) tr("%s,%s kilomètres", m / 1000, m % 1000 / 100)
            else tr("%s mètres", m)

        const val SWITCH_M = 200.0    // écart minimal pour quitter le waypoint visé
        const val DUE_RETRY_MS = 30_000L   // relecture du carnet quand un jour attendu est publié
        /** Tolérance autour de la plage horaire du jour. */
        const val OPEN_MARGIN_MS = 2 * 60 * 60_000L
        const val SEND_MS = 15_000L        // rythme normal de l'envoi des points
        const val REFRESH_MS = 10 * 60 * 1000L // relecture ordinaire du carnet

        val ALERT_TEXT = mapOf(
            "help" to tr("Besoin d'aide"), "breakdown" to tr("En panne, je vais bien"), "crash" to tr("Chute détectée par son téléphone, sans réponse"),
            "abandon" to tr("Abandon"),
            "ok" to tr("Tout va bien"),
            "fall" to tr("Chute sans gravité"),
        )

        const val TRAIL_MS = 30_000L    // intervalle entre deux points du tracé
        /**
         * 1200 points × 30 s = 10 h.
         */
        const val TRAIL_MAX = 1200      // borne mémoire : ~10 h de points

        val BLOOD = listOf("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")

        /** Distance au segment le plus proche d'une trace. */
        fun distanceToTrace(p: GeoPoint, t: List<GeoPoint>): Double {
            // A single point gives the distance to it. An empty trace gives 0.0, which never
            // counts as off track.
            if (t.size < 2) { return t.firstOrNull()?.let { Geo.distance(p, it) } ?: 0.0 }
            var best = Double.MAX_VALUE
            for (k in 1 until t.size) best = min(best, Geo.distanceToSegment(p, t[k - 1], t[k]))
            return best
        }

        @Throws(JSONException::class)
        fun parse(
            code: String,
            id: String,
            token: String,
            c: JSONObject,
        ): Session {
            // Finish radius 150 m by default.
            fun fin(o: JSONObject?): Finish? =
                o?.let { Finish(GeoPoint(it.getDouble("lat"), it.getDouble("lon")), it.optInt("radius", 150)) }

            // Waypoint radius for the course, 100 m by default.
            val radius = c.optInt("radius", 100)
            val levels = c.optJSONArray("levels")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }?.map {
                // An unreadable colour gets a default colour. A margin of 0 or less becomes null,
                // so the course margin applies.
                Tier(it.optString("id"), it.optString("name"),
                    runCatching { Color.parseColor(it.optString("color")) }.getOrDefault(0xFFFFB020.toInt()),
                    it.optInt("points", 10), it.optInt("margin", 0).takeIf { m -> m > 0 })
            } ?: emptyList()
            // Traces : « lines » avec leurs fiches dans « tracks », sinon la trace unique « trace ».
            val lines = c.optJSONArray("lines")
            val meta = c.optJSONArray("tracks")
            val tracks = if (lines != null && lines.length() > 0) {
                (0 until lines.length()).map { i ->
                    val o = meta?.optJSONObject(i)
                    val points = pts(lines.getJSONArray(i))
                    Track(
                        o?.optString("id")?.ifEmpty { null } ?: "t$i",
                        o?.optString("name")?.ifEmpty { null } ?: tr("Trace %s", i + 1),
                        o?.optString("level")?.ifEmpty { null },
                        o?.let { optInt(it, "day") },
                        o?.optDouble("meters", 0.0)?.takeIf { it > 0.0 } ?: SavedTrace.lengthOf(points),
                        points,
                    )
                }
            } else {
                // The single trace is kept only with at least 2 points, under id "t0".
                pts(c.optJSONArray("trace") ?: JSONArray()).takeIf { it.size > 1 }?.let { points ->
                    listOf(Track("t0", c.optString("name").ifEmpty { tr("Trace") }, null, null, c.optDouble("meters", 0.0), points))
                } ?: emptyList()
            }
            val wayPoints = c.optJSONArray("waypoints") ?: JSONArray()
            val parsedWP = mutableListOf<Waypoint>()
            for (i in 0 until wayPoints.length()) {
                // A waypoint missing n, lat or lon makes the whole parse throw JSONException.
                val w = wayPoints.getJSONObject(i)
                parsedWP.add(Waypoint(
                    w.getInt("n"), w.optString("name"),
                    GeoPoint(w.getDouble("lat"), w.getDouble("lon")),
                    w.optInt("radius", radius).takeIf { it > 0 } ?: radius,
                    w.optBoolean("hidden"), w.optString("level").ifEmpty { null },
                    optInt(w, "day"), optInt(w, "points"), w.optBoolean("required"), w.optBoolean("void")))
            }
            val upcoming = c.optJSONArray("upcoming")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                ?.map {
                    it.optInt("day") to it.optLong("at")
                } ?: emptyList()
            // An empty or unreadable "finishes" array falls back to the single "finish".
            val finishes = c.optJSONArray("finishes")?.let { arr ->
                (0 until arr.length()).mapNotNull { fin(arr.optJSONObject(it)) }
                    .ifEmpty { listOfNotNull(fin(c.optJSONObject("finish"))) }
            } ?: listOfNotNull(fin(c.optJSONObject("finish")))
            val startsAt = c.optLong("startsAt"); val endsAt = c.optLong("endsAt")
            // Example: 60 h between start and end → 2.5 → 3 days. With no valid bounds, 1 day.
            val days = if (startsAt > 0 && endsAt > startsAt)
                ceil((endsAt - startsAt) / 86_400_000.0).roundToInt().coerceAtLeast(1) else 1
            val orgName = c.optString("name"); val organizer = c.optString("organizer")
            // Length defaults to the sum of the tracks, margin to 300 m.
            val meters = c.optDouble("meters", tracks.sumOf { it.meters }); val margin = c.optInt("margin", 300)
            val reveal = c.optInt("reveal", 1000); val day = c.optInt("day", 1)
            val defaultPoints = c.optInt("points", 10)
            val hours = c.optJSONObject("hours")?.let { h -> h.optString("open") to h.optString("close") }
            val places = c.optString("ranking") == "places"
            val orgPhone = c.optString("orgPhone")
            val area = c.optJSONArray("area")?.let {
                // Exactly 4 numbers: the lat and lon of one corner, then of the other. Otherwise
                // null.
                if (it.length() != 4) null else GeoPoint(it.getDouble(0), it.getDouble(1)) to GeoPoint(it.getDouble(2), it.getDouble(3))
            }
            return Session(
                code, id, token, orgName, organizer, endsAt, tracks, meters, parsedWP, margin,
                reveal, levels, day, days, upcoming, finishes, defaultPoints, hours, places, orgPhone, startsAt,
                area, c,
            )
        }

        /** Proche de la limite : à [pct] % de la marge [m], avec 15 points d'hystérésis une fois annoncé. */
        fun nearState(d: Double, m: Int, pct: Int, said: Boolean): Boolean =
            d * 100 >= (if (said) pct - 15 else pct) * m

        private fun strings(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList<String>()
        private fun ints(a: JSONArray?) = a?.let { (0 until it.length()).map { i -> it.getInt(i) } } ?: emptyList<Int>()
        /** null si la clé est absente ou nulle, jamais un faux zéro. */
        private fun optInt(o: JSONObject, k: String): Int? = if (o.has(k) && !o.isNull(k)) o.optInt(k) else null
        /** Points servis comme [[lat, lon], …]. */
        @Throws(JSONException::class)
        private fun pts(a: JSONArray): List<GeoPoint> = (0 until a.length()).map { a.getJSONArray(it).let { p -> GeoPoint(p.getDouble(0), p.getDouble(1)) } }
    }
}
