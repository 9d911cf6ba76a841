/*
 * Builds a page for assembling a route trace: the user names it, chooses whether the current GPS
 * fix is the start, and edits an ordered stop list filled from place-search results. Every edit
 * clears the computed route, copies the typed name into title and rebuilds, because build redraws
 * everything from the page's fields. Search and routing run on background threads and post results
 * back through main. Saving is enabled only after a route exists, and it stores that route's
 * polyline before closing the page.
 */
package dev.ellenor.app.ui

import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.Place
import dev.ellenor.app.Routing
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

// Trace builder: start (current GPS or first stop) -> stops in order -> OSRM route -> save.
class TraceBuilderPage(a: MainActivity) : Page(a) {

    /**
     * Kept across rebuilds; its order is the order of waypoints sent for routing.
     */
    private val stops = mutableListOf<Place>()
    private var startHere = true
    /**
     * Keeps the typed name across rebuilds, since nameField is recreated on each build.
     */
    private var title = ""
    private var computed: OsrmRoute? = null   // polyline + stats, produced by OSRM

    override fun build(col: LinearLayout) {
        val svc = s ?: return
        header(col, tr("Nouvelle trace"))
        val nameField = a.edit(tr("Nom de la trace"), title).also { col.add(it) }
        col.add(a.check(tr("Départ : ma position actuelle"), startHere) {
            startHere = it; computed = null; title = nameField.text.toString(); a.rebuild()
        })

        // The ordered list of stops.
        col.add(a.section(tr("Étapes, dans l'ordre")), 0)
        if (stops.isEmpty()) {
            // One stop is enough with a GPS start because the fix supplies the first waypoint.
            val msg = if (startHere) tr("Ajoute au moins une étape (la destination).") else tr("Ajoute au moins deux étapes (départ et arrivée).")
            col.add(a.text(msg, 15f, Ui.MUTED))
        }
        stops.forEachIndexed { i, p ->
            col.add(a.row(arrayOf<View>(
                a.text("${i + 1}. ${p.name.substringBefore(',')}", 15f),
                a.button("↑", enabled = i > 0) { stops.add(i - 1, stops.removeAt(i)); computed = null; title = nameField.text.toString(); a.rebuild() },
                a.button("✕") { stops.removeAt(i); computed = null; title = nameField.text.toString(); a.rebuild() }), false), 4)
        }

        // Add a stop by place search (anchored near the last stop / GPS fix).
        val addField = a.edit(tr("Ajouter une étape (ville, col, adresse…)")).also { col.add(it) }
        val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.add(a.button(tr("Chercher")) {
            val q = addField.text.toString().trim()
            if (q.isEmpty()) return@button
            results.removeAllViews(); results.add(a.text(tr("Recherche…"), 14f, Ui.MUTED))
            // Search is biased toward the last stop, then the GPS fix, else no bias.
            val bias = stops.lastOrNull()?.point ?: svc.controller.state.fix?.point
            Thread {
                val found = runCatching { Routing.geocode(q, bias) }
                main.post {
                    results.removeAllViews()
                    found.getOrNull()?.forEach { p ->
                        results.add(a.button(p.name.take(80)) {
                            stops.add(p); computed = null; title = nameField.text.toString(); a.rebuild()
                        }, 4)
                    }
                    // A null result means geocode threw, so its message is shown.
                    if (found.getOrNull() == null) results.add(a.text(tr("Recherche impossible : %s", found.exceptionOrNull()?.message), 14f, Ui.RED))
                    // An empty list means the search ran but matched nothing.
                    if (found.getOrNull()?.isEmpty() == true) results.add(a.text(tr("Aucun résultat."), 14f, Ui.MUTED))
                }
            }.start()
        })
        col.add(results)

        // Compute the road route.
        val gps = svc.controller.state.fix?.point
        val legStart = if (startHere) gps else null
        // With startHere, a fix and two stops this gives three points; without a fix, only the two
        // stops.
        val waypoints = listOfNotNull(legStart) + stops.map { it.point }
        val info = a.text(computed?.let { tr("Itinéraire : %s, environ %s min", formatDistance(it.totalMeters), (it.durationS / 60).toInt()) } ?: "", 15f, Ui.GREEN)
        col.add(a.section(tr("Itinéraire")), 0)
        if (startHere && gps == null) col.add(a.text(tr("Pas encore de position GPS : décoche « Départ : ma position » ou attends le GPS."), 14f, Ui.ORANGE))
        col.add(a.button(tr("Calculer l'itinéraire"), enabled = waypoints.size >= 2) {
            info.text = tr("Calcul…"); info.setTextColor(Ui.MUTED)
            title = nameField.text.toString()
            val snap = stops.toList(); val st = startHere
            Thread {
                // Only the first 25 waypoints are sent.
                val r = runCatching { Routing.routeVia(waypoints.take(25), stops.lastOrNull()?.name ?: "") }
                main.post {
                    // The result is dropped if the stops or start choice changed meanwhile, since
                    // it would describe other waypoints.
                    if (snap != stops || st != startHere) return@post
                    computed = r.getOrNull()
                    // On success the page is rebuilt so info shows the distance and the save
                    // button becomes enabled.
                    if (computed == null) { info.text = tr("Itinéraire impossible : %s", r.exceptionOrNull()?.message ?: tr("aucune route")); info.setTextColor(Ui.RED) } else a.rebuild()
                }
            }.start()
        })
        col.add(info)

        col.add(a.button(tr("Enregistrer la trace"), accent = true, enabled = computed != null) {
            val c = computed ?: return@button
            // Name falls back to the last stop's name up to its first comma, then to a generic
            // label.
            val nm = nameField.text.toString().trim().ifEmpty { stops.lastOrNull()?.name?.substringBefore(',') ?: tr("Trace") }
            val t = svc.traces.create(nm, c.polyline)
            say(a, tr("Trace « %s » enregistrée", t.name))
            a.closePage()
        })
        col.add(a.text(tr("Itinéraires : OSRM (données OpenStreetMap). Recherche : Nominatim."), 12f, Ui.GREY))
    }
}
