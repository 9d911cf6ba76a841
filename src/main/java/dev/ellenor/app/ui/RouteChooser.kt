package dev.ellenor.app.ui

import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

/**
 * Sélecteur de PARCOURS pour la création d'une sortie ; la valeur résolue est une LISTE de points
 * (le tracé), pas un fichier. Aucun / itinéraire en cours / traces ElleNor.
 */
class RouteChooser(a: MainActivity, s: RideService, keepLabel: String? = null) {

    /** (libellé, tracé résolu ou null pour « Aucun »). */
    val choices = mutableListOf<Pair<String, List<GeoPoint>?>>()
    /**
     * Index into choices, kept in range because choices is filled once in init and never changes
     * afterwards.
     */
    var pick = 0
    val row: LinearLayout

    init {
        row = a.listRow(tr("Parcours"), tr("Tes invités le voient avant de rejoindre"), "")

        // En ÉDITION : l'item « garder l'actuel » (tracé intact si l'hôte ne choisit pas autre chose).
        if (keepLabel != null) choices.add(keepLabel to KEEP)
        // "Aucun" lands at index 0, or at index 1 when the keep item comes first.
        choices.add(tr("Aucun (itinéraire libre)") to null)
        // Itinéraire en cours du téléphone ; sans itinéraire actif l'entrée n'apparaît simplement pas.
        val current = s.controller.route?.polyline?.takeIf { it.size > 1 }
        current?.let {
            choices.add(tr("Itinéraire en cours · %s", formatDistance(SavedTrace.lengthOf(it))) to it)
        }
        // Traces ElleNor d'au moins deux points.
        s.traces.all().filter { it.points.size > 1 }.forEach {
            choices.add("${it.name} · ${formatDistance(it.meters)}" to it.points)
        }
        // Par défaut : l'itinéraire en cours s'il existe (hors édition), sinon le premier choix.
        pick = if (keepLabel == null && current != null) 1 else 0
        row.setOnClickListener {
            Dlg(a).setTitle(tr("Parcours de la sortie"))
                .setSingleChoiceItems(choices.map { it.first }.toTypedArray(), pick) { di, which ->
                    pick = which; paint(); di.dismiss()
                }.show()
        }
        paint()
    }

    val chosen: List<GeoPoint>?
        get() = choices[pick].second
    /**
     * Compares by reference, so only the KEEP instance itself counts as unchanged. Traces with
     * equal points never match it, and listed traces have more than one point anyway.
     */
    val changed: Boolean
        get() = chosen !== KEEP

    private fun paint(): TextView {
        val value = row.findViewWithTag<TextView>("value")
        // Labels over 22 chars become 21 chars plus "…", so a 25-char name shows as 22 chars.
        val choice = choices[pick]
        // Nom court (sans « · longueur ») : le reste de la ligne reste VISIBLE sur téléphone étroit.
        value.text = (if (choice.second == null) tr("Aucun") else choice.first.substringBefore(" ·"))
            .let { if (it.length > 22) it.take(21) + "…" else it }
        value.setTextColor(if (choice.second == null) Ui.MUTED else Ui.ACCENT)
        return value
    }

    companion object {
        /** Sentinelle : garder le tracé actuel de la sortie éditée. */
        val KEEP = listOf(GeoPoint(0.0, 0.0))
    }
}
