/*
 * Builds the cockpit settings screen, with an open-cockpit button, a link to page choices and
 * toggles that write straight into s.settings, followed by a handlebar-buttons group whose
 * joystick row depends on reLink.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

class RidingSettingsPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, tr("Cockpit"))
        col.add(a.button(tr("Ouvrir le cockpit"), true) { a.openCockpit() }, 14)
        col.add(a.listGroup(
            a.listRow(tr("Pages du cockpit"), tr("Choix des pages")) {
                a.openPage(CockpitSettingsPage(a))
            },
            a.toggleRow(tr("Cockpit automatique"),
                tr("S'ouvre au-delà de 10 km/h pendant 5 s"),
                s.settings.cockpitAuto) { s.settings.cockpitAuto = it },
            a.toggleRow(tr("Verrouiller l'appli en roulant"),
                tr("Seul le cockpit reste accessible"),
                !s.settings.lockDisabled) { s.settings.lockDisabled = !it }
        ), 0)
        col.add(a.section(tr("Boutons du guidon")), 0)
        col.add(a.listGroup(
            *ArrayList<LinearLayout>().apply {
                // Le joystick n'est proposé que si reLink est activé.
                if (s.settings.reLink)
                    add(a.listRow(tr("Joystick de la moto"),
                        tr("Découvre chaque bouton et essaie-le")) {
                        a.openPage(JoystickPage(a)) })
                add(a.listRow(tr("Télécommande Bluetooth"),
                    tr("Boutons ajoutés au guidon, toutes motos")) {
                    a.openPage(RemotePage(a)) })
            }.toTypedArray()
        ), 0)
    }
}
