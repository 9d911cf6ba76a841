/*
 * Shows the hazards held in the ride controller's state as cards, nearest first, measured from the
 * current GPS fix or, failing that, the service's approximate point. build lays out a header, a
 * box that fill populates, and a footer hint. Deleting one of your own hazards calls the
 * controller and then runs fill again on the same box, so only the list is rebuilt.
 */
package dev.ellenor.app.ui

import android.view.Gravity
import android.widget.LinearLayout
import dev.ellenor.app.Geo
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import java.util.Date

/**
 * Signalements autour de l'utilisateur, triés par distance : auteur, heure,
 * expiration, suppression des siens (les signalements se font en roulant, au joystick).
 */
class HazardsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // With no ride service there is nothing to list, so the page stays blank.
        val s = s ?: return
        header(col, tr("Signalements autour de moi"))
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.add(box)
        fill(box, s)
        col.add(
            text(a, tr("Les signalements se font en roulant, au joystick, là où tu es. Ils sont partagés avec les autres motards."),
                13f, Ui.MUTED),
        )
    }

    private fun fill(box: LinearLayout, s: RideService) {
        box.removeAllViews()
        // If neither a fix nor an approximate point exists, every sort key below is 0.0, so the
        // controller's order is kept and every distance reads "?".
        val here = s.controller.state.fix?.point ?: s.approxPoint
        val hazards = s.controller.state.hazards
            .sortedBy { h -> if (here != null) Geo.distance(here, h.point) else 0.0 }
        if (hazards.isEmpty()) box.add(text(a, tr("Aucun signalement."), 15f, Ui.MUTED))
        // Only the 30 nearest hazards get a card.
        for (h in hazards.take(30)) {
            val dist = if (here != null) formatDistance(Geo.distance(here, h.point)) else "?"
            // Whole minutes left, truncated. For example, 150 min prints "2 h" (150 / 60), while
            // 120 still prints "120 min".
            val expires = (h.expiresAt - System.currentTimeMillis()) / 60_000
            val line = text(a,
                tr("%s — %s\npar %s à %s, ",
                    h.type.label, dist,
                    if (h.mine) "moi" else h.reportedBy,
                    clock.format(Date(h.timeMillis))
                ) + tr("expire dans %s",
                    if (expires > 120) "${expires / 60} h" else "$expires min"),
                15f,
            )
            val rowv = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 lets the text fill whatever space the delete button
                // leaves; -2 is WRAP_CONTENT.
                addView(line, LinearLayout.LayoutParams(0, -2, 1f))
                if (h.mine) addView(button(a, tr("Supprimer")) {
                    // fill reads the controller state again, so the rebuilt list shows whatever
                    // the controller holds after the delete.
                    s.controller.deleteHazard(h.id); fill(box, s)
                })
            }
            box.add(card(a, rowv), 8)
        }
    }
}
