/*
 * Shows the competition screen: with no session it offers a join form that looks up a code and
 * sends a rider sheet; otherwise it stacks header, live stats, safety actions, results, a day map,
 * planning toggles for segments, waypoints and the rider's own traces, guidance, offline maps,
 * messages, voice settings and exit actions. build() fills the column in one pass and installs
 * closures (paint, live, summarize) that later redraw parts in place. The onUpdate listener set in
 * onResume rebuilds when the session version differs from built, otherwise it only refreshes.
 * Local edits move built ahead so that their own update does not rebuild.
 */
package dev.ellenor.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import dev.ellenor.app.ContestManager
import dev.ellenor.app.Effort
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Profile
import dev.ellenor.app.R
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Compétition : on rejoint avec un code donné par l'organisation, le
 * téléphone valide les waypoints en passant et prépare la journée.
 */
class ContestPage(a: MainActivity, private val asTab: Boolean = false) : Page(a) {

    /**
     * Eight colors for the rider's own traces. A trace's index is taken modulo the list size, so
     * the ninth trace reuses the first color.
     */
    companion object {
        /** Couleurs distinctes pour les tracés personnels de la journée. */
        val VARIANT_COLORS = listOf(
            "#FF6D00", "#D81B60", "#8E24AA", "#00ACC1",
            "#FDD835", "#6D4C41", "#C0CA33", "#212121"
        )
    }

    /**
     * Day chosen in the day selector. It is kept across rebuilds and checked again against the
     * released days at each build.
     */
    private var pickDay: Int? = null
    /**
     * Map of the current build. Each build destroys the previous map before creating a new one,
     * and onClose destroys it for good.
     */
    private var pm: PhoneMap? = null
    /**
     * True between onResume and onPause or onClose. Update and effort callbacks redraw only while
     * it holds.
     */
    private var shown = false

    // Version de la compétition affichée : une autre version fait reconstruire la page.
    private var built = -1

    // Redessine la carte du jour ; installé par build().
    private var paint: () -> Unit = {}

    /**
     * Decides whether build() draws a tab header or a page header, and whether leaving the
     * competition returns to tab 0 or rebuilds.
     */
    override val isTab: Boolean
        get() = asTab

    /**
     * build() also calls this, so each build reinstalls the listener. An update whose session
     * version differs from built rebuilds the whole page through the activity. With the same
     * version only the page's refresh callbacks run, rewriting texts and the map in place.
     */
    override fun onResume() {
        shown = true
        pm?.resume()
        s?.contest?.onUpdate = {
            if (shown) {
                val c = s?.contest
                if (c != null && c.version != built) a.rebuild() else refresh()
            }
        }
    }

    /**
     * Stops map rendering. The update listener stays installed but does nothing while shown is
     * false.
     */
    override fun onPause() {
        shown = false
        pm?.pause()
    }

    /**
     * Replaces the listener with a no-op so the manager no longer reaches a closed page, then
     * frees the map.
     */
    override fun onClose() {
        shown = false
        s?.contest?.onUpdate = {}
        pm?.destroy()
        pm = null
    }

    /**
     * Rebuilds the whole column from the current session state. The version read here is recorded
     * in built, so later updates can tell whether the page is stale.
     */
    override fun build(col: LinearLayout) {
        val s = s ?: return
        val cm = s.contest
        val session = cm.session
        if (asTab) tabHeader(col, tr("Compétition")) else header(col, tr("Compétition"))
        a.refreshTabBar()
        onResume()
        built = cm.version

        if (session == null) {
            // Pas de compétition sur ce téléphone : formulaire pour en rejoindre une.
            pm?.destroy()
            pm = null
            joinForm(col)
            return
        }
        // Fix at build time, used for framing, distances and visibility in the rows. live() and
        // paint() read a fresh fix each time they run.
        val here = s.controller.state.fix?.point
        // Seuls les jours débloqués par l'organisation se laissent voir et préparer.
        val released = session.releasedDays
        // Fallback chain for the day: the picked day if it is still released, else the session's
        // current day if released, else the first released day, else 1. Example: with released
        // days [2, 3], nothing picked and session day 1, the page shows day 2.
        val day = pickDay?.takeIf { it in released }
            ?: session.day.takeIf { it in released } ?: released.firstOrNull() ?: 1
        pickDay = day

        // En-tête de session.
        col.add(a.text("« ${session.name} »", 20f, bold = true), 2)
        // Example: a three-day event on its second day with hours 08:00–17:00 reads "Organisée par
        // X · jour 2 sur 3 · parcours ouvert de 08:00 à 17:00". Single-day events drop the day
        // part, and sessions without hours drop the hours part.
        val info = tr("Organisée par %s", session.organizer) +
                (if (session.days > 1) tr(" · jour %s sur %s", session.day, session.days) else "") +
                (session.hours?.let { tr(" · parcours ouvert de %s à %s", it.first, it.second) } ?: "")
        col.add(a.text(info, 14f, Ui.MUTED), 10)

        if (cm.ended) col.add(a.warning(tr("Compétition terminée"),
            tr("Tes validations restent sur ce téléphone")), 8)
        // The abandon banner appears only while the competition is still running. Once it has
        // ended, the ended banner stands alone.
        if (cm.abandoned && !cm.ended) col.add(a.warning(tr("Tu as abandonné"),
            tr("L'organisation est prévenue. Ta position lui est encore envoyée tant que la compétition est sur ce téléphone.")), 8)
        // Only the newest message is shown as a banner. Older ones are listed further down.
        cm.messages.lastOrNull()?.let {
            col.add(a.warning(tr("Message de l'organisation · %s", hm(it.t)), it.text), 8)
        }

        // Ma course, en direct : WP validés, prochain, distance, hors trace,
        // et ce qui est parvenu à l'organisation. Les textes évoluent en place.
        val live2 = a.row(
            a.stat("", tr("validés")),
            a.stat("", "prochain"),
            a.stat("", "distance")
        )
        val offTrack = a.text("", 14f, Ui.RED, true)
        val syncLine = a.text("", 13f, Ui.MUTED)
        // Each stat is a LinearLayout whose first child is the value text. This reaches that text
        // by position, so it depends on the layout a.stat builds.
        fun statText(i: Int): TextView =
            (live2.getChildAt(i) as LinearLayout).getChildAt(0) as TextView
        // Recomputes the live block from the manager and the current fix. Secret targets are left
        // out of both counts, so "3 / 5" means three of five visible targets are shown as valid.
        // The off-track line shows the distance with the margin and is hidden when the rider is on
        // track.
        fun live() {
            val pt = s.controller.state.fix?.point
            val targets = cm.targets().filter { !cm.secret(it) }
            val next = cm.next(pt)
            statText(0).text = "${targets.count { cm.shownValid(it) }} / ${targets.size}"
            statText(1).text = next?.let { "WP ${it.n}" } ?: "—"
            statText(2).text = cm.nextDistance?.let { formatDistance(it) } ?: "—"
            offTrack.text = cm.offTrack?.let {
                tr("Hors trace : %s (marge %s m)", formatDistance(it), cm.offMargin)
            } ?: ""
            offTrack.visibility = if (cm.offTrack != null) View.VISIBLE else View.GONE
            // Counts only pending validations that are also shown as valid. The sync line prefers
            // this count, then the last successful send time, then "not yet sent", and appends the
            // last error if there is one.
            val waiting = cm.session?.waypoints.orEmpty().count {
                it.n in cm.pending && cm.shownValid(it)
            }
            syncLine.text = (when {
                waiting > 0 -> tr("%s validation(s) en attente d'envoi (réseau)", waiting)
                cm.lastOk > 0L -> tr("Envoyé à l'organisation à %s", hm(cm.lastOk))
                else -> tr("Pas encore envoyé à l'organisation")
            }) + (cm.lastError?.let { " · $it" } ?: "")
            syncLine.setTextColor(if (waiting > 0) Ui.ACCENT else Ui.MUTED)
        }
        // Registered with the page's refresh callbacks, so each manager update rewrites these
        // texts in place. The direct call fills them for the first frame.
        onRefresh { live() }
        live()
        col.add(live2, 6)
        col.add(offTrack, 4)
        col.add(syncLine, 12)

        // Sécurité, toujours sous la main. L'urgence vitale reste le 112.
        if (!cm.ended) {
            col.add(a.section(tr("Sécurité")), 0)
            val sec = ArrayList<View>()
            // ACTION_DIAL only opens the dialer with the number filled in; the rider still has to
            // start the call.
            if (session.orgPhone.isNotEmpty()) sec.add(a.listRow(
                tr("Appeler l'organisation"), session.orgPhone
            ) {
                a.startActivity(Intent(
                    Intent.ACTION_DIAL, Uri.parse("tel:${session.orgPhone}")
                ))
            })
            // The subtitle changes while an alert is queued, so the rider sees it has not reached
            // the organiser yet.
            sec.add(a.listRow(
                tr("Prévenir l'organisation"),
                if (cm.alerts.isNotEmpty()) tr("alerte en attente d'envoi (réseau)")
                else tr("besoin d'aide, panne, tout va bien"),
                null, Ui.RED
            ) { askAlert() })
            // Offered only when there is an organiser number for the SMS fallback and the
            // permission is not yet granted. After the permission is granted, the row is gone on
            // the next build.
            if (session.orgPhone.isNotEmpty()
                && a.checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED)
                sec.add(a.listRow(
                    tr("Autoriser l'alerte par SMS"),
                    tr("sans internet, l'alerte part par SMS au PC course")
                ) { a.askPermissions(listOf(Manifest.permission.SEND_SMS)) })
            col.add(a.listGroup(*sec.toTypedArray()), 4)
            col.add(a.text(
                tr("En cas d'urgence vitale, appelle d'abord le 112."),
                13f, Ui.MUTED), 12)
        }

        // Résultats provisoires renvoyés par l'organisation.
        cm.results?.let { results(col, it, session) }

        add@ run {}
        col.add(a.section(tr("Carnet de route")), 0)
        // Names day d from the session start: the start plus d − 1 calendar days, compared by year
        // and day of year with today and tomorrow. Example: if the session starts today, d = 2
        // gives "Demain" and d = 3 gives "Jour 3".
        fun dayLabel(d: Int): String {
            fun same(x: Calendar, y: Calendar) =
                y.get(Calendar.YEAR) == x.get(Calendar.YEAR) &&
                    y.get(Calendar.DAY_OF_YEAR) == x.get(Calendar.DAY_OF_YEAR)
            val at = Calendar.getInstance()
            at.timeInMillis = session.startsAt
            at.add(Calendar.DAY_OF_YEAR, d - 1)
            val today = Calendar.getInstance()
            if (same(at, today)) return "Aujourd'hui"
            val tomorrow = today.clone() as Calendar
            tomorrow.add(Calendar.DAY_OF_YEAR, 1)
            if (same(at, tomorrow)) return tr("Demain")
            return tr("Jour %s", d)
        }
        // Choix du jour seulement si l'organisation en a débloqué plusieurs.
        if (released.size > 1) col.add(a.segmented(
            released.map { it to dayLabel(it) }, day, true
        ) { pickDay = it; a.rebuild() }, 8)
        // Announces only the first upcoming notebook release. The pair gives the day number and
        // its release time.
        session.upcoming.firstOrNull()?.let { (d, at) ->
            col.add(a.text(
                tr("Carnet du jour %s remis le %s. Il arrivera tout seul sur ce téléphone.", d, dayHm(at)),
                13f, Ui.MUTED), 8)
        }
        val tracks = session.tracksOf(day)
        val waypoints = session.waypointsOf(day)
        // Distinct levels of the day, null included when a track or waypoint has none. A level's
        // index in this list names its map layers ct-off-i and ct-on-i, so both layers for one
        // level share that index.
        val levels = (tracks.map { it.level } + waypoints.map { it.level }).distinct()

        // Nos tracés du jour, pris dans la bibliothèque des traces.
        val library = s.traces.all().associateBy { it.id }
        // The retained trace id is stored in settings per session code and day. If that trace is
        // no longer in the library, mine is null.
        var mine: SavedTrace? = s.settings.contestTrace(session.code, day)?.let { library[it] }
        // Le tracé retenu fait toujours partie des tracés du jour.
        mine?.takeIf { it.id !in s.settings.contestVariants(session.code, day) }?.let { t ->
            s.settings.setContestVariants(
                session.code, day, s.settings.contestVariants(session.code, day) + t.id)
        }
        // Variant ids whose trace is missing from the library, or whose trace has fewer than two
        // points, are dropped from the display here but stay in settings.
        val variants = s.settings.contestVariants(session.code, day)
            .mapNotNull { library[it] }.filter { it.points.size > 1 }
        // Ids of the variants unchecked for the map. Each variant row's checkbox updates this set,
        // which is saved per code and day.
        var hidden = s.settings.contestHidden(session.code, day)

        fun color(level: String?): Int = session.level(level)?.color ?: Ui.ACCENT
        // Drops the alpha byte so map styles get a plain RGB hex. Example: 0xFF00ACC1 becomes
        // "#00ACC1".
        fun hex(c: Int): String = String.format("#%06X", c and 0xFFFFFF)
        fun lvName(level: String?): String? = session.level(level)?.name
        // Same modulo cycling as the map layers, so a row's dot matches its line. Example: index 9
        // gives the second color.
        fun varColor(i: Int): Int = Color.parseColor(VARIANT_COLORS[i % VARIANT_COLORS.size])

        pm?.destroy()
        val noTracks = tracks.isEmpty()
        // Initial camera target: the first organiser track point, else the first waypoint, else
        // the current fix, else a fixed fallback point. onReady reframes the view once the map has
        // loaded.
        val center = tracks.flatMap { it.points }.firstOrNull()
            ?: waypoints.firstOrNull()?.point ?: here ?: GeoPoint(46.6, 2.4)
        pm?.destroy()
        val mapHeight = 280
        val pm2 = PhoneMap(a, CameraPosition.Builder()
            .target(LatLng(center.lat, center.lon))
            .zoom(9.0).build(), true)
        pm = pm2
        // Thin lines for segments left out of the plan, declared with the same level color as the
        // thicker in-plan lines below.
        levels.forEachIndexed { i, lvl ->
            pm2.declareLine("ct-off-$i", hex(color(lvl)), 2.5f, true)
        }
        levels.forEachIndexed { i, lvl ->
            pm2.declareLine("ct-on-$i", hex(color(lvl)), 5f)
        }
        // One white line for the retained trace and one layer per variant color. Variants that
        // fall on the same color slot share a layer.
        pm2.declareLine("ct-kept", "#FFFFFF", 9f)
        for (i in VARIANT_COLORS.indices) pm2.declareLine("ct-var-$i", VARIANT_COLORS[i], 4.5f)
        pm2.declarePoints(PhoneMap.PointStyle("ct-wp", null, 7f, "#0D0F11", true))
        pm2.declarePoints(PhoneMap.PointStyle("ct-fin", "#F2F0EB", 8f, "#0D0F11", true))
        // Notre position.
        pm2.declarePoints(PhoneMap.PointStyle("ct-me", "#4DA3FF", 7f, "#FFFFFF"))
        // Cadrage initial : tout ce qui sera dessiné.
        val fitPoints = tracks.flatMap { it.points } +
            variants.filter { it.id !in hidden }.flatMap { it.points } +
            waypoints.filter { cm.visible(it, here) }.map { it.point } +
            session.flagsOf(day).map { it.first }
        // Redraws every layer from the current plan, fix and hidden set. It runs at map ready and
        // after each plan or visibility change. With an empty plan, every track is drawn in the
        // in-plan layers and the off layers are cleared. Once any track is checked, the unchecked
        // tracks move to the thin layers.
        paint = {
            val plan = cm.plan(day)
            levels.forEachIndexed { i, lvl ->
                val ofLevel = tracks.filter { it.level == lvl }
                pm2.lines("ct-on-$i", ofLevel
                    .filter { plan.tracks.isEmpty() || plan.tracks.contains(it.id) }
                    .map { it.points })
                // Segments du niveau laissés hors du plan.
                pm2.lines("ct-off-$i", ofLevel
                    .filter { plan.tracks.isNotEmpty() && !plan.tracks.contains(it.id) }
                    .map { it.points })
            }
            val shownWaypoints = waypoints.filter {
                // Visibility uses the fix at paint time, so hidden waypoints appear once the rider
                // is near. A waypoint is drawn when the day has no tracks, when no waypoint is
                // planned, or when it is planned or required. Validated waypoints are drawn green.
                cm.visible(it, s.controller.state.fix?.point) &&
                    (noTracks || plan.waypoints.isEmpty() || it.n in plan.waypoints || it.required)
            }
            pm2.points("ct-wp",
                shownWaypoints.map { it.point },
                shownWaypoints.map { if (cm.shownValid(it)) hex(Ui.GREEN) else hex(color(it.level)) },
                shownWaypoints.map { it.n.toString() })
            val flags = session.flagsOf(day)
            pm2.points("ct-fin", flags.map { it.first }, null, flags.map { it.second })
            pm2.points("ct-me", listOfNotNull(s.controller.state.fix?.point))
            pm2.line("ct-kept", mine?.takeIf { it.id !in hidden }?.points ?: emptyList())
            for (v in VARIANT_COLORS.indices) {
                // Variants are grouped by index modulo the color count. The points of each group's
                // unhidden variants go into that slot's single line.
                pm2.line("ct-var-$v", variants.withIndex()
                    .filter { (i, t) -> i % VARIANT_COLORS.size == v && t.id !in hidden }
                    .flatMap { it.value.points })
            }
        }
        // Runs once the map is ready. Rotate and tilt gestures are disabled. The view then fits
        // every point with 28dp padding, or centers on a single point at zoom 12, or keeps the
        // initial camera when there is nothing to frame.
        pm2.onReady = {
            pm2.map?.uiSettings?.apply {
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
            }
            if (fitPoints.size > 1) pm2.fit(fitPoints, a.dp(28))
            else fitPoints.firstOrNull()?.let { pm2.moveTo(it, 12.0) }
            paint()
        }
        val mapBox = ContestMapBox(a)
        // Rounded card background, with clipping so the map is cut to the card's corners.
        mapBox.background = rounded(Ui.CARD, a.dp(18))
        mapBox.clipToOutline = true
        mapBox.addView(pm2.view, FrameLayout.LayoutParams(-1, -1))
        col.addView(mapBox, LinearLayout.LayoutParams(-1, a.dp(mapHeight)).apply {
            bottomMargin = a.dp(6)
        })
        col.add(a.text(
            tr("Deux doigts pour déplacer ou zoomer la carte."), 12f, Ui.MUTED), 2)

        // Légende des couleurs de niveau.
        val legend = LinearLayout(a)
        legend.orientation = LinearLayout.HORIZONTAL
        legend.gravity = Gravity.CENTER_VERTICAL
        (levels.mapNotNull { session.level(it) }
            .map { it.color to "${it.name} ${it.points} pts" } +
            listOf(Ui.GREEN to tr("validé"), 0xFFF2F0EB.toInt() to tr("arrivée")))
            .forEach { (c, name) ->
                val d = dot(c)
                (d.layoutParams as LinearLayout.LayoutParams).rightMargin = a.dp(4)
                legend.addView(d)
                val label = a.text(name, 12f, Ui.MUTED)
                label.setPadding(a.dp(4), 0, a.dp(10), 0)
                legend.addView(label)
            }
        // The legend has one entry per level plus "validated" and "finish", so it can be wider
        // than the screen. It scrolls sideways without a scroll bar.
        val legendScroll = HorizontalScrollView(a)
        legendScroll.isHorizontalScrollBarEnabled = false
        legendScroll.addView(legend)
        col.addView(legendScroll, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = a.dp(8) })

        // Résumé du plan de la journée et temps de roulage estimé.
        val distance = a.text("", 15f, bold = true)
        val window = a.text("", 13f, Ui.MUTED)
        val mineText = a.text("", 15f, bold = true)
        val mineWindow = a.text("", 13f, Ui.MUTED)

        // Cache keys for efforts. Organiser tracks are keyed by session and track id. Own traces
        // are keyed by id and point count, so a trace edited to a different number of points gets
        // a new key and a fresh computation.
        fun key(t: ContestManager.Track): String = "${session.id}:${t.id}"
        fun mineKey(): String? = mine?.let { "trace:${it.id}:${it.points.size}" }

        // Starts effort computations for the day's tracks and the retained trace. When results
        // arrive, the page rebuilds if it is still shown, and summarize reads them through
        // effortOf.
        s.computeEfforts(
            tracks.map { key(it) to it.points } +
                listOfNotNull(mine?.let { mineKey()!! to it.points })
        ) { if (shown) a.rebuild() }

        val win = session.window(day)
        // Rewrites the day summary and the time estimate. When something is checked it uses the
        // planned tracks and waypoints, otherwise everything. Required waypoints always count. The
        // estimate uses the retained trace alone when there is one, otherwise each used track.
        fun summarize() {
            val plan = cm.plan(day)
            val use = if (plan.tracks.isEmpty()) tracks
                      else tracks.filter { plan.tracks.contains(it.id) }
            val visible = if (plan.waypoints.isEmpty()) waypoints
                          else waypoints.filter { it.n in plan.waypoints || it.required }
            // Counts per level name. Example: two tracks of level A and one track without a level
            // give "2 segments A, 1 segment".
            val distanceSegments = use.groupBy { lvName(it.level) }
                .map { (lvl, l) -> "${l.size} segment${if (l.size > 1) "s" else ""}" +
                    (lvl?.let { " $it" } ?: "") }
            val distanceWaypoints = if (plan.waypoints.isEmpty()) listOf(tr("tous les waypoints"))
                else visible.groupBy { lvName(it.level) }
                    .map { (lvl, l) -> "${l.size} waypoint${if (l.size > 1) "s" else ""}" +
                        (lvl?.let { " $it" } ?: "") }
            distance.text = if (plan.empty) {
                if (noTracks) tr("Jour %s : %s waypoints au choix", day, waypoints.size)
                else tr("Tout le jour %s : rien n'est coché", day)
            } else tr("Ma journée : ") +
                (distanceSegments + distanceWaypoints).joinToString(", ").ifEmpty { "rien" }
            // With no organiser tracks, the distance is the retained trace's length, and it is
            // omitted when there is no retained trace. Otherwise it is the summed length of the
            // used tracks.
            val meters = if (noTracks) mine?.meters else use.sumOf { it.meters }
            window.text = listOfNotNull(
                meters?.let { formatDistance(it) },
                tr("%s pts en jeu", visible.sumOf { session.pointsOf(it) })
            ).joinToString(" · ") + (
                if (plan.empty) {
                    if (noTracks) tr(" · construis ton tracé : les waypoints qu'il passe seront cochés")
                    else tr(" · coche ce que tu prévois : le hors trace et le prochain waypoint suivront ton choix")
                } else if (plan.sent) tr(" · choix transmis à l'organisation")
                else tr(" · envoi à l'organisation…"))
            // Mon temps : le tracé retenu si l'on en a un, sinon les segments choisis.
            val estimate = mineKey()?.let { listOf(s.effortOf(it)) }
                ?: use.map { s.effortOf(key(it)) }
            // No estimate entries means no retained trace and no used track, so the line invites
            // the rider to build one. A null entry means an effort is still computing.
            if (estimate.isEmpty()) {
                mineText.text = tr("Temps de roulage : construis ton tracé pour l'estimer")
                mineText.setTextColor(Ui.MUTED)
                mineWindow.text = ""
                return
            }
            if (estimate.any { it == null }) {
                mineText.text = tr("Calcul du temps de roulage…")
                mineText.setTextColor(Ui.MUTED)
                mineWindow.text = ""
                return
            }
            // Efforts are added up starting from Effort.NONE. budget() compares the total with the
            // day window and returns the label, the detail text and the tint.
            val total = estimate.filterNotNull().fold(Effort.NONE) { acc, e -> acc.plus(e) }
            val (label, detail, tint) = budget(s, total, win)
            mineText.text = label
            mineText.setTextColor(tint)
            mineWindow.text = detail
        }
        summarize()
        onRefresh { summarize() }
        col.add(distance, 2)
        col.add(window, 6)
        val mineDistance = a.text("", 14f, Ui.TEXT)
        fun showMine() {
            mine?.let { t ->
                val got = cm.passedBy(day, t.points)
                mineDistance.text = tr("Mon tracé « %s » : %s · %s waypoint%s · %s pts",
                    t.name, formatDistance(t.meters), got.size, if (got.size > 1) "s" else "",
                    got.sumOf { session.pointsOf(it) })
            }
        }
        if (mine != null) {
            showMine()
            col.add(mineDistance, 4)
        }
        // Appelé quand un tracé est retenu ; remplacé plus bas par une mise à jour en place.
        var onKept: () -> Unit = { a.rebuild() }
        col.add(mineText, 2)
        col.add(mineWindow, 10)

        // Applies a plan change in place: it records the manager's current version as shown, then
        // redraws the summary, the map and the live stats. Callers set built one past the version
        // before changing the plan. If the manager's update arrives with that version, the
        // listener refreshes instead of rebuilding.
        fun changed() {
            built = cm.version
            summarize()
            paint()
            live()
        }

        // Mes tracés du jour : construire, comparer, retenir, suivre.
        col.add(a.section(tr("Mes tracés du jour")), 0)
        val dayWindow = session.window(day)
        // Effort computations for every variant, keyed like the retained trace. A result triggers
        // a rebuild while the page is shown.
        s.computeEfforts(
            variants.map { "trace:${it.id}:${it.points.size}" to it.points }
        ) { if (shown) a.rebuild() }

        val variantRows = ArrayList<View>()
        // One row per variant, colored by its index. The subtitle lists the points and waypoints
        // passed, the length, and the duration, or "calcul…" until the effort arrives. It adds the
        // track share when offroadMeters is positive: 3,200 m on a 12,800 m trace gives "25 %
        // pistes". A warning is added when budget() tints the estimate red (back after closing) or
        // accent (back just before).
        if (variants.isNotEmpty()) col.add(a.listGroup(*variants.mapIndexed { i, t ->
            val got = cm.passedBy(day, t.points)
            val effort = s.effortOf("trace:${t.id}:${t.points.size}")
            val verdict = effort?.let { budget(s, it, dayWindow).third }
            variantRow(
                t,
                listOfNotNull(
                    tr("%s pts · %s WP", got.sumOf { session.pointsOf(it) }, got.size),
                    formatDistance(t.meters),
                    effort?.let { durationText(s, it) } ?: "calcul…",
                    t.offroadMeters?.takeIf { t.meters > 0.0 && it > 0.0 }
                        ?.let { tr("%s %% pistes", (it * 100.0 / t.meters).toInt()) },
                    when {
                        verdict != null && verdict == Ui.RED -> tr("retour après la fermeture")
                        verdict != null && verdict == Ui.ACCENT -> tr("retour juste avant la fermeture")
                        else -> null
                    }
                ).joinToString(" · "),
                varColor(i),
                shown = t.id !in hidden,
                kept = t.id == mine?.id,
                onShow = { on ->
                    hidden = if (on) hidden - t.id else hidden + t.id
                    s.settings.setContestHidden(session.code, day, hidden)
                    paint()
                },
                onKeep = {
                    built = cm.version + 1
                    cm.retain(day, t)
                    mine = t
                    onKept()
                },
                onMenu = { variantMenu(t, day, session.code) },
                onPlay = {
                    if (mine?.id != t.id) {
                        // Playing a variant that is not yet retained first retains it, as the keep
                        // button does, then starts off-road guidance on it.
                        built = cm.version + 1
                        cm.retain(day, t)
                        mine = t
                        onKept()
                    }
                    follow(t)
                }
            ).also { variantRows.add(it) }
        }.toTypedArray()), 6)
        // The first button is emphasized and says "build on the map" only when the day has no
        // variant yet. The GPX import stores the selected day on the activity before opening the
        // picker.
        col.add(a.row(
            a.button(if (variants.isEmpty()) tr("Construire sur la carte")
                     else tr("Nouveau tracé"), variants.isEmpty()) {
                a.openPage(TraceDrawPage(a, null, null, day))
            },
            a.button(tr("Importer un GPX")) {
                a.gpxForContestDay = day
                a.pickGpx()
            }
        ), 4)
        // Traces déjà enregistrées qui passent par des waypoints du jour.
        val reusable = library.values.filter {
            // Library traces that are not yet variants of the day, have at least two points and
            // pass by at least one of the day's waypoints.
            variants.none { v -> v.id == it.id } &&
                it.points.size > 1 && cm.passedBy(day, it.points).isNotEmpty()
        }
        // Picking a trace adds it as a variant of the day through the manager, then rebuilds so it
        // appears in the list and on the map.
        if (reusable.isNotEmpty()) col.add(a.button(
            tr("Depuis mes traces (%s)", reusable.size)
        ) {
            Dlg(a).setTitle(tr("Ajouter au jour %s", day))
                .setItems(reusable.map { t ->
                    val got = cm.passedBy(day, t.points)
                    tr("%s · %s · %s pts", t.name, formatDistance(t.meters),
                        got.sumOf { session.pointsOf(it) })
                }.toTypedArray()) { _, which ->
                    cm.addVariant(day, reusable[which], s.traces)
                    a.rebuild()
                }
                .setNegativeButton(tr("Annuler"), null).show()
        }, 4)
        // With several variants, the help text explains the row controls. With one or none, it
        // explains how to link waypoints on the map.
        col.add(a.text(
            (if (variants.size > 1)
                tr("Case : afficher sur la carte · ▶ : partir sur ce tracé (guidage tout-terrain) · ◉ : le tracé retenu · toucher un tracé : modifier, renommer, retirer.")
            else
                tr("Touche les waypoints sur la carte pour relier ceux que tu vises. Imagine plusieurs tracés pour les comparer ici.")) +
                tr(" Ton tracé retenu est transmis à l'organisation, pour ta sécurité : elle seule le voit, pour savoir où te chercher."),
            13f, Ui.MUTED), 10)

        paceSection(a, col, s) { a.rebuild() }

        // Segments de l'organisation : cocher ceux qu'on prévoit de rouler.
        if (tracks.size > 1 || tracks.any { it.level != null }) {
            // Shown only when there is a choice to make or a level to read: more than one track,
            // or any track with a level.
            col.add(a.section(tr("Segments")), 0)
            // Each toggle starts from the plan's tracks. A toggle moves built ahead, changes the
            // plan through the manager and redraws in place without a rebuild.
            val rows = tracks.map { t ->
                val plan = cm.plan(day)
                val effort = s.effortOf(key(t))
                val row = a.toggleRow(t.name, listOfNotNull(
                    lvName(t.level),
                    formatDistance(t.meters),
                    effort?.let { tr("D+ %s m · pente max %s %% · %s",
                        it.climb.toInt(), (it.maxSlope * 100.0).toInt(), durationText(s, it)) }
                ).joinToString(" · "), plan.tracks.contains(t.id)) { on ->
                    built = cm.version + 1
                    cm.toggleTrack(day, t.id, on)
                    changed()
                }
                row.addView(dot(color(t.level)), 0)
                row
            }
            col.add(a.listGroup(*rows.toTypedArray()), 10)
        }

        // Waypoints : une case cochée est un waypoint visé. Les cases sont
        // gardées pour les remettre à jour quand un tracé est retenu.
        val checks = LinkedHashMap<Int, CheckBox>()
        // Set while onKept sets the checkboxes from the plan, so those programmatic changes do not
        // call toggleWaypoint back.
        var syncing = false
        if (waypoints.isNotEmpty()) {
            col.add(a.section(tr("Waypoints")), 0)
            // Subtitle parts: level, points, required flag, validation time with a pending-send
            // note, distance from the fix when not yet validated and visible, "passé" for skipped
            // unvalidated waypoints, and the reveal distance for hidden waypoints. A hidden
            // waypoint's name is replaced by "Waypoint caché".
            val rows = waypoints.map { w ->
                val validation = cm.validated[w.n]?.takeIf { cm.shownValid(w) }
                val visible = cm.visible(w, here)
                val sub = listOfNotNull(
                    lvName(w.level),
                    "${session.pointsOf(w)} pts",
                    if (w.required) tr("contrôle obligatoire") else null,
                    validation?.let { v ->
                        tr("validé à %s", hm(v.t)) +
                            (if (w.n in cm.pending) tr(" (envoi en attente)") else "")
                    },
                    if (validation == null && visible && here != null)
                        tr("à %s", formatDistance(Geo.distance(here, w.point))) else null,
                    if (validation == null && w.n in cm.skips()) tr("passé") else null,
                    if (!visible) tr("position révélée à %s m", session.reveal) else null
                ).joinToString(" · ")
                val title = "${w.n} · " +
                    (if (visible) w.name.ifEmpty { tr("Waypoint") } else tr("Waypoint caché")) +
                    (if (validation != null) "  ✓" else "")
                // Required waypoints get a plain row without a checkbox. Other waypoints get a
                // toggle whose checkbox is taken as the row's last child and kept in checks under
                // the waypoint number.
                val row = if (w.required) {
                    a.listRow(title, sub, lvName(w.level)?.let { "obligatoire $it" } ?: "obligatoire")
                } else {
                    a.toggleRow(title, sub, w.n in cm.plan(day).waypoints) { on ->
                        if (!syncing) {
                            built = cm.version + 1
                            cm.toggleWaypoint(day, w.n, on)
                            changed()
                        }
                    }.also { r ->
                        (r.getChildAt(r.childCount - 1) as? CheckBox)?.let { checks[w.n] = it }
                    }
                }
                row.addView(dot(if (validation != null) Ui.GREEN else color(w.level)), 0)
                row
            }
            col.add(a.listGroup(*rows.toTypedArray()), 4)
            // The free-order setting is not keyed by session or day, so it applies to every
            // competition on the phone. Changing it rebuilds the page.
            col.add(a.listGroup(a.toggleRow(tr("Ordre libre"),
                tr("Viser le waypoint le plus proche plutôt que l'ordre de l'organisation"),
                s.settings.contestFreeOrder) {
                s.settings.contestFreeOrder = it
                a.rebuild()
            }), 4)
            col.add(a.text(
                tr("En roulant, touche la ligne « WP » du cockpit pour passer le waypoint visé ou en viser un autre."),
                13f, Ui.MUTED), 4)
        }

        // The reset button appears only when something is checked. Otherwise a spacer keeps the
        // gap.
        if (!cm.plan(day).empty)
            col.add(a.button(tr("Tout décocher")) {
                cm.clearPlan(day)
                a.rebuild()
            }, 10)
        else col.add(a.space(6), 0)

        // Guidage : suivre un de nos tracés en tout-terrain, ou celui de
        // l'organisation.
        col.add(a.section(tr("Guidage")), 0)
        // Organiser tracks offered for guidance: the planned ones, or all of them when none is
        // planned.
        val followable = if (cm.plan(day).tracks.isEmpty()) tracks
                         else tracks.filter { cm.plan(day).tracks.contains(it.id) }
        val current = mine
        // With a retained trace, its follow button comes first and any followable organiser tracks
        // are listed below it. Without one, the layout depends on whether there are zero, one or
        // several followable tracks.
        if (current != null) {
            val followMine = a.button(tr("Suivre mon tracé « %s »", current.name), true) {
                mine?.let { follow(it) }
            }
            // From here on, keeping a variant updates this button, the trace summary, the variant
            // rows and the waypoint checkboxes in place. If no trace was retained at build time,
            // onKept stays a full rebuild.
            col.add(followMine, 6)
            // Un tracé retenu met la page à jour en place, sans la reconstruire.
            onKept = {
                val kept = mine
                followMine.text = tr("Suivre mon tracé « %s »", kept?.name)
                showMine()
                variantRows.forEachIndexed { i, row ->
                    val isKept = variants[i].id == kept?.id
                    // The "keep" and "title" tags set in variantRow locate each row's radio button
                    // and title. variantRows follows the order of variants, so index i matches.
                    row.findViewWithTag<RadioButton>("keep")?.isChecked = isKept
                    row.findViewWithTag<TextView>("title")?.let { title ->
                        title.text = variants[i].name + (if (isKept) tr("  · retenu") else "")
                        title.setTextColor(if (isKept) Ui.ACCENT else Ui.TEXT)
                        title.setTypeface(title.typeface, if (isKept) Typeface.BOLD else Typeface.NORMAL)
                    }
                }
                syncing = true
                for ((n, box) in checks) box.isChecked = n in cm.plan(day).waypoints
                syncing = false
                changed()
            }
            if (followable.isNotEmpty()) col.add(a.listGroup(*followable.map { t ->
                val row = a.listRow(tr("Suivre la trace « %s » de l'organisation", t.name),
                    listOfNotNull(lvName(t.level), formatDistance(t.meters)).joinToString(" · ")) {
                    // asTrace turns an organiser track into a followable trace. When it returns
                    // null, the tap does nothing. Otherwise guidance starts and tab 0 is shown.
                    cm.asTrace(t)?.let { trace ->
                        s.followTrace(trace)
                        say(a, tr("Guidage sur « %s »", trace.name))
                        a.showTab(0)
                    }
                }
                row.addView(dot(color(t.level)), 0)
                row
            }.toTypedArray()), 6)
        } else if (followable.isEmpty()) {
            col.add(a.text(
                tr("Pas de trace de l'organisation : construis ou importe ton tracé ci-dessus pour être guidé."),
                13f, Ui.MUTED), 6)
            col.add(a.button(tr("Construire mon tracé"), true) {
                a.openPage(TraceDrawPage(a, null, null, day))
            }, 6)
        } else if (followable.size == 1) {
            col.add(a.button(tr("Suivre la trace"), true) {
                cm.asTrace(followable.first())?.let { t ->
                    s.followTrace(t)
                    say(a, tr("Guidage sur « %s »", t.name))
                    a.showTab(0)
                }
            }, 6)
        } else {
            col.add(a.listGroup(*followable.map { t ->
                val row = a.listRow(tr("Suivre « %s »", t.name),
                    listOfNotNull(lvName(t.level), formatDistance(t.meters)).joinToString(" · ")) {
                    cm.asTrace(t)?.let { trace ->
                        s.followTrace(trace)
                        say(a, tr("Guidage sur « %s »", trace.name))
                        a.showTab(0)
                    }
                }
                row.addView(dot(color(t.level)), 0)
                row
            }.toTypedArray()), 6)
        }
        // En démonstration, la moto simulée roule la trace suivie.
        if (session.name.startsWith("Démo · "))
            // Offered only for sessions whose name starts with "Démo · ".
            col.add(a.listGroup(a.toggleRow(tr("Rouler en simulation"),
                tr("Démonstration : ta moto simulée roule sur la trace que tu suis"),
                s.settings.simulate) { s.simulate = it }), 6)
        col.add(a.button(tr("Cartes hors ligne du jour %s", day)) {
            // Le tracé retenu, sinon les traces de l'organisation ; à défaut,
            // un cadre autour des waypoints et des drapeaux.
            val route = mine?.points?.takeIf { it.size > 1 } ?: tracks.flatMap { it.points }
            // Progress may be reported from another thread, so each message is posted to the UI
            // thread. A null message shows a generic one.
            fun progress(msg: String?) {
                a.runOnUiThread { say(a, msg ?: tr("Cartes en téléchargement")) }
            }
            val marks = waypoints.map { it.point } + session.flagsOf(day).map { it.first }
            // A corridor along the route is preferred when the route has at least two points.
            // Otherwise the download covers a box around the waypoints and finish flags, widened
            // by 0.03 degrees on every side. With fewer than two marks, nothing is downloaded.
            if (route.size > 1) {
                s.offline.downloadCorridor(tr("%s · jour %s", session.name, day), route) { progress(it) }
            } else if (marks.size > 1) {
                val box = LatLngBounds.Builder()
                    .includes(marks.map { LatLng(it.lat, it.lon) }).build()
                s.offline.downloadBounds(tr("%s · jour %s", session.name, day),
                    LatLngBounds.from(box.latitudeNorth + 0.03, box.longitudeEast + 0.03,
                        box.latitudeSouth - 0.03, box.longitudeWest - 0.03),
                    "trace") { progress(it) }
            }
        }, 10)

        // Messages reçus au fil de l'épreuve (le dernier est déjà en bandeau).
        if (cm.messages.size > 1) {
            col.add(a.section(tr("Messages de l'organisation")), 0)
            // Newest first, at most ten. The list is shown only when there is more than one
            // message, since the newest already sits in the banner.
            col.add(a.listGroup(*cm.messages.reversed().take(10).map {
                a.listRow(it.text, hm(it.t) + if (it.mine) tr(" · pour toi") else "")
            }.toTypedArray()), 10)
        }

        col.add(a.section(tr("Annonces vocales")), 0)
        // Approach distances are shown largest first through ContestManager.spoken. The off-track
        // limit row is omitted when the day has no organiser tracks.
        val alerts = listOfNotNull(
            a.listRow(tr("Approche du prochain waypoint"),
                s.settings.contestAlerts.sortedDescending()
                    .joinToString(" · ") { ContestManager.spoken(it) }
                    .ifEmpty { tr("Aucune") }) { askAlerts() },
            if (noTracks) null else {
                val limit = s.settings.contestNearLimit
                a.listRow(tr("Approche de la limite hors trace"),
                    if (limit == 0) tr("Jamais") else tr("À %s %% de la marge", limit)) {
                    // Choices are percentages of the level's margin, and 0 means never. A stored
                    // value outside this list preselects the first entry.
                    val options = listOf(0, 50, 70, 80, 90)
                    Dlg(a).setTitle(tr("Prévenir avant d'être hors trace"))
                        .setSingleChoiceItems(options.map {
                            if (it == 0) tr("Jamais") else tr("À %s %% de la marge du niveau", it)
                        }.toTypedArray(),
                            options.indexOf(s.settings.contestNearLimit).coerceAtLeast(0)) { di, which ->
                            di.dismiss()
                            s.settings.contestNearLimit = options[which]
                            a.rebuild()
                        }.show()
                }
            },
            a.toggleRow(tr("Annoncer « Waypoint validé »"), null,
                s.settings.contestSayValidated) { s.settings.contestSayValidated = it }
        )
        col.add(a.listGroup(*alerts.toTypedArray()), 4)
        col.add(a.text(
            tr("Le rayon de validation est fixé par l'organisation, le même pour tous. Tout waypoint reçu se valide en passant, coché ou non. Les annonces passent dans l'intercom."),
            13f, Ui.MUTED), 14)

        // Exit actions depend on state. Before the end, once started and not abandoned, the page
        // offers an abandon button. Not ended but abandoned, it offers a removal button. Ended or
        // not yet started, it offers a removal or quit button.
        val started = System.currentTimeMillis() >= session.startsAt
        if (!cm.ended && started && !cm.abandoned)
            // Abandoning sends an "abandon" alert with the current fix, or null without one, then
            // rebuilds into the abandoned state.
            col.add(a.button("J'abandonne") {
                Dlg(a)
                    .setTitle(tr("Abandonner « %s » ?", session.name))
                    .setMessage(tr("L'organisation est prévenue tout de suite et ne t'attend plus à l'arrivée. Tu sors du classement ; ta fiche reste chez l'organisation jusqu'à 7 jours après la fin."))
                    .setPositiveButton("J'abandonne") { _, _ ->
                        cm.alert("abandon", s.controller.state.fix?.point)
                        a.rebuild()
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            }, 10)
        else if (!cm.ended && cm.abandoned)
            col.add(a.button(tr("Retirer la compétition de ce téléphone")) {
                Dlg(a)
                    .setTitle(tr("Retirer « %s » ?", session.name))
                    .setMessage(tr("Ce téléphone cesse d'envoyer ta position. L'organisation garde ta fiche et ton abandon."))
                    .setPositiveButton(tr("Retirer")) { _, _ ->
                        cm.forget()
                        a.rebuild()
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            }, 10)
        if (cm.ended || !started) col.add(a.button(
            if (cm.ended) tr("Retirer la compétition de ce téléphone")
            else tr("Quitter la compétition")) {
            // Before the start, leaving goes through cm.leave and its callback: an error is shown,
            // and success returns to tab 0 or rebuilds. After the end, forget() is called directly
            // and the page rebuilds.
            val warning = if (cm.ended)
                tr("La compétition et tes validations sont retirées de ce téléphone. L'organisation garde ta fiche 7 jours après la fin.")
            else
                tr("Ta fiche (téléphone, contact d'urgence, groupe sanguin) et tes validations sont effacées tout de suite chez l'organisation.")
            Dlg(a)
                .setTitle(if (cm.ended) tr("Retirer « %s » ?", session.name)
                          else tr("Quitter « %s » ?", session.name))
                .setMessage(warning)
                .setPositiveButton(if (cm.ended) tr("Retirer") else tr("Quitter")) { _, _ ->
                    if (cm.ended) {
                        cm.forget()
                        a.rebuild()
                    } else cm.leave { e ->
                        if (e != null) say(a, tr("Impossible : %s", e))
                        else if (asTab) a.showTab(0) else a.rebuild()
                    }
                }
                .setNegativeButton(tr("Annuler"), null).show()
        }, 10)

        // Asks the manager for fresh data at each build while the competition has not ended.
        if (!cm.ended) cm.refresh()
    }

    /**
     * Alerts take two steps: choose a kind, then confirm. kinds and labels are matched by index,
     * so both lists must keep the same order. The confirmation mentions the SMS fallback only when
     * the session has an organiser phone. Sending attaches the current fix if there is one and
     * rebuilds, so the pending-alert subtitle appears.
     */
    private fun askAlert() {
        val cm = s?.contest ?: return
        val kinds = listOf("help", "breakdown", "ok")
        val labels = arrayOf(
            tr("Besoin d'aide (blessé, bloqué)"),
            tr("En panne, je vais bien"),
            tr("Tout va bien (annule une alerte)")
        )
        Dlg(a).setTitle(tr("Prévenir l'organisation"))
            .setItems(labels) { _, which ->
                val hasPhone = cm.session?.orgPhone?.isNotEmpty() == true
                Dlg(a).setTitle(labels[which])
                    .setMessage(tr("Ta position est envoyée avec l'alerte") +
                        if (hasPhone) tr(", par SMS au PC course s'il n'y a pas d'internet.") else ".")
                    .setPositiveButton(tr("Envoyer")) { _, _ ->
                        cm.alert(kinds[which], s?.controller?.state?.fix?.point)
                        say(a, tr("Alerte envoyée"))
                        a.rebuild()
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }

    /**
     * Renders the result object sent by the organiser. A non-empty "out" means unranked, with its
     * reason. Otherwise a missing or null rank shows "—". In French, rank 1 reads "1er" and other
     * ranks add "e": rank 3 of 20 gives "3e sur 20". Other languages use I18n.ordinal. Each
     * optional row appears only when its data is non-empty.
     */
    private fun results(col: LinearLayout, r: JSONObject, session: ContestManager.Session) {
        col.add(a.section(tr("Mes résultats")), 0)
        val out = r.optString("out").ifEmpty { null }
        val rank = if (r.has("rank") && !r.isNull("rank")) r.optInt("rank") else null
        val head = when {
            out != null -> tr("Hors classement : %s", out)
            rank != null -> (if (I18n.lang == "fr") "$rank" + (if (rank == 1) "er" else "e")
                             else I18n.ordinal(rank)) + tr(" sur %s", r.optInt("of"))
            else -> "—"
        }
        val total = r.optInt("total")
        // When "places" is true, the total is a place-based score where lower wins. Otherwise it
        // shows points with counted waypoints: 1 gives "1 waypoint compté", 4 gives "4 waypoints
        // comptés".
        val rows = mutableListOf<View>(a.listRow(head,
            if (r.optBoolean("places")) tr("classement aux places : %s (le plus petit gagne)", total)
            else tr("%s points · %s waypoint%s compté%s", total, r.optInt("count"),
                if (r.optInt("count") > 1) "s" else "", if (r.optInt("count") <= 1) "" else "s")))
        val days = r.optJSONArray("days")
        // The per-day breakdown appears only for results with more than one day. Each day shows
        // its place when present, else its points, e.g. "J1 12e · J2 340 pts".
        if (days != null && days.length() > 1) {
            rows.add(a.listRow(tr("Par jour"),
                (0 until days.length()).map { days.getJSONObject(it) }.joinToString(" · ") { d ->
                    "J${d.optInt("day")} " +
                        (if (d.has("place")) "${d.optInt("place")}e" else "${d.optInt("total")} pts")
                }))
        }
        val malus = r.optInt("malus")
        val pens = r.optJSONArray("pens")
        // Shown when there is a malus or any penalty entry. Each entry shows its name and either
        // "(hors classement)" or its deduction. A malus with no entries leaves the subtitle empty.
        if (malus > 0 || (pens?.length() ?: 0) > 0) {
            rows.add(a.listRow(tr("Pénalités : −%s pts", malus),
                (0 until (pens?.length() ?: 0)).map { pens!!.getJSONObject(it) }.joinToString(" · ") { p ->
                    p.optString("name") +
                        (if (p.optBoolean("out")) tr(" (hors classement)") else " −${p.optInt("pts")}")
                }.ifEmpty { null }, null, Ui.RED))
        }
        r.optJSONArray("missed")?.takeIf { it.length() > 0 }?.let { missed ->
            rows.add(a.listRow(tr("Contrôles de passage manqués"),
                (0 until missed.length()).joinToString(", ") { "WP ${missed.getInt(it)}" }))
        }
        val bonus = r.optJSONArray("bonus")
        if (bonus != null && bonus.length() > 0) {
            // Positive amounts get an explicit plus sign, and negative ones carry their own minus.
            // Example: 5 gives "+5 …" and −3 gives "-3 …".
            rows.add(a.listRow(tr("Bonus et malus"),
                (0 until bonus.length()).map { bonus.getJSONObject(it) }.joinToString(" · ") { b ->
                    (if (b.optInt("pts") > 0) "+" else "") + b.optInt("pts") + " " + b.optString("why")
                }))
        }
        // Falls are summed over every key of the object and listed only when the total is
        // positive. They are marked as outside the ranking.
        r.optJSONObject("falls")?.let { falls ->
            falls.keys().asSequence().sumOf { falls.optInt(it) }.takeIf { it > 0 }?.let { n ->
                rows.add(a.listRow(tr("Chutes : %s", n),
                    tr("détectées par le téléphone, pour le plaisir : hors classement")))
            }
        }
        // Only validations whose state is not "ok" are listed: refused, void, or any other state
        // shown as awaiting review, with the reason as the subtitle.
        val valid = r.optJSONArray("valid")
        (0 until (valid?.length() ?: 0)).map { valid!!.getJSONObject(it) }
            .filter { it.optString("state") != "ok" }
            .forEach { v ->
                val state = v.optString("state")
                rows.add(a.listRow(tr("WP %s : ", v.optInt("n")) + when (state) {
                    "refused" -> tr("refusé par l'organisation")
                    "void" -> tr("annulé par l'organisation")
                    else -> tr("à vérifier par l'organisation")
                }, v.optString("why").ifEmpty { null }, null, Ui.ACCENT))
            }
        col.add(a.listGroup(*rows.toTypedArray()), 4)
        col.add(a.text(
            tr("Provisoire tant que l'organisation n'a pas clôturé la journée."), 13f, Ui.MUTED), 12)
    }

    /**
     * Small 12dp colored marker with a muted border. Rows insert it at index 0, and the legend
     * replaces its right margin with a smaller one.
     */
    private fun dot(color: Int): View {
        val view = View(a)
        view.background = rounded(color, a.dp(6), a.dp(1), Ui.MUTED)
        view.layoutParams = LinearLayout.LayoutParams(a.dp(12), a.dp(12)).apply {
            rightMargin = a.dp(12)
        }
        return view
    }

    /**
     * Switches the controller to the off-road profile, then follows the trace, announces it and
     * shows tab 0.
     */
    private fun follow(t: SavedTrace) {
        val s = s ?: return
        s.controller.setProfile(Profile.OFFROAD)
        s.followTrace(t)
        say(a, tr("Guidage tout-terrain sur « %s »", t.name))
        a.showTab(0)
    }

    /**
     * Builds one variant row: a visibility checkbox, a color dot, a clickable text block that
     * opens the menu, a play button and a keep radio button. The title and radio button are tagged
     * "title" and "keep" so onKept in build() can update them in place.
     */
    private fun variantRow(
        t: SavedTrace, sub: String, color: Int, shown: Boolean, kept: Boolean,
        onShow: (Boolean) -> Unit, onKeep: () -> Unit, onMenu: () -> Unit, onPlay: () -> Unit
    ): View {
        val row = LinearLayout(a)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10))
        val box = CheckBox(a)
        box.isChecked = shown
        box.buttonTintList = ColorStateList.valueOf(Ui.ACCENT)
        box.contentDescription = tr("Afficher « %s » sur la carte", t.name)
        // isChecked is set before the listener is attached, so building the row does not fire
        // onShow.
        box.setOnCheckedChangeListener { _, on -> onShow(on) }
        row.addView(box)
        row.addView(dot(color))
        val texts = LinearLayout(a)
        texts.orientation = LinearLayout.VERTICAL
        texts.isClickable = true
        texts.setOnClickListener { onMenu() }
        val title = a.text(t.name + (if (kept) tr("  · retenu") else ""), 15f,
            if (kept) Ui.ACCENT else Ui.TEXT, kept)
        title.tag = "title"
        texts.addView(title)
        texts.addView(a.text(sub, 13f, Ui.MUTED))
        row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        val play = ImageView(a)
        play.setImageResource(R.drawable.ic_play)
        play.setColorFilter(Ui.ACCENT)
        play.scaleType = ImageView.ScaleType.CENTER
        play.contentDescription = tr("Suivre « %s » en tout-terrain", t.name)
        play.setOnClickListener { onPlay() }
        row.addView(play, LinearLayout.LayoutParams(a.dp(48), a.dp(48)))
        val keep = RadioButton(a)
        keep.isChecked = kept
        keep.buttonTintList = ColorStateList.valueOf(Ui.ACCENT)
        keep.contentDescription = tr("Retenir « %s »", t.name)
        keep.tag = "keep"
        // A click listener fires only on user taps, so onKept setting isChecked from code does not
        // retain the trace again.
        keep.setOnClickListener { onKeep() }
        row.addView(keep)
        return row
    }

    /**
     * Menu for a variant: edit it on the map, rename it, or remove it from the day.
     */
    private fun variantMenu(t: SavedTrace, d: Int, code: String) {
        val s = s ?: return
        Dlg(a).setTitle(t.name)
            .setItems(arrayOf(tr("Modifier sur la carte"), tr("Renommer"),
                tr("Retirer de la journée"))) { _, which ->
                when (which) {
                    0 -> a.openPage(TraceDrawPage(a, null, t, d))
                    1 -> {
                        val field = a.edit(tr("Nom"), t.name)
                        Dlg(a).setTitle(tr("Renommer"))
                            .setView(a.padded(field))
                            .setPositiveButton("OK") { _, _ ->
                                field.text.toString().trim().ifEmpty { null }?.let {
                                    // Blank names are ignored. Other names are trimmed and capped
                                    // at 80 characters before the trace is saved.
                                    s.traces.save(t.copy(name = it.take(80)))
                                }
                                a.rebuild()
                            }
                            .setNegativeButton(tr("Annuler"), null).show()
                    }
                    else -> {
                        // Only the day's link to the trace is removed. If it was the retained
                        // trace, the retained id is cleared and the planned waypoints are emptied,
                        // with built moved ahead of that change.
                        s.settings.setContestVariants(code, d, s.settings.contestVariants(code, d) - t.id)
                        // Le tracé retenu retiré : plus de tracé retenu ni de waypoints visés.
                        if (s.settings.contestTrace(code, d) == t.id) {
                            s.settings.setContestTrace(code, d, null)
                            built = s.contest.version + 1
                            s.contest.setWaypoints(d, emptySet())
                        }
                        say(a, tr("Retiré de la journée : la trace reste dans Trajets › Traces"))
                        a.rebuild()
                    }
                }
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }

    // Rejoindre : code + fiche (le consentement est obligatoire et explicite).
    private fun joinForm(col: LinearLayout) {
        // The code is normalized and looked up first. The sheet form stays hidden until a running
        // competition is found, and the register button validates the sheet before calling join.
        val s = s ?: return
        col.add(a.text(
            tr("Rejoins une compétition avec le code donné par l'organisation. Ton téléphone valide les waypoints, même sans réseau."),
            15f, Ui.MUTED), 10)
        val code = a.edit(tr("Code à 6 caractères"), "", true)
        col.add(code, 6)
        val status = a.text("", 15f)
        val form = LinearLayout(a)
        form.orientation = LinearLayout.VERTICAL
        form.visibility = View.GONE
        val search = a.button(tr("Chercher")) {
            // Normalization trims, uppercases, turns the letter O into the digit zero and removes
            // spaces. Example: " ab o12 " becomes "AB012". The field is rewritten with the result,
            // and join later reads it from there.
            val c = code.text.toString().trim().uppercase().replace('O', '0').replace(" ", "")
            code.setText(c)
            status.text = tr("Recherche…")
            form.visibility = View.GONE
            // peek returns either the info object or an error. An unknown code shows the error and
            // an ended competition shows its name. Otherwise the page shows the distance (when
            // positive), the waypoint count and the validation radius, and reveals the form.
            s.contest.peek(c) { info, err ->
                if (info == null) {
                    status.text = tr("Introuvable : %s", err)
                    return@peek
                }
                if (info.optBoolean("ended")) {
                    status.text = tr("« %s » est terminée.", info.optString("name"))
                    return@peek
                }
                val head = tr("« %s », organisée par %s\n", info.optString("name"),
                    info.optString("organizer"))
                status.text = head + listOfNotNull(
                    info.optDouble("meters").takeIf { it > 0.0 }?.let { formatDistance(it) },
                    "${info.optInt("waypoints")} waypoints",
                    tr("validation à %s m", info.optInt("radius"))
                ).joinToString(" · ")
                form.visibility = View.VISIBLE
            }
        }
        col.add(search, 6)
        code.imeOptions = EditorInfo.IME_ACTION_SEARCH
        code.setSingleLine()
        // Starts the search on the keyboard's search action or on any key-down event, and always
        // reports the event as handled.
        code.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_SEARCH || event != null && event.action == KeyEvent.ACTION_DOWN)
                search.performClick()
            true
        }
        col.add(status, 10)
        col.add(form, 0)
        form.addView(a.section(tr("Ta fiche")))
        val name = a.edit(tr("Nom et prénom"), s.settings.riderName)
        val number = a.edit(tr("Numéro de course (facultatif)"))
        val phone = a.edit(tr("Ton téléphone"))
        phone.inputType = InputType.TYPE_CLASS_PHONE
        val emergency = a.edit(tr("Contact d'urgence : nom et téléphone"))
        for (field in listOf(name, number, phone, emergency)) form.add(field, 6)
        form.add(a.text(tr("Groupe sanguin"), 14f, Ui.MUTED), 2)
        val blood = Spinner(a)
        // Position 0 is the "Choisir…" placeholder, so the blood groups are offset by one.
        // Registration rejects position 0, and the payload reads BLOOD[pos − 1].
        blood.adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item,
            listOf(tr("Choisir…")) + ContestManager.BLOOD)
        form.add(blood, 8)
        var consent = false
        form.add(a.check(
            tr("J'accepte de transmettre mon groupe sanguin et mon contact d'urgence à l'organisation de cette compétition, pour ma sécurité. Ils sont effacés 7 jours après la fin, ou dès que je quitte la compétition."),
            false) { consent = it }, 10)
        val error = a.text("", 14f, Ui.RED)
        // Checks run in order and only the first failure is shown: a non-blank name, at least six
        // digits in the phone and emergency fields ("06 12" has four and fails), a blood group,
        // then consent.
        form.add(a.button("S'inscrire", true) {
            val pos = blood.selectedItemPosition
            error.text = when {
                name.text.isBlank() -> tr("Indique ton nom.")
                phone.text.count { it.isDigit() } < 6 -> tr("Indique ton téléphone.")
                emergency.text.count { it.isDigit() } < 6 ->
                    tr("Indique un contact d'urgence avec son téléphone.")
                pos == 0 -> tr("Choisis ton groupe sanguin.")
                !consent -> tr("Coche la case de consentement.")
                else -> ""
            }
            if (error.text.isNotEmpty()) return@button
            error.text = tr("Inscription…")
            error.setTextColor(Ui.MUTED)
            val rider = JSONObject()
                .put("name", name.text.toString().trim())
                .put("number", number.text.toString().trim())
                .put("phone", phone.text.toString())
                .put("emergency", emergency.text.toString().trim())
                .put("blood", ContestManager.BLOOD[pos - 1])
                .put("consent", true)
            // join reads the code field's current text, trimmed. On error the message turns red.
            // On success the rebuild shows the session page.
            s.contest.join(code.text.toString().trim(), rider) { err ->
                if (err != null) {
                    error.setTextColor(Ui.RED)
                    error.text = tr("Impossible : %s", err)
                } else a.rebuild()
            }
        }, 4)
        form.add(error, 10)
        col.add(a.section(tr("Organiser")), 0)
        col.add(a.button(tr("Organiser une compétition")) {
            // Any failure to start the browser activity is swallowed by runCatching.
            runCatching {
                a.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(s.settings.serverUrl + "/org")))
            }
        }, 4)
        col.add(a.text(
            tr("Sur ordinateur : trace, waypoints, règles, puis tableau de contrôle en direct. Gratuit pendant l'alpha-test. Cette fonction deviendra payante."),
            13f, Ui.MUTED), 10)
    }

    /**
     * Parses approach distances from the field. Example: "1000, 300;15 abc" splits on commas,
     * spaces and semicolons and keeps the integers 1000, 300 and 15. It then drops 15 for being
     * outside 20–20000 and stores at most five values. An empty field stores none.
     */
    private fun askAlerts() {
        val s = s ?: return
        val field = a.edit(tr("ex. 1000, 300"),
            s.settings.contestAlerts.sortedDescending().joinToString(", "))
        Dlg(a).setTitle(tr("Annonces d'approche (mètres)"))
            .setMessage(tr("Distances avant le prochain waypoint où une voix te prévient, séparées par des virgules. Vide : aucune annonce."))
            .setView(a.padded(field))
            .setPositiveButton(tr("Enregistrer")) { _, _ ->
                s.settings.contestAlerts = field.text.toString().split(",", " ", ";")
                    .mapNotNull { it.trim().toIntOrNull() }
                    .filter { it in 20..20000 }
                    .take(5)
                a.rebuild()
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }

    /**
     * Formats a timestamp as hours and minutes in the app's locale.
     */
    private fun hm(t: Long) = SimpleDateFormat("HH:mm", I18n.locale).format(Date(t))
    /**
     * The pattern itself goes through tr, so each language can set its own order of day, month and
     * time.
     */
    private fun dayHm(t: Long) =
        SimpleDateFormat(tr("EEE d MMM 'à' HH:mm"), I18n.locale).format(Date(t))
}
