/*
 * Lets the rider insert a stop into the current OsrmRoute by free-text search, by a category of
 * places ahead on the route, or from favourites. build fills the column and keeps a results
 * container in a field. search and searchKind put a loading line there, run the lookup on a plain
 * Thread and post the outcome back to the main thread, where show lists it. Tapping a result goes
 * through add, which hands the place to the service and closes the page on success. Without a
 * service or an OsrmRoute, the page builds nothing beyond the header or a notice.
 */
package dev.ellenor.app.ui

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import dev.ellenor.app.FuelGauge
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.Place
import dev.ellenor.app.PoiKind
import dev.ellenor.app.RideService
import dev.ellenor.app.RoutePoi
import dev.ellenor.app.Routing
import dev.ellenor.app.Stops
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

/** Page « Ajouter une étape » : recherche d'adresse, catégories sur la route, favoris. */
class AddStopPage(a: MainActivity) : Page(a) {
    /**
     * Set only when build finds a route; loading and show do nothing while it is null.
     */
    private var results: LinearLayout? = null

    override fun build(col: LinearLayout) {
        val service = s ?: return
        header(col, tr("Ajouter une étape"))
        // Only an OsrmRoute provides the polyline that results are projected onto. Any other route
        // type, or no route at all, gets the notice instead.
        val route = service.controller.route as? OsrmRoute
        if (route == null) {
            add(col, text(a,
                tr("Aucun itinéraire en cours : choisis d'abord une destination."),
                15f, Ui.MUTED))
            return
        }
        val container = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        results = container

        val q = edit(a, tr("Adresse, ville, lieu…"))
        q.imeOptions = EditorInfo.IME_ACTION_SEARCH
        q.isSingleLine = true
        // The keyboard's search key runs the same search as the button; other editor actions fall
        // through to the default handling.
        q.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { search(q, service, route); true } else false
        }
        val go = button(a, tr("Chercher"), true) { search(q, service, route) }.apply {
            minWidth = dp(a, 110)
        }
        // The row is built with equal = false, then the field gets width 0 and weight 1, so it
        // takes all the width left beside the button's 110 dp minimum.
        val searchRow = row(a, q, go, equal = false).also {
            val edit = it.getChildAt(0).layoutParams as LinearLayout.LayoutParams
            edit.width = 0; edit.weight = 1f; edit.rightMargin = dp(a, 8)
        }
        add(col, searchRow)

        add(col, section(a, tr("Sur la route")), 0)
        // When the remaining range is at or below the fuel warning threshold, the fuel button is
        // highlighted and a note says that stations are searched within range.
        val useFuel = service.fuel.rangeKm <= FuelGauge.WARN_KM
        val kinds = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Categories are laid out two per row; with an odd count, the last row holds a single
        // button.
        for (chunk in PoiKind.entries.chunked(2)) {
            kinds.addView(row(a, *chunk.map { kind ->
                button(a, kind.label, primary = kind == PoiKind.FUEL && useFuel) {
                    searchKind(service, kind)
                }
            }.toTypedArray()))
        }
        add(col, kinds)
        if (useFuel) add(col, text(a,
            tr("Autonomie %s km : les stations sont cherchées à portée.", service.fuel.rangeKm.toInt()),
            13f, Ui.ACCENT))

        val favs = service.favorites.all
        if (favs.isNotEmpty()) {
            add(col, section(a, tr("Favoris")), 0)
            add(col, listGroup(a, *favs.map { p ->
                listRow(a, p.name, onClick = { add(service, p) })
            }.toTypedArray()))
        }
        add(col, container, 0)
    }

    private fun search(q: EditText, service: RideService, route: OsrmRoute) {
        val query = q.text.toString().trim()
        if (query.isEmpty()) return
        loading(tr("Recherche…"))
        // Geocoding is centred on the current GPS fix, or on the service's approximate point when
        // there is no fix.
        val near = service.controller.state.fix?.point ?: service.approxPoint
        Thread {
            runCatching {
                // Cumulative distances are computed once per search and reused to project every
                // place. project returns the pair stored in RoutePoi, whose second value is later
                // shown as the distance from the route.
                val cum = OsrmRoute.cumulative(route.polyline)
                Routing.geocode(query, near).map { place ->
                    val (along, off) = Stops.project(route.polyline, cum, place.point)
                    RoutePoi(place, along, off)
                }
            }.also { r -> main.post { show(service, r.getOrNull(), r.exceptionOrNull()?.message, false,
                tr("Résultats")) } }
        }.start()
    }

    private fun loading(t: String) {
        results?.let { it.removeAllViews(); add(it, text(a, t, 15f, Ui.MUTED), 0) }
    }

    private fun searchKind(service: RideService, kind: PoiKind) {
        // Fuel looks ahead by the remaining range clamped to 10–80 km, in metres: 35 km gives 35
        // 000 m, 120 km gives 80 000 m and 4 km gives 10 000 m. Every other kind looks 60 km
        // ahead.
        val lookAhead = if (kind == PoiKind.FUEL) {
            (service.fuel.rangeKm).coerceAtMost(80.0).coerceAtLeast(10.0) * 1000.0
        } else 60_000.0
        // The label shows whole kilometres, so 35 400 m reads as 35.
        loading(tr("%s sur les %s prochains km…", kind.label, (lookAhead / 1000).toInt()))
        Thread {
            val r = runCatching { service.poisAhead(kind, lookAhead) }
            main.post { show(service, r.getOrNull(), r.exceptionOrNull()?.message, true, kind.label) }
        }.start()
    }

    /** Affiche les résultats d'une recherche (ou l'erreur) dans le conteneur de résultats. */
    private fun show(service: RideService, list: List<RoutePoi>?, err: String?, onRoute: Boolean, title: String) {
        // Each call clears the previous contents, so the last search to finish is the one shown.
        val out = results ?: return
        out.removeAllViews()
        add(out, section(a, title), 0)
        when {
            // A null list means the lookup failed; when there is no message, a fallback text is
            // shown.
            list == null -> add(out, text(a,
                tr("Recherche impossible : %s", err ?: tr("réseau ?")),
                15f, Ui.RED))
            list.isEmpty() -> add(out, text(a,
                if (onRoute) tr("Rien trouvé près de la route.") else tr("Aucun résultat."),
                15f, Ui.MUTED))
            else -> add(out, listGroup(a, *list.take(8).map { poi ->
                val sub = if (onRoute) poiSub(poi, onRoute = true)
                          else tr("à %s de la route", formatDistance(poi.offM))
                // Names are cut at the first comma and then to 40 characters.
                listRow(a, poi.place.name.substringBefore(',').take(40), sub,
                    onClick = { add(service, poi.place) })
            }.toTypedArray()), 0)
        }
    }

    private fun add(service: RideService, place: Place) {
        loading(tr("Ajout de l'étape %s…", place.name.substringBefore(',')))
        // On error, the message replaces the results; on success, a confirmation is shown and the
        // page closes.
        service.addStop(place) { err ->
            if (err != null) loading(tr("Étape impossible : %s", err))
            else {
                say(a, tr("Étape ajoutée : %s", place.name.substringBefore(',')))
                a.closePage()
            }
        }
    }
}
