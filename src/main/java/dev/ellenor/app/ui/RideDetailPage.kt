/*
 * Shows one created ride: a header, a status line, an optional fixed map of its route, and actions
 * to open, resume, or delete it. The map is held in pm and follows the page's resume, pause and
 * close hooks. Each build destroys any earlier map first. "Mine" means the group's active session
 * has this ride's code. That choice decides between opening the ride directly and resuming it as
 * organizer. Resume and delete go through group callbacks, which either report the error or close
 * pages.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.CreatedRide
import dev.ellenor.app.MainActivity
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import java.util.Date
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

/** One created ride: its route in a map and actions — open it, resume as
 *  organizer when still running, or delete. */
class RideDetailPage(a: MainActivity, private val r: CreatedRide) : Page(a) {

    // The route's map follows the page's visibility and is destroyed with it.
    private var pm: PhoneMap? = null

    override fun onResume() { pm?.resume() }
    override fun onPause() { pm?.pause() }
    override fun onClose() { pm?.destroy(); pm = null }

    override fun build(col: LinearLayout) {
        val s = s ?: return
        val group = s.group

        header(col, r.name)
        // With no active session the left side is null, so this is false.
        val mine = group.session?.code == r.code
        // Cases are checked in order: ended, then prepared but not started (start label, plus a
        // note if mine), then running and mine, else running until the end time.
        val status = if (!r.running()) tr("Terminée")
            else if (!r.started) tr("Préparée · départ %s", startLabel(r.startAt)) + (if (mine) tr(" · tu y es") else "")
            else if (mine) tr("En cours, tu y es")
            else tr("En cours jusqu'à %s", clock.format(Date(r.endsAt)))
        col.add(a.text(
            dayFmt.format(Date(r.createdAt)).replaceFirstChar { it.uppercase() } +
                tr(" · code %s\n", r.code) +
                status,
            15f, Ui.MUTED), 4)

        // Destroys a map left from a previous build so a repeated build never keeps two maps
        // alive.
        pm?.destroy(); pm = null
        // A line needs at least two points, so a single-point or empty route shows the "no route"
        // text instead.
        if (r.route.size > 1) {
            val rideMap = PhoneMap(
                a,
                CameraPosition.Builder().target(LatLng(r.route[0].lat, r.route[0].lon))
                    .zoom(10.0).build(),
            )
            rideMap.declareLine("ride-route", "#FFB020", 5f)
            rideMap.declarePoints(PhoneMap.PointStyle("ride-start", "#43A047", 8f, "#0D0F11"))
            rideMap.line("ride-route", r.route)
            rideMap.points("ride-start", listOf(r.route.first()))
            // These settings wait for the map to be ready. Until then the camera sits on the first
            // point at zoom 10.
            rideMap.onReady = {
                // Static detail map: gestures are off, the route is framed once.
                rideMap.map?.uiSettings?.setAllGesturesEnabled(false)
                rideMap.fit(r.route, dp(a, 28))
            }
            pm = rideMap
            rideMap.view.background = rounded(Ui.CARD, dp(a, 18))
            rideMap.view.clipToOutline = true
            // The width of -1 fills the column, and the height is fixed at 240 dp.
            val lp = LinearLayout.LayoutParams(-1, dp(a, 240))
            lp.topMargin = dp(a, 12)
            col.addView(rideMap.view, lp)
            col.add(a.text(tr("Parcours : ") +
                formatDistance(r.meters.takeIf { it > 0 } ?: SavedTrace.lengthOf(r.route)), 16f), 8)
        } else {
            col.add(a.text(tr("Sans parcours joint."), 15f, Ui.MUTED), 10)
        }

        if (mine) {
            col.add(a.button(tr("Ouvrir la sortie"), true) {
                // Closes two pages, then switches to tab 1.
                a.closePage(); a.closePage(); a.showTab(1)
            }, 14)
        } else if (r.running()) {
            col.add(a.button(tr("Reprendre en organisateur"), true) {
                // The rider's name is obtained first. A null error from resume means success,
                // which leads to the same navigation as opening an own ride.
                withRiderName(a, s) { me ->
                    group.resume(r, me) { err ->
                        if (err != null) say(a, tr("Impossible : %s", err))
                        else { a.closePage(); a.closePage(); a.showTab(1) }
                    }
                }
            }, 14)
        }
        // The confirmation adds a warning when the ride is still running. On success the page
        // closes and the activity rebuilds.
        col.add(a.button(tr("Supprimer")) {
            Dlg(a)
                .setTitle(tr("Supprimer « %s » ?", r.name))
                .setMessage(
                    (if (r.running()) tr("Elle est en cours : elle s'arrête pour tout le groupe. ") else "") +
                    tr("Elle est effacée du serveur : le lien d'invitation et la page publique ne marcheront plus. Tes traces et ton carnet ne sont pas touchés.")
                )
                .setPositiveButton(tr("Supprimer")) { _, _ ->
                    group.delete(r) { err ->
                        if (err != null) say(a, tr("Impossible : %s", err))
                        else {
                            say(a, tr("Sortie supprimée"))
                            a.closePage()
                            a.rebuild()
                        }
                    }
                }
                .setNegativeButton(tr("Annuler"), null)
                .show()
        }, 10)
    }
}
