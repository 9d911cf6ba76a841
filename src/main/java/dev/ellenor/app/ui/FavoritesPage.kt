/*
 * Builds the favorites screen from service.favorites.all, with one card per place holding move-up,
 * move-down, rename and remove controls. Every change goes through service.favorites and then
 * a.rebuild(), which redraws the page from the updated list instead of patching single rows.
 * Renaming a place also renames either commute slot whose anchor lies close to it.
 */
package dev.ellenor.app.ui

import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.Geo
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Place
import dev.ellenor.app.tr

/** Favorites manager: order (drives suggestion priority), rename, delete. */
class FavoritesPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // Without a service there is no favorites list to read, so nothing is added to the column.
        val service = s ?: return
        header(col, tr("Mes favoris"))
        val list = service.favorites.all
        if (list.isEmpty()) {
            col.add(a.text(tr("Aucun favori pour l'instant. Ajoute-en avec le bouton « Favori » d'un résultat de recherche, ") +
                tr("l'étoile d'un itinéraire, ou un appui long sur la carte."),
                15f, Ui.MUTED), 8)
            return
        }
        col.add(a.text(tr("Un appui sur un favori (dans la recherche ou sur la carte) lance le guidage tout de suite. ") +
            tr("Les premiers de la liste sont proposés en premier."), 13f, Ui.MUTED), 10)
        list.forEachIndexed { index, place ->
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                // Arrow buttons get a fixed 56 dp width and weight 0. Text buttons get width 0 and
                // weight 1, so they share the remaining row space equally.
                fun add(view: View, fill: Boolean) {
                    addView(view, LinearLayout.LayoutParams(
                        if (fill) 0 else a.dp(56),
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        if (fill) 1f else 0f).apply { rightMargin = a.dp(8) })
                }
                // The first row's up arrow and the last row's down arrow are disabled, so move is
                // only offered with -1 or +1 when a neighbour exists in that direction.
                add(a.button("↑", enabled = index > 0) { service.favorites.move(place, -1); a.rebuild() }
                    .apply { contentDescription = tr("Monter") }, false)
                add(a.button("↓", enabled = index < list.size - 1) { service.favorites.move(place, +1); a.rebuild() }
                    .apply { contentDescription = tr("Descendre") }, false)
                add(a.button(tr("Renommer")) { rename(place) }, true)
                add(a.button(tr("Retirer")) {
                    // Removal waits for confirmation, and cancelling the dialog leaves the list
                    // untouched.
                    Dlg(a).setTitle(tr("Retirer « %s » ?", place.name))
                        .setPositiveButton(tr("Retirer")) { _, _ ->
                            service.favorites.remove(place)
                            a.rebuild()
                        }
                        .setNegativeButton(tr("Annuler"), null).show()
                }, true)
            }
            col.add(a.card(a.text("★ ${place.name}", 17f, Ui.TEXT), row), 8)
        }
    }

    private fun rename(place: Place) {
        val service = s ?: return
        val input = a.edit(tr("Nom (Maison, Travail…)"), place.name)
        Dlg(a).setTitle(tr("Renommer"))
            .setView(a.padded(input))
            .setPositiveButton(tr("Renommer")) { _, _ ->
                val newName = input.text.toString().trim().ifEmpty { place.name }.take(30)
                service.favorites.rename(place, newName)
                // Renaming also updates a commute anchor at the same spot.
                (0..1).forEach { slot ->
                    val anchor = service.settings.commute(slot)
                    // Both commute slots, 0 and 1, are checked. A slot whose anchor is under 150
                    // by Geo.distance from this place takes the new name and keeps its own point.
                    if (anchor != null && Geo.distance(anchor.point, place.point) < 150)
                        service.settings.setCommute(slot, anchor.copy(name = newName))
                }
                a.rebuild()
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }
}
