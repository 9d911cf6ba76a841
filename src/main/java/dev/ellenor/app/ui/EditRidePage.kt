package dev.ellenor.app.ui

import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import kotlin.math.abs

/**
 * Edit an already-created ride: name, planned date, sharing duration and route.
 */
class EditRidePage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val s = s ?: return
        val group = s.group
        // Without a ride in the group there is nothing to edit, and the page stays empty.
        val ride = group.session ?: return

        header(col, "Modifier la sortie".tr())

        val name = a.edit("Nom de la sortie".tr(), ride.name)
        col.add(name)

        var plan = group.startAt
        // Any pick sets this, even one of the same date. A date that was never picked is never
        // resent.
        var planChanged = false
        val planned = group.planned

        // the date can only be changed on a planned ride
        if (planned) {
            // The value is left empty here. paintDate fills it through the child view tagged
            // "value".
            val plannedValue = a.listRow("Date prévue".tr(), value = "")
            fun paintDate() { plannedValue.findViewWithTag<TextView>("value").apply {
                text = startLabel(plan)
                setTextColor(if (plan != null) Ui.ACCENT else Ui.MUTED)
            } }
            plannedValue.setOnClickListener {
                pickDateTime(a, plan) { plan = it; planChanged = true; paintDate() }
            }
            paintDate()
            col.add(a.section("Départ".tr()), top = 0)
            col.add(a.listGroup(plannedValue), top = 8)
        }
        col.add(a.text("Partage des positions, à partir du démarrage".tr(), 15f), top = 10)

        // snap the shared duration onto the existing chips
        var hours = HOURS.map { it.first }.let { opts -> opts.minByOrNull { abs(it - group.hours) } ?: 8 }
        // Preselects the chip nearest the stored duration, with ties going to the earlier chip. 8
        // is used only when HOURS is empty. For example, chips of 4 and 12 with 7 stored preselect
        // 4.
        col.add(a.segmented(HOURS, hours) { hours = it })

        // label of the choice that keeps the current route
        val routePicker = RouteChooser(a, s,
            if (group.route.size > 1) "Garder le parcours actuel · %s".tr(formatDistance(group.routeMeters))
            else "Garder : sans parcours".tr())
        col.add(a.listGroup(routePicker.row), top = 10)

        val feedback = a.text("", 15f)
        col.add(a.button("Enregistrer".tr(), accent = true) {
            // The callback replaces this with the error, or the page closes on success.
            feedback.setText("Enregistrement…".tr())
            // an unchanged chooser keeps the route, an empty choice removes it
            val newRoute = if (routePicker.changed) routePicker.chosen ?: emptyList() else null
            // a blank or unchanged name is not sent
            val newName = name.text.toString().trim().takeIf { it.isNotEmpty() && it != ride.name }
            // the date is only sent once picked
            val newPlan = plan
            // Compared with the stored value, not the snapped one. A stored duration that matches
            // no chip is sent as the nearest chip even if the user touched nothing.
            val newHours = hours.takeIf { it != group.hours }
            // clearStart is false, so this page never asks for the planned date to be removed.
            group.editRide(newName, newPlan?.takeIf { planChanged }, clearStart = false,
                hours = newHours, route = newRoute) { err ->
                if (err != null) feedback.setText("Impossible : %s".tr(err))
                else { say(a, "Sortie mise à jour : les inscrits reçoivent les changements".tr()); a.closePage() }
            }
        }, top = 8)
        col.add(feedback)
        // The download notice appears only when the chooser offers choices.
        if (routePicker.choices.size > 0) col.add(a.text(
            "Un nouveau parcours est téléchargé par les inscrits, puis une nouvelle fois au démarrage.".tr(),
            14f, Ui.MUTED), top = 6)
    }
}
