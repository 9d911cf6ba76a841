/*
 * Builds the route-planning panel: a summary of the route the service currently holds, a
 * destination field with search and clear buttons, and a results box. A search geocodes the text
 * on a background thread, using the current GPS fix when there is one, then posts the outcome back
 * through the main-thread handler to fill the results box. Each result becomes a button that asks
 * the service to plan a route to that place. When planning reports back, the box shows success or
 * the error, and the summary is read again from the controller's route.
 */
package dev.ellenor.app.ui

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.Place
import dev.ellenor.app.RideService
import dev.ellenor.app.Routing
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

/** Planification d'itinéraire : recherche de la destination puis calcul de l'itinéraire. */
internal class RoutePlanner(private val a: MainActivity, private val s: RideService) {

    /**
     * Handler on the main looper; the geocoding thread posts through it so that every view change
     * happens on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun build(col: LinearLayout) {
        with(a) {
            val summary = text("", 15f, Ui.MUTED)
            showSummary(summary)
            col.add(summary)

            val destination = edit(tr("Destination (adresse, ville, col…)"))
            col.add(destination)
            val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            col.add(row(
                button(tr("Chercher"), true) {
                    val destinationText = destination.text.toString().trim()
                    // Blank input does nothing: no thread starts and earlier results stay on
                    // screen.
                    if (destinationText.isEmpty()) return@button
                    results.removeAllViews(); results.add(text(tr("Recherche…"), 15f, Ui.MUTED))
                    // Null when there is no fix; it is passed to geocode unchanged.
                    val near = s.controller.state.fix?.point
                    Thread {
                        // runCatching turns any exception into a failure, so showResults receives
                        // a null list plus the exception message instead of the thread crashing.
                        val found = runCatching { Routing.geocode(destinationText, near) }
                        main.post {
                            showResults(results, found.getOrNull(), found.exceptionOrNull()?.message) {
                                showSummary(summary)
                            }
                        }
                    }.start()
                },
                button(tr("Effacer")) { s.clearRoute(); results.removeAllViews(); showSummary(summary) }))
            col.add(results)
            col.add(text(tr("Recherche : Photon (komoot), Nominatim en secours, sans réseau communes (geo.api.gouv.fr), cols et lieux embarqués · itinéraire : BRouter (données OpenStreetMap). Recalcul automatique si tu sors de l'itinéraire."), 12f, Ui.GREY))
        }
    }

    private fun showSummary(view: TextView) {
        val route = s.controller.route
        // OsrmRoute shows the name up to its first comma and the minutes truncated, e.g. durationS
        // 1790 gives 29.83 and then 29 min; null shows no route; any other route type gets the
        // demonstration text.
        view.text = when (route) {
            is OsrmRoute -> tr("Itinéraire vers %s : %s, ",
                route.destinationName.substringBefore(','), formatDistance(route.totalMeters)) +
                tr("environ %s min, %s manœuvres", (route.durationS / 60.0).toInt(), route.steps.size)
            null -> tr("Aucun itinéraire.")
            else -> tr("Itinéraire de démonstration (boucle des Monts d'Or).")
        }
    }

    private fun showResults(box: LinearLayout, places: List<Place>?, err: String?, onRoute: () -> Unit) {
        with(a) {
            box.removeAllViews()
            // A null list means the search failed; an empty list means it ran but matched nothing,
            // so the two get different messages.
            if (places == null) { box.add(text(tr("Recherche impossible : %s", err), 15f, Ui.RED)); return }
            if (places.isEmpty()) { box.add(text(tr("Aucun résultat."), 15f, Ui.MUTED)); return }
            for (place in places)
                box.add(button(place.name.take(90)) {
                    box.removeAllViews(); box.add(routingLoader(tr("Calcul de l'itinéraire")))
                    // A null err2 in the callback means success.
                    s.planRoute(place) { err2 ->
                        box.removeAllViews()
                        box.add(text(if (err2 != null) tr("Itinéraire impossible : %s", err2)
                                     else tr("Itinéraire envoyé à la moto. « Démarrer la navigation » au joystick pour le reprendre."),
                            15f, if (err2 != null) Ui.RED else Ui.GREEN))
                        // The summary is refreshed after both success and failure.
                        onRoute()
                    }
                }, 6)
        }
    }
}
