package dev.ellenor.app

import android.content.Context
import android.graphics.Color
import dev.ellenor.app.link.Journal
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sortie de groupe : inscription auprès du serveur, suivi des autres membres par polling,
 * appels à l'aide et actions réservées à l'organisateur.
 *
 * Le polling n'a lieu que quand l'utilisateur est dans une sortie.
 */
class GroupManager(
    context: Context,
    private val cloud: Cloud,
    /** Exécute du code sur le thread UI. */
    private val post: (() -> Unit) -> Unit
) {
    /**
     * The application context is kept, so this long-lived manager holds no Activity.
     */
    private val ctx = context.applicationContext
    private val prefs = context.getSharedPreferences("ellenor_group", Context.MODE_PRIVATE)

    /** Historique des sorties créées sur cet appareil. */
    val history = RideHistory.of(context)

    /** Le parcours de la sortie, gardé sur disque pour le retrouver au redémarrage. */
    private val routeFile = File(context.filesDir, "group-route.json")

    /**
     * This relies on prefs (declared above) being initialised first, because load() reads it while
     * the object is still being built.
     */
    var session: GroupSession? = load()
        private set

    /** Dernier instantané des membres. Vide hors sortie. */
    var members: List<Member> = emptyList()
        private set

    /** Parcours de la sortie, tel que reçu du serveur. */
    var route: List<GeoPoint> = emptyList()
        private set

    /** Version du parcours que l'on a. -1 tant qu'on n'a rien reçu. */
    var routeVersion = -1
        private set

    /** Fin prévue de la sortie (epoch ms), relue à chaque tour. */
    var endsAt = 0L
        private set

    /** Point de regroupement publié. Null s'il n'y en a pas. */
    var regroup: GeoPoint? = null
        private set

    /**
     * Les cartes hors-ligne sont-elles prêtes sur l'appareil ? Envoyé au serveur à chaque tour
     * de polling. `null` = on ne sait pas (rien n'est envoyé).
     */
    var offlineReady: () -> Boolean? = { null }

    /** Durée de la sortie en heures, relue à chaque tour. */
    var hours = 8
        private set

    /** Appelé après chaque changement d'état (tour de polling, fin de sortie…). */
    var onUpdate: () -> Unit = {}

    /** La sortie s'est terminée. Porte la session qui vient d'être enlevée. */
    var onEnded: (GroupSession) -> Unit = {}

    /** Une sortie préparée vient de démarrer alors que l'app tournait. */
    var onStarted: (GroupSession) -> Unit = {}

    /** Les membres qui ont vu mon appel en cours. Vide au repos. */
    var helpSeen: List<String> = emptyList()
        private set

    /** Un membre vient de lancer un nouvel appel à l'aide. */
    var onFriendHelp: (Member) -> Unit = {}

    /** L'appel d'un membre (son nom) a pris fin. */
    var onFriendHelpEnd: (String) -> Unit = {}

    /** Clé du dernier appel entendu pour chaque membre. */
    private val helpHeard = mutableMapOf<String, Long>()

    /**
     * Nouveaux membres ayant vu mon appel. Liste vide si l'appel n'a pas été confirmé par le
     * serveur dans le délai [HELP_WARN_MS].
     */
    var onHelpNews: (List<String>) -> Unit = {}

    /** Mon appel en cours (type, clé), envoyé au serveur avec le prochain poll. */
    var myHelp: Pair<String, Long>? = null
        private set
    /**
     * Start time of my current call, used for the HELP_WARN_MS check.
     */
    private var helpAt = 0L

    /** Annulation de l'appel encore à transmettre au serveur au prochain poll. */
    private var helpEnd = false
    /**
     * Set once the unconfirmed-call warning has been sent for the current call.
     */
    private var helpWarned = false
    /**
     * True while the server reports the ride as planned. Positions are then not posted, and the
     * slower interval applies.
     */
    var planned = false
        private set
    var watched = false
    /** Nom de la sortie dont on vient d'être retiré (null si non). */
    var removed: String? = null
    /** Heure de départ prévue (epoch ms), null si aucune. */
    var startAt: Long? = null
        private set
    /** Lien d'interphone de la sortie, null si aucun. */
    var intercomLink: String? = null
        private set
    var lastError: String? = null
        private set
    /** Dernier poll réussi (epoch ms). */
    var lastOk = 0L
        private set
    /**
     * True while a poll request is running.
     */
    private var inFlight = false
    /**
     * Time of the last poll started. Setting it to 0 forces the next tick to poll.
     */
    private var lastPoll = 0L

    companion object {
        /** Délai sans confirmation du serveur avant de signaler qu'un appel n'est pas passé. */
        const val HELP_WARN_MS = 30_000L
        /** Intervalle entre deux lectures du suivi, en sortie. */
        const val POLL_MS = 5_000L
        /** Intervalle quand la sortie est préparée : on ne poste pas sa position, on lit seulement. */
        const val PLANNED_POLL_MS = 60_000L

        /** Couleurs proposées aux membres (une tirée au hasard à l'inscription). */
        val PALETTE = listOf(
            0xFF2E7D32.toInt(),
            0xFF8E24AA.toInt(),
            0xFF0277BD.toInt(),
            0xFFD84315.toInt(),
            0xFF00897B.toInt(),
            0xFFC2185B.toInt()
        )

        /**
         * Simplifie le parcours pour le serveur, en augmentant la tolérance (x1,5 à chaque fois)
         * tant qu'il reste plus de [max] points.
         */
        fun routeForServer(points: List<GeoPoint>, max: Int = 2000): List<GeoPoint> {
            // The tolerance grows 25, 37.5, 56.25, 84.375… until the simplified route has at most
            // max points.
            var eps = 25.0
            var out = SavedTrace.simplify(points, eps)
            while (out.size > max) {
                eps *= 1.5
                out = SavedTrace.simplify(points, eps)
            }
            return out
        }

        /** Décode la liste `route: [[lon,lat], …]` du serveur. Vide si absente. */
        fun parseRoute(a: org.json.JSONArray?): List<GeoPoint> {
            // A missing array gives an empty route.
            if (a == null) return emptyList()
            return (0 until a.length()).map { i ->
                val p = a.getJSONArray(i)
                // Le serveur envoie [lon, lat].
                GeoPoint(lat = p.getDouble(1), lon = p.getDouble(0))
            }
        }

        /** Décode un membre du suivi. */
        fun parseMember(o: JSONObject) = Member(
            id = o.getString("id"),
            name = o.optString("name", "?"),
            color = runCatching { Color.parseColor(o.optString("color", "#FFD400")) }.getOrDefault(0xFFFFD400.toInt()),
            ghost = o.optBoolean("ghost"),
            friendCode = o.optString("friendCode").takeIf { it.isNotEmpty() },
            point = if (o.has("lat") && o.has("lon")) GeoPoint(o.getDouble("lat"), o.getDouble("lon")) else null,
            at = if (o.has("at")) o.optLong("at") else null,
            stoppedSince = if (o.has("stoppedSince")) o.optLong("stoppedSince") else null,
            // Rôle (null = aucun).
            role = o.optString("role").takeIf { it.isNotEmpty() },
            // Absent = on ne sait pas (null).
            offline = if (o.has("offline")) o.optBoolean("offline") else null,
            skin = o.optString("skin").takeIf { it.isNotEmpty() },
            // Appel à l'aide en cours. Absent = aucun.
            help = o.optJSONObject("help")?.let { h ->
                HelpCall(
                    kind = h.optString("kind"),
                    at = h.optLong("at"),
                    point = if (h.has("lat") && h.has("lon")) GeoPoint(h.getDouble("lat"), h.getDouble("lon")) else null,
                )
            },
        )
    }

    /**
     * Lance un appel au groupe. Refusé hors sortie ou quand la sortie est préparée.
     * L'appel n'est pas envoyé ici : il part avec le prochain poll ([tick]), forcé au plus tôt.
     */
    fun callHelp(kind: String): Boolean {
        val s = session ?: return false
        if (planned) return false
        val now = System.currentTimeMillis()
        myHelp = kind to now
        helpSeen = emptyList()
        helpEnd = false
        helpWarned = false
        helpAt = now
        Journal.log("appel au groupe : $kind")
        // With lastPoll at 0, the next tick passes the interval test at once, so the call leaves
        // with the next position.
        lastPoll = 0L
        return true
    }

    /** Met fin à mon appel ; l'annulation part avec le prochain poll. */
    fun endHelp() {
        if (myHelp == null) return
        myHelp = null
        helpSeen = emptyList()
        // Annulation à transmettre au serveur.
        helpEnd = true
        lastPoll = 0L
        Journal.log("appel au groupe : fini")
    }

    /** Appelé à chaque position : lance un poll du suivi quand l'intervalle est écoulé. */
    fun tick(fix: Fix?, now: Long) {
        val s = session ?: return
        // Appel sans confirmation du serveur depuis trop longtemps : on le signale une fois.
        if (myHelp != null && helpSeen.isEmpty() && !helpWarned) {
            val mine = helpAt
            // lastOk < mine means no poll has succeeded since the call started. helpWarned limits
            // the warning to once per call, and callHelp resets it.
            if (now - mine > HELP_WARN_MS && lastOk < mine) {
                helpWarned = true
                onHelpNews(emptyList())
            }
        }
        // Only one request is allowed at a time. inFlight is cleared on the UI thread in the
        // finally below, whatever the outcome.
        if (inFlight) return
        val freq = if (planned) PLANNED_POLL_MS else POLL_MS
        if (now - lastPoll < freq) return
        lastPoll = now
        inFlight = true
        // This is read here, on the calling thread, before the work moves to cloud.async.
        val offlineNow = offlineReady()
        cloud.async(tr("sortie de groupe")) {
            try {
                val body = JSONObject().put("id", s.memberId).put("token", s.token)
                if (offlineNow != null) body.put("offline", offlineNow)
                body.put("skin", Settings(ctx).skin.id)
                // The version is left out while it is -1, that is when nothing has been received
                // yet or a reload has been forced.
                if (routeVersion > 0) body.put("routeVersion", routeVersion)
                // L'appel part dans le même poll que la position.
                val sent = myHelp
                // There are three states: an object with kind and key while a call is active, JSON
                // null while a cancellation is pending, and no help field otherwise.
                sent?.let { body.put("help", JSONObject().put("kind", it.first).put("key", it.second)) }
                    ?: run { if (helpEnd) body.put("help", JSONObject.NULL) }
                // En préparation on ne poste pas la position.
                if (!planned && fix != null) {
                    body.put("lat", fix.point.lat)
                        .put("lon", fix.point.lon)
                        .put("speed", fix.speed)
                        .put("bearing", fix.bearing)
                }
                val raw = cloud.call("POST", "/rides/${s.code}/position", body)
                val res = JSONObject(raw)
                // This runs on the UI thread with the sent snapshot, so applyHelp can tell whether
                // myHelp changed while the request was out.
                post {
                    applyHelp(sent = sent, mine = res.optJSONObject("myHelp"))
                    apply(s, res.getJSONObject("ride"), res.getJSONArray("members"))
                }
            } catch (e: Cloud.HttpException) {
                val m = e.message
                post {
                    // This specific 403 must be tested before the generic 403 below, which would
                    // otherwise swallow it.
                    if (e.status == 403 && m?.contains("retiré") == true) {
                        // This is set before end(), and end() does not clear it, so the name stays
                        // readable afterwards.
                        removed = s.name
                        end(s, tr("retiré par l'organisateur"))
                    } else if (e.status == 410 || e.status == 404 || e.status == 403) {
                        end(s, tr("sortie terminée"))
                    } else {
                        // Other HTTP errors keep the session and only record the message. Polling
                        // goes on at the next interval.
                        lastError = e.message
                    }
                }
            } catch (e: Exception) {
                post { lastError = tr("réseau : %s", e.message) }
                // Only non-HTTP failures are rethrown to cloud.async. HTTP errors are fully
                // handled above.
                throw e
            } finally {
                post { inFlight = false }
            }
        }
    }

    /**
     * Applique l'état de mon appel renvoyé par le serveur, si l'appel n'a pas changé pendant le poll.
     * [sent] est l'appel envoyé avec ce poll.
     */
    private fun applyHelp(sent: Pair<String, Long>?, mine: JSONObject?) {
        val cur = myHelp
        // No call was sent with this poll. If the user started one meanwhile, the reply is stale
        // for it. If a cancellation was pending, this poll carried it.
        if (sent == null) {
            if (cur != null) return
            // Annulation transmise : rien d'autre à faire.
            if (helpEnd) { helpEnd = false; return }
            if (mine == null) return
            // Appel encore connu du serveur (après un redémarrage) : on le reprend.
            myHelp = mine.optString("kind", "main") to mine.optLong("key")
            helpAt = mine.optLong("at")
        } else if (cur != sent) return
        val mineNow = myHelp ?: return
        // The key is the call's start time. A different key means the server holds another call,
        // so the local one is dropped.
        if (mine == null || mine.optLong("key") != mineNow.second) {
            // Disparu côté serveur, ou remplacé par un autre appel.
            myHelp = null
            helpSeen = emptyList()
            return
        }
        val seen = mine.optJSONArray("seen")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        // Seuls les nouveaux venus sont signalés.
        val vus = seen - helpSeen.toSet()
        helpSeen = seen
        if (
            vus.isNotEmpty()) onHelpNews(vus)
    }

    private fun apply(s: GroupSession, info: JSONObject, arr: JSONArray) {
        // Réponse d'une sortie qui n'est plus la nôtre : ignorée.
        if (session != s) return
        if (info.optBoolean("ended")) { end(s, tr("sortie terminée")); return }
        readInfo(info)
        if (info.has("route")) Journal.log(
            "sortie ${s.code} : parcours v$routeVersion reçu (${route.size} points)"
        )
        watched = info.optBoolean("watched")
        // Point de regroupement (null sans point).
        val rg = info.optJSONObject("regroup")
        regroup = rg?.let { GeoPoint(it.getDouble("lat"), it.getDouble("lon")) }
        members = (0 until arr.length()).map { parseMember(arr.getJSONObject(it)) }
        // Nouvel appel d'un membre : clé différente de celle déjà entendue.
        for (m in members) {
            val h = m.help ?: continue
            // put returns the previous key. The callback fires on a member's first call and on any
            // call with a new at, but not again for the same call.
            val vue = helpHeard.put(m.id, h.at)
            if (vue == h.at) continue
            onFriendHelp(m)
        }
        // Appels terminés (ou membre parti) : on les oublie.
        for (id in helpHeard.keys.toList()) {
            val m = members.find { it.id == id }
            if (m?.help == null) {
                helpHeard.remove(id)
                m?.name?.let { onFriendHelpEnd(it) }
            }
        }
        lastError = null; lastOk = System.currentTimeMillis()
        onUpdate()
    }

    /** Lit l'objet `ride` du serveur (suivi, démarrage, modification ou inscription). */
    private fun readInfo(info: JSONObject) {
        // Lu avant d'écraser `planned` : sert à détecter le passage préparée → en cours.
        val wasPlanned = planned && session != null
        endsAt = info.optLong("endsAt")
        planned = info.optString("state") == "planned"
        // null s'il n'y a pas de date de départ.
        startAt = info.optLong("startAt").takeIf { info.has("startAt") && it > 0 }
        // A missing hours value keeps the previous one.
        hours = info.optInt("hours", hours)
        // Le parcours n'est envoyé que s'il a changé ; sinon seule sa version compte.
        if (info.has("route")) {
            route = parseRoute(info.optJSONArray("route"))
            routeVersion = info.optInt("routeVersion", 1)
        } else {
            // A missing routeVersion keeps the current one, so nothing is cleared.
            val v = info.optInt("routeVersion", routeVersion)
            if (v != routeVersion) { route = emptyList(); routeVersion = v; saveRoute() }
        }
        // Sans `routeMeters` (NaN), on calcule la longueur du parcours.
        routeMeters = info.optDouble("routeMeters").takeIf { !it.isNaN() } ?: SavedTrace.lengthOf(route)
        if (info.has("route")) saveRoute()
        watched = info.optBoolean("watched")
        intercomLink = info.optString("intercomLink").takeIf { it.isNotEmpty() }
        // This forces an immediate poll that carries no routeVersion, because the version is -1
        // until the next reply sets it again.
        if (wasPlanned && !planned && session != null) {
            Journal.log("sortie ${session!!.code} démarrée : parcours retéléchargé")
            // On force le retéléchargement du parcours au prochain poll.
            routeVersion = -1
            lastPoll = 0L
            if (session!!.organizer) history.markStarted(session!!.code, endsAt)
            onStarted(session!!)
        }
    }

    /** Enregistre le parcours sur disque avec le code de la sortie. Erreurs ignorées. */
    private fun saveRoute() {
        val a = route.map { org.json.JSONArray().put(it.lon).put(it.lat) }
        runCatching {
            // The ride code is stored with the route so that loadRoute can reject a file left by
            // another ride. Write errors are ignored.
            routeFile.writeText(JSONObject().put("code", session?.code).put("v", routeVersion)
                .put("route", org.json.JSONArray(a)).put("m", routeMeters).toString())
        }
    }

    /** Recharge le parcours enregistré s'il appartient à la sortie en cours. */
    private fun loadRoute() = runCatching {
        val j = JSONObject(routeFile.readText())
        // A file from another ride leaves route empty and routeVersion at -1.
        if (j.optString("code") == session?.code) {
            route = parseRoute(j.optJSONArray("route"))
            routeVersion = j.optInt("v", -1)
            routeMeters = j.optDouble("m", 0.0)
        }
    }

    /** Longueur du parcours, en mètres. */
    var routeMeters = 0.0
        private set

    /**
     * This init block has to stay below the routeMeters declaration. Initializers run in source
     * order, so an earlier init would have its loaded length overwritten by the 0.0 initializer.
     */
    init {
        if (session != null) loadRoute()
        RideEve.scheduleAll(ctx, history.all)
    }

    /**
     * Démarre maintenant une sortie préparée (organisateur). [done] reçoit l'erreur, ou `null`
     * en cas de succès.
     */
    fun startRide(done: (String?) -> Unit) {
        val s = session ?: return done(tr("Pas de sortie"))
        val adm = s.adminToken ?: return done(tr("Réservé à l'organisateur"))
        cloud.async(tr("démarrage de la sortie")) {
            val res = runCatching {
                JSONObject(cloud.call("POST", "/rides/${s.code}/start", JSONObject().put("adminToken", adm)))
            }
            post {
                res.getOrNull()?.let {
                    // A reply for a session that was replaced meanwhile is ignored. done is still
                    // called.
                    if (session == s) { readInfo(it); onUpdate() }
                }
                done(res.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Modifie la sortie (organisateur) : nom, départ, durée, parcours, interphone.
     * Un champ `null` n'est pas modifié. [clearStart] efface l'heure de départ.
     * [link] vide retire l'interphone. Un parcours de moins de deux points est effacé.
     * [done] reçoit l'erreur, ou `null` en cas de succès.
     */
    fun editRide(
        name: String?,
        startAt: Long?,
        clearStart: Boolean,
        hours: Int?,
        route: List<GeoPoint>?,
        link: String? = null,
        done: (String?) -> Unit,
    ) {
        val s = session ?: return done(tr("Pas de sortie"))
        val adm = s.adminToken ?: return done(tr("Réservé à l'organisateur"))
        cloud.async(tr("modification de la sortie")) {
            val res = runCatching {
                val b = JSONObject().put("adminToken", adm)
                if (name != null) b.put("name", name)
                when {
                    // clearStart takes precedence over a startAt value.
                    clearStart -> b.put("startAt", JSONObject.NULL)
                    startAt != null -> b.put("startAt", startAt)
                }
                if (hours != null) b.put("hours", hours)
                // A blank link is sent as JSON null, which removes the intercom.
                if (link != null) b.put("intercomLink", link.trim().ifEmpty { JSONObject.NULL })
                if (route != null) {
                    // Fewer than two points is sent as null, which erases the route.
                    if (route.size < 2) b.put("route", JSONObject.NULL)
                    else {
                        val a = routeForServer(route).map { org.json.JSONArray().put(it.lon).put(it.lat) }
                        b.put("route", org.json.JSONArray(a)).put("routeMeters", SavedTrace.lengthOf(route))
                    }
                }
                JSONObject(cloud.call("POST", "/rides/${s.code}/edit", b))
            }
            post {
                res.getOrNull()?.let {
                    if (session == s) {
                        readInfo(it)
                        // Nom renvoyé par le serveur : on met à jour la session locale.
                        val name = it.optString("name", s.name)
                        val upd = s.copy(name = name)
                        session = upd
                        save(upd)
                        // Et l'historique, puis les notifications planifiées.
                        history.update(s.code) {
                            it.copy(
                                name = upd.name,
                                route = route?.let { r -> routeForServer(r) } ?: it.route,
                                meters = if (route != null) SavedTrace.lengthOf(route) else it.meters,
                                startAt = this.startAt,
                            )
                        }
                        RideEve.scheduleAll(ctx, history.all)
                        // Forces a fresh poll so the other state follows the edit immediately.
                        lastPoll = 0L
                        onUpdate()
                    }
                }
                done(res.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Les autres membres ayant une position (ou celle de leur appel). Vide quand la sortie est
     * préparée.
     */
    fun friends(): List<Friend> {
        if (planned) return emptyList()
        return members.mapNotNull { m ->
            val p = m.point ?: m.help?.point ?: return@mapNotNull null
            Friend(m.name, p, m.color, m.at ?: 0L, m.stoppedSince, m.role,
                m.id,
                m.skin)
        }
    }

    /** Crée une sortie, l'ajoute à l'historique et entre dedans (organisateur). */
    fun create(name: String, organizer: String, hours: Int, ghost: Boolean,
               route: List<GeoPoint>?,
               startNow: Boolean, startAt: Long?,
               done: (String?) -> Unit) {
        cloud.async(tr("création de sortie")) {
            val res = runCatching {
                val body = JSONObject().put("name", name).put("organizer", organizer).put("hours", hours)
                    .put("start", startNow)
                if (startAt != null) body.put("startAt", startAt)
                val serverRoute = route?.let { routeForServer(it) }
                if (serverRoute != null) {
                    val a = serverRoute.map { org.json.JSONArray().put(it.lon).put(it.lat) }
                    // The length is measured on the full route, not on the simplified one sent to
                    // the server.
                    body.put("route", org.json.JSONArray(a)).put("routeMeters", SavedTrace.lengthOf(route!!))
                }
                val obj = JSONObject(cloud.call("POST", "/rides", body))
                // Fin estimée : durée de la sortie si elle démarre maintenant, sinon 14 jours après le départ.
                val now = System.currentTimeMillis()
                // For example, hours = 8 and starting now gives now + 28,800,000 ms. A planned
                // ride gives startAt (or now) + 1,209,600,000 ms, which is 14 days.
                val endsAt = if (startNow) now + hours * HOUR else (startAt ?: now) + 14 * 86_400_000L
                val ride = CreatedRide(obj.getString("code"), name, obj.getString("adminToken"),
                    createdAt = now, endsAt = endsAt,
                    route = serverRoute ?: emptyList(),
                    meters = route?.let { SavedTrace.lengthOf(it) } ?: 0.0,
                    startAt = startAt, started = startNow)
                // The ride is added to the history before joining. If joinBlocking then fails, the
                // entry remains and done gets the error.
                post {
                    history.add(ride)
                    RideEve.scheduleAll(ctx, history.all)
                }
                joinBlocking(obj.getString("code"), organizer, ghost, obj.getString("adminToken"))
            }
            post { done(res.exceptionOrNull()?.message) }
        }
    }

    /** Inscrit l'utilisateur à une sortie par son code. */
    fun join(code: String, name: String, ghost: Boolean, done: (String?) -> Unit) {
        if (session != null) return done(tr("tu es déjà dans une sortie"))
        joinAsync(code, name, ghost, done)
    }

    private fun joinAsync(code: String, name: String, ghost: Boolean, done: (String?) -> Unit) {
        cloud.async(tr("rejoindre la sortie")) {
            // The code is upper-cased and trimmed here, as in peek, so both hit the same path.
            val res = runCatching { joinBlocking(code.uppercase().trim(), name, ghost, null) }
            post { done(res.exceptionOrNull()?.message) }
        }
    }

    /** Lit une sortie sans s'y inscrire. [done] reçoit (infos, erreur). */
    fun peek(code: String, done: (JSONObject?, String?) -> Unit) {
        cloud.async(tr("lecture de la sortie")) {
            val res = runCatching {
                JSONObject(cloud.call("GET", "/rides/${code.uppercase().trim()}"))
            }
            post { done(res.getOrNull(), res.exceptionOrNull()?.message) }
        }
    }

    private fun joinBlocking(code: String, name: String, ghost: Boolean, admin: String?) {
        // The mask drops the alpha byte. For example, 0xFF2E7D32 becomes "#2E7D32".
        val color = String.format("#%06X", 0xFFFFFF and PALETTE.random())
        val body = JSONObject().put("name", name).put("color", color).put("ghost", ghost)
        if (admin != null) body.put("adminToken", admin)
        val join = JSONObject(cloud.call("POST", "/rides/$code/join", body))
        // Nom réel de la sortie (et état initial) — lu tout de suite plutôt qu'au premier suivi.
        val info = JSONObject(cloud.call("GET", "/rides/$code"))
        val rideName = info.optString("name", tr("Sortie"))
        val s = GroupSession(
            code = code,
            name = rideName,
            memberId = join.getString("id"),
            token = join.getString("token"),
            adminToken = admin,
            ghost = ghost
        )
        // The state is reset before readInfo, and planned is forced to false here. As a result
        // readInfo never sees a planned-to-running transition on join, so onStarted does not fire.
        post {
            session = s
            save(s)
            members = emptyList()
            regroup = null
            lastPoll = 0L
            route = emptyList()
            routeVersion = -1
            planned = false
            readInfo(info)
            Journal.log("sortie ${s.code} « ${s.name} » rejointe (${if (planned) tr("préparée") else tr("en cours")}, parcours ${route.size} points)")
            onUpdate()
        }
    }

    /**
     * Publie la position actuelle comme point de regroupement (organisateur).
     */
    fun setRegroupHere(fix: Fix?, done: (String?) -> Unit) {
        val s = session ?: return done(tr("Pas de sortie"))
        val loc = fix ?: return done(tr("Pas encore de position GPS"))
        val adm = s.adminToken ?: return done(tr("Réservé à l'organisateur"))
        cloud.async(tr("point de regroupement")) {
            val res = runCatching {
                cloud.call(
                    "POST", "/rides/${s.code}/regroup",
                    JSONObject().put("adminToken", adm)
                        .put("lat", loc.point.lat).put("lon", loc.point.lon)
                )
            }
            post {
                // The forced poll happens even when the request failed.
                lastPoll = 0
                done(res.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Désigne l'ouvreur et le serre-file (organisateur). `null` = aucun.
     */
    fun setRoles(opener: String?, sweeper: String?, done: (String?) -> Unit) {
        val s = session ?: return done(tr("Pas de sortie"))
        val adm = s.adminToken ?: return done(tr("Réservé à l'organisateur"))
        cloud.async(tr("rôles")) {
            val res = runCatching {
                cloud.call("POST", "/rides/${s.code}/roles",
                    JSONObject().put("adminToken", adm)
                        .put("opener", opener ?: JSONObject.NULL)
                        .put("sweeper", sweeper ?: JSONObject.NULL))
            }
            post { lastPoll = 0; done(res.exceptionOrNull()?.message) }
        }
    }

    /** Retire un inscrit de la sortie (organisateur). */
    fun kick(memberId: String, done: (String?) -> Unit) {
        val s = session ?: return done(tr("Pas de sortie"))
        val adm = s.adminToken ?: return done(tr("Réservé à l'organisateur"))
        cloud.async(tr("retrait d'un inscrit")) {
            val res = runCatching {
                cloud.call("POST", "/rides/${s.code}/kick", JSONObject().put("adminToken", adm).put("id", memberId))
            }
            post {
                // The member is removed locally at once. The forced poll then brings the server's
                // list.
                if (res.isSuccess) { members = members.filter { it.id != memberId }; lastPoll = 0; onUpdate() }
                done(res.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Nom du parcours pour le mode hors-ligne (ex. « Sortie 7K2M · parcours v1 »). `null` hors
     * sortie, ou si le parcours a moins de deux points ou pas de version serveur.
     */
    fun offlineName(): String? {
        val s = session ?: return null
        // A route of 0 or 1 point, or a version ≤ 0 (nothing or not yet versioned), gives null.
        if (route.size <= 1 || routeVersion <= 0) return null
        return tr("Sortie %s · parcours v%s", s.code, routeVersion)
    }

    /**
     * Rejoint une sortie créée sur cet appareil, avec le jeton d'admin de l'historique.
     * [done] reçoit l'erreur, ou null en cas de succès.
     */
    fun resume(r: CreatedRide, name: String, done: (String?) -> Unit) {
        if (session != null) return done(tr("tu es déjà dans une sortie"))
        cloud.async(tr("reprise de la sortie")) {
            val res = runCatching { joinBlocking(r.code, name, ghost = false, admin = r.adminToken) }
            post { done(res.exceptionOrNull()?.message) }
        }
    }

    /**
     * Supprime une sortie créée sur cet appareil : on la quitte d'abord si elle est en cours, puis
     * on l'efface sur le serveur. Elle est retirée de l'historique si l'effacement réussit ou si
     * le serveur ne la connaît plus.
     */
    fun delete(r: CreatedRide, done: (String?) -> Unit) {
        // The ride is ended locally before the server call, so it is left even if the deletion
        // fails.
        if (session?.code == r.code) end(session!!, tr("sortie supprimée"))
        cloud.async(tr("suppression de la sortie")) {
            val res = runCatching {
                cloud.call("DELETE", "/rides/${r.code}", JSONObject().put("adminToken", r.adminToken))
            }
            val err = res.exceptionOrNull()
            // A 404 counts as deleted only with one of these two messages. Any other 404 keeps the
            // history entry.
            val gone = res.isSuccess || (err as? Cloud.HttpException)?.let {
                it.status == 404 && it.message in setOf("sortie inconnue", "unknown ride")
            } == true
            post { if (gone) history.remove(r.code); done(if (gone) null else err?.message) }
        }
    }

    /**
     * Ouvre la page publique de la sortie (organisateur). [done] reçoit (url, erreur).
     */
    fun openWatch(done: (String?, String?) -> Unit) {
        val s = session ?: return done(null, tr("Pas de sortie"))
        val adm = s.adminToken ?: return done(null, tr("Réservé à l'organisateur"))
        cloud.async(tr("page publique")) {
            val res = runCatching {
                JSONObject(cloud.call("POST", "/rides/${s.code}/watch", JSONObject().put("adminToken", adm)))
                    .getString("url")
            }
            post {
                res.getOrNull()?.let {
                    if (session == s) {
                        val upd = s.copy(watchUrl = it)
                        session = upd; save(upd); watched = true; lastPoll = 0; onUpdate()
                    }
                }
                done(res.getOrNull(), res.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Ferme la page publique de la sortie (organisateur). [done] reçoit l'erreur.
     */
    fun closeWatch(done: (String?) -> Unit) {
        val s = session ?: return done(tr("Pas de sortie"))
        val adm = s.adminToken ?: return done(tr("Réservé à l'organisateur"))
        cloud.async(tr("fermeture de la page publique")) {
            val res = runCatching {
                cloud.call("DELETE", "/rides/${s.code}/watch", JSONObject().put("adminToken", adm))
            }
            post {
                if (res.isSuccess && session == s) {
                    val upd = s.copy(watchUrl = null)
                    session = upd; save(upd); watched = false; onUpdate()
                }
                done(res.exceptionOrNull()?.message)
            }
        }
    }

    /**
     * Quitte la sortie. L'organisateur la termine aussi sur le serveur, sans attendre la réponse.
     */
    fun leave() {
        val s = session ?: return
        val adm = s.adminToken
        // The call is fire and forget. end() runs at once without waiting for the reply.
        if (adm != null) cloud.async(tr("fin de sortie")) {
            cloud.call("POST", "/rides/${s.code}/end", JSONObject().put("adminToken", adm))
        }
        end(s, if (s.organizer) tr("sortie terminée par toi") else tr("sortie quittée"))
    }


    private fun end(s: GroupSession, why: String) {
        // Ending twice, for example from a poll error after leave(), has no effect.
        if (session != s) return // déjà terminée : ne rien refaire
        Journal.log("sortie ${s.code} : $why")
        if (s.organizer && why != "sortie quittée") history.markEnded(s.code)
        // L'appel et les appels entendus s'arrêtent avec la sortie.
        myHelp = null; helpSeen = emptyList(); helpEnd = false
        helpHeard.clear()
        session = null
        members = emptyList(); regroup = null; route = emptyList(); routeVersion = -1; watched = false
        planned = false; startAt = null
        // Deleting the route file and clearing prefs makes load() return null at the next start.
        routeFile.delete()
        prefs.edit().clear().apply()
        // Called after all state is cleared, so listeners see the manager outside the ride.
        onEnded(s)
        onUpdate()
    }

    private fun save(s: GroupSession) {
        prefs.edit()
            .putString("code", s.code).putString("name", s.name)
            .putString("id", s.memberId).putString("token", s.token)
            .putString("admin", s.adminToken).putBoolean("ghost", s.ghost)
            .putString("watch", s.watchUrl)
            .apply()
    }

    private fun load(): GroupSession? {
        // No stored code means no session. The other fields then take their defaults.
        val code = prefs.getString("code", null) ?: return null
        return GroupSession(
            code = code,
            name = prefs.getString("name", tr("Sortie"))!!,
            memberId = prefs.getString("id", "")!!,
            token = prefs.getString("token", "")!!,
            adminToken = prefs.getString("admin", null),
            ghost = prefs.getBoolean("ghost", false),
            watchUrl = prefs.getString("watch", null)
        )
    }
}
