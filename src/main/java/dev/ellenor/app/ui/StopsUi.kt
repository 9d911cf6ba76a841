/*
 * Builds the text line shown under a stop, and runs the interactive flow that places refuelling
 * stops on the current route. The flow reads the route and fuel state from the service and asks
 * which range to start with. It then either reports that no refuel is needed or starts a
 * background search, whose progress text is posted back to the dialog. Results become a numbered
 * station list plus warnings for uncovered stretches. Accepting inserts the stations as stops,
 * skipping any within 100 m of an existing stop, and onDone runs once the service answers.
 */
package dev.ellenor.app.ui

import dev.ellenor.app.Geo
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.RideService
import dev.ellenor.app.RoutePoi
import dev.ellenor.app.Stops
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

// Arrêts : sous-ligne des POI et planification des pleins sur l'itinéraire.


/** Ligne d'un arrêt sous son nom : distance et/ou détour selon qu'il est sur le
 *  tracé ou non, puis l'enseigne si elle est connue. */
fun poiSub(p: RoutePoi, onRoute: Boolean): String =
    listOf(
        if (onRoute) tr("dans %s", formatDistance(p.along)) else tr("à %s", formatDistance(p.offM)),
        if (onRoute) tr("détour ~%s", formatDistance(p.detourM)) else null,
        Stops.info(p.place.point)?.label,
    ).filterNotNull().joinToString(" · ")

/** Flux « Placer les pleins sur le trajet » : demande sur quelle autonomie on repart,
 *  cherche les stations le long du tracé (progression en direct dans la boîte de
 *  dialogue) puis propose de les ajouter comme étapes. `onDone` est appelé une fois
 *  les étapes envoyées. */
fun fuelPlanFlow(a: MainActivity, s: RideService, onDone: () -> Unit) {
    // Only OSRM routes are handled; any other route, or none, ends the flow silently without
    // showing a dialog.
    val route = (s.controller.route as? OsrmRoute) ?: return
    val fuel = s.fuel
    // The full-tank range is read once, so the label, the chosen start range and the planner's
    // fullRangeKm all use the same value.
    val fullKmSaved = fuel.fullRangeKm
    val labels = arrayOf(
        tr("Je pars le plein fait (%s km)", fullKmSaved.toInt()),
        tr("Mon autonomie actuelle (%s km)", fuel.rangeKm.toInt()),
    )
    Dlg(a)
        .setTitle(tr("Placer les pleins sur le trajet"))
        .setItems(labels) { _, which ->
            val startKm = if (which == 0) fullKmSaved else fuel.rangeKm
            // here is the distance already covered along the route in metres, so leftM is what
            // still remains to ride.
            val here = s.alongNow(route)
            val leftM = route.totalMeters - here
            // Keeps a 40 km reserve: with 250 km of range, 210 000 m are usable, so a remaining
            // 180 km ends the flow here and no search runs.
            if ((startKm - 40.0) * 1000.0 >= leftM) {
                Dlg(a)
                    .setTitle(tr("Pas de plein nécessaire"))
                    .setMessage(tr("%s à parcourir pour %s km d'autonomie : tu arrives avec plus de 40 km de marge.",
                        formatDistance(leftM), startKm.toInt()))
                    .setPositiveButton("OK", null)
                    .show()
                return@setItems
            }
            // The planner's progress callback rewrites this text in place while the search runs.
            val status = a.text(tr("Recherche des stations le long du trajet…"), 15f, Ui.MUTED)
            val dialog = Dlg(a)
                .setTitle(tr("Placer les pleins"))
                .setView(padded(a, status))
                .setNegativeButton(tr("Annuler"), null)
                .show()
            // The search runs on a worker thread, and runCatching turns any exception into the
            // failure branch below instead of killing the thread.
            Thread {
                val pois = runCatching {
                    Stops.planFuel(route.polyline, startAlong = here, rangeKm = startKm,
                        fullRangeKm = fullKmSaved, offroad = route.isTrack,
                        progress = { t -> main.post { status.text = t } })
                }
                // Results go back through main.post, like the progress updates, because the
                // dialogs below must be built from there.
                main.post {
                    if (!dialog.isShowing) return@post   // annulé entre-temps
                    dialog.dismiss()
                    // Each station gives one numbered line with its truncated km and detour; each
                    // gap gives a warning whose bounds, in metres, are truncated to whole km.
                    pois.onSuccess { plan ->
                        val lines = plan.stations.mapIndexed { i, p ->
                            tr("%s. %s — km %s, détour ~%s", i + 1, p.place.name.substringBefore(','),
                                (p.along / 1000).toInt(), formatDistance(p.detourM)) +
                                (Stops.info(p.place.point)?.label?.let { " · $it" } ?: "")
                        } + plan.gaps.map { (s0, s1) ->
                            tr("⚠ Aucune station trouvée près du trajet entre le km %s et le km %s : la suite n'est pas planifiée. Fais le plein avant, ou prévois un bidon.",
                                (s0 / 1000).toInt(), (s1 / 1000).toInt())
                        }
                        // With no stations, only the gap warnings remain, and nothing is offered
                        // for adding.
                        if (plan.stations.isEmpty()) {
                            Dlg(a)
                                .setTitle(tr("Aucune station trouvée"))
                                .setMessage(lines.joinToString("\n\n"))
                                .setPositiveButton("OK", null)
                                .show()
                        } else {
                            Dlg(a)
                                .setTitle(tr("%s plein%s sur le trajet", plan.stations.size, if (plan.stations.size > 1) "s" else ""))
                                .setMessage(lines.joinToString("\n\n"))
                                .setPositiveButton(tr("Ajouter comme étapes")) { _, _ ->
                                    // Dédoublonnage : pas de station déjà à <100 m d'une étape
                                    // existante.
                                    val existing = route.stops.map { it.point }
                                    // The chosen start range is stored on Stops before the new
                                    // stop list is sent.
                                    Stops.plannedStartRangeKm = startKm
                                    s.setStops(Stops.insertAlong(route.polyline, route.stops,
                                        plan.stations.map { it.place }.filter { st ->
                                            existing.none { Geo.distance(it, st.point) < 100.0 }
                                        })) { err ->
                                        say(a, if (err == null) tr("Pleins ajoutés à l'itinéraire")
                                               else tr("Étapes impossibles : %s", err))
                                        // onDone runs whether or not setStops reported an error.
                                        onDone()
                                    }
                                }
                                .setNegativeButton(tr("Annuler"), null)
                                .show()
                        }
                    }.onFailure {
                        // A failure without a message falls back to a generic hint.
                        say(a, tr("Recherche impossible : %s", it.message ?: tr("réseau ?")))
                    }
                }
            }.start()
        }
        .show()
}
