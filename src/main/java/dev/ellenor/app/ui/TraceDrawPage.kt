/*
 * Lets the user draw a route on a map by tapping, and optionally edit a saved trace or a contest
 * day's trace. The page keeps two parallel lists: N waypoints and N-1 segments, where segment i
 * runs from waypoint i to waypoint i+1. Tap handling leads to extend, insert, move, delete or cut.
 * Each of these reroutes through connect, which computes on a background thread and posts its
 * result back to the main looper. redraw then rebuilds the path from both lists, the status text
 * and every map layer. Ground conditions and contest durations are computed asynchronously under a
 * key derived from the path, and a result is dropped when the path has changed since.
 */
package dev.ellenor.app.ui

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import dev.ellenor.app.ContestManager
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.Ground
import dev.ellenor.app.HazardType
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Profile
import dev.ellenor.app.Routing
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.TrailPath
import dev.ellenor.app.Weather
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Dessine une trace sur la carte : chaque point posé est relié au
 * précédent par la route, un chemin ou une ligne droite selon le mode.
 * Une boucle revient à finir sur le départ.
 */
// startAt : départ déjà posé, s'il y en a un.
class TraceDrawPage(
    a: MainActivity,
    startAt: GeoPoint? = null,
    // Trace existante à modifier, sinon nouvelle trace.
    private val editing: SavedTrace? = null,
    /** Jour du concours dont c'est la trace : affiche ses waypoints, le
     *  budget du créneau, et l'enregistrement ajoute une variante. */
    private val contestDay: Int? = null,
) : Page(a) {

    override val fullScreen = true

    // Routage entre deux points : routes, chemins ou ligne droite non vérifiée.
    enum class Mode { ROADS, TRAILS, STRAIGHT }

    /**
     * One routed piece between two consecutive waypoints: pts starts at the earlier waypoint and
     * ends at the later one; offroad is the metres of track in it.
     */
    private class Segment(
        val pts: List<GeoPoint>,
        val offroad: Double,
        // Mètres non vérifiés (ligne droite) ; null si inconnu.
        val unverified: Double?,
        // Passages rocheux de ce tronçon, pour l'état du terrain.
        val rock: List<List<GeoPoint>> = emptyList(),
    ) {
        /**
         * Recomputed from pts on every read rather than stored, so it always matches the points
         * after a split.
         */
        val meters get() = SavedTrace.lengthOf(pts)
    }

    /**
     * Invariant kept by every editing method: when non-empty, segments.size == waypoints.size - 1;
     * a lone start point has no segment.
     */
    private val waypoints = mutableListOf<GeoPoint>()
    private val segments = mutableListOf<Segment>()
    // Concours : chemins ; sinon le dernier mode choisi, ou selon le profil.
    private var mode = if (contestDay != null) Mode.TRAILS else (lastMode ?: when (a.service?.controller?.state?.profile) {
        Profile.OFFROAD -> Mode.TRAILS
        else -> Mode.ROADS // route par défaut
    })
    private var phoneMap: PhoneMap? = null
    private var status: TextView? = null
    /**
     * Volatile because the ground worker thread reads it to skip stale jobs while the main thread
     * rewrites it.
     */
    @Volatile
    private var groundKey: String? = null
    /**
     * Null means the ground evaluation for groundKey is still running; an empty string means it
     * finished with nothing to report.
     */
    private var groundText: String? = null
    // Tronçons signalés par l'état du terrain ; vidés tant que le
    // résultat ne correspond pas à la trace affichée.
    private var groundStretches: List<List<GeoPoint>> = emptyList()
    // Retour sur le fil principal.
    private val main = Handler(Looper.getMainLooper())

    // Un tronçon est en cours de calcul.
    private var busy = false
    // Sortie voulue : plus de confirmation au retour.
    private var leaving = false
    private var hint: TextView? = null
    // Index du point en cours de déplacement.
    private var moving: Int? = null
    // Caméra gardée quand la carte est reconstruite.
    private var lastCamera: CameraPosition? = null
    // Cadrer la carte sur la trace modifiée une fois prête.
    private var fitPending = editing != null

    /**
     * The start point goes in first. An edited trace is split at its stored anchors when possible,
     * and otherwise falls back to regular chunks.
     */
    init {
        if (startAt != null) waypoints += startAt
        if (editing != null && !loadAnchored(editing.points, editing.anchors.orEmpty())) load(editing.points)
    }

    /**
     * Snapshot taken after init, so the back check compares against the trace as loaded, not
     * against an empty page.
     */
    private val original = waypoints.toList()

    /**
     * Only waypoint positions are compared; after a save or an explicit quit, leaving silences the
     * check.
     */
    override val wantsBack: Boolean get() = !leaving && waypoints != original

    /**
     * "Save" opens the naming dialog instead of closing right away; only "Quit" sets leaving
     * before closing.
     */
    override fun backPressed() {
        Dlg(a)
            .setTitle(tr("Quitter sans enregistrer ?"))
            .setMessage(tr("Les changements de ce tracé seront perdus."))
            .setPositiveButton(tr("Enregistrer")) { _, _ -> save() }
            .setNeutralButton(tr("Quitter")) { _, _ -> leaving = true; a.closePage() }
            .setNegativeButton(tr("Rester"), null)
            .show()
    }

    /**
     * A straight segment counts its whole length as unverified and none as offroad, which is what
     * triggers the dashed layer and the access warning.
     */
    private fun straight(a: GeoPoint, b: GeoPoint) = Segment(
        pts = listOf(a, b), offroad = 0.0, unverified = Geo.distance(a, b),
    )

    // Redécoupe une trace à ses points d'ancrage, dans l'ordre : chaque
    // ancre se place sur le premier segment à moins de 25 m, sinon sur
    // le plus proche (200 m au plus). Échec : false.
    private fun loadAnchored(trace: List<GeoPoint>, anchors: List<GeoPoint>): Boolean {
        // The first and last anchors are taken as the trace ends, so only the interior anchors are
        // searched for.
        if (trace.size < 2 || anchors.size < 2) return false
        val pts = trace.toMutableList()
        // ent collects the index in pts of each anchor, starting with the trace start at 0.
        val ent = mutableListOf(0)
        for (a in anchors.subList(1, anchors.size - 1)) {
            val from = ent.last()
            // The search starts at the previous anchor's index, so anchors stay in order. Example:
            // an anchor 10 m from edge 3 and 5 m from edge 8 lands on edge 3, because the first
            // edge under 25 m wins over the closest.
            val i = (from until pts.lastIndex).firstOrNull {
                segmentDistance(a, pts, it) < 25.0
            } ?: (from until pts.lastIndex).minByOrNull { segmentDistance(a, pts, it) }
            // A null index means the previous anchor sat on the last vertex, which leaves no edge
            // to search.
            if (i == null || segmentDistance(a, pts, i) > 200.0) return false
            // The anchor becomes a real vertex right after edge i, so its index is i + 1 and later
            // searches start from it.
            pts.add(i + 1, a)
            ent += i + 1
        }
        ent += pts.lastIndex
        // The floor of 1 m avoids dividing by zero on a degenerate trace.
        val total = SavedTrace.lengthOf(pts).coerceAtLeast(1.0)
        // Saved offroad and unverified metres are spread over the pieces in proportion to length.
        // Example: a 10 km trace with 2 km offroad gives a 3 km piece 600 m. A null unverified
        // total stays null in every piece.
        val offShare = (editing?.offroadMeters ?: 0.0) / total
        val unvShare = editing?.unverifiedMeters?.div(total)
        waypoints += pts.first()
        // subList is inclusive of b here, so neighbouring pieces share their anchor vertex, which
        // path() later drops once.
        for ((a, b) in ent.zipWithNext()) {
            val seg = pts.subList(a, b + 1).toList()
            val len = SavedTrace.lengthOf(seg)
            segments += Segment(seg, len * offShare, unvShare?.let { len * it })
            waypoints += pts[b]
        }
        return true
    }

    /**
     * Distance from p to the edge that starts at vertex i; callers keep i below lastIndex.
     */
    private fun segmentDistance(p: GeoPoint, pts: List<GeoPoint>, i: Int): Double {
        val a = pts[i]; val b = pts[i + 1]
        return Geo.distanceToSegment(p, a, b)
    }

    // Sans ancres : découpe la trace en tronçons réguliers.
    private fun load(pts: List<GeoPoint>) {
        // Without anchors, waypoints are placed at distance steps, so editing still offers points
        // to grab.
        if (pts.size < 2) return
        // Tronçons d'au moins 500 m, une soixantaine au plus.
        val total = SavedTrace.lengthOf(pts).coerceAtLeast(1.0)
        // Example: a 12 km trace gives 12000/60 = 200, raised to 500 m; a 90 km trace gives 1500 m
        // pieces.
        val split = max(500.0, total / 60.0)
        val offShare = (editing?.offroadMeters ?: 0.0) / total
        val unvShare = editing?.unverifiedMeters?.div(total)
        waypoints += pts.first()
        var chunk = mutableListOf(pts.first()); var chunkLen = 0.0
        for (i in 1 until pts.size) {
            chunkLen += Geo.distance(pts[i - 1], pts[i]); chunk += pts[i]
            // The last point always closes the current chunk, so the final piece may be shorter
            // than split.
            if (chunkLen >= split || i == pts.lastIndex) {
                val len = SavedTrace.lengthOf(chunk)
                segments += Segment(chunk, len * offShare, unvShare?.let { len * it })
                waypoints += pts[i]
                // Each new chunk starts on the boundary point, so consecutive segments meet
                // exactly.
                chunk = mutableListOf(pts[i]); chunkLen = 0.0
            }
        }
    }

    /**
     * Called again whenever the page is rebuilt; destroyMap runs first so the previous map is
     * released and its camera kept for the new one.
     */
    override fun build(col: LinearLayout) {
        val service = s ?: return
        destroyMap()
        header(col, if (contestDay != null) tr("Mon tracé du jour %s", contestDay)
            else editing?.let { tr("Modifier « %s »", it.name) } ?: tr("Dessiner une trace"))
        col.add(a.segmented(listOf(
            Mode.ROADS to tr("Routes"), Mode.TRAILS to tr("Chemins"), Mode.STRAIGHT to tr("Ligne droite"),
        ), mode) { mode = it; lastMode = it; showHint() }, 4)
        hint = a.text("", 12f, Ui.MUTED).also { col.add(it, 4) }
        showHint()
        // Concours : légende des niveaux des waypoints du jour.
        if (contestDay != null) {
            service.contest.session?.let { session ->
                val shown = session.waypointsOf(contestDay).map { it.level }.distinct()
                    .mapNotNull { session.level(it) }
                if (shown.isNotEmpty()) {
                    val legend = a.text(shown.joinToString("   ") { tr("● %s %s pts", it.name, it.points) }, 13f)
                    // The plain text set just above is replaced by a span version that colours
                    // only each "●" glyph, from..from+1, in its level colour.
                    legend.text = SpannableStringBuilder().also { b ->
                        shown.forEach { lvl ->
                            val from = b.length; b.append("● ")
                            b.setSpan(ForegroundColorSpan(lvl.color), from, from + 1, 0)
                            b.append("${lvl.name} ${lvl.points} pts   ")
                        }
                    }
                    col.add(legend, 4)
                }
            }
        }
        // Camera fallback order: kept camera, last waypoint, GPS fix, approximate position, then a
        // fixed centre shown at zoom 5 instead of 12.
        val start = lastCamera ?: run {
            val p = waypoints.lastOrNull() ?: service.controller.state.fix?.point ?: service.approxPoint
            CameraPosition.Builder()
                .target(LatLng(p?.lat ?: 46.6, p?.lon ?: 2.4))
                .zoom(if (p != null) 12.0 else 5.0)
                .build()
        }
        val map = PhoneMap(a, start, contestDay != null)
        phoneMap = map
        val contestSession = contestDay?.let { day -> service.contest.session?.let { it to day } }
        // Contest layers are declared before the drawing layers, following the order of the
        // declare calls.
        if (contestSession != null) {
            // Calques du concours, déclarés en premier.
            map.declareLine("draw-ct-tracks-src", "#9AA0A6", 2.5f, true)
            map.declarePoints(PhoneMap.PointStyle("draw-ct-wp-src", null, 8f, "#0D0F11", true))
            map.declarePoints(PhoneMap.PointStyle("draw-ct-fin-src", "#F2F0EB", 8f, "#0D0F11", true))
        }
        map.declareLine("draw-ground-src", "#FFB020", 13f)
        map.declareLine("draw-line-src", "#E53935", 5f)
        map.declareLine("draw-unverified-src", "#FB8C00", 5f, true)
        map.declarePoints(PhoneMap.PointStyle("draw-points-src", null, 7f, "#E53935"))
        map.declarePoints(PhoneMap.PointStyle("draw-closed-src", "#D32F2F", 8f, "#FFFFFF"))
        map.declarePoints(PhoneMap.PointStyle("draw-me-src", "#1E88E5", 8f))
        // Every map tap goes through tap(), which decides between moving, editing and extending.
        map.onClick = { tap(it) }
        // Runs once the map is ready to take layer data, so contest layers, any pending fit and
        // the trace are filled here and not in build.
        map.onReady = {
            if (contestSession != null) {
                val (session, day) = contestSession
                map.lines("draw-ct-tracks-src", session.tracksOf(day).map { it.points })
                // Waypoints : vert si validé, sinon couleur du niveau.
                val ctWps = contestWaypoints()
                map.points(
                    "draw-ct-wp-src",
                    ctWps.map { it.point },
                    ctWps.map { wp ->
                        if (service.contest.shownValid(wp)) "#36D399"
                        else String.format("#%06X", (session.level(wp.level)?.color ?: Ui.ACCENT) and 0xFFFFFF)
                    },
                    ctWps.map { it.n.toString() },
                )
                val fins = session.flagsOf(day)
                map.points("draw-ct-fin-src", fins.map { it.first }, labels = fins.map { it.second })
                // Trace vide : cadrer sur les traces et waypoints du jour.
                if (waypoints.isEmpty() && !fitPending) {
                    val bounds = session.tracksOf(day).flatMap { it.points }
                        .plus(ctWps.map { it.point })
                    if (bounds.size > 1) map.fit(bounds, a.dp(40))
                }
            }
            // Trace modifiée : cadrer dessus une fois.
            if (fitPending) { fitPending = false; map.fit(path(), a.dp(40)) }
            redraw()
        }
        // La carte prend la hauteur restante.
        col.addView(map.view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ).apply { bottomMargin = a.dp(6) })
        // Contest status carries the budget, legality and ground lines, so more lines are reserved
        // up front to keep the map height steady.
        status = a.text("", 15f, Ui.MUTED).also { it.minLines = if (contestDay != null) 5 else 2; col.add(it, 6) }
        a.row(
            a.button(tr("Défaire")) { undo() },
            a.button(tr("Effacer")) {
                // Clearing is refused while busy, because the pending connect callback would then
                // append a segment to emptied lists.
                if (waypoints.isNotEmpty()) Dlg(a)
                    .setMessage(tr("Effacer tout le tracé ?"))
                    .setPositiveButton(tr("Effacer")) { _, _ ->
                        if (!busy) { waypoints.clear(); segments.clear(); moving = null; redraw() }
                    }.setNegativeButton(tr("Garder"), null).show()
            },
            a.button(tr("Enregistrer"), true) { save() },
        ).let { col.add(it, 0) }
        // The position dot is refreshed on page refreshes without recomputing the trace.
        onRefresh { showMe() }
        redraw()
    }

    // Waypoints du jour visibles d'ici.
    private fun contestWaypoints(): List<ContestManager.Waypoint> {
        val s = s ?: return emptyList()
        val contest = s.contest
        if (contestDay == null) return emptyList()
        return (contest.session?.waypointsOf(contestDay) ?: emptyList())
            .filter { contest.visible(it, this.s?.controller?.state?.fix?.point) }
    }

    // Aimante le toucher sur un waypoint ou un drapeau du concours à
    // moins de 28 dp ; ailleurs, le toucher reste libre.
    private fun snapToContest(p: GeoPoint): GeoPoint {
        val map = phoneMap?.map ?: return p
        val proj = map.projection ?: return p
        val touch = proj.toScreenLocation(LatLng(p.lat, p.lon))
        val flags = contestDay?.let { d ->
            s?.contest?.session?.flagsOf(d)
        } ?: emptyList()
        val vertice = contestWaypoints().map { it.point } + flags.map { it.first }
        // Waypoints and finish flags compete together; with neither, the tap is returned
        // unchanged.
        val nearest = vertice.minByOrNull { dist(proj.toScreenLocation(LatLng(it.lat, it.lon)), touch) } ?: return p
        return if (dist(proj.toScreenLocation(LatLng(nearest.lat, nearest.lon)), touch) < a.dp(28)) nearest else p
    }

    /**
     * Priority order: ignore while busy, snap, finish a pending move, open a waypoint's menu (24
     * dp), offer insert or extend on a line (16 dp), otherwise extend. The snapped point is used
     * for every test.
     */
    private fun tap(tapped: GeoPoint) {
        if (busy) return
        val p = snapToContest(tapped)
        // Mode déplacer : le doigt choisit la nouvelle place.
        val m = moving
        if (m != null) { moving = null; move(m, p); return }
        // Un point de passage touché prime : déplacer / supprimer.
        nearestWaypoint(p)?.let { waypointMenu(it); return }
        // Sinon, une ligne touchée demande point de passage ou prolongement.
        val hit = nearestOnLine(p)
        if (hit != null) {
            Dlg(a)
                .setItems(arrayOf(tr("Insérer un point de passage ici"), tr("Prolonger la trace jusqu'ici"))) { _, which ->
                    if (which == 0) insert(hit.first, hit.second) else extend(p)
                }.show()
            return
        }
        extend(p)
    }

    // Menu d'un point posé : prolonger jusqu'à lui, déplacer, supprimer,
    // couper la trace.
    private fun waypointMenu(i: Int) {
        // labels and actions grow in step, so the tapped item index selects the matching action.
        val last = waypoints.lastIndex
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        // Extending to an earlier waypoint routes from the current end to it; choosing the start
        // closes a loop.
        if (i != last && waypoints.size > 1) {
            labels += if (i == 0) tr("Finir ici (boucle)") else tr("Prolonger la trace jusqu'ici")
            actions += { extend(waypoints[i]) }
        }
        labels += tr("Déplacer ce point"); actions += { moving = i; redraw() }
        labels += tr("Supprimer ce point"); actions += { delete(i) }
        // Cutting needs a segment on both sides, so only interior points offer it.
        if (i in 1 until last) {
            labels += tr("Couper la trace ici (garder le début)"); actions += { cutAfter(i) }
            labels += tr("Couper la trace ici (garder la fin)"); actions += { cutBefore(i) }
        }
        Dlg(a)
            .setTitle(if (i == 0) tr("Départ") else if (i == last) tr("Arrivée") else tr("Point %s", i + 1))
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .show()
    }

    /**
     * Picks the waypoint closest on screen, accepted only within 24 dp.
     */
    private fun nearestWaypoint(p: GeoPoint): Int? {
        val proj = phoneMap?.map?.projection ?: return null
        val touch = proj.toScreenLocation(LatLng(p.lat, p.lon))
        val i = waypoints.indices.minByOrNull {
            dist(proj.toScreenLocation(LatLng(waypoints[it].lat, waypoints[it].lon)), touch)
        } ?: return null
        return if (dist(proj.toScreenLocation(LatLng(waypoints[i].lat, waypoints[i].lon)), touch) < a.dp(24)) i else null
    }

    // Point de la ligne le plus proche du touché : (tronçon, index), ou
    // null si aucun n'est à moins de 16 dp.
    private fun nearestOnLine(p: GeoPoint): Pair<Int, Int>? {
        val proj = phoneMap?.map?.projection ?: return null
        val touch = proj.toScreenLocation(LatLng(p.lat, p.lon))
        var best: Pair<Int, Int>? = null
        var bestD = a.dp(16).toFloat()
        segments.forEachIndexed { si, seg ->
            for (i in 1 until seg.pts.size - 1) {
                val d = dist(proj.toScreenLocation(LatLng(seg.pts[i].lat, seg.pts[i].lon)), touch)
                if (d < bestD) { bestD = d; best = si to i }
            }
        }
        return best
    }

    /**
     * Pixel distance between two screen points.
     */
    private fun dist(a: PointF, b: PointF) = Math.hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

    /**
     * The first tap only places the start. Later taps route from the current end, and the waypoint
     * is appended only once the segment arrives.
     */
    private fun extend(p: GeoPoint) {
        val from = waypoints.lastOrNull()
        if (from == null) { waypoints += p; redraw(); return }
        connect(from, p) { seg -> waypoints += seg.pts.last(); segments += seg }
    }

    // Insère un point de passage sur le tronçon touché, en le coupant en deux.
    private fun insert(si: Int, k: Int) {
        val old = segments[si]
        val a = old.pts.subList(0, k + 1).toList()
        val b = old.pts.subList(k, old.pts.size).toList()
        // On garde les parts offroad / unverified proportionnelles à la longueur.
        val fa = SavedTrace.lengthOf(a) / old.meters.coerceAtLeast(1.0)
        segments[si] = Segment(a, old.offroad * fa, old.unverified?.times(fa), old.rock)
        segments.add(si + 1, Segment(b, old.offroad * (1 - fa), old.unverified?.times(1 - fa), old.rock))
        waypoints.add(si + 1, old.pts[k])
        redraw()
        Toast.makeText(this.a, tr("Point inséré : touche-le pour le déplacer"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the segments touching waypoint i change: i - 1 arrives at it and i leaves it. They are
     * rerouted one after the other.
     */
    private fun move(i: Int, p: GeoPoint) {
        waypoints[i] = p
        // Example: moving the start (i = 0) reroutes only segment 0; moving the end (i =
        // segments.size) reroutes only segment i - 1.
        val pending = listOfNotNull(if (i - 1 >= 0) i - 1 else null, if (i < segments.size) i else null)
        if (pending.isEmpty()) { redraw(); return }
        fun next(n: Int) {
            if (n >= pending.size) return
            val si = pending[n]
            // snap = false makes the routed segment end exactly on the moved waypoint, so the
            // point stays where the finger put it.
            connect(waypoints[si], waypoints[si + 1], snap = false) { seg ->
                segments[si] = seg
                // The next reroute is posted rather than called, so it starts after connect's
                // callback has cleared busy and redrawn.
                main.post { next(n + 1) }
            }
        }
        next(0)
    }

    /**
     * Deleting the last remaining point, or the only one, empties the page.
     */
    private fun delete(i: Int) {
        if (waypoints.size <= 1) { waypoints.clear(); segments.clear(); redraw(); return }
        when (i) {
            // Removing the start also removes segment 0, so the old second point becomes the
            // start.
            0 -> { waypoints.removeAt(0); segments.removeAt(0); redraw() }
            waypoints.lastIndex -> { waypoints.removeAt(i); segments.removeAt(i - 1); redraw() }
            else -> {
                // Les deux tronçons se rejoignent par une ligne droite
                // non vérifiée, calculée ensuite pour de bon.
                waypoints.removeAt(i); segments.removeAt(i); segments.removeAt(i - 1)
                segments.add(i - 1, straight(waypoints[i - 1], waypoints[i]))
                connect(waypoints[i - 1], waypoints[i], snap = false) { seg -> segments[i - 1] = seg }
            }
        }
    }

    /**
     * Keeps waypoints 0..i and segments 0..i-1, so point i becomes the end.
     */
    private fun cutAfter(i: Int) {
        while (waypoints.size > i + 1) waypoints.removeAt(waypoints.lastIndex)
        while (segments.size > i) segments.removeAt(segments.lastIndex)
        redraw()
    }

    /**
     * Removes i points and i segments from the front, so point i becomes the start.
     */
    private fun cutBefore(i: Int) {
        repeat(i) { waypoints.removeAt(0); segments.removeAt(0) }
        redraw()
    }

    /**
     * The mode is read once at call time, so switching modes during a computation does not change
     * this segment.
     */
    private fun connect(from: GeoPoint, to: GeoPoint, snap: Boolean = true, done: (Segment) -> Unit) {
        val mode = mode
        // Straight mode completes synchronously with no thread and no busy state.
        if (mode == Mode.STRAIGHT) { done(straight(from, to)); redraw(); return }
        busy = true; redraw()
        Thread {
            // Any exception from routing becomes null and falls through to the straight fallback
            // with a warning toast.
            val result = runCatching {
                if (mode == Mode.TRAILS) Routing.trailPath(from, to)
                else Routing.route(from, to, offroad = false)?.polyline?.let { TrailPath(it, 0.0) }
            }.getOrNull()
            main.post {
                busy = false
                if (result != null && result.points.size >= 2) {
                    // Without snapping, the route's own ends are replaced by the exact waypoints:
                    // [r0, r1, r2, r3] becomes [from, r1, r2, to].
                    val pts = if (snap) result.points
                        else listOf(from) + result.points.drop(1).dropLast(1) + to
                    done(Segment(pts, result.offroadMeters, 0.0, result.rock))
                }
                else {
                    Toast.makeText(a,
                        if (mode == Mode.TRAILS) tr("Aucun chemin accessible trouvé : tronçon en ligne droite, non vérifié")
                        else tr("Pas de route trouvée : tronçon en ligne droite, non vérifié"), Toast.LENGTH_LONG).show()
                    done(straight(from, to))
                }
                redraw()
            }
        }.start()
    }

    /**
     * Undo first cancels a pending move; otherwise it drops the last waypoint together with the
     * segment reaching it.
     */
    private fun undo() {
        if (busy) return
        if (moving != null) { moving = null; redraw(); return }
        if (waypoints.isNotEmpty()) {
            waypoints.removeAt(waypoints.lastIndex)
            if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex)
            redraw()
        }
    }

    /**
     * Joins the segments into one polyline, dropping each segment's first point because the
     * previous part already ends there.
     */
    private fun path(): List<GeoPoint> {
        if (waypoints.isEmpty()) return emptyList()
        val pts = mutableListOf(waypoints.first())
        segments.forEach { pts += it.pts.drop(1) }
        return pts
    }

    /**
     * The status text is chosen by priority: computing, moving, no point, one point, then the
     * summary with its budget, legality and ground lines.
     */
    private fun redraw() {
        val pts = path()
        status?.text = when {
            busy -> tr("Calcul du tronçon…")
            moving != null -> tr("Touche la carte à l'endroit où placer le point (Défaire pour renoncer).")
            waypoints.isEmpty() -> if (contestDay != null) tr("Touche « Départ » sur la carte pour partir de là.") else
                tr("Touche la carte pour poser le départ.")
            waypoints.size == 1 -> tr("Touche la carte pour poser le point suivant.")
            else -> tr("%s · %s points · touche un point pour le modifier",
                formatDistance(SavedTrace.lengthOf(pts)), waypoints.size) + contestBudget(pts) + legality() + ground(pts)
        }
        val map = phoneMap ?: return
        map.line("draw-line-src", pts)
        // Pointillés seulement quand il y a quelque chose à dire :
        // sur une trace tout routée, une ligne pleine.
        map.lines(
            "draw-unverified-src",
            segments.filter { (it.unverified ?: 0.0) > 0.0 }.map { it.pts },
        )
        // État du terrain, seulement quand il correspond à la trace affichée.
        map.lines("draw-ground-src", if (pts.size < 2 || groundKey != keyOf(pts)) emptyList() else groundStretches)
        map.points("draw-closed-src", closed(), icons = List(closed().size) { "dl-closed" })
        map.points("draw-points-src",
            waypoints,
            waypoints.indices.map { i ->
                when {
                    // Colours: the point being moved is yellow, the start green, the end red (only
                    // once there are two points), others white.
                    moving != null && i == moving -> "#FFD400"
                    i == 0 -> "#43A047"
                    i == waypoints.lastIndex && i > 0 -> "#E53935"
                    else -> "#FFFFFF"
                }
            })
        showMe()
    }

    // Concours : waypoints passés, points, et durée face au créneau.
    private fun contestBudget(pts: List<GeoPoint>): String {
        val s = s ?: return ""
        val contest = s.contest
        val day = contestDay ?: return ""
        val session = contest.session ?: return ""
        val passed = s.contest.passedBy(day, pts)
        val totalPoints = passed.sumOf { session.pointsOf(it) }
        val budg = tr("\n%s waypoint%s · %s pts", passed.size, if (passed.size > 1) "s" else "", totalPoints)
        val key = keyOf(pts)
        val e = s.effortOf(key)
            ?: run {
                s.computeEfforts(listOf(key to pts)) { if (phoneMap != null && !busy) redraw() }
                return tr("%s · calcul de la durée…", budg)
            }
        val (dur, warn) = budget(s, e, session.window(day))
        return "$budg · $dur" + if (warn.isNotEmpty()) "\n$warn" else ""
    }

    /**
     * The key combines the point count, the last point and the whole-metre length, e.g.
     * "draw:250:<last point>:12345" for 12345.6 m.
     */
    private fun keyOf(pts: List<GeoPoint>) = "draw:${pts.size}:${pts.last()}:${SavedTrace.lengthOf(pts).toInt()}"

    /**
     * Requires a server URL and an effort for this path, since the evaluation times each sample
     * from the estimated duration.
     */
    private fun ground(pts: List<GeoPoint>): String {
        val s = s ?: return ""
        val url = s.settings.serverUrl
        if (url.isBlank()) return ""
        val key = keyOf(pts)
        val e = s.effortOf(key)
            ?: return run { s.computeEfforts(listOf(key to pts)) { if (phoneMap != null && !busy) redraw() }; "" }
        // The same key means a result for this path exists or is pending: empty shows nothing,
        // null shows the calculating line.
        if (groundKey == key) return groundText?.let { if (it.isEmpty()) "" else "\n\n$it" } ?: tr("\nÉtat du terrain : calcul…")
        // Claiming the key before starting the job is what lets a newer path cancel older jobs and
        // discard their results.
        groundKey = key; groundText = null; groundStretches = emptyList()
        // Départ supposé : ouverture du créneau du concours si elle est
        // à venir, sinon maintenant.
        val now = System.currentTimeMillis()
        // The contest window's first value is used as the departure time only if it lies in the
        // future.
        val open = contestDay?.let { s.contest.session?.window(it)?.first }?.takeIf { it > now }
        val t0 = open ?: now
        val totalM = SavedTrace.lengthOf(pts).coerceAtLeast(1.0)
        val totalMs = e.secondsAt(s.settings.pace) * 1000.0
        // Espacement des échantillons : sol tous les 100 m au moins,
        // météo tous les 1000 m au moins.
        val soilSpan = max(100.0, totalM / 1500.0)
        val weatherSpan = max(1000.0, totalM / 59.0)
        val withRock = segments.flatMap { it.rock }
        val hhmm = SimpleDateFormat("HH:mm", I18n.locale)
        val label = if (open == null) tr("Si tu pars maintenant :")
            else tr("À l'ouverture, %s :", SimpleDateFormat("EEEE HH:mm", I18n.locale).format(Date(open)))
        // Temps écoulé à une distance donnée, selon l'allure.
        fun cumulMs(d: Double) = (totalMs * d / totalM).toLong()
        groundWorker.execute {
            // The worker runs jobs one at a time, so a job queued behind others may find that a
            // newer path has taken the key, and then it does nothing.
            if (groundKey != key) return@execute
            val weatherSamples = Ground.spaced(pts, weatherSpan)
                .map { (dist, p) -> Weather.Sample(dist, p, t0 + cumulMs(dist)) }
            val weather = runCatching { Ground.fetch(url, weatherSamples) }.getOrNull()
            var stretches: List<List<GeoPoint>> = emptyList()
            val text = if (weather == null) tr("Météo indisponible : boue et gel non évalués.")
            else {
                val evalPts = Ground.spaced(pts, soilSpan)
                val surfaces = Ground.surfaces(evalPts.map { (_, p) -> p })
                val samples = evalPts.mapIndexed { i, (dist, p) ->
                    Ground.Sample(
                        dist, p, t0 + cumulMs(dist), surfaces[i],
                        // Proche d'un passage rocheux (< 15 m).
                        withRock.any { seg -> seg.zipWithNext().any { (a, b) -> Geo.distanceToSegment(p, a, b) < 15 } },
                        weather.getOrNull((dist / weatherSpan).roundToInt().coerceAtMost(weather.lastIndex)),
                    )
                }
                val report = Ground.evaluate(samples, soilSpan)
                stretches = report.stretches.map { it.pts }
                Ground.describe(report, label) { hhmm.format(Date(it)) }.joinToString("\n")
            }
            // Results are applied on the main thread and only if the key is still current.
            main.post {
                // Résultat pour la trace encore affichée : on le dessine.
                if (groundKey == key) {
                    groundText = text
                    groundStretches = stretches
                    if (phoneMap != null && !busy) redraw()
                }
            }
        }
        return tr("\nÉtat du terrain : calcul…")
    }

    private val offroadTotal get() = segments.sumOf { it.offroad }
    // Null : au moins un tronçon à l'accès inconnu.
    private val unverifiedTotal: Double? get() =
        if (segments.any { it.unverified == null }) null else segments.sumOf { it.unverified ?: 0.0 }

    // Points signalés fermés.
    private fun closed(): List<GeoPoint> =
        s?.controller?.state?.hazards.orEmpty().filter { it.type == HazardType.CLOSED }.map { it.point }

    /**
     * Counts each closed hazard once if it lies within 40 m of any edge of the path.
     */
    private fun closedOnPath(pts: List<GeoPoint>) =
        closed().count { c -> pts.zipWithNext().any { (a, b) -> Geo.distanceToSegment(c, a, b) < 40.0 } }

    // Avertissements d'accès sur la trace. L'accès des pistes vient
    // d'OpenStreetMap.
    private fun legality(): String {
        val pts = path()
        val closed = closedOnPath(pts)
        val offroad = offroadTotal
        val unverified = unverifiedTotal
        return buildString {
            if (closed > 0) append(tr(
                "\n⛔ Passe par %s (rond rouge) : contourne-le",
                if (closed == 1) tr("un chemin signalé fermé") else tr("%s chemins signalés fermés", closed),
            ))
            if (offroad >= 50) append(tr("\nDont %s de pistes, accessibles selon OpenStreetMap : à vérifier sur place", formatDistance(offroad)))
            if (unverified == null) append(tr("\nAccès des chemins inconnu pour une partie de la trace d'origine"))
            else if (unverified >= 20) append(tr("\n⚠ %s en ligne droite (pointillés) : accès non vérifié", formatDistance(unverified)))
        }
    }

    /**
     * Straight mode shows its hint in orange, since it has no access check at all.
     */
    private fun showHint() {
        hint?.text = when (mode) {
            Mode.ROADS -> tr("Routes ouvertes à la circulation.")
            Mode.TRAILS -> tr("Préfère les pistes accessibles aux véhicules à moteur selon OpenStreetMap, sinon la route. Ces données sont incomplètes : la signalisation sur place fait foi.")
            Mode.STRAIGHT -> tr("Aucun contrôle : seulement sur un chemin dont tu connais l'accès.")
        }
        hint?.setTextColor(if (mode == Mode.STRAIGHT) Ui.ORANGE else Ui.MUTED)
    }

    /**
     * Falls back to the approximate position when there is no GPS fix.
     */
    private fun showMe() {
        val s = s
        val me = s?.controller?.state?.fix?.point ?: this.s?.approxPoint
        phoneMap?.points("draw-me-src", listOfNotNull(me))
    }

    /**
     * Refuses while a segment is computing and when fewer than two path points exist.
     */
    private fun save() {
        val s = s ?: return
        if (busy) return
        val pts = path()
        if (pts.size < 2) { Toast.makeText(a, tr("Pose au moins deux points"), Toast.LENGTH_SHORT).show(); return }
        val contest = s.contest
        val session = contest.session
        // Default name: the edited trace's name, then the next contest variant name, then a
        // generic label.
        val name = editing?.name
            ?: if (contestDay != null && session != null) contest.nextVariantName(contestDay)
            else tr("Trace dessinée")
        val field = a.edit(tr("Nom de la trace"), name)
        val dialog = Dlg(a).setTitle(tr("Nom de la trace")).setView(a.padded(field))
        // A blank field falls back to the edited name or the generic label.
        fun chosenName() = field.text.toString().trim().ifEmpty { editing?.name ?: tr("Trace dessinée") }
        // Concours : la trace enregistrée devient une variante du jour.
        fun saveFinish(msg: String, trace: SavedTrace) {
            val added = contestDay != null && session != null &&
                contest.addVariant(contestDay, trace, s.traces)
            Toast.makeText(a,
                if (contestDay != null && !added) tr("%s · touche ◉ pour le retenir", msg) else msg,
                Toast.LENGTH_LONG).show()
            leaving = true; waypoints.clear(); segments.clear(); a.closePage()
        }
        if (editing != null) {
            // « Remplacer » met à jour la trace, « Copie » en crée une nouvelle.
            fun cook(name: String) = editing.copy(
                name = name, points = SavedTrace.simplify(pts),
                meters = SavedTrace.lengthOf(pts),
                offroadMeters = offroadTotal, unverifiedMeters = unverifiedTotal, anchors = waypoints.toList(),
            )
            dialog.setPositiveButton(tr("Remplacer")) { _, _ ->
                val t = cook(chosenName()); s.traces.save(t)
                saveFinish(tr("Trace « %s » modifiée (%s)", t.name, formatDistance(t.meters)), t)
            }.setNeutralButton(tr("Copie")) { _, _ ->
                val t = s.traces.create(chosenName(), pts, offroadMeters = offroadTotal, unverifiedMeters = unverifiedTotal, anchors = waypoints.toList())
                saveFinish(tr("Copie « %s » enregistrée (%s)", t.name, formatDistance(t.meters)), t)
            }
        } else dialog.setPositiveButton(tr("Enregistrer")) { _, _ ->
            val trace = s.traces.create(chosenName(), pts, offroadMeters = offroadTotal, unverifiedMeters = unverifiedTotal, anchors = waypoints.toList())
            saveFinish(tr("Trace « %s » enregistrée (%s)", trace.name, formatDistance(trace.meters)), trace)
        }
        dialog.setNegativeButton(tr("Annuler"), null).show()
    }

    // Libère la carte en gardant sa caméra.
    private fun destroyMap() {
        phoneMap?.let { lastCamera = it.camera; it.destroy() }
        phoneMap = null
        status = null
        hint = null
    }
    override fun onResume() { phoneMap?.resume() }
    override fun onPause() { phoneMap?.pause() }
    override fun onClose() = destroyMap()

    /**
     * lastMode lives for the whole process, so a new page opens in the mode last picked.
     */
    companion object {
        // Dernier mode choisi, repris par la page suivante.
        private var lastMode: Mode? = null

        // Un seul fil pour l'état du terrain.
        private val groundWorker: ExecutorService = Executors.newSingleThreadExecutor()

        // Source ids of the map layers, the same strings used literally in build and redraw.
        private const val SRC_LINE = "draw-line-src"
        private const val SRC_GROUND = "draw-ground-src"
        private const val SRC_UNVERIFIED = "draw-unverified-src"
        private const val SRC_POINTS = "draw-points-src"
        private const val SRC_CLOSED = "draw-closed-src"
        private const val SRC_ME = "draw-me-src"
        private const val SRC_CT_TRACKS = "draw-ct-tracks-src"
        private const val SRC_CT_WP = "draw-ct-wp-src"
        private const val SRC_CT_FIN = "draw-ct-fin-src"
    }
}
