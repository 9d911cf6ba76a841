/*
 * Builds the map tab: a PhoneMap filling a FrameLayout, a column of round tool buttons at the top
 * right, and a sheet holding the current route, the route planner, favourite chips and links to
 * other pages. build recreates all of this on each call and registers one refresh callback. That
 * callback repaints the map on every tick, but rebuilds the route card only when the route or the
 * last forecast is a different object. paintMap and paintRoute each remember what they last drew,
 * so refreshes where nothing changed do little work. The sheet's collapsed and tall flags live on
 * the tab, which is handed to MapTabSheetLayout and MapTabScrollView.
 */
package dev.ellenor.app.ui

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.R
import dev.ellenor.app.RideController
import dev.ellenor.app.RideService
import dev.ellenor.app.Weather
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import java.util.Date

/**
 * Onglet Carte : la carte, et par-dessus une feuille avec l'itinéraire en cours, la recherche
 * de destination, les favoris et les listes de la carte (dangers, bons plans, hors ligne).
 */
class MapTab(a: MainActivity) : Page(a) {
    override val isTab = true
    override val fullScreen = true

    /** Mise en page large (paysage) : la feuille se range à gauche, sans glissement. */
    var wideRef = false
        private set
    /**
     * Changed only through onSheetSwipe, which build installs.
     */
    var sheetCollapsed = false
        private set
    /** Feuille haute, quand une recherche montre ses résultats. */
    var sheetTall = false
        private set
    /**
     * Null until build runs; build then sets it to store the flag and resize the scroll area.
     */
    var onSheetSwipe: ((Boolean) -> Unit)? = null

    /** La carte, pour les touches de la télécommande. */
    var map: PhoneMap? = null
        private set
    /**
     * Route last drawn on the map, compared by identity; setting it to null forces the next
     * paintMap to redraw the line and refit the camera.
     */
    private var shownRoute: Any? = null
    /**
     * The route and forecast last rendered into the route box; the refresh callback compares both
     * by identity to decide whether to rebuild the box.
     */
    private var boxRoute: Any? = null
    private var boxWeather: Any? = null
    /**
     * True once the camera has been placed on a known position, so a later fix does not yank the
     * view again.
     */
    private var centred = false
    private var searchField: View? = null

    /** Heure de passage de la ligne météo. */
    fun passTime(t: Long): String = clock.format(Date(t))

    /** Déplie la feuille sur le champ de destination (depuis le cockpit). */
    fun focusSearch() {
        // Before build, both onSheetSwipe and searchField are null and this does nothing.
        onSheetSwipe?.invoke(false)
        searchField?.requestFocus()
    }

    override fun onResume() { map?.resume() }
    override fun onPause() { map?.pause() }
    /**
     * Clearing the reference turns later onResume and onPause calls into no-ops.
     */
    override fun onClose() { map?.destroy(); map = null }

    override fun build(col: LinearLayout) {
        // Without a bound service the column stays empty.
        val s = s ?: return
        wideRef = a.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // A rebuild would otherwise leave the previous map alive.
        map?.destroy()
        val here = s.controller.state.fix?.point ?: s.approxPoint
        val start = here ?: RideController.DEMO_LOOP[0]
        // Either a live fix or the approximate point counts as centred; only the demo loop's first
        // point leaves it false, zoomed out at 9.
        centred = here != null
        shownRoute = null
        val pm = PhoneMap(a, CameraPosition.Builder().target(LatLng(start.lat, start.lon))
            .zoom(if (here != null) 13.0 else 9.0).build()).apply {
            declareLine(ROUTE, "#2F80ED", 8f)
            declarePoints(PhoneMap.PointStyle(ME, "#3DA5FF", 9f))
            onLongClick = { p -> a.openPage(NewTipPage(a, p)) }
            // Clearing shownRoute makes the first paint after the map is ready draw the route,
            // even if an earlier paint already recorded it.
            onReady = { shownRoute = null; paintMap(s) }
        }
        map = pm
        val box = FrameLayout(a)
        // Height 0 with weight 1 gives the map all the height the column has left.
        col.addView(box, LinearLayout.LayoutParams(-1, 0, 1f))
        box.addView(pm.view, FrameLayout.LayoutParams(-1, -1))
        // The map holds the focus, so that a remote's arrows with nothing else to run here pan it.
        pm.view.isFocusableInTouchMode = true
        pm.view.requestFocus()

        // Les boutons de la carte, en haut à droite.
        val tools = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Each tool is a 48 dp dark circle with a 24 dp centred icon and 10 dp below it.
        fun tool(res: Int, label: String, onClick: () -> Unit) = tools.addView(FrameLayout(a).apply {
            background = rounded(0xE6000000.toInt(), a.dp(24), a.dp(1), Ui.BORDER)
            contentDescription = label
            addView(a.icon(res, Ui.TEXT, 24), FrameLayout.LayoutParams(a.dp(24), a.dp(24), Gravity.CENTER))
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(a.dp(48), a.dp(48)).apply { bottomMargin = a.dp(10) })
        tool(R.drawable.ic_layers, tr("Cartes hors ligne")) {
            // The bounds are null while the map or its projection is not available.
            a.openPage(OfflinePage(a, pm.map?.projection?.visibleRegion?.latLngBounds))
        }
        tool(R.drawable.ic_bookmark, tr("Mes favoris")) { a.openPage(FavoritesPage(a)) }
        // With no position known, the tap does nothing.
        tool(R.drawable.ic_locate, tr("Recentrer")) {
            (s.controller.state.fix?.point ?: s.approxPoint)?.let { pm.moveTo(it, 14.0) }
        }
        box.addView(tools, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
            .apply { setMargins(0, a.dp(14), a.dp(14), 0) })

        // La feuille : l'itinéraire, la recherche, les favoris, les listes.
        val sheet = MapTabSheetLayout(wideRef, this, a).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Ui.BG, a.dp(20))
        }
        val handle = View(a).apply { background = rounded(Ui.CARD_HI, a.dp(2)) }
        sheet.addView(FrameLayout(a).apply {
            addView(handle, FrameLayout.LayoutParams(a.dp(40), a.dp(4), Gravity.CENTER))
            // Tapping the handle flips the tall state and asks the sheet to lay itself out again.
            setOnClickListener { sheetTall = !sheetTall; sheet.requestLayout() }
        }, LinearLayout.LayoutParams(-1, if (wideRef) a.dp(10) else a.dp(22)))
        val scroll = MapTabScrollView(this, a)
        val inner = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(16), 0, a.dp(16), a.dp(16))
        }
        scroll.addView(inner)
        sheet.addView(scroll, LinearLayout.LayoutParams(-1, -2))
        // Landscape: a 380 dp panel on the left at full height; portrait: full width, wrapping its
        // content, at the bottom.
        box.addView(sheet, if (wideRef) FrameLayout.LayoutParams(a.dp(380), -1, Gravity.START)
            else FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Replié, la feuille ne garde que le champ de recherche.
        fun fold() {
            scroll.layoutParams = scroll.layoutParams.apply { height = if (sheetCollapsed) a.dp(150) else -2 }
            if (sheetCollapsed) scroll.scrollTo(0, 0)
        }
        // The initial fold() call applies the current flag to the new scroll view.
        onSheetSwipe = { collapse -> sheetCollapsed = collapse; fold() }
        fold()

        val routeBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        inner.addView(routeBox)
        paintRoute(routeBox, s)

        val search = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        RoutePlanner(a, s).build(search)
        inner.add(search, 4)
        // RoutePlanner lays out its summary, field and buttons, then its result list.
        searchField = search.getChildAt(1)
        // Relies on RoutePlanner's child order: index 1 is the field and index 3 the result list.
        val results = search.getChildAt(3) as LinearLayout

        val favRow = LinearLayout(a)
        val favScroll = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(favRow) }
        inner.add(favScroll, 10)
        paintFavs(favRow, s, favScroll, this, routeBox)
        // Any change to the result list's children is passed to MapTabFavsListener, which is given
        // everything paintFavs takes.
        results.setOnHierarchyChangeListener(MapTabFavsListener(favScroll, results, favRow, s, this, routeBox))

        inner.add(a.listGroup(
            a.listRow(tr("Mes favoris"), tr("Ordre, noms")) { a.openPage(FavoritesPage(a)) },
            a.listRow(tr("Dangers signalés"), tr("Les miens et ceux des autres")) { a.openPage(HazardsPage(a)) },
            a.listRow(tr("Bons plans"), tr("Les lieux conseillés par tes amis")) { a.openPage(TipsPage(a)) },
            a.listRow(tr("Mon adresse"), tr("Position GPS à partager")) { showAddress(a, s) },
        ), 0)

        // The map is repainted every tick; the route card only when its route or forecast changed.
        onRefresh { paintMap(s); if (boxRoute !== s.controller.route || boxWeather !== Weather.last) paintRoute(routeBox, s) }
        paintMap(s)
    }

    /** Trace l'itinéraire quand il change, et la position. */
    private fun paintMap(s: RideService) {
        val pm = map ?: return
        val route = s.controller.route
        if (route !== shownRoute) {
            shownRoute = route
            pm.line(ROUTE, route?.polyline ?: emptyList())
            // The camera fits the line only when it has at least two points; clearing the route
            // leaves the camera where it is.
            route?.polyline?.takeIf { it.size > 1 }?.let { pm.fit(it, a.dp(48)) }
        }
        val here = s.controller.state.fix?.point
        pm.points(ME, listOfNotNull(here))
        // Only the first real fix moves the camera, at zoom 13.
        if (here != null && !centred) { centred = true; pm.moveTo(here, 13.0) }
    }

    /** L'itinéraire en cours : résumé, météo, étapes, pleins, arrêt. */
    fun paintRoute(box: LinearLayout, s: RideService) {
        box.removeAllViews()
        boxRoute = s.controller.route
        boxWeather = Weather.last
        // The stamps are stored before this cast, so with no route the box stays empty and the
        // refresh check does not rebuild it on every tick.
        val route = boxRoute as? OsrmRoute ?: return
        box.add(a.section(tr("Itinéraire")), 0)
        box.add(a.card(
            a.text(route.destinationName.substringBefore(','), 18f, bold = true),
            a.text(tr("%s · environ %s", formatDistance(route.totalMeters), duration((route.durationS * 1000).toLong())),
                15f, Ui.MUTED),
        ).apply { weather(this, route) }, 8)
        box.add(a.row(
            a.button(tr("Étape")) { a.openPage(AddStopPage(a)) },
            a.button(tr("Pleins")) { fuelPlanFlow(a, s) { paintRoute(box, s) } },
            a.button(tr("Arrêter")) { s.clearRoute(); paintRoute(box, s) },
        ), 14)
    }

    /** La ligne météo du trajet, quand la prévision est celle de cet itinéraire. */
    private fun weather(card: LinearLayout, route: OsrmRoute) {
        // A forecast made for another route is ignored, and the card then gets no weather line.
        val forecast = Weather.last?.takeIf { it.key == Weather.key(route) } ?: return
        val sum = Weather.summarize(forecast.points, MapTabSumPassTime(this))
        card.addView(a.text(sum.title, 15f, Ui.ACCENT_SOFT, true))
        sum.alerts.forEach { card.addView(a.text(it, 13f, Ui.TEXT)) }
        // The card is tappable only when a matching forecast exists.
        card.setOnClickListener {
            Dlg(a).setTitle(tr("Météo du trajet"))
                .setMessage(Weather.detail(forecast.points, MapTabTextPassTime(this)).joinToString("\n"))
                .setPositiveButton("OK", null).show()
        }
    }

    private companion object {
        /**
         * Ids under which the route line and the position layer are declared and updated.
         */
        const val ROUTE = "tab-route"
        const val ME = "tab-me"
    }
}

/**
 * Les favoris en pastilles, sous la recherche : un appui lance le guidage tout de suite. Cachés
 * sans favori.
 */
fun paintFavs(favRow: LinearLayout, service: RideService, favScroll: HorizontalScrollView, tab: MapTab,
              routeBox: LinearLayout) {
    val a = tab.a
    favRow.removeAllViews()
    val favs = service.favorites.all
    // The row is hidden when there are no favourites and rebuilt from the list on each call.
    favScroll.visibility = if (favs.isEmpty()) View.GONE else View.VISIBLE
    favs.forEach { place ->
        favRow.addView(a.chip("★ " + place.name.substringBefore(',').take(24)) {
            routeBox.removeAllViews()
            // The loader replaces the route card while planning; the callback shows a toast on
            // error, then repaints the box either way.
            routeBox.addView(a.routingLoader(tr("Calcul de l'itinéraire")))
            service.planRoute(place) { err ->
                if (err != null) toast(a, tr("Itinéraire impossible : %s", err))
                tab.paintRoute(routeBox, service)
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(36)).apply { rightMargin = a.dp(8) })
    }
}
