/*
 * Lists the garage's bikes with their screen and chain status, and opens a per-bike action menu
 * for switching, renaming, chain handling and removal. Every change writes the garage through the
 * service and then rebuilds the whole activity, so the rows are regenerated from saved state
 * rather than patched in place. The same rename dialog is used to add a bike without a screen.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.Bike
import dev.ellenor.app.DashBrand
import dev.ellenor.app.Drive
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

/**
 * Garage : les motos enregistrées (chacune avec son écran quand il y en a un).
 * Une moto s'ajoute toute seule à la connexion ; ici on gère le reste.
 */
class GaragePage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val service = s ?: return
        val garage = service.garage
        header(col, tr("Mes motos"))

        col.add(a.text(
            tr("Une moto s'ajoute toute seule quand tu relies l'écran d'une nouvelle moto. Chacune garde son écran, son essence et l'entretien de sa chaîne."),
            15f, Ui.MUTED), 12)

        val rows = garage.bikes.map { bike ->
            val screen = bike.link?.let {
                // MODULE links get a generic wording; any other brand shows its label.
                if (it.brand == DashBrand.MODULE) tr("écran par module") else tr("écran %s", it.brand.label)
            } ?: tr("sans écran")
            val chain = when (bike.drive) {
                Drive.CHAIN -> tr("chaîne · %s km depuis le graissage", bike.chainKm.toInt())
                Drive.NONE -> tr("sans chaîne")
                // UNKNOWN drive still shows the greasing distance but without the chain prefix.
                Drive.UNKNOWN -> tr("%s km depuis le graissage", bike.chainKm.toInt())
            }
            // The current bike gets an "en cours" tag; tapping any row opens its menu.
            a.listRow(bike.name, "$screen · $chain",
                if (bike.id == garage.currentId) tr("en cours") else null,
                Ui.ACCENT) { menu(bike) }
        }.toTypedArray()
        col.add(a.listGroup(*rows), 12)

        col.add(a.button(tr("Ajouter une moto sans écran"))
        { rename(null) }, 12)
    }

    private fun menu(b: Bike) {
        val service = s ?: return
        val garage = service.garage
        // Labels and actions are kept as pairs so the index chosen in the dialog picks the
        // matching action.
        val actions = buildList<Pair<String, () -> Unit>> {
            // Switching and removal are offered only for bikes other than the current one, so the
            // bike in use can never be removed here.
            if (b.id != garage.currentId) add(tr("Rouler avec cette moto") to {
                service.switchBike(b.id)
                a.rebuild()
            })
            add(tr("Renommer") to { rename(b) })
            val hasChain = b.drive != Drive.NONE
            // The toggle sets NONE to CHAIN, and sets both CHAIN and UNKNOWN to NONE.
            add((if (hasChain) tr("Elle n'a pas de chaîne") else tr("Elle a une chaîne")) to {
                b.drive = if (b.drive == Drive.NONE) Drive.CHAIN else Drive.NONE
                service.saveGarage()
                a.rebuild()
            })
            // Also offered for UNKNOWN drive, since only NONE counts as having no chain; it resets
            // both the distance and the rain flag.
            if (hasChain) add(tr("Chaîne graissée aujourd'hui") to {
                b.chainKm = 0.0
                b.chainRain = false
                service.saveGarage()
                a.rebuild()
            })
            if (b.id != garage.currentId) add(tr("Retirer du garage") to {
                Dlg(a)
                    .setTitle(tr("Retirer %s ?", b.name))
                    .setMessage(tr("Ses trajets restent dans Trajets."))
                    .setPositiveButton(tr("Retirer")) { _, _ ->
                        garage.bikes.remove(b)
                        service.saveGarage()
                        a.rebuild()
                    }
                    .setNegativeButton(tr("Annuler"), null)
                    .show()
            })
        }
        Dlg(a)
            .setTitle(b.name)
            .setItems(actions.map { it.first }.toTypedArray<CharSequence>()) { _, which ->
                actions[which].second()
            }
            .show()
    }

    /** [b] null : nouvelle moto sans écran. */
    private fun rename(b: Bike?) {
        val service = s ?: return
        val field = a.edit(tr("Nom (ex. : VFR 800)"), b?.name ?: "", big = true)
        Dlg(a)
            .setTitle(if (b == null) tr("Moto sans écran") else tr("Renommer"))
            .setView(a.padded(field))
            .setPositiveButton("OK") { _, _ ->
                val name = field.text.toString().trim()
                // Names are trimmed, and an empty result closes the dialog without saving
                // anything.
                if (name.isNotEmpty()) {
                    // A null bike means a new entry is added; otherwise the existing bike is
                    // renamed in place.
                    if (b == null) service.garage.add(name, true, null)
                    else b.name = name
                    service.saveGarage()
                    a.rebuild()
                }
            }
            .setNegativeButton(tr("Annuler"), null)
            .show()
    }
}
