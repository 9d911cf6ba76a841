package dev.ellenor.app

import dev.ellenor.protocol.JoystickCommand
import kotlin.math.abs
import kotlin.math.roundToInt

/** Libellé du virage selon son angle en degrés. */
fun turnLabel(angle: Float): String = when {
    // Checked first because otherwise an angle of 170 would match "> 30".
    angle > 150 || angle < -150 -> tr("Demi-tour")
    angle > 30 -> "Tourne a droite"
    angle > 10 -> "Serre a droite"
    angle < -30 -> "Tourne a gauche"
    angle < -10 -> "Serre a gauche"
    else -> tr("Tout droit")
}

/** The ride itself, headless: fix, profile, destination, hazards, guidance, modes — orthogonal state combined at render time. */
class RideController(
    private val source: FixSource,
    private val carnet: Carnet? = null,
    route: RoutePlan? = null,
) {
    /**
     * With a route given, the initial target is Route.
     */
    var state = DashState(
        // A route given at construction is the initial destination.
        target = if (route != null) Target.Route else null,
        route = route?.polyline ?: emptyList(),
    )
        private set
    var onFeedback: (Feedback) -> Unit = {}
    /** Spoken navigation events (maneuvers / exits / hazards…) — the app chooses the engine to render them. */
    var onEvent: (RideEvent) -> Unit = {}
    /** A content change is about to be signaled to the cluster (e.g. a flash): cut to a key frame now. */
    var onKeyFrame: () -> Unit = {}
    var dayKm: Boolean = false
    /** Approximate position used for guidance while no fix is known (null = none). */
    var approx: () -> GeoPoint? = { null }

    // ===== Route (computed by the app and handed over, or nothing until then) =====
    /**
     * The planned route we ride (null → nothing until one is sent). Settable: the app may
     * recompute it as we progress.
     */
    var route: RoutePlan? = route
        set(v) {
            field = v
            // Off-road, a new route does not take over the arrow target. Removing the route drops
            // a Route target.
            state = state.copy(
                route = v?.polyline ?: emptyList(),
                // A new route becomes the destination unless riding off-road; otherwise the
                // current destination is kept, except a route destination which is dropped.
                target = if (v != null && state.profile != Profile.OFFROAD) Target.Route
                         else state.target.takeIf { it != Target.Route },
            )
        }
    private var lastStep: OsrmRoute.Step? = null
    private var lastManeuverMeters = Double.MAX_VALUE

    // ===== Map (trail) =====
    private val trail = ArrayList<GeoPoint>()
    private var bearingChangedAt: Long = 0

    // ===== Moves =====
    private var lastFix: Fix? = null
    private var lastFreshAt: Long = 0           // time of the last received fix — drives GPS-lost
    private var lastMovingAt: Long = 0

    // ===== Live group (remote friends) =====
    private var remoteFriends: List<Friend> = emptyList()
    private val stoppedAnnounced = LinkedHashMap<String, Long>()    // friend id → stop start already announced
    private val farAnnounced = LinkedHashSet<String>()              // friends already announced as far (anti-spam)
    private val rodeWith = LinkedHashSet<String>()                  // friends actually ridden WITH (< 2 km)
    private val friendColors = listOf(0xFF2E7D32.toInt(), 0xFF8E24AA.toInt(), 0xFF0277BD.toInt(), 0xFFD84315.toInt())
    var rec: Rec = Rec.LIVE                        // recording state
    private val held = ArrayList<Fix>()            // breadcrumbs kept during a HOLD pause, written all at once on resume

    /** Simulated friends: light up the group without a phone pairing. */
    private val friendRides = mutableListOf<Pair<String, SimulatedRide>>()
    val hasFriendTargets: Boolean get() = friendRides.isNotEmpty()

    // ===== User reports =====
    var onHazardShared: (Hazard) -> Unit = {}        // a NEW own hazard → share it
    var onHazardVote: (Hazard, Boolean) -> Unit = { _, _ -> }   // «encore là ?» → true = confirmé, false = passé
    var zones: List<DangerZone> = emptyList()
    private var sentAt: Long = 0
    private var sentType: HazardType? = null
    private var lastReportPress: Long = 0
    /** Id of the danger zone already announced, so the warning fires once per approach —
     *  re-armed once we leave the zone. */
    private var zoneAnnounced: String? = null

    /** Night/day: a manual choice wins, else the sun at the fix position decides. */
    var nightOverride: Boolean? = null   // null = follow the sun

    var inCall: Boolean = false

    /** Attach the shared id and cell to one of our local hazards. */
    fun setRemote(localId: Long, remoteId: String, cell: String) {
        state = state.copy(hazards = state.hazards.map { if (it.id == localId) it.copy(remoteId = remoteId, cell = cell) else it })
    }

    /** Replace the shared hazards by [remote], keeping local ids and pass counts of the known ones. */
    fun mergeRemote(remote: List<Hazard>, now: Long = System.currentTimeMillis()) {
        val known = state.hazards.filter { it.remoteId != null }.associateBy { it.remoteId }
        val mineIds = state.hazards.filter { it.mine }.mapNotNull { it.remoteId }.toSet()
        // Our own hazards and those never shared survive the merge; every other shared hazard is
        // rebuilt from remote.
        val local = state.hazards.filter { it.mine || it.remoteId == null }
        // Remote copies of our own shared reports are skipped, because the local original already
        // stands for them. Expired entries are also dropped. Hazards already known keep their
        // local id and pass count, so alertedId and stillThere still point at them.
        val fresh = remote.filter { it.remoteId !in mineIds && it.expiresAt > now }.map { h ->
            known[h.remoteId]?.let { old -> h.copy(id = old.id, unconfirmedPasses = old.unconfirmedPasses) }
                ?: h.copy(id = nextHazardId++)
        }
        state = state.copy(hazards = local + fresh)
    }

    fun setGroup(friends: List<Friend>, regroup: GeoPoint?) {
        // Only a new non-null regroup point is announced. Clearing it drops a Regroup target
        // silently.
        val regroupChanged = regroup != null && regroup != state.regroup
        remoteFriends = friends
        val target = state.target
        state = state.copy(
            target = if (target == Target.Regroup && regroup == null) null else target,
            regroup = regroup,
        )
        if (regroupChanged) onEvent(RideEvent.RegroupSet)
    }

    fun clearGroup() {
        remoteFriends = emptyList()
        stoppedAnnounced.clear()
        farAnnounced.clear()
        rodeWith.clear()
        val target = state.target
        state = state.copy(
            target = if (target == Target.Regroup || target is Target.Friend) null else target,
            friends = emptyList(),
            regroup = null,
        )
    }

    fun riding(now: Long) = now - lastMovingAt < RIDING_MS

    private fun groupAlerts(fix: Fix?, now: Long) {
        // Group alerts only while we have moved within the last 5 minutes.
        if (!riding(now)) return
        for (f in remoteFriends) {
            val key = f.id ?: f.name
            // (1) friend stopped for a few minutes, away from the regroup point, while we're not pausing
            val since = f.stoppedSince
            // A friend stopped within 200 m of the regroup point is waiting, not stalled.
            val nearMeet = state.regroup?.let { Geo.distance(it, f.point) < 200.0 } == true
            // Below 2 m/s, we are taken as pausing too, so a stopped friend is not reported.
            val pausing = fix != null && fix.speed < 2f
            if (since != null && now - since > FRIEND_STOPPED_MS && !nearMeet && !pausing) {
                // Keyed by stoppedSince, so each stop is announced once and a new stop announces
                // again.
                if (stoppedAnnounced[key] != since) {
                    stoppedAnnounced[key] = since
                    onEvent(RideEvent.FriendStopped(f.name, ((now - since) / 60_000).toInt()))
                }
            }
            // (2) far away after having ridden together
            if (fix != null) {
                val d = Geo.distance(fix.point, f.point)
                // Hysteresis: under 2 km marks the friend as ridden with and re-arms the far
                // alert, which fires beyond 3 km.
                if (d < 2_000.0) {
                    farAnnounced.remove(key)
                    rodeWith.add(key)
                } else if (d > FRIEND_FAR_M && key in rodeWith && farAnnounced.add(key)) {
                    // Only for friends we actually rode WITH.
                    onEvent(RideEvent.FriendFar(f.name, d))
                }
            }
        }
    }

    fun addSimulatedFriend(name: String, ride: SimulatedRide) {
        friendRides.add(name to ride)
    }

    /** Report a hazard exactly at [point], created and shared immediately. */
    fun reportAt(type: HazardType, point: GeoPoint, now: Long = System.currentTimeMillis()): Hazard {
        val hazard = Hazard(nextHazardId++, type, point, 0f, "moi", now, now + type.lifetimeMillis)
        state = state.copy(hazards = state.hazards + hazard)
        onHazardShared(hazard)
        return hazard
    }

    /** Add a hazard reported by someone else ([by]); it is not shared again. */
    fun addForeignHazard(type: HazardType, point: GeoPoint, by: String, now: Long = System.currentTimeMillis()) {
        state = state.copy(hazards = state.hazards + Hazard(nextHazardId++, type, point, 0f, by, now, now + type.lifetimeMillis))
    }

    /** Advance the world to [now] and (re)compute the state to render. */
    fun tick(now: Long = System.currentTimeMillis()): DashState {
        val raw = source.current(now)
        // Any fix refreshes the freshness clock; only a sharp one counts as moving.
        val fix = raw?.also { lastFix = it; lastFreshAt = now; if (it.sharp && it.speed > AUTO_RECORD_MS) lastMovingAt = now }
        val last = lastFix
        // Before the first fix ever arrives, GPS is not reported lost.
        val gpsLost = last != null && now - lastFreshAt > GPS_LOST_MS
        // This is spoken only on the transition into loss, and only if we were moving in the last
        // 30 s.
        if (gpsLost && !state.gpsLost && now - lastMovingAt < GPS_LOST_SPOKEN_MS) onEvent(RideEvent.GpsLost)
        // Colours cycle by index over four entries, so a fifth friend reuses the first colour.
        val localFriends = friendRides.mapIndexed { i, (name, ride) -> Friend(name, ride.current(now).point, friendColors[i % friendColors.size], now) }
        val friends = localFriends + remoteFriends
        // Recording: OFF drops the hold buffer; HOLD keeps breadcrumbs back; LIVE writes them
        // (with anything held) to the carnet. Moving fast enough starts recording in LIVE.
        var recording = state.recording && rec != Rec.OFF
        if (rec == Rec.OFF) held.clear()
        if (fix != null) {
            if (!recording && rec == Rec.LIVE && fix.sharp && fix.speed > AUTO_RECORD_MS) recording = true
            if (recording && fix.sharp) {
                if (rec == Rec.LIVE) {
                    // Held breadcrumbs are written before the current fix so the carnet stays in
                    // time order.
                    held.forEach { carnet?.add(it) }; held.clear(); carnet?.add(fix)
                } else held.add(fix)
            }
            // No start point yet: seed the trail from today's carnet track and pin the start on its first point.
            val todayPts = carnet?.takeIf { recording && state.startPoint == null }?.currentAt(now)?.points?.takeIf { it.isNotEmpty() }
            if (todayPts != null) {
                // This thins the carnet points to TRAIL_STEP_M spacing. An empty trail (null)
                // always takes the point.
                trail.clear(); todayPts.forEach { g -> if (trail.lastOrNull()?.let { Geo.distance(it, g.geo) >= TRAIL_STEP_M } != false) trail.add(g.geo) }
                // removeAt(1) drops the second point, never the first, so the oldest breadcrumb
                // near the start stays as the anchor while the trail is capped at 20,000 points.
                while (trail.size > 20_000) trail.removeAt(1)
                state = state.copy(startPoint = todayPts.first().geo)
            }
            // Extend the breadcrumb trail for the return-to-start, except while returning by arrow.
            val lastTrail = trail.lastOrNull()
            if (state.startPoint != null && !(state.target == Target.Start && state.arrowMode) && fix.sharp && (lastTrail == null || Geo.distance(lastTrail, fix.point) >= TRAIL_STEP_M)) {
                trail += fix.point; while (trail.size > 20_000) trail.removeAt(1)
            }
        }
        // Map rotation: heading snapped to 15° and rate-limited to one change / 2 s; kept during GPS loss.
        var mapB = state.mapBearing
        if (last != null && !gpsLost) {
            // This snaps to the nearest 15° and folds the result into [0, 360). For example, 353°
            // rounds to 360 and becomes 0, and −10° rounds to −15 and becomes 345.
            val target = ((Math.round(last.bearing / BEARING_STEP) * BEARING_STEP) % 360 + 360) % 360
            if (target != mapB && now - bearingChangedAt >= BEARING_MIN_INTERVAL_MS) {
                bearingChangedAt = now; mapB = target
            }
        }
        state = state.copy(
            fix = last,
            gpsLost = gpsLost,
            night = nightOverride ?: Sun.isDark(last?.point ?: state.fix?.point, now),
            mapBearing = mapB,
            friends = friends,
            hazards = state.hazards.filter { it.expiresAt > now },
            recording = recording,
            recordedMeters = carnet?.todayMeters(now) ?: 0.0,
            dayKm = dayKm,
            heartbeat = now / 1000 % 2 == 0L,
            nowMillis = now,
        )
        // A friend target out of range (group shrank) is dropped.
        val t = state.target
        // The target index refers to the combined list, simulated friends first, then remote
        // friends.
        if (t is Target.Friend && t.index >= friends.size) state = state.copy(target = null)
        groupAlerts(last, now)
        updateReport(now)
        // Guidance: with no fix yet, navigate from the approximate position.
        val navFix = last ?: approx()?.let { Fix(it, 0f, 0f, null, now) }
        val g = navFix?.let { guidance(it, now) }
        // Friend target: show the cached road path to the friend when it is still relevant, else the planned route.
        val friendPolyline = (state.target as? Target.Friend)?.let { t ->
            state.friends.getOrNull(t.index)?.let { f -> navFix?.let { friendRouteFor(f, it)?.polyline } }
        }
        val desired = friendPolyline ?: route?.polyline ?: emptyList()
        // Identity comparison: the state is copied only when a different list object or the road
        // flag changes.
        if (desired !== state.route || (friendPolyline != null) != state.friendByRoad)
            state = state.copy(route = desired, friendByRoad = friendPolyline != null)
        // Contextual alert: a hazard alert wins over a danger zone. Needs a real fix.
        var liveAlert: Alert? = null
        if (last != null) {
            // zoneAlert runs even when a hazard will override it, so the zone warning and its
            // re-arming still happen.
            liveAlert = zoneAlert(last)
            val hazard = alert(last, now)
            if (hazard != null) liveAlert = hazard
        }
        replayAfterCall(liveAlert)
        // Flash overlay: cleared once expired.
        val flash = state.flash?.takeIf { now < flashUntil }
        // approxPosition holds only when guidance came from the approximate position.
        state = state.copy(approxPosition = last == null && navFix != null, guidance = g, alert = liveAlert, flash = flash)
        announceManeuver(g)
        return state
    }

    @Volatile
    var friendRoute: Pair<GeoPoint, OsrmRoute>? = null   // road path to a friend: (friend position when computed, route)

    /** The cached road path to a friend, only if still relevant: the friend hasn't moved far,
        we're not already close to them, and we're still on the path. */
    fun friendRouteFor(f: Friend, fix: Fix): OsrmRoute? {
        // The cached path is reused only while the friend is within 500 m of where it was
        // computed, we are over 300 m from them, and we are under 150 m off the path.
        val (anchored, fr) = friendRoute ?: return null
        if (Geo.distance(anchored, f.point) > FRIEND_MOVED_M) return null
        if (Geo.distance(fix.point, f.point) < FRIEND_CLOSE_M) return null   // close enough → straight line
        val (_, off) = Stops.project(fr.polyline, OsrmRoute.cumulative(fr.polyline), fix.point)
        return if (off < FRIEND_OFF_ROUTE_M) fr else null
    }

    /** Directional guidance to the current target, in physical units, computed from the fix. */
    private fun guidance(fix: Fix, now: Long): Guidance? = when (val t = state.target) {
        is Target.Friend -> state.friends.getOrNull(t.index)?.let { f ->
            val fr = friendRouteFor(f, fix)
            // Without a usable road path, this falls back to a straight line, with the distance
            // used for both remaining values.
            fr?.guidance(fix, now)?.copy(instruction = tr("Vers %s", f.name))
                ?: Geo.distance(fix.point, f.point).let { d -> Guidance(Geo.relative(Geo.bearing(fix.point, f.point), fix.bearing), d, d, null, tr("Vers %s", f.name)) }
        }
        Target.Start -> state.startPoint?.let { returnGuidance(fix, it) }
        Target.Regroup -> state.regroup?.let { m -> Geo.distance(fix.point, m).let { d -> Guidance(Geo.relative(Geo.bearing(fix.point, m), fix.bearing), d, d, null, tr("Regroupement")) } }
        Target.Route -> route?.guidance(fix, now)
        null -> null
    }

    /** The return line to the start: ride the trail back from the track point closest to us. */
    private fun returnGuidance(fix: Fix, start: GeoPoint): Guidance {
        val direct = Geo.distance(fix.point, start)
        // Arming needs us to go beyond 60 m first, so a return started near the start doesn't end
        // at once.
        if (direct > ARRIVAL_ARM_M) returnArmed = true
        // Arrow return: arriving (< ARRIVAL_M) after having left turns the arrow off
        if (returnArmed && direct < ARRIVAL_M && state.arrowMode) {
            // Arrival ends the arrow return and clears the target.
            returnArmed = false; state = state.copy(arrowMode = false, target = null)
            onEvent(RideEvent.StartReached)
        }
        val track = listOf(start) + trail
        // With fewer than 3 points (the start plus under two breadcrumbs), or track return
        // disabled, guidance aims straight at the start.
        if (!returnByTrack || track.size < 3) return Guidance(Geo.relative(Geo.bearing(fix.point, start), fix.bearing), direct, direct, null, tr("Retour au depart"))
        // This is a linear scan over up to 20,001 points on every tick.
        val nearest = track.withIndex().minBy { Geo.distance(fix.point, it.value) }
        val offTrack = Geo.distance(fix.point, nearest.value)
        // The track runs from the start to the latest breadcrumb, so the remaining distance is the
        // path length from index 0 up to the nearest point plus the gap to it. For example,
        // nearest index 3 on 15 m spacing with 20 m off gives 45 + 20 = 65 m.
        var remaining = 0.0; for (i in 1..nearest.index) remaining += Geo.distance(track[i - 1], track[i])
        remaining += offTrack
        // Far from the track: aim at the nearest track point first.
        if (offTrack > OFF_TRACK_M) {
            val bearing = Geo.bearing(fix.point, track[nearest.index])
            return Guidance(Geo.relative(bearing, fix.bearing), remaining, remaining, null, tr("Retour au depart"), offTrack)
        }
        // On the track: aim a little further back along it.
        var lookT = 0.0; var i = nearest.index
        // This walks toward index 0, the start, until 50 m are covered. On 15 m spacing that is
        // four points back (15, 30, 45, 60). It stops at the start itself.
        while (i > 0 && lookT < RETURN_LOOKAHEAD_M) { lookT += Geo.distance(track[i], track[i - 1]); i-- }
        val aim = track[i]; val bearing = Geo.bearing(fix.point, aim)
        return Guidance(Geo.relative(bearing, fix.bearing), remaining, remaining, null, tr("Retour au depart"))
    }

    // ===== Guidance voice: emit the raw maneuver event (the app phrases and speaks it). =====
    private fun announceManeuver(g: Guidance?) {
        // With no guidance or a non-route target, the state resets so the next route step starts
        // fresh.
        if (g == null || state.target != Target.Route) { lastManeuverMeters = Double.MAX_VALUE; lastStep = null; return }
        val isExit = g.step?.isExit == true
        // New step → reset the thresholds (200 m for a maneuver; 1 km then 200 m on exits).
        if (g.step !== lastStep) { lastManeuverMeters = Double.MAX_VALUE; lastStep = g.step }
        val thresholds = if (isExit) listOf(EXIT_ANNOUNCE_M, MANEUVER_ANNOUNCE_M) else listOf(MANEUVER_ANNOUNCE_M)
        // A threshold crossed since the last tick.
        val crossed = thresholds.firstOrNull { it < lastManeuverMeters && g.metersToManeuver <= it }
        // Only real turns (over 10°), roundabouts and exits are spoken.
        if (crossed != null && (abs(g.turnAngle) > 10f || g.roundaboutExit != null || isExit)) {
            // The distance is rounded to 10 m, for example 1,004 m becomes 1,000.
            onEvent(RideEvent.Maneuver(maneuverWords(g), (g.metersToManeuver / 10.0).roundToInt() * 10.0))
        }
        lastManeuverMeters = g.metersToManeuver
    }

    // ===== Contextual alert =====
    private fun announce(e: RideEvent) {
        if (inCall) announcedInCall = true    // remembered, replayed when the call ends
        onEvent(e)
    }

    // Set when an alert was spoken during a call; it is replayed once the call ends if it still stands.
    private var announcedInCall = false

    /** After a call: replay the alert still in force in one short line. */
    private fun replayAfterCall(live: Alert?) {
        if (!announcedInCall) return
        // If the alert has ended, or is only the 0 m linger after a pass, the pending replay is
        // dropped, even during the call.
        if (live == null || (live as? Alert.HazardAhead)?.let { it.meters <= 0.0 } == true) {
            announcedInCall = false; return
        }
        // Still in the call: keep the flag and retry next tick.
        if (inCall) return
        announcedInCall = false
        when (live) {
            is Alert.HazardAhead -> onEvent(RideEvent.HazardAhead(live.hazard.type, (live.meters / 10.0).roundToInt() * 10.0))
            Alert.DangerZone -> onEvent(RideEvent.DangerZone)
            else -> Unit
        }
    }

    /**
     * Alert for a danger zone we're in whose radar lies ahead: along the route when following
     * one, else along our heading. Spoken once per approach. Null = none.
     */
    private fun zoneAlert(fix: Fix): Alert? {
        val pos = fix.point
        // Coarse bounding-box check first, then the real distance.
        val near = zones.filter {
            // Cheap degree box first (0.02° latitude ≈ 2.2 km), then the exact distance to the
            // zone radius.
            abs(it.center.lat - pos.lat) < 0.02 && abs(it.center.lon - pos.lon) < 0.03 &&
                Geo.distance(pos, it.center) <= it.radiusM
        }
        // Outside every zone, zoneAnnounced resets so the next approach warns again.
        if (near.isEmpty()) { zoneAnnounced = null; return null }          // left the zone → re-arm the warning
        val r = state.route
        val onRoute = r.takeIf { state.target == Target.Route && it.size >= 2 }
        // Without a route, the segment stays −1 and only the heading test is used.
        val segment = onRoute?.let { DangerZones.nearestSegment(pos, it) } ?: -1
        val z = if (onRoute != null) {
            near.firstOrNull { DangerZones.onRouteAhead(pos, it.radar, onRoute, segment) }
        } else {
            near.firstOrNull { DangerZones.onHeadingAhead(fix, it.radar) }
        } ?: return null
        // The warning is keyed by zone id, so entering a different zone warns again without
        // leaving the first.
        if (zoneAnnounced != z.id) { zoneAnnounced = z.id; announce(RideEvent.DangerZone) }   // ONE warning per approach
        return Alert.DangerZone
    }

    /** Alert distance: at least 400 m, or ~15 s at the current speed. */
    private fun alertRadius(fix: Fix): Double =
        maxOf(HAZARD_MIN_ALERT_M, fix.speed * HAZARD_ALERT_SECONDS)

    /** Distance to this hazard if it lies in our cone of vision, else null. */
    private fun isAhead(fix: Fix, h: Hazard, radius: Double): Double? {
        val d = Geo.distance(fix.point, h.point)
        if (d >= radius) return null
        val delta = Geo.relative(Geo.bearing(fix.point, h.point), fix.bearing)
        // Ahead means within ±45° of our heading and inside the radius.
        return if (abs(delta) < HAZARD_CONE_DEG) d else null
    }

    /** Alert the nearest hazard ahead, keep it while approaching, then ask « encore là ? » once passed. */
    private fun alert(fix: Fix, now: Long): Alert? {
        stillThere?.let { (id, at) ->
            val h = state.hazards.find { it.id == id }
            // Remaining answer time in seconds. For example, asked 2 s ago gives 4.0.
            if (h != null && now - at < STILL_THERE_MS) return Alert.StillThere(h, (STILL_THERE_MS - (now - at)) / 1_000.0)
            // Timeout with no answer counts as an unconfirmed pass.
            stillThere = null                                   // no answer: counts as an unconfirmed pass
            if (h != null) unconfirmedPass(h, now)
        }
        val radius = alertRadius(fix)
        // Our own reports never alert us.
        val ahead = state.hazards.filter { !it.mine }              // my own reports don't alert me
            .mapNotNull { h -> isAhead(fix, h, radius)?.let { h to it } }
        // Current alerted hazard still ahead → keep alerting.
        alertedId?.let { id ->
            val m = ahead.find { it.first.id == id }
            // alertedMin keeps the closest approach, later used to decide whether we rode over it.
            if (m != null) { alertedMin = minOf(alertedMin, m.second); return Alert.HazardAhead(m.first, m.second) }
        }
        // Alerted hazard no longer ahead: if we passed close to it, linger a moment, then ask.
        alertedId?.let { id ->
            val nearPass = alertedMin <= HAZARD_PASSED_M
            // A hazard deleted or expired since it was alerted is forgotten.
            val h = state.hazards.find { it.id == id } ?: run { alertedId = null; null }
            if (h != null && nearPass) {
                // passedAt 0 means not yet passed. The first tick outside the cone stamps it.
                val since = passedAt.takeIf { it != 0L } ?: run { passedAt = now; now }
                // For 3 s after a close pass, the hazard stays shown at 0 m.
                if (now - since < ALERT_LINGER_MS) return Alert.HazardAhead(h, 0.0)
                alertedId = null; passedAt = 0L
                // Hazards carrying a source are not asked about.
                if (h.source != null) return null
                stillThere = id to now
                onEvent(RideEvent.StillThere(h.type))
                return Alert.StillThere(h, STILL_THERE_MS / 1_000.0)
            }
            // Leaving the cone without coming within 80 m ends the alert with no question.
            alertedId = null             // passed too far or gone: no linger
        }
        // A new alert takes the nearest hazard ahead. It is spoken only here, when it becomes the
        // alerted one.
        return ahead.minByOrNull { it.second }?.also { (h, m) ->
            alertedId = h.id; alertedMin = m; passedAt = 0
            announce(RideEvent.HazardAhead(h.type, (m / 10.0).roundToInt() * 10.0))
        }?.let { (h, m) -> Alert.HazardAhead(h, m) }
    }

    private fun replaceHazard(h: Hazard) {
        state = state.copy(hazards = state.hazards.map { if (it.id == h.id) h else it })
    }

    /** Passed without confirmation: after 3 such passes the remaining life is halved and a « passé » vote is cast. */
    private fun unconfirmedPass(h: Hazard, now: Long) {
        val passes = h.unconfirmedPasses + 1
        replaceHazard(
            if (passes >= 3) h.copy(expiresAt = now + (h.expiresAt - now) / 2, unconfirmedPasses = 0)
            else h.copy(unconfirmedPasses = passes)
        )
        if (passes >= 3 && !h.mine) onHazardVote(h, false)
    }

    /** « Encore là » confirmed: full life again. */
    private fun confirm(h: Hazard, now: Long) {
        // Confirming restores a full lifetime from now and clears the pending question.
        replaceHazard(h.copy(expiresAt = now + h.type.lifetimeMillis, unconfirmedPasses = 0))
        stillThere = null
        if (!h.mine) onHazardVote(h, true)
    }

    // ===== Report cycle =====
    // The first press opens a report of type DANGER at our position; presses within
    // REPORT_CYCLE_MS cycle its type; it is committed after REPORT_SEND_MS without a press.
    private var pending: Hazard? = null       // report being composed
    private var nextHazardId = 1L
    private var stillThere: Pair<Long, Long>? = null   // hazard id ↦ when we asked
    private var alertedId: Long? = null
    private var passedAt: Long = 0                     // when the alerted hazard was passed (0 = not yet)
    private var alertedMin = Double.MAX_VALUE    // lowest distance seen to the alerted hazard
    private var returnArmed = false

    /** The report button: confirms a « encore là ? », else opens or cycles a report. */
    private fun pressReport(now: Long) {
        // While « encore là ? » is shown, the button answers it instead of reporting.
        val asked = (state.alert as? Alert.StillThere)?.hazard
        if (asked != null) { confirm(asked, now); onFeedback(Feedback.ACTION); return }
        val pending = this.pending
        val fix = state.fix
        if (pending != null && now - lastReportPress < REPORT_CYCLE_MS) {
            this.pending = pending.copy(type = pending.type.next())
        } else {
            // Refused only when opening a new report; cycling an open one needs no fix.
            if (fix == null) { onFeedback(Feedback.REFUSE); return }
            // A report idle past the cycle window but not yet committed by tick (between 3 s and 4
            // s) is committed before the new one opens.
            if (pending != null) commit(pending)
            // Id 0 and expiry 0 are filled by commit.
            this.pending = Hazard(0L, HazardType.DANGER, fix.point, fix.bearing, "moi", now, 0L)
        }
        lastReportPress = now
        onFeedback(Feedback.ACTION)
        this.pending?.let { onEvent(RideEvent.Reporting(it.type)) }
    }

    private fun commit(p: Hazard) {
        // The lifetime counts from the first press, not from the commit.
        val hazard = p.copy(id = nextHazardId++, expiresAt = p.timeMillis + p.type.lifetimeMillis)
        state = state.copy(hazards = state.hazards + hazard)
        sentAt = lastReportPress
        sentType = hazard.type
        onHazardShared(hazard)
        pending = null
    }

    /** Commits a pending report once idle long enough; shows the type being reported, or briefly the one sent. */
    private fun updateReport(now: Long) {
        val pending = this.pending
        if (pending != null && now - lastReportPress >= REPORT_SEND_MS) {
            commit(pending)
            sentAt = now
        }
        // The pending type shows while composing, then the sent type for 2 s after the commit.
        val type = this.pending?.type ?: sentType?.takeIf { now - sentAt < REPORT_BANNER_MS }
        state = state.copy(reporting = type)
    }

    /** My own markers. */
    fun myHazards(): List<Hazard> = state.hazards.filter { it.mine }

    /** Delete a marker by id. */
    fun deleteHazard(id: Long) {
        state = state.copy(hazards = state.hazards.filter { it.id != id })
    }

    /**
     * One joystick command in, the rider's intention out. Returns true when the command was
     * handled here (a refusal is signaled through [onFeedback]); false leaves it to the app.
     */
    fun onJoystick(cmd: JoystickCommand, now: Long = System.currentTimeMillis()): Boolean {
        val offroad = state.profile == Profile.OFFROAD
        when (cmd) {
            JoystickCommand.REMOVE_WAYPOINT -> pressReport(now)
            JoystickCommand.START_MUSIC -> setProfile(state.profile.next(), now)
            JoystickCommand.RECENTER -> {
                // RECENTER toggles the arrow. Off-road, it also sets the target to Start, even
                // when toggling off.
                state = state.copy(arrowMode = !state.arrowMode,
                    // off-road, the arrow guides back to the start
                    target = if (offroad) Target.Start else state.target)
                onFeedback(Feedback.MODE)
            }
            JoystickCommand.ZOOM_IN -> zoom(+1.0)
            JoystickCommand.ZOOM_OUT -> zoom(-1.0)
            // A refusal still counts as handled: refuse() returns true.
            JoystickCommand.START_NAVIGATION -> { if (!startGuidance()) return refuse() else onFeedback(Feedback.ACTION) }
            JoystickCommand.STOP_NAVIGATION -> { stopGuidance(); onFeedback(Feedback.ACTION) }
            JoystickCommand.NAVIGATION_NOTIFICATION -> {
                // Friend cycling needs at least one simulated friend, then cycles over all
                // friends. Otherwise the button repeats the instruction.
                if (friendRides.isNotEmpty() && !offroad) { nextFriend(); onFeedback(Feedback.ACTION) }
                else { onEvent(RideEvent.Repeat); return true }                // repeats the current instruction
            }
            JoystickCommand.MUTE,
            JoystickCommand.VOLUME_UP, JoystickCommand.VOLUME_DOWN,
            JoystickCommand.ANSWER_CALL,
            JoystickCommand.ROADSIDE_ASSISTANCE -> return false     // handled by the app
        }
        return true
    }

    fun setProfile(next: Profile, now: Long = System.currentTimeMillis()) {
        // Going off-road plants the start on the current position and restarts the trail.
        val userMadeStart = state.startPoint
        // The start is replanted only on entering off-road with a known fix; staying off-road
        // keeps it.
        val newStart = state.fix?.point?.takeIf { next == Profile.OFFROAD && state.profile != Profile.OFFROAD }
        if (newStart != null) { trail.clear(); returnArmed = false }
        val start = newStart ?: userMadeStart
        // Road keeps the current destination (except Start), else the route if any. Off-road clears it.
        val keepTarget = if (next == Profile.OFFROAD) null
            else state.target.takeIf { it != Target.Start } ?: (if (route != null) Target.Route else null)
        state = state.copy(profile = next, arrowMode = false, target = keepTarget, startPoint = start)
        flash(Flash(next.short, false), now)
        onFeedback(Feedback.MODE)
        onEvent(RideEvent.ProfileChanged(next))
    }

    var returnByTrack = true       // return along the recorded trail rather than straight to the start

    /**
     * Start guiding based on the current profile. Off-road = arrow toward the start (refused if
     * none); road = follow the route (refused if none). Returns the actual success.
     */
    fun startGuidance(): Boolean = if (state.profile == Profile.OFFROAD) {
        if (state.startPoint == null) false else { state = state.copy(arrowMode = true, target = Target.Start); true }
    } else {
        if (route == null) false else { state = state.copy(target = Target.Route); true }
    }

    /** Explicit target change; each target is validated before being armed. */
    fun startGuidanceTo(t: Target): Boolean = when (t) {
        Target.Route -> { if (route == null) false else { state = state.copy(arrowMode = false, target = Target.Route); true } }
        Target.Start -> { if (state.startPoint == null) false
                          else { state = state.copy(arrowMode = state.profile == Profile.OFFROAD, target = Target.Start); true } }
        is Target.Friend -> { if (state.friends.getOrNull(t.index) == null) false else { guideToFriend(t.index); true } }
        Target.Regroup -> { if (state.regroup == null) false else { state = state.copy(arrowMode = false, target = Target.Regroup); true } }
    }

    /**
     * Stop guiding: off-road = arrow mode off + target cleared; road = leaving a friend or regroup
     * target resumes the route when there is one, otherwise no guidance.
     */
    fun stopGuidance() {
        state = when {
            state.profile == Profile.OFFROAD -> state.copy(arrowMode = false, target = null)
            (state.target is Target.Friend || state.target == Target.Regroup) && route != null ->
                state.copy(target = Target.Route)
            else -> state.copy(target = null)
        }
    }

    fun guideToFriend(index: Int) {
        val f = state.friends.getOrNull(index) ?: return
        state = state.copy(arrowMode = false, target = Target.Friend(index))
        state.fix?.let { onEvent(RideEvent.FriendGuide(f.name, Geo.distance(it.point, f.point))) }
    }

    private fun nextFriend() {
        // With no friend target, this starts at index 0.
        val i = (state.target as? Target.Friend)?.index ?: -1
        if (state.friends.isEmpty()) return
        guideToFriend((i + 1) % state.friends.size)
    }

    private fun refuse(): Boolean { onFeedback(Feedback.REFUSE); return true }

    private fun zoom(delta: Double) {
        // Zoom is clamped to 10–18, and hitting a limit is refused.
        val z = (state.zoom + delta).coerceIn(10.0, 18.0)
        if (z == state.zoom) { onFeedback(Feedback.REFUSE); return }   // already at the limit
        state = state.copy(zoom = z)
        onFeedback(Feedback.ACTION)
    }

    // ===== Flash overlay (transient rider signal — never persisted) =====
    private var flashUntil: Long = 0
    fun flash(f: Flash, now: Long = System.currentTimeMillis(), ms: Long = FLASH_MS) {
        // The expiry is checked in tick, which clears the overlay once now reaches flashUntil.
        flashUntil = now + ms; state = state.copy(flash = f)
        onKeyFrame()          // overlay changes appear on screen now
    }
    fun clearFlash() { flashUntil = 0; state = state.copy(flash = null) }
    /** Link back: flash the current profile as reconnected. */
    fun onReconnected(now: Long = System.currentTimeMillis()) {
        flash(Flash(state.profile.short, check = true), now)
    }

    fun setTestPattern(p: TestPattern?) { state = state.copy(testPattern = p); onKeyFrame() }

    /** Reset the return anchor to where we are now. false = no fix yet. */
    fun setStartHere(): Boolean {
        val here = state.fix ?: return false
        state = state.copy(startPoint = here.point)
        // A new anchor invalidates the old trail and re-arms arrival.
        trail.clear(); returnArmed = false; return true
    }

    enum class Rec { LIVE, HOLD, OFF }

    companion object {
        val DEMO_LOOP: List<GeoPoint> get() = DEMO_ROAD_LOOP

        const val GPS_LOST_MS = 3_000L
        const val GPS_LOST_SPOKEN_MS = 30_000L
        /**
         * 15 km/h ÷ 3.6 = 4.1667 m/s. Fix speeds are compared in m/s.
         */
        const val AUTO_RECORD_MS = 4.166666666666667   // m/s ≈ 15 km/h
        const val BEARING_MIN_INTERVAL_MS = 2_000L   // min gap between two map-heading rotations
        const val BEARING_STEP = 15.0f               // snap the map heading to 15° to kill jitter
        // Announce the next turn at 200 m, and exits at 1 km then again at 200 m.
        const val MANEUVER_ANNOUNCE_M = 200.0
        const val EXIT_ANNOUNCE_M = 1_000.0
        // Hazard alerts: a hazard ahead (within a cone) triggers a voice alert.
        const val HAZARD_ALERT_SECONDS = 15.0    // alert range ≈ 15 s at current speed
        const val HAZARD_MIN_ALERT_M = 400.0     // minimum alert range
        const val HAZARD_CONE_DEG = 45f          // « ahead » tolerance vs the rider's heading
        const val HAZARD_PASSED_M = 80.0         // closer than this = you rode over it
        const val ALERT_LINGER_MS = 3_000L       // a passed hazard stays shown this long
        const val FLASH_MS = 2_000L
        // Return-to-start: arriving within ARRIVAL_M after having been beyond ARRIVAL_ARM_M ends the arrow return.
        const val ARRIVAL_M = 30.0; const val ARRIVAL_ARM_M = 60.0; const val RETURN_LOOKAHEAD_M = 50.0
        const val OFF_TRACK_M = 100.0   // beyond this from the trail, aim at the trail first
        // Trail breadcrumb spacing for the return-to-start.
        const val TRAIL_STEP_M = 15.0
        const val REPORT_BANNER_MS = 2_000L      // a sent report type shows this long
        // Riding detection (group alerts only while riding).
        const val RIDING_MS = 300_000L
        const val FRIEND_STOPPED_MS = 3L * 60_000        // friend motionless this long = « has stopped »
        const val FRIEND_FAR_M = 3_000.0                 // far away
        const val FRIEND_CLOSE_M = 300.0                 // close enough for a straight line
        const val FRIEND_OFF_ROUTE_M = 150.0             // off the cached road path to the friend
        const val FRIEND_MOVED_M = 500.0                 // the cached road path is stale if the friend moved this far
        const val REPORT_SEND_MS = 4_000L
        const val REPORT_CYCLE_MS = 3_000L
        const val STILL_THERE_MS = 6_000L
    }

}
