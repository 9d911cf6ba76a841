/*
 * Builds the map and guidance settings screen into the given column. It has three parts: a
 * segmented choice of map colour theme with two notes, a group of guidance toggles, and a row that
 * opens the offline maps page. Each control starts from the service's settings and writes changes
 * straight back to them. Some toggles also push the new value to Routing or the ride controller,
 * so it takes effect at once.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.Routing
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

/** Carte & navigation : couleurs des cartes, guidage et cartes hors ligne. */
class MapSettingsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // With no service, build returns and leaves the column empty; from here on, s is the
        // non-null service.
        val s = s ?: return
        header(col, tr("Carte et guidage"))

        add(col, section(a, tr("Couleurs des cartes")), 0)
        // Choice codes 0, 1 and 2 stand for dark at night, light and dark; the selected code is
        // stored as mapTheme.
        add(col, segmented(a,
            listOf(0 to tr("Sombre la nuit"), 1 to tr("Claires"), 2 to tr("Sombres")),
            s.settings.mapTheme) { c -> s.settings.mapTheme = c }, 4)
        add(col, text(a,
            tr("Sombre la nuit : les cartes du téléphone passent en sombre " +
                    "au coucher du soleil, à l'endroit où tu es."),
            13f, Ui.MUTED), 14)
        add(col, text(a,
            tr("Courbes de niveau, relief et photo satellite : bouton calques de la carte, " +
                    "réglés pour chaque profil. ") +
                    tr("Relief : © Mapterhorn, IGN, Copernicus. Photo : © IGN."), 13f, Ui.MUTED), 14)

        add(col, section(a, tr("Guidage")), 0)
        add(col, listGroup(a,
            toggleRow(a, tr("Nord en haut"), tr("Sinon la carte de navigation tourne avec toi"),
                s.settings.navNorthUp) { on -> s.settings.navNorthUp = on },
            toggleRow(a, tr("Éviter les péages"),
                tr("Itinéraires Rapides ; Petites routes et Sinueux les évitent toujours"),
                s.settings.avoidTolls) { on ->
                s.settings.avoidTolls = on
                // Routing.avoidTolls is set alongside the stored setting, so later route requests
                // follow the new choice.
                Routing.avoidTolls = on
            },
            toggleRow(a, tr("Zones de danger sur la carte"),
                tr("Cercles rouges ; l'annonce à la voix reste dans tous les cas"),
                s.settings.showZones) { on -> s.settings.showZones = on },
            toggleRow(a, tr("Kilomètres du jour"),
                tr("Sur l'écran de la moto et Android Auto, quand rien n'est guidé"),
                s.settings.dayKm) { on ->
                s.settings.dayKm = on
                // The controller gets the value too, so the running display follows the toggle
                // without waiting for a reload.
                s.controller.dayKm = on
            },
            toggleRow(a, tr("Tout-terrain : retour au départ par ma trace"),
                tr("Sinon à vol d'oiseau"),
                s.settings.returnByTrack) { on ->
                s.settings.returnByTrack = on
                // As with dayKm, the controller is updated at once, not only the stored setting.
                s.controller.returnByTrack = on
            }), 0)

        add(col, section(a, tr("Sans réseau")), 0)
        // Tapping the row opens a new OfflinePage through the activity's openPage.
        add(col, listGroup(a,
            listRow(a, tr("Cartes hors ligne"), tr("Régions téléchargées")) { a.openPage(OfflinePage(a)) }), 0)
    }
}
