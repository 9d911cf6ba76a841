/*
 * Builds a full-screen paged cockpit of large touch targets on top of a RideService and swaps one
 * page at a time into a shared body frame. configure() computes the ordered page list, and show()
 * tears down the current page and builds the next one. Each page builder registers updaters, which
 * refresh() replays to repaint live values, and disposers, which dispose() runs when the page is
 * left or the cockpit is hidden. Hazard reports are held for UNDO_MS on the main-thread handler
 * before they are committed, and that timer runs independently of which page is on screen.
 */
package dev.ellenor.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.ellenor.app.Carnet
import dev.ellenor.app.FuelGauge
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.HazardType
import dev.ellenor.app.I18n
import dev.ellenor.app.Level
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Member
import dev.ellenor.app.NowPlaying
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.Place
import dev.ellenor.app.PoiKind
import dev.ellenor.app.Profile
import dev.ellenor.app.R
import dev.ellenor.app.RideEvent
import dev.ellenor.app.RideService
import dev.ellenor.app.RoutePoi
import dev.ellenor.app.Target
import dev.ellenor.app.formatDistance
import dev.ellenor.app.link.Journal
import dev.ellenor.app.module.CockpitModules
import dev.ellenor.app.tr
import dev.ellenor.protocol.JoystickCommand
import java.util.Date
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Cockpit plein écran : pages défilables de grands boutons (guidage,
 * signalement, étapes, commandes, musique, tableau de bord, groupe, modules).
 * Le bouton de sortie est masqué quand le cockpit est ouvert téléphone verrouillé.
 */
class Cockpit(private val a: MainActivity, private val onExit: () -> Unit) {

    /**
     * Tuning constants shared by the page builders and by the measuring and font-capping code
     * below.
     */
    companion object {
        /**
         * Highest system font scale honoured: above it, capFontScale shrinks every TextView back
         * down to this scale.
         */
        const val MAX_FONT_SCALE = 1.15f
        /**
         * Minimum body height in dp for grid pages; the body's onMeasure enforces it.
         */
        const val MIN_BODY_DP = 280
        /**
         * Default background colour for tiles, split buttons and dashboard cells.
         */
        const val TILE = -14736600
        /**
         * Delay in milliseconds between a report tap and its commit, during which Annuler can
         * still drop it.
         */
        const val UNDO_MS = 4000L
    }

    /**
     * Screen currently displayed, or null before the first show(); show() and navShown compare it
     * against Screen values with equals.
     */
    private var current: Screen? = null
    private var fitPage = false // page à grille (tout sauf le guidage)
    /**
     * Position of current in panels, always kept in 0 until panels.size by the wrap-around in
     * show().
     */
    private var index = 0
    /**
     * Module selection that the cached modules list was built for; configure() reloads modules
     * only when this set differs.
     */
    private var modulesFor: Set<String>? = null
    /**
     * Hazard type and position waiting to be committed; at most one report is pending at a time.
     */
    private var pending: Pair<HazardType, GeoPoint>? = null
    /**
     * elapsedRealtime at the moment of the pending tap; paintPending derives the seconds left from
     * it.
     */
    private var pendingAt = 0L
    /**
     * Views of the report page's pending banner, non-null only while that page is built;
     * paintPending returns early when it is null.
     */
    private var pendingViews: PendingViews? = null
    /**
     * PhoneNav built by navPanel, kept so navShown can hand it out; its disposer clears it.
     */
    private var phoneNav: PhoneNav? = null
    private var swiped = false
    /**
     * Gates the swipe detector in the root's dispatchTouchEvent.
     */
    private var swipeHere = true

    /**
     * Root view: every touch goes through the swipe detector first, so a horizontal fling changes
     * page even when it starts on a tile.
     */
    val view: FrameLayout = object : FrameLayout(a) {
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // A new gesture clears the fling flag before the detector sees it.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) swiped = false
            // Le balayage horizontal change de page, où que commence le geste.
            if (swipeHere) swipe.onTouchEvent(ev)
            // The event is still dispatched to the children, so taps on tiles keep working
            // alongside swipe detection.
            return super.dispatchTouchEvent(ev)
        }
    }.apply {
        setBackgroundColor(0xFF000000.toInt())
        isClickable = true; fitsSystemWindows = true
    }
    /**
     * Main-looper handler that carries the delayed report commit.
     */
    private val main = Handler(Looper.getMainLooper())
    // Titre réduit à la volée s'il déborde de la largeur disponible.
    private val title = TextView(a).apply {
        typeface = Ui.condensed(a); textSize = 30f; letterSpacing = 0.07f
        setTextColor(-1)
        maxLines = 1
        addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val tv = v as TextView
            val avail = tv.width - tv.paddingLeft - tv.paddingRight
            val w = tv.paint.measureText(tv.text.toString())
            // Shrinks the text in proportion to the overflow: for example, 300 px available and
            // 360 px measured gives textSize × 300/360. Posting the change defers it until after
            // the current layout pass.
            if (avail > 0 && w > avail + 1) tv.post { tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.textSize * avail / w) }
        }
    }
    private val titleRight = TextView(a).apply {
        typeface = Ui.condensed(a); textSize = 30f; setTextColor(-1)
    }
    /**
     * The ‹ and › chevrons, collected so show() can hide them when there is only one page.
     */
    private val prevNext = mutableListOf<View>()
    /**
     * Page indicator dots, rebuilt on every show(); tapping moves to the next page and a long
     * press lists all pages.
     */
    private val dots = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
    /**
     * Exit button in the top bar; configure() hides it when locked, and show() reads its
     * visibility to decide on the floating exit.
     */
    private val exit = text(a, tr("Fermer"), 16f, Ui.MUTED, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(a, 16), 0, dp(a, 16), 0)
        minHeight = dp(a, 44)
        background = rounded(0, dp(a, 22), dp(a, 1), Ui.BORDER)
        setOnClickListener { onExit() }
        contentDescription = tr("Fermer le cockpit")
    }
    /**
     * Container holding exactly one page view at a time; show() adds to it and dispose() empties
     * it.
     */
    private val body = object : FrameLayout(a) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Une page à grille garde une hauteur minimale lisible.
            val min = dp(a, MIN_BODY_DP)
            // Only grid pages are protected. If the parent offers less than MIN_BODY_DP, the body
            // is forced to exactly that height and may overflow instead of squeezing the tiles.
            if (fitPage && View.MeasureSpec.getSize(heightMeasureSpec) < min)
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(min, View.MeasureSpec.EXACTLY))
            else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
    // Sortie flottante, montrée sur la page de guidage à la place de la barre du haut.
    private val exitFloat = text(a, tr("Fermer"), 16f, -1, true).apply {
        gravity = Gravity.CENTER; setPadding(dp(a, 16), 0, dp(a, 16), 0)
        // Starts hidden; show() makes it visible only on the guidance page, and only when the
        // top-bar exit is visible.
        minHeight = dp(a, 44); visibility = View.GONE
        background = rounded(0xE6000000.toInt(), dp(a, 22), dp(a, 1), Ui.BORDER)
        setOnClickListener { onExit() }
    }
    /**
     * Ordered pages produced by configure(); show() indexes into it and wraps around its size.
     */
    private var panels: List<Screen> = emptyList()
    /**
     * Per-page repaint callbacks, filled by the panel builders and run by refresh(); dispose()
     * clears them.
     */
    private val updaters = mutableListOf<() -> Unit>()
    private val disposers = mutableListOf<() -> Unit>() // libérations propres à la page affichée
    /**
     * Report tiles by hazard type, in insertion order, so paintPending can outline the tile of the
     * pending type.
     */
    private val reportTiles = linkedMapOf<HazardType, View>()
    /**
     * Single Runnable instance, so removeCallbacks can cancel exactly the scheduled commit.
     */
    private val commit = Runnable { commitPending() }
    /**
     * Assigned in init; show() hides it on the guidance page.
     */
    private var topBar: LinearLayout

    /**
     * Vertical layout: top bar (title, right-hand value, exit), weighted body, then a 52 dp pager
     * row, with the floating exit layered over it all.
     */
    init {
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10))
        }
        topBar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 6), 0, 0, dp(a, 8))
            // Width 0 with weight 1 lets the title take all space left by titleRight and the exit;
            // the title's layout listener then shrinks the text if it still overflows.
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(titleRight, LinearLayout.LayoutParams(-2, -2).apply {
                marginStart = dp(a, 10); marginEnd = dp(a, 12)
            })
            addView(exit)
        }
        root.addView(topBar)
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        // Tapping anywhere on the dot row advances one page, wrapping from the last page to the
        // first.
        dots.setOnClickListener { step(1) }
        // A long press opens a picker of page labels and jumps straight to the chosen index.
        dots.setOnLongClickListener {
            Dlg(a).setTitle(tr("Aller à la page"))
                .setItems(panels.map { it.label }.toTypedArray()) { _, i -> show(i) }.show()
            true
        }
        dots.contentDescription = tr("Écran suivant ; appui long : liste des écrans")

        // Builds a 38 sp arrow whose tap steps by d, so -1 goes back and +1 goes forward.
        fun chevron(s: String, d: Int): TextView = TextView(a).apply {
            text = s; textSize = 38f; setTextColor(Ui.TEXT); gravity = Gravity.CENTER
            contentDescription = if (d > 0) tr("Écran suivant") else tr("Écran précédent")
            setOnClickListener { step(d) }
        }

        val pager = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val prev = chevron("‹", -1)
        prevNext += prev
        pager.addView(prev, LinearLayout.LayoutParams(dp(a, 72), -1))
        pager.addView(dots, LinearLayout.LayoutParams(0, -1, 1f))
        val next = chevron("›", 1)
        prevNext += next
        pager.addView(next, LinearLayout.LayoutParams(dp(a, 72), -1))
        // The -1 width and -2 height values used throughout are MATCH_PARENT and WRAP_CONTENT.
        root.addView(pager, LinearLayout.LayoutParams(-1, dp(a, 52)).apply { topMargin = dp(a, 2) })
        view.addView(root, FrameLayout.LayoutParams(-1, -1))
        view.addView(exitFloat, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END)
            .apply { setMargins(0, 0, dp(a, 18), dp(a, 48)) })
    }

    /**
     * Treats a fling as a page change only when the horizontal speed exceeds the vertical one. A
     * leftward fling (negative velocityX) goes to the next page and a rightward one goes back.
     */
    private var swipe = GestureDetector(a, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A missing start event or a mostly vertical fling is left alone, so vertical
            // scrolling in the group list is not hijacked.
            if (e1 == null || abs(velocityX) <= abs(velocityY)) return false
            swiped = true
            step(if (velocityX < 0) 1 else -1)
            return true
        }
    })
    /**
     * Weak keys let discarded pages' TextViews be collected; an entry means capFontScale has
     * already shrunk that view.
     */
    private val fitted = WeakHashMap<TextView, Boolean>() // TextView déjà réduit
    private var modules: List<CockpitModules.Entry> = emptyList()

    /**
     * True in landscape; the builders use it to pick smaller sizes and side-by-side layouts.
     */
    private val wide get() = a.resources.configuration.orientation ==
        android.content.res.Configuration.ORIENTATION_LANDSCAPE

    /** La vue de guidage, seulement quand c'est la page affichée. */
    internal val navShown: PhoneNav?
        get() {
            // Returns the PhoneNav only while the guidance page is the one displayed, and null on
            // every other page.
            val nav = phoneNav
            return if (nav != null && current == Screen.Builtin(CockpitPanel.NAV)) nav else null
        }

    /**
     * Rebuilds the page order from settings and service state, and redraws only if the order
     * actually changed. With withNav true, NAV comes first even when it is not enabled; otherwise
     * GROUP comes first and NAV appears only if enabled. Modules always follow the built-in pages.
     */
    fun configure(withNav: Boolean, locked: Boolean) {
        // Téléphone verrouillé : pas de bouton de sortie.
        exit.visibility = if (locked) View.GONE else View.VISIBLE
        val enabled = CockpitPanel.enabled(a)
        // NAV is left out only when the caller did not ask for it and the settings do not enable
        // it either.
        val nav = if (!withNav && CockpitPanel.NAV !in enabled) emptyList<CockpitPanel>()
            else listOf(CockpitPanel.NAV)
        // Le panneau Groupe n'apparaît que dans une sortie active (ou avec des amis simulés).
        val svc = a.service
        // GROUP needs the panel enabled plus either a live group session or simulation with at
        // least one simulated friend.
        val group = if (svc != null && (svc.group.session != null ||
                (svc.settings.simulate && svc.controller.state.friends.isNotEmpty())) &&
            CockpitPanel.GROUP in enabled) listOf(CockpitPanel.GROUP)
            else emptyList()
        // The remaining enabled panels keep their settings order after NAV and GROUP, which are
        // filtered out so they never appear twice.
        val builtins = if (withNav) nav + group + enabled.filter { it != CockpitPanel.NAV && it != CockpitPanel.GROUP }
            else group + nav + enabled.filter { it != CockpitPanel.NAV && it != CockpitPanel.GROUP }
        // Modules rechargés seulement si leur sélection a changé.
        val setSel = CockpitModules.enabled(a)
        // The set comparison avoids re-querying available modules on every configure() when the
        // selection is unchanged.
        if (setSel != modulesFor) {
            modulesFor = setSel
            val dev = a.service?.settings?.moduleDev == true
            // Modules are filtered to the selected manifest ids; the developer flag is passed
            // through to CockpitModules.available.
            modules = CockpitModules.available(a, dev).filter { it.pkg.manifest.id in setSel }
        }
        val modScreens = modules.map { Screen.Module(it.pkg.manifest.id, it.pkg.manifest.name) }
        // Modules après les pages intégrées.
        val order = (builtins.map { Screen.Builtin(it) } + modScreens)
            .ifEmpty { listOf(Screen.Builtin(CockpitPanel.REPORT)) }
        // When nothing is enabled, the fallback makes the order a single REPORT page, so panels is
        // never empty after configure().
        if (order != panels) {
            val was = current
            panels = order
            // Stays on the same screen if it still exists in the new order; if it was removed,
            // indexOf gives -1 and the cockpit falls back to page 0. force rebuilds even when the
            // index is unchanged.
            show(panels.indexOf(was).coerceAtLeast(0), force = true)
        }
    }

    /**
     * Relative move; show() wraps the index, so stepping past either end cycles around.
     */
    fun step(d: Int) = show(index + d)

    /**
     * Switches to page i modulo the page count. It updates the chrome (title, bars, floating exit,
     * dots), disposes the old page, builds the new one, caps its font scale, paints it once
     * through refresh(), and slides it in when not forced.
     */
    private fun show(i: Int, force: Boolean = false) {
        val size = panels.size
        if (size == 0) return
        // Double modulo keeps negative indices in range: with 5 pages, i = -1 gives ((-1 % 5) + 5)
        // % 5 = 4.
        val target = (((i % size) + size) % size)
        // Re-showing the page already displayed is a no-op unless forced, which callers use to
        // rebuild after a reconfigure or a hide.
        if (!force && target == index && current != null) return
        // Direction comes from the raw, unwrapped index, so stepping from the last page (index 4
        // of 5) to i = 5 lands on 0 but still slides in from the right.
        val dir = if (!force && current != null) (if (i > index) 1 else -1) else 0
        index = target
        val screen = panels[target]
        current = screen
        title.text = screen.label.uppercase(I18n.locale)
        // Libellés longs : titre réduit.
        val titleSize = (if (wide) 22f else 30f) * (if (screen.label.length > 12) 0.8f else 1f)
        // Labels longer than 12 characters get 80% size: for example, 30 sp in portrait becomes 24
        // sp, and 22 sp in landscape becomes 17.6 sp.
        title.textSize = titleSize
        titleRight.textSize = titleSize
        titleRight.text = ""
        // Page de guidage : pas de barre du haut, seule la sortie flottante reste.
        val nav = screen == Screen.Builtin(CockpitPanel.NAV)
        title.visibility = if (nav) View.GONE else View.VISIBLE
        val landscape = a.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        topBar.visibility = if (nav) View.GONE else View.VISIBLE
        // On the guidance page, the floating exit replaces the hidden top bar, unless configure()
        // hid the exit for a locked phone.
        exitFloat.visibility = if (nav && exit.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        val fl = exitFloat.layoutParams as FrameLayout.LayoutParams
        // The floating exit sits bottom-centre in landscape and top-right in portrait; the margins
        // are reset to match each time.
        fl.gravity = if (landscape) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.END
        if (landscape) fl.setMargins(0, 0, 0, dp(a, 48))
        else fl.setMargins(0, dp(a, 14), dp(a, 18), 0)
        exitFloat.layoutParams = fl
        topBar.gravity = if (nav) Gravity.CENTER_VERTICAL or Gravity.END else Gravity.CENTER_VERTICAL
        dots.removeAllViews()
        // INVISIBLE rather than GONE keeps the dots centred when there is a single page.
        prevNext.forEach { it.visibility = if (panels.size > 1) View.VISIBLE else View.INVISIBLE }
        panels.forEachIndexed { n, _ ->
            dots.addView(View(a).apply {
                // The active dot is drawn 28 dp wide in the accent colour; every other dot is 8
                // dp.
                background = rounded(if (n == index) Ui.ACCENT else 0xFF4A525A.toInt(), dp(a, 4))
            }, LinearLayout.LayoutParams(dp(a, if (n == index) 28 else 8), dp(a, 8))
                .apply { setMargins(dp(a, 4), 0, dp(a, 4), 0) })
        }

        // L'ancienne page est libérée, la nouvelle est construite et peinte tout de suite.
        dispose()
        // The old report banner views are dropped with the page; reportPanel sets them again if
        // the report page is rebuilt.
        pendingViews = null
        reportTiles.clear()
        // Without a service the body stays empty; onShown rebuilds later, because it checks for an
        // empty body.
        val s = a.service ?: return
        // Guidance and module pages manage their own height; only built-in grid pages get the
        // minimum body height.
        fitPage = screen is Screen.Builtin && screen.p != CockpitPanel.NAV
        val page = when (screen) {
            is Screen.Module -> modules.firstOrNull { it.pkg.manifest.id == screen.id }
                ?.let { modulePanel(s, it) } ?: View(a)
            is Screen.Builtin -> when (screen.p) {
                CockpitPanel.NAV -> navPanel()
                CockpitPanel.REPORT -> reportPanel(s)
                CockpitPanel.STOPS -> stopsPanel(s)
                CockpitPanel.COMMANDS -> commandsPanel(s)
                CockpitPanel.MUSIC -> musicPanel()
                CockpitPanel.DASH -> dashPanel(s)
                CockpitPanel.GROUP -> groupPanel(s)
            }
        }
        body.addView(page, FrameLayout.LayoutParams(-1, -1))
        // title and titleRight just had their sizes reset above, so their fitted marks are removed
        // and capFontScale shrinks them again.
        fitted.remove(title); fitted.remove(titleRight)
        capFontScale(view)
        refresh()
        // Forced rebuilds appear in place; user navigation slides the new page from a quarter
        // width on the side of travel while fading it in.
        if (dir != 0) {
            body.getChildAt(0)?.apply {
                // Uses body.width from the previous layout; the new child has not been measured
                // yet.
                translationX = dir * body.width * 0.25f; alpha = 0f
                animate().translationX(0f).alpha(1f).setDuration(220)
                    .setInterpolator(DecelerateInterpolator(1.6f)).start()
            }
        }
    }

    fun refresh() {
        // Each updater runs inside runCatching, so one failing repaint does not stop the others.
        updaters.forEach { runCatching { it() } }
    }

    // Plafonne l'agrandissement système du texte à MAX_FONT_SCALE ;
    // chaque TextView n'est réduit qu'une fois.
    private fun capFontScale(v: View) {
        // With fontScale 1.3 against a cap of 1.15, a 39 px text becomes 39 × 1.15 / 1.3 = 34.5
        // px. At or below the cap, nothing is touched.
        val cur = a.resources.configuration.fontScale
        val cap = MAX_FONT_SCALE
        if (cur <= cap) return
        if (v is TextView) {
            // put returns null only on first insertion, so a view shrunk earlier is never shrunk
            // twice when capFontScale runs again over the same tree.
            if (fitted.put(v, true) == null)
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * cap / cur)
        } else if (v is android.view.ViewGroup) {
            for (i in 0 until v.childCount) capFontScale(v.getChildAt(i))
        }
    }

    /** Le cockpit redevient visible : reconstruit la page si elle a été libérée. */
    fun onShown() {
        // An empty body means the page was freed by onHidden, or show() left early for lack of a
        // service; forcing show(index) rebuilds the same page.
        if (panels.isNotEmpty() && body.childCount == 0) show(index, true)
    }

    /** Le cockpit est masqué : la page en cours est libérée. */
    fun onHidden() {
        dispose()
    }

    /**
     * Runs the disposers before removing views, so pages can detach while still attached, then
     * clears the updaters so refresh() no longer touches dead views.
     */
    private fun dispose() {
        disposers.forEach { runCatching { it() } }
        disposers.clear()
        body.removeAllViews()
        updaters.clear()
    }

    private fun navPanel(): View {
        val nav = PhoneNav(a)
        phoneNav = nav
        // The identity check clears phoneNav only if no newer PhoneNav has replaced this one in
        // the meantime.
        disposers += {
            nav.destroy()
            if (phoneNav === nav) phoneNav = null
        }
        updaters += { nav.update() }
        return nav.getView()
    }

    private fun modulePanel(s: RideService, e: CockpitModules.Entry): View {
        val id = e.pkg.manifest.id
        // A module cockpit that throws while opening is logged and replaced by an error text; no
        // disposer is registered in that case, since nothing was acquired.
        val result = runCatching { s.cockpit(e) }
        val err = result.exceptionOrNull()
        if (err == null) {
            val cockpit = result.getOrThrow()
            // Pairs detachPhone with releaseCockpit for this id, so leaving the page always undoes
            // what s.cockpit and attachPhone set up.
            disposers += { cockpit.detachPhone(); s.releaseCockpit(id) }
            return cockpit.attachPhone(a)
        }
        Journal.log("cockpit $id : ouverture impossible : ${err.message}")
        return TextView(a).apply {
            text = tr("Cockpit « %s » indisponible : %s", e.pkg.manifest.name, err.message)
            setTextColor(-1); textSize = 18f; gravity = Gravity.CENTER
        }
    }

    /**
     * Single-text tile used for prompts and search states; haptic feedback fires before the action
     * runs.
     */
    private fun bigTile(label: String, bg: Int, fg: Int = Color.BLACK, size: Float = 26f, onTap: () -> Unit): TextView =
        TextView(a).apply {
            text = label; textSize = size; setTextColor(fg); gravity = Gravity.CENTER
            typeface = Ui.font(a, 600)
            background = rounded(bg, dp(a, 22))
            isHapticFeedbackEnabled = true
            setOnClickListener { performHapticFeedback(Ui.CONFIRM_HAPTIC); onTap() }
        }

    /** Grand bouton à icône + libellé (+ sous-titre). */
    private fun tile(icon: Int?, label: String, sub: String? = null,
                     bg: Int = TILE, fg: Int = -1, iconTint: Int = fg,
                     iconSize: Int = 44, labelSize: Float = 24f, condensedLabel: Boolean = false,
                     onTap: () -> Unit): LinearLayout {
        // The icon and text are tagged "icon", "label" and "sub"; cmdRefresh and musicRefresh use
        // these tags to find and rewrite the views after the tile is built.
        val ic = icon?.let { icon(a, it, iconTint, iconSize).apply { tag = "icon" } }
        val textCol = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(TextView(a).apply {
                tag = "label"; text = label; textSize = labelSize; setTextColor(fg); gravity = Gravity.CENTER
                typeface = if (condensedLabel) Ui.condensed(a) else Ui.font(a, 600)
                maxLines = 2
                // Un seul mot : une ligne, taille ajustée à la largeur.
                if (!label.trim().contains(' ')) { maxLines = 1
                    // A single-word label is kept on one line and auto-sized between 14 sp and
                    // labelSize in 1 sp steps (unit 2 is COMPLEX_UNIT_SP).
                    setAutoSizeTextTypeUniformWithConfiguration(14, labelSize.toInt(), 1, 2) }
            }, LinearLayout.LayoutParams(-1, -2))
            if (sub != null) addView(TextView(a).apply {
                tag = "sub"; text = sub; textSize = 16f; setTextColor(fg); gravity = Gravity.CENTER
                typeface = Ui.font(a, 500)
                maxLines = 2
            })
        }
        val col = object : LinearLayout(a) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // L'icône rétrécit quand la tuile est trop basse pour l'icône et le texte.
                if (ic != null) {
                    // Icon size is recomputed on every measure: the text column is measured
                    // unconstrained in height, and the icon gets whatever height remains, clamped
                    // to 0..full.
                    val lp = ic.layoutParams as LinearLayout.LayoutParams
                    val full = dp(a, iconSize)
                    var side = full
                    if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                        textCol.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec),
                            View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                        val room = View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom -
                            lp.bottomMargin - textCol.measuredHeight
                        // For example, 200 px offered, 12 px of padding, a 10 px margin and 90 px
                        // of text leave 88 px, which clamps to a full icon of 44. 60 px offered
                        // with 50 px of text leaves a negative room, which clamps to 0.
                        side = room.coerceIn(0, full)
                    }
                    // Under an UNSPECIFIED height, side stays at the full size, so list or scroll
                    // parents always get the full icon.
                    lp.width = side; lp.height = side
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = rounded(bg, dp(a, 22))
            setPadding(dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6))
            if (ic != null) addView(ic, LinearLayout.LayoutParams(dp(a, iconSize), dp(a, iconSize))
                .apply { bottomMargin = dp(a, 10) })
            addView(textCol, LinearLayout.LayoutParams(-2, -2))
        }
        col.isHapticFeedbackEnabled = true
        col.setOnClickListener { col.performHapticFeedback(Ui.CONFIRM_HAPTIC); onTap() }
        return col
    }

    /** Moitié d'un bouton partagé : nom accessible comme les tuiles pleines. */
    private fun splitHalf(s: String, tap: Pair<String, () -> Unit>): TextView =
        TextView(a).apply {
            // contentDescription comes from the pair's first value, so screen readers announce an
            // action name instead of "−" or "+".
            text = s; contentDescription = tap.first
            typeface = Ui.condensed(a); textSize = if (wide) 40f else 64f; includeFontPadding = false
            setTextColor(-1); gravity = Gravity.CENTER
            setOnClickListener { performHapticFeedback(Ui.CONFIRM_HAPTIC); tap.second() }
        }

    /** Un bouton partagé en −/+, avec sa légende en bas. */
    private fun split(label: String, m: Pair<String, () -> Unit>, p: Pair<String, () -> Unit>): View {
        // Two tap halves separated by a thin divider, with the caption floating over the bottom
        // centre. clipToOutline keeps the halves inside the rounded corners.
        return FrameLayout(a).apply {
            background = rounded(TILE, dp(a, 22)); clipToOutline = true
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(splitHalf("−", m), LinearLayout.LayoutParams(0, -1, 1f))
                addView(View(a).apply { setBackgroundColor(0xFF3A4148.toInt()) },
                    LinearLayout.LayoutParams(dp(a, 2), -1).apply { setMargins(0, dp(a, 20), 0, dp(a, 48)) })
                addView(splitHalf("+", p), LinearLayout.LayoutParams(0, -1, 1f))
            }, FrameLayout.LayoutParams(-1, -1))
            addView(TextView(a).apply {
                text = label; textSize = 16f; setTextColor(0xFFC9CED3.toInt()); typeface = Ui.font(a, 500)
                setPadding(dp(a, 10), dp(a, 2), dp(a, 10), dp(a, 2))
                background = rounded(TILE, dp(a, 10))
            }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                .apply { bottomMargin = dp(a, 12) })
        }
    }

    /** Grille de boutons : lignes égales qui remplissent le panneau. */
    private fun grid(rows: List<List<View>>): LinearLayout =
        LinearLayout(a).apply {
            // Every row gets weight 1 and every cell weight 1 inside its row, so rows share the
            // height equally and cells share their row's width equally.
            orientation = LinearLayout.VERTICAL
            rows.forEach { row ->
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL
                    row.forEach { addView(it, LinearLayout.LayoutParams(0, -1, 1f)
                        .apply { setMargins(dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6)) }) }
                }, LinearLayout.LayoutParams(-1, 0, 1f))
            }
        }

    // --- Page Signalement : les 4 types + le bandeau du signalement en attente ---

    private class PendingViews(val bar: LinearLayout, val ring: TextView,
                               val head: TextView, val what: TextView,
                               val cancel: TextView)

    /**
     * A 2×2 grid of hazard tiles above the pending banner. The banner views are stored in
     * pendingViews, and paintPending is registered so each refresh() redraws the countdown.
     */
    private fun reportPanel(s: RideService): View {
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        /**
         * Tiles are re-registered as they are built below; a leftover entry would point at a view
         * from a discarded page.
         */
        reportTiles.clear()
        col.addView(grid(listOf(
            listOf(reportTile(s, HazardType.DANGER, tr("Danger")),
                reportTile(s, HazardType.GRAVEL, tr("Adhérence"))),
            listOf(reportTile(s, HazardType.ROADWORKS, tr("Travaux")),
                reportTile(s, HazardType.CLOSED, tr("Fermée")))
        )), LinearLayout.LayoutParams(-1, 0, 1f))
        // Bandeau : compte à rebours, consigne ou type, bouton Annuler.
        val head = TextView(a).apply {
            typeface = Ui.condensed(a); textSize = 30f; setTextColor(-1); gravity = Gravity.CENTER
            includeFontPadding = false
        }
        val label = TextView(a).apply { textSize = 22f; setTextColor(-1); typeface = Ui.font(a, 600) }
        val what = TextView(a).apply { textSize = 18f; setTextColor(0xFFC9CED3.toInt()); typeface = Ui.font(a) }
        val cancel = TextView(a).apply {
            text = tr("Annuler"); textSize = 22f; setTextColor(0xFF000000.toInt()); typeface = Ui.font(a, 600)
            gravity = Gravity.CENTER; setPadding(dp(a, 20), 0, dp(a, 20), 0)
            background = rounded(-1, dp(a, 18))
            setOnClickListener { cancelPending() }
        }
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 18), 0, dp(a, 10), 0)
            addView(head, LinearLayout.LayoutParams(dp(a, 58), dp(a, 58))
                .apply { marginEnd = dp(a, 14) })
            addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
                addView(label); addView(what) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(cancel, LinearLayout.LayoutParams(-2, dp(a, 76)))
        }
        /**
         * Argument order matters: the 58 dp square showing the seconds goes into ring, the 22 sp
         * label into head, and the grey line into what.
         */
        pendingViews = PendingViews(bar, head, label, what, cancel)
        col.addView(bar, LinearLayout.LayoutParams(-1, dp(a, if (wide) 64 else 96))
            .apply { setMargins(dp(a, 6), dp(a, 6), dp(a, 6), 0) })
        updaters += { paintPending() }
        return col
    }

    /**
     * The subtitle keeps at most the first three comma-separated examples: "a, b, c, d" becomes
     * "a, b, c".
     */
    private fun reportTile(s: RideService, t: HazardType, label: String) =
        tile(hazardIcon(t), label, t.examples.split(", ").take(3).joinToString(", "),
                bg = hazardColor(t), fg = 0xFF000000.toInt(),
                iconSize = 72, labelSize = 32f, condensedLabel = true) { report(s, t) }.also {
            reportTiles[t] = it // paintPending marque la tuile en attente
        }

    // --- Page Étapes : retrait de l'étape en cours, sinon recherche d'escales ---

    private fun stopsPanel(s: RideService): View = FrameLayout(a).also { showStops(it, s) }

    /**
     * Rebuilds the stops grid in place, and is called again after a stop is removed or a search is
     * left. Fuel range and the first planned stop are re-read on every call.
     */
    private fun showStops(container: FrameLayout, s: RideService) {
        container.removeAllViews()
        // Range of 60 km or less counts as scarce; the fuel tile is then highlighted and shows the
        // remaining range.
        val scarce = s.fuel.rangeKm <= FuelGauge.WARN_KM
        val route = s.controller.route
        // Only a routed OsrmRoute exposes stops; for any other route, or with no stops, the last
        // cell falls back to a hotel search.
        val firstStop = (route as? OsrmRoute)?.stops?.firstOrNull()
        // Avec une étape prévue, la dernière case sert à la retirer.
        val end = if (firstStop != null) tile(R.drawable.ic_close, tr("Retirer l'étape"),
            firstStop.name.substringBefore(',').take(24)) { removeStop(s, firstStop, container) }
            else stopTile(scarce, s, container, PoiKind.HOTEL, null)
        container.addView(grid(listOf(
            listOf(stopTile(scarce, s, container, PoiKind.FUEL,
                        if (scarce) tr("%s km d'autonomie", s.fuel.rangeKm.toInt()) else null),
                    stopTile(scarce, s, container, PoiKind.RESTAURANT, null)),
            listOf(stopTile(scarce, s, container, PoiKind.CAFE, null),
                stopTile(scarce, s, container, PoiKind.FAST_FOOD, null)),
            listOf(stopTile(scarce, s, container, PoiKind.TOILETS, null), end)
        )), FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * The completion reports success or failure by voice and redraws the grid, whether or not the
     * removal succeeded.
     */
    private fun removeStop(s: RideService, place: Place, container: FrameLayout) {
        s.removeStop(place) { err ->
            s.announcer.say(Level.N2, if (err == null) tr("Étape retirée") else tr("Impossible"))
            showStops(container, s)
        }
    }

    /** Escale : l'essence passe en couleur d'accent quand l'autonomie est basse. */
    private fun stopTile(scarce: Boolean, s: RideService, c: FrameLayout, k: PoiKind, sub: String?) =
        tile(stopIcon(k), k.label, sub, bg = if (k == PoiKind.FUEL && scarce) Ui.ACCENT else TILE,
                fg = if (k == PoiKind.FUEL && scarce) 0xFF000000.toInt() else -1,
                iconSize = 52, labelSize = 30f) { search(s, c, k) { showStops(c, s) } }

    /**
     * Kinds with no icon here give null, and tile() then shows text only.
     */
    private fun stopIcon(k: PoiKind): Int? = when (k) {
        PoiKind.FUEL -> R.drawable.ic_fuel
        PoiKind.RESTAURANT -> R.drawable.ic_resto
        PoiKind.CAFE -> R.drawable.ic_cafe
        PoiKind.FAST_FOOD -> R.drawable.ic_snack
        PoiKind.TOILETS -> R.drawable.ic_wc
        PoiKind.HOTEL -> R.drawable.ic_bed
        else -> null
    }

    /** Recherche hors du fil principal ; le résultat est affiché sur le fil de la vue. */
    private fun search(s: RideService, container: FrameLayout, kind: PoiKind, reshow: () -> Unit) {
        // Replaces the stops grid with a searching tile; tapping it returns to the stops grid
        // without waiting for the result.
        container.removeAllViews()
        container.addView(bigTile(tr("%s…\nRecherche sur la route", kind.label), TILE, -1, 30f) { reshow() },
            FrameLayout.LayoutParams(-1, -1))
        val inRide = s.controller.route is OsrmRoute
        // Fuel searches look as far as the remaining range, clamped to 10–80 km: 120 km of range
        // searches 80 000 m, and 5 km searches 10 000 m. Every other kind searches 40 000 m.
        val range = if (kind == PoiKind.FUEL)
            (s.fuel.rangeKm.coerceAtMost(80.0).coerceAtLeast(10.0)) * 1000.0 else 40_000.0
        // A plain thread keeps the lookup off the main thread; any exception becomes a null
        // result.
        Thread {
            val found = runCatching { s.poisAhead(kind, range) }.getOrNull()
            // post() brings the result back to the view's thread, where showSearch checks that the
            // container is still attached.
            container.post { showSearch(container, found, inRide, reshow, s) }
        }.start()
    }

    /** Les trois premiers résultats + Retour ; un échec se distingue d'une liste vide. */
    private fun showSearch(container: FrameLayout, found: List<RoutePoi>?,
                           inRide: Boolean, reshow: () -> Unit, s: RideService) {
        // A result that arrives after the page was left or rebuilt is dropped, because the
        // container is no longer in the window.
        if (!container.isAttachedToWindow) return
        container.removeAllViews()
        // null (the lookup threw) and an empty list get different messages; either way, tapping
        // goes back.
        if (found.isNullOrEmpty()) return container.addView(
            bigTile(tr("%s\n\nRetour",
                if (found == null) tr("Recherche impossible\n(réseau ?)") else tr("Rien trouvé\nprès de la route")),
                TILE, -1, 30f) { reshow() }, FrameLayout.LayoutParams(-1, -1))
        // During a ride, results are ordered by distance along the route; otherwise they keep the
        // order poisAhead returned.
        val arranged = if (inRide) found.sortedBy { it.along } else found
        val tiles = arranged.take(3).map { p ->
            tile(null, p.place.name.substringBefore(',').take(22), poiSub(p, inRide),
                labelSize = 28f) {
                pick(s, p, inRide); reshow()
            }
        }.toMutableList<View>()
        // Appends a Retour tile after up to three results, so there are between 2 and 4 tiles.
        val all = tiles + tile(R.drawable.ic_prev, tr("Retour")) { reshow() }
        // 4 éléments : les deux derniers partagent une ligne
        container.addView(when (all.size) {
            // With four tiles, the three results would not fit well one per row, so Retour shares
            // the last row with the third result; fewer tiles get one row each.
            4 -> grid(listOf(listOf(all[0]), listOf(all[1]), listOf(all[2], all[3])))
            else -> grid(all.map { listOf(it) })
        }, FrameLayout.LayoutParams(-1, -1))
    }

    /** En route : ajoute l'escale comme étape. Hors route : itinéraire direct. */
    private fun pick(s: RideService, p: RoutePoi, inRide: Boolean) {
        // On a route, the place is added as a stop; otherwise a new route is planned to it and
        // guidance starts only once planning succeeds.
        val name = p.place.name.substringBefore(',')
        if (inRide) s.addStop(p.place) { err ->
            s.announcer.say(Level.N2, if (err == null) tr("Étape ajoutée") else tr("Étape impossible"))
        } else s.planRoute(p.place) { err ->
            if (err == null) { s.controller.startGuidanceTo(Target.Route)
                s.announcer.say(Level.N2, tr("Guidage vers %s", name)) } else s.announcer.say(Level.N2, tr("Itinéraire impossible"))
        }
    }

    // --- Page Commandes : mêmes commandes que la manette ---

    private fun commandsPanel(s: RideService): View {
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val modeBig = TextView(a).apply {
            typeface = Ui.condensed(a); textSize = 52f; letterSpacing = 0.05f
            setTextColor(Ui.ACCENT); includeFontPadding = false
        }
        val next = TextView(a).apply { textSize = 20f; setTextColor(0xFFC9CED3.toInt()); typeface = Ui.font(a) }
        // Bandeau du profil, pleine largeur au-dessus de la grille.
        val modeBar = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 24), 0, dp(a, 24), 0)
            background = rounded(0xFF000000.toInt(), dp(a, 24), dp(a, 3), Ui.ACCENT) }
        val starter = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
            addView(TextView(a).apply {
                text = tr("Profil"); textSize = 20f; setTextColor(0xFFC9CED3.toInt()); typeface = Ui.font(a)
            })
            addView(modeBig) }
        modeBar.addView(starter, LinearLayout.LayoutParams(0, -2, 1f)); modeBar.addView(next)
        // Tapping the profile banner sends JoystickCommand.START_MUSIC through the same path as
        // the other controls.
        modeBar.setOnClickListener { modeBar.performHapticFeedback(Ui.CONFIRM_HAPTIC); send(s, JoystickCommand.START_MUSIC) }
        col.addView(modeBar, LinearLayout.LayoutParams(-1, dp(a, if (wide) 64 else 120))
            .apply { setMargins(dp(a, 6), 0, dp(a, 6), dp(a, 6)) })
        // Paysage : profil plus petit, sans la légende.
        if (wide) { modeBig.textSize = 30f
            (modeBig.parent as LinearLayout).getChildAt(0).visibility = View.GONE }
        // The swap and guide tiles start with empty labels; cmdRefresh fills them in according to
        // the profile.
        val swap = tile(R.drawable.ic_swap, "") { send(s, JoystickCommand.RECENTER) }
        val zoom = split(tr("Zoom"),
            tr("Dézoomer") to { send(s, JoystickCommand.ZOOM_OUT) },
            tr("Zoomer") to { send(s, JoystickCommand.ZOOM_IN) })
        val nav = tile(R.drawable.ic_nav, "", iconTint = Ui.ACCENT) { send(s, JoystickCommand.START_NAVIGATION) }
        val stop = tile(R.drawable.ic_stop, tr("Arrêter")) { send(s, JoystickCommand.STOP_NAVIGATION) }
        val friend = tile(R.drawable.ic_friend_next, tr("Ami suivant")) { send(s, JoystickCommand.NAVIGATION_NOTIFICATION) }
        val repeat = tile(R.drawable.ic_speaker, tr("Répéter")) { s.announcer.on(RideEvent.Repeat) }
        // Captures the views whose labels, icon and enabled state depend on the current profile
        // and the friend targets.
        updaters += { cmdRefresh(s, modeBig, next, swap, nav, friend) }
        col.addView(grid(listOf(
            listOf(swap, zoom),
            listOf(nav, stop),
            listOf(friend, repeat)
        )), LinearLayout.LayoutParams(-1, 0, 1f))
        return col
    }

    /**
     * Every button on this page goes through RideService.onCommand, exactly like a joystick
     * command.
     */
    private fun send(s: RideService, c: JoystickCommand) = s.onCommand(c)

    /** Libellés selon le profil ; « Ami suivant » grisé hors route ou sans ami à suivre. */
    private fun cmdRefresh(s: RideService, modeBig: TextView, next: TextView,
                           swap: LinearLayout, nav: LinearLayout, friend: LinearLayout) {
        // OFFROAD switches the swap and guide labels and the guide icon, and disables the
        // next-friend tile; the banner shows the current and next profile's short names.
        val mode = s.controller.state
        val offroad = mode.profile == Profile.OFFROAD
        modeBig.text = mode.profile.short
        next.text = "→ " + mode.profile.next().short
        swap.findViewWithTag<TextView>("label").text = if (offroad) tr("Boussole ⇄ Retour") else tr("Carte ⇄ Flèche")
        nav.findViewWithTag<TextView>("label").text = if (offroad) tr("Retour départ") else tr("Guider")
        nav.findViewWithTag<ImageView>("icon").setImageResource(if (offroad) R.drawable.ic_flag else R.drawable.ic_nav)
        // Disabled tiles are dimmed to 35% alpha, and isEnabled stops their clicks.
        val open = !offroad && s.controller.hasFriendTargets
        friend.alpha = if (open) 1f else 0.35f; friend.isEnabled = open
    }

    // --- Signalement : envoyé après UNDO_MS sauf annulation ---

    private fun report(s: RideService, t: HazardType) {
        // The position comes from the live fix, or else from the service's approximate point; with
        // neither, nothing is queued and the rider is told the position is unknown.
        val point = s.controller.state.fix?.point ?: s.approxPoint
        if (point == null) {
            s.announcer.say(Level.N2, tr("Position inconnue"), true)
            return
        }
        // A second tap during the countdown first sends the earlier report, so it is never
        // silently replaced.
        if (pending != null) commitPending()
        pending = t to point
        pendingAt = SystemClock.elapsedRealtime()
        // Any earlier schedule is removed before re-posting, so exactly one commit is ever pending
        // on the handler.
        main.removeCallbacks(commit)
        main.postDelayed(commit, UNDO_MS)
        paintPending()
    }

    /**
     * Sends the pending report, announces it and repaints. It is reached either from the handler
     * after UNDO_MS or directly from report().
     */
    private fun commitPending() {
        // Cancels the scheduled Runnable, so a direct call from report() does not make the timer
        // fire a second time later.
        main.removeCallbacks(commit)
        val (type, point) = pending ?: return
        pending = null
        a.service?.let {
            it.controller.reportAt(type, point)
            it.announcer.say(Level.N2, tr("%s signalé", type.label), true)
        }
        paintPending()
    }

    /**
     * Calling this with nothing pending does nothing, so a late tap on Annuler after the commit
     * stays silent.
     */
    private fun cancelPending() {
        if (pending == null) return
        pending = null
        main.removeCallbacks(commit)
        a.service?.announcer?.say(Level.N2, tr("Signalement annulé"), true)
        paintPending()
    }

    /**
     * Outlines the tile of the pending type and switches the banner between its idle hint and its
     * countdown. It runs on every refresh(), so the seconds update at the refresh rate.
     */
    private fun paintPending() {
        val pv = pendingViews ?: return
        val p = pending
        // Only the pending type gets a 6 dp outline and a slightly larger radius; every other tile
        // gets its plain background back.
        for ((type, tileView) in reportTiles) {
            val color = hazardColor(type)
            tileView.background = if (p?.first == type) rounded(color, dp(a, 24), dp(a, 6), -1)
                else rounded(color, dp(a, 22))
        }
        // Idle banner: the countdown and the cancel button disappear, and only a muted hint
        // remains.
        if (p == null) {
            pv.ring.visibility = View.GONE
            pv.cancel.visibility = View.GONE
            pv.head.text = tr("Un appui signale à ta position · 4 s pour annuler")
            pv.head.textSize = 17f
            pv.head.setTextColor(Ui.MUTED)
            pv.head.gravity = Gravity.CENTER
            pv.what.visibility = View.GONE
            pv.bar.background = null
            return
        }
        val color = hazardColor(p.first)
        // Seconds left, rounded up and never below 1: 1500 ms after the tap, (4000 − 1500 + 999)
        // / 1000 gives 3; at 3999 ms it gives 1; past 4000 ms the clamp keeps 1 until the commit
        // lands.
        val left = ((UNDO_MS - (SystemClock.elapsedRealtime() - pendingAt) + 999L) / 1000L).coerceAtLeast(1L)
        pv.ring.visibility = View.VISIBLE
        pv.cancel.visibility = View.VISIBLE
        pv.what.visibility = View.VISIBLE
        pv.ring.text = left.toString()
        pv.ring.background = rounded(0, dp(a, 29), dp(a, 5), color)
        pv.head.text = tr("Envoi dans %s s", left)
        pv.head.textSize = 22f
        pv.head.setTextColor(-1)
        pv.head.gravity = Gravity.START
        pv.what.text = p.first.label
        pv.bar.background = rounded(Ui.CARD, dp(a, 24), dp(a, 2), color)
    }

    // --- Musique : morceau en cours et commandes du lecteur ---

    private fun musicPanel(): View {
        // Track header, a notification-access prompt, and a play/skip/volume grid; the registered
        // updater repaints the header and the play button state on every refresh().
        val audio = a.getSystemService(AudioManager::class.java)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        val artView = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = rounded(Ui.CARD_HI, dp(a, 16))
        }
        val titleView = text(a, "", 24f, bold = true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        val artistView = text(a, "", 19f, Ui.MUTED).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        val sourceView = text(a, "", 13f, Ui.MUTED)
        val textCol = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 14), 0, 0, 0)
            addView(titleView); addView(artistView); addView(sourceView)
        }
        // Pochette plus petite en paysage.
        val header = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 6), dp(a, 4), dp(a, 6), dp(a, 8))
            addView(artView, LinearLayout.LayoutParams(dp(a, if (wide) 64 else 120),
                dp(a, if (!wide) 120 else 64)))
            addView(textCol, LinearLayout.LayoutParams(0, -2, 1f))
        }
        val access = bigTile(tr("Afficher le morceau en cours\n(autoriser l'accès aux notifications)"),
            TILE, -1, 17f) {
            a.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
        }
        col.addView(header, LinearLayout.LayoutParams(-1, -2))
        col.addView(access, LinearLayout.LayoutParams(-1, dp(a, if (wide) 56 else 96))
            .apply { setMargins(dp(a, 6), 0, dp(a, 6), dp(a, 6)) })

        val playPause = tile(R.drawable.ic_play, tr("Lecture / pause"), bg = Ui.ACCENT, fg = 0xFF000000.toInt(),
            iconSize = 56) { mediaKey(audio, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) }
        val prev = tile(R.drawable.ic_prev, tr("Précédent"), iconSize = 52) { mediaKey(audio, KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
        val next = tile(R.drawable.ic_next, tr("Suivant"), iconSize = 52) { mediaKey(audio, KeyEvent.KEYCODE_MEDIA_NEXT) }
        val volume = split(tr("Volume"),
            tr("Baisser le volume") to { volumeBy(audio, -1) },
            tr("Monter le volume") to { volumeBy(audio, 1) })
        col.addView(grid(listOf(
            listOf(playPause),
            listOf(prev, next),
            listOf(volume)
        )), LinearLayout.LayoutParams(-1, 0, 1f))
        // The last bitmap shown, kept across updater calls so musicRefresh re-sets the image only
        // when the art object changes.
        var lastArt: Bitmap? = null
        updaters += {
            lastArt = musicRefresh(access, header, titleView, artistView, sourceView, artView, playPause, lastArt)
        }
        return col
    }

    /** Une touche média vers le lecteur actif (controller prioritaire). */
    private fun mediaKey(audio: AudioManager, key: Int) {
        // With a MediaController, next and previous map to skip calls, and any other key toggles
        // based on whether the current track is playing.
        val transport = NowPlaying.controller(a)?.transportControls
        if (transport != null) when (key) {
            KeyEvent.KEYCODE_MEDIA_NEXT -> transport.skipToNext()
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> transport.skipToPrevious()
            else -> {
                // The toggle depends on NowPlaying.track; without track info, play() is sent.
                if (NowPlaying.track(a)?.playing == true) transport.pause() else transport.play()
            }
        } else { // aucun MediaController : repli sur les touches média système
            // Without a controller, a key down and a key up with the same timestamps are
            // dispatched, forming one complete media key press.
            val now = SystemClock.uptimeMillis()
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0))
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0))
        }
    }

    /**
     * dir is -1 or 1, the values of AudioManager.ADJUST_LOWER and ADJUST_RAISE; FLAG_SHOW_UI shows
     * the system volume panel.
     */
    private fun volumeBy(audio: AudioManager, dir: Int) =
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI)

    /** Rafraîchit l'en-tête du morceau et le bouton lecture/pause. Pochette
        reposée uniquement si elle a changé. */
    private fun musicRefresh(access: View, header: LinearLayout, titleView: TextView, artistView: TextView,
                             sourceView: TextView, artView: ImageView,
                             playPause: LinearLayout, lastArt: Bitmap?): Bitmap? {
        // The access prompt shows only without notification access. The header stays visible with
        // access even when no track is playing, and then shows the "Aucun morceau en cours"
        // placeholder.
        val granted = NowPlaying.hasAccess(a)
        access.visibility = if (granted) View.GONE else View.VISIBLE
        val track = if (granted) NowPlaying.track(a) else null
        // A track implies access here, because track is only read when access is granted.
        header.visibility = if ((track != null) || granted) View.VISIBLE else View.GONE
        titleView.text = track?.title ?: tr("Aucun morceau en cours")
        artistView.text = track?.artist ?: ""
        sourceView.text = track?.app ?: ""
        // Identity comparison skips setImageBitmap when the same Bitmap object comes back; a null
        // art clears the image.
        if (track?.art !== lastArt) {
            if (track?.art != null) artView.setImageBitmap(track.art) else artView.setImageDrawable(null)
        }
        playPause.findViewWithTag<TextView>("label").text =
            if (track == null) tr("Lecture / pause") else if (track.playing) tr("Pause") else tr("Lecture")
        playPause.findViewWithTag<ImageView>("icon")
            .setImageResource(if (track?.playing == true) R.drawable.ic_pause else R.drawable.ic_play)
        return track?.art
    }

    // --- Tableau de bord : vitesse, autonomie, deux cases au choix ---

    private fun dashPanel(s: RideService): View {
        // Speed plaque with a speed-limit sign overlaid, a fuel-range gauge, and two cells chosen
        // by the user and saved in settings. In landscape, the plaque moves to a left column and
        // the rest stacks on the right.
        fun value(size: Float = 48f) = TextView(a).apply {
            typeface = Ui.condensed(a); textSize = size; setTextColor(-1); includeFontPadding = false
        }
        fun label(t: String) = TextView(a).apply {
            text = t; textSize = 20f; setTextColor(0xFFC9CED3.toInt()); typeface = Ui.font(a)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        fun cell(t: String): Pair<View, TextView> {
            val v = value()
            val box = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
                background = rounded(TILE, dp(a, 22))
                setPadding(dp(a, 18), 0, dp(a, 18), 0)
                addView(label(t)); addView(v)
            }
            return box to v
        }
        // Shrinks everything from the space onward to half size: for "12 km", the span covers
        // index 2 to the end.
        fun unit(value: String, unit: String) = SpannableString("$value $unit")
            .apply { setSpan(RelativeSizeSpan(0.5f), value.length, length, 0) }
        // Below 10 km, one decimal in the app locale (7.345 becomes "7.3"); from 10 km up, the
        // value is truncated (12.8 becomes "12").
        fun km(d: Double) = if (d < 10.0) String.format(I18n.locale, "%.1f", d) else d.toInt().toString()

        val frame = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val speed = TextView(a).apply {
            typeface = Ui.condensed(a); textSize = 150f; setTextColor(-1); gravity = Gravity.CENTER
            includeFontPadding = false
        }
        frame.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = rounded(Ui.BG, dp(a, 26), dp(a, 2), Ui.DIVIDER)
            addView(speed)
            addView(TextView(a).apply {
                text = "km/h"; textSize = 26f; setTextColor(0xFFC9CED3.toInt()); gravity = Gravity.CENTER
                typeface = Ui.font(a)
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { setMargins(dp(a, 6), 0, dp(a, 6), dp(a, 6)) })
        // Panneau de limitation superposé au coin de la plaque de vitesse.
        val sign = limitSign(a, 76)
        // Re-parents the just-added speed plaque into a FrameLayout, so the limit sign can overlap
        // its top-start corner.
        frame.getChildAt(frame.childCount - 1).let {
            val stack = FrameLayout(a)
            frame.removeView(it); stack.addView(it, FrameLayout.LayoutParams(-1, -1))
            stack.addView(sign, FrameLayout.LayoutParams(dp(a, 76), dp(a, 76),
                Gravity.TOP or Gravity.START).apply { setMargins(dp(a, 14), dp(a, 14), 0, 0) })
            frame.addView(stack, LinearLayout.LayoutParams(-1, 0, 1f)
                .apply { setMargins(dp(a, 6), 0, dp(a, 6), dp(a, 6)) })
        }
        val fuelValue = value()
        val fuelBar = View(a).apply { background = rounded(-1, dp(a, 7)) }
        val fuelTrack = FrameLayout(a).apply {
            background = rounded(0xFF3A4148.toInt(), dp(a, 7)); clipToOutline = true
            addView(fuelBar, FrameLayout.LayoutParams(0, -1))
        }
        frame.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(TILE, dp(a, 22)); setPadding(dp(a, 18), dp(a, 16), dp(a, 18), dp(a, 16))
            addView(LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
                addView(label(tr("Autonomie")), LinearLayout.LayoutParams(0, -2, 1f)); addView(fuelValue) })
            addView(fuelTrack, LinearLayout.LayoutParams(-1, dp(a, 14)).apply { topMargin = dp(a, 10); bottomMargin = dp(a, 10) })
            addView(LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL
                addView(text(a, tr("alerte 60 km"), 16f, Ui.MUTED), LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(a, tr("réserve 30 km"), 16f, Ui.MUTED)) })
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6)) })
        // Deux cases au choix, enregistrées dans les réglages ; nom inconnu → DAY.
        val parsed = s.settings.dashCells.split(",")
            .map { n -> DashCell.entries.firstOrNull { it.name == n } ?: DashCell.DAY }
            .takeIf { it.size == 2 } ?: emptyList()
        // Parsing rules: "ALT,AVG30" gives ALT then AVG30, and "FOO,ALT" gives DAY then ALT;
        // anything that does not split into exactly two items falls back to DAY and ALT.
        val picked = parsed.ifEmpty { listOf(DashCell.DAY, DashCell.ALT) }.toMutableList()
        // Each cell's click opens a single-choice dialog preselected on its current kind; picked
        // is shared with the updater below, which reads the new choice.
        val cells = picked.mapIndexed { i, _ ->
            val (box, v) = cell(picked[i].label)
            box.setOnClickListener {
                Dlg(a).setTitle(tr("Afficher dans cette case"))
                    .setSingleChoiceItems(DashCell.entries.map { it.label }.toTypedArray(), picked[i].ordinal) { di, which ->
                        di.dismiss()
                        // Updates the in-memory choice and the cell's caption, persists both cells
                        // as comma-separated names, then repaints at once.
                        picked[i] = DashCell.entries[which]
                        ((box as LinearLayout).getChildAt(0) as TextView).text = picked[i].label
                        s.settings.dashCells = picked.joinToString(",") { it.name }
                        refresh()
                    }.show()
            }
            box to v
        }
        frame.addView(grid(listOf(cells.map { it.first })), LinearLayout.LayoutParams(-1, dp(a, 132)))

        // Speed converts m/s to km/h and truncates (13.9 m/s gives 50) and shows "--" without a
        // fix or with GPS lost. The fuel bar width is a fraction of the track, so it stays 0 until
        // the track has been laid out once.
        updaters += {
            val flux = s.controller.state
            val fix = flux.fix
            speed.text = if (!flux.gpsLost && fix != null) (fix.speed * 3.6f).toInt().toString() else "--"
            showLimit(sign, speed, flux.guidance?.speedLimit ?: flux.freeSpeedLimit,
                (flux.fix?.takeUnless { flux.gpsLost })?.let { (it.speed * 3.6f).toInt() })
            val fuel = s.fuel
            val range = fuel.rangeKm
            fuelValue.text = unit(range.toInt().toString(), "km")
            fuelValue.setTextColor(when { range <= FuelGauge.RESERVE_KM -> Ui.RED; range <= FuelGauge.WARN_KM -> Ui.ACCENT; else -> -1 })
            val fullRange = fuel.fullRangeKm
            val frac = if (fullRange > 0.0) (range / fullRange).toFloat().coerceIn(0f, 1f) else 0f
            (fuelBar.layoutParams as FrameLayout.LayoutParams).apply { width = (fuelTrack.width * frac).toInt() }.let { fuelBar.layoutParams = it }
            fuelBar.background = rounded(when { range <= FuelGauge.RESERVE_KM -> Ui.RED; range <= FuelGauge.WARN_KM -> Ui.ACCENT; else -> -1 }, dp(a, 7))
            cells.forEachIndexed { i, cl -> cl.second.text = when (picked[i]) {
                // DAY shows the recorded distance in kilometres.
                DashCell.DAY -> unit(km(flux.recordedMeters / 1000.0), "km")
                // ALT shows metres from the current fix, or a dash without one.
                DashCell.ALT -> flux.fix?.altitude?.let { unit(it.toInt().toString(), "m") } ?: "—"
                // AVG30 uses Carnet.recentAvgKmh on the current logbook's points at the current
                // time, or a dash when there is no logbook or no average.
                DashCell.AVG30 -> s.carnet.current?.points?.let { Carnet.recentAvgKmh(it, System.currentTimeMillis()) }
                    ?.let { unit(it.toInt().toString(), "km/h") } ?: "—" } }
            titleRight.text = clock.format(Date())
        }
        // Portrait returns the vertical stack as built; updaters already hold their views, so the
        // landscape re-parenting below does not affect them.
        if (!wide) return frame
        // Paysage : la vitesse à gauche, le reste en colonne à droite.
        val parts = (0 until frame.childCount).map { frame.getChildAt(it) }
        // Detaches every part before re-adding it; a view cannot be added to a new parent while it
        // still has one.
        frame.removeAllViews()
        val right = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
            parts.drop(1).forEach { addView(it) }
        }
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(parts[0], LinearLayout.LayoutParams(0, -1, 1f).apply {
                setMargins(dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6)) })
            addView(right, LinearLayout.LayoutParams(0, -1, 1f))
        }
    }

    // --- Page Groupe : qui est où, le plus proche en tête ---

    private fun groupPanel(s: RideService): View {
        // A scrolling member list above a regroup tile. The list is filled once now and then
        // rebuilt by the updater.
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(a).apply { addView(list) }
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val regroup = tile(R.drawable.ic_regroup, tr("Aller au regroupement"),
            bg = Ui.ACCENT, fg = Color.BLACK, iconSize = 32, labelSize = 22f) {
            s.controller.startGuidanceTo(Target.Regroup)
            s.announcer.say(Level.N2, tr("Guidage vers le regroupement"), true)
        }
        col.addView(regroup, LinearLayout.LayoutParams(-1, dp(a, 96)).apply { topMargin = dp(a, 8) })
        // Counts refresh() calls for this page instance; it starts again at zero whenever the page
        // is rebuilt.
        var ticks = 0
        fill(list, s, regroup)
        // Rebuilds on ticks 4, 8, 12 and so on, so the member list changes at a quarter of the
        // refresh rate.
        updaters += { if (++ticks % 4 == 0) fill(list, s, regroup) } // un rafraîchissement sur quatre
        return col
    }

    /**
     * Rebuilds the whole list each time: members are sorted nearest first, and each row shows
     * distance, stop duration, last-seen age and a bearing arrow relative to the rider's heading.
     */
    private fun fill(list: LinearLayout, s: RideService, regroup: LinearLayout) {
        list.removeAllViews()
        val group = s.group
        // The regroup tile needs both a live session and a regroup point; the simulated member
        // list never shows it.
        regroup.visibility = if (group.session != null && group.regroup != null) View.VISIBLE else View.GONE
        // Simulation sans session réelle : les amis simulés tiennent lieu de membres.
        val simMembers = if (group.session == null && s.settings.simulate)
            s.controller.state.friends.map { f -> Member(f.name, f.name, f.colorArgb, false, null,
                f.point, f.timeMillis, f.stoppedSince, f.role) }
        else null
        // With no session and no simulation, the list shows an empty-state message and stops
        // there.
        if (group.session == null && simMembers == null) {
            list.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(a, if (!wide) 120 else 16), 0, 0)
                addView(icon(a, R.drawable.ic_group, 0xFF4A525A.toInt(), 96),
                    LinearLayout.LayoutParams(dp(a, 96), dp(a, 96)).apply { bottomMargin = dp(a, 20) })
                addView(text(a, tr("Pas de sortie en cours"), 24f, -1, true).apply { gravity = Gravity.CENTER })
                addView(text(a, tr("Crée ou rejoins une sortie\ndans l'onglet Groupe de l'appli."), 19f, Ui.MUTED)
                    .apply { gravity = Gravity.CENTER; setPadding(0, dp(a, 8), 0, 0) }) }, LinearLayout.LayoutParams(-1, -2))
            return }
        val here = s.controller.state.fix?.point
        // Heading is trusted only above 3 m/s (10.8 km/h); slower, no arrows are drawn.
        val heading = s.controller.state.fix?.takeIf { it.speed > 3f }?.bearing // cap fiable seulement en mouvement
        val members = simMembers ?: group.members
        if (members.isEmpty()) {
            list.addView(text(a, tr("Personne d'autre pour l'instant."), 20f, Ui.MUTED)); return }
        // Le plus proche en tête.
        val sorted = members.sortedWith(compareBy<Member> { m ->
            m.point?.let { p -> here?.let { Geo.distance(it, p) } } ?: Double.MAX_VALUE })
        // Members with no position, or any member when the rider has no fix, sort last with
        // Double.MAX_VALUE and show "?" as their distance.
        for (m in sorted) {
            // Arrêt signalé au-delà d'une minute.
            val stopped = m.stoppedSince?.takeIf { System.currentTimeMillis() - it > 60_000L }
            // Distance is formatted from Geo.distance between the rider and the member; either
            // point missing gives "?".
            val distance = m.point?.let { p -> here?.let { formatDistance(Geo.distance(it, p)) } } ?: "?"
            // Whole minutes since last seen, shown only from 2 minutes: 5.5 minutes ago gives 5,
            // and 90 seconds ago gives nothing.
            val ago = m.at?.let { (System.currentTimeMillis() - it) / 60_000L }?.takeIf { it >= 2 }
            // A member counts as stopped only after more than 60 000 ms since stoppedSince, and
            // the text then shows whole minutes stopped.
            val status = if (stopped != null)
                tr("Arrêté depuis %s min · %s", (System.currentTimeMillis() - stopped) / 60_000L, distance)
                else distance
            val tail = (ago?.let { tr(" · vu il y a %s min", it) } ?: "")
            val sub = status + tail
            // Bearing to the member minus the rider's heading, used as the arrow's rotation: a
            // member at 90° while heading 30° gives an arrow turned 60° clockwise.
            val rel = if (heading != null && here != null && m.point != null)
                Geo.bearing(here, m.point!!) - heading else null // direction relative au cap
            list.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = rounded(TILE, dp(a, 22))
                    setPadding(dp(a, 18), dp(a, 14), dp(a, 18), dp(a, 14))
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(text(a,
                            "● " + m.name + if (m.role != null) "  ·  ${m.role}" else "", 24f, m.color, true))
                        // The status line takes the accent colour when the member is stopped or
                        // stale, and stays white otherwise.
                        addView(text(a, sub, 22f,
                            if (stopped == null && ago == null) -1 else Ui.ACCENT))
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    if (rel != null) addView(big(a, "↑", 40f).apply {
                            rotation = rel; setTextColor(-1); gravity = Gravity.CENTER
                            contentDescription = tr("Direction de %s", m.name)
                        }, LinearLayout.LayoutParams(dp(a, 56), dp(a, 56)))
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 10) })
        }
    }
}
