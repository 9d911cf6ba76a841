/*
 * Builds the settings page that chooses which pages the phone cockpit shows, with every checkbox
 * writing its change back to storage at once. Built-in panels are saved as a whole list, while
 * each page module is switched on or off by its manifest id. When at least one module declares a
 * bike cockpit, an exclusive group of checkboxes picks what drives the bike screen. In that group
 * the empty id stands for the app's own guidance.
 */
package dev.ellenor.app.ui

import android.widget.CheckBox
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Settings
import dev.ellenor.app.module.CockpitModules
import dev.ellenor.app.tr

/** Réglage des pages proposées sur le cockpit téléphone. */
class CockpitSettingsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        header(col, tr("Pages du cockpit"))
        add(col, text(a, tr("Moto connectée, le GPS s'affiche sur l'écran moto : le téléphone passe en cockpit, avec les pages choisies ici ") +
            tr("(‹ › ou glisser pour changer ; appui long sur les points : liste des pages). En roulant, il s'affiche aussi sans moto, avec la navigation en premier."),
            13f, Ui.MUTED))
        // This copy lives across all the checkbox callbacks, so each toggle saves the whole
        // current selection rather than only the panel that changed.
        val active = CockpitPanel.enabled(a).toMutableSet()
        CockpitPanel.entries.forEach { panel ->
            add(col, check(a, "${panel.label} — ${panel.hint}", panel in active) { on ->
                if (on) active.add(panel) else active.remove(panel)
                // `toMutableSet` keeps insertion order, so a panel that is turned off and on again
                // goes to the end of the saved list.
                CockpitPanel.setEnabled(a, active.toList())
            }, 2)
        }
        add(col, text(a, tr("Pages en modules : créées par d'autres développeurs (Moto › Modules pour en ajouter). Ils tournent hors ligne et ne voient que ce que tu leur accordes."), 13f, Ui.MUTED), 4)
        // The flag is true only when the service exists and `moduleDev` is true; a null service
        // counts as false.
        CockpitModules.available(a, a.service?.settings?.moduleDev == true).forEach { m ->
            add(col, check(a, "${m.pkg.manifest.name} ${m.pkg.manifest.version} — ${m.source}",
                CockpitModules.enabled(a).contains(m.pkg.manifest.id)) { on ->
                CockpitModules.setEnabled(a, m.pkg.manifest.id, on)
            }, 0)
            // This stays empty when no access is granted, so the line under the module gets no
            // access suffix.
            val perms = if (m.granted.isEmpty()) "" else tr("\nAccès : ") + m.granted.joinToString(", ") { it.label }
            // An empty description falls back to the manifest author.
            add(col, text(a, (m.pkg.manifest.description.ifEmpty { m.pkg.manifest.author }) + perms, 12f, Ui.MUTED), 6)
        }
        // L'écran de la moto (écrans qui affichent une image)
        val bikeMods = CockpitModules.available(
            a, a.service?.settings?.moduleDev == true
        ).filter { it.pkg.manifest.cockpit?.bike != null }
        // The bike-screen section appears only when some module fills `cockpit.bike`.
        if (bikeMods.isNotEmpty()) {
            val s = Settings(a)
            add(col, text(a, tr("Sur l'écran de la moto (écrans qui affichent une image) : le guidage d'{app}, ou un cockpit en module. ") +
                tr("Le cockpit garde le guidage dans sa zone carte, et tourne avec la même logique que sur le téléphone."), 13f, Ui.MUTED), 4)
            // Choix exclusif : un guidage à la fois sur l'écran du tableau.
            val boxes = mutableListOf<CheckBox>()
            // Stores the choice, then re-syncs every box: index 0 is the app guidance (id ""), and
            // index i maps to `bikeMods[i - 1]`. With two modules, picking the second one's id
            // checks box 2 and clears boxes 0 and 1.
            fun pick(id: String) {
                s.bikeCockpit = id
                boxes.forEachIndexed { i, cb ->
                    val own = if (i == 0) "" else bikeMods[i - 1].pkg.manifest.id
                    cb.isChecked = own == id
                }
            }
            // Unchecking this box while the app guidance is active ticks it again, so the bike
            // screen is never left without a choice.
            boxes.add(check(a, tr("Guidage {app}"), s.bikeCockpit.isEmpty()) { on ->
                if (on) pick("") else if (s.bikeCockpit.isEmpty()) boxes[0].isChecked = true
            })
            bikeMods.forEach { m ->
                val id = m.pkg.manifest.id
                boxes.add(check(a, "${m.pkg.manifest.name} — ${m.source}",
                    s.bikeCockpit == id) { on -> if (on) pick(id) else if (s.bikeCockpit == id) pick("") })
            }
            // The boxes are added only after the list is complete, in the same order that `pick`
            // uses for indexing.
            boxes.forEach { add(col, it, 0) }
        }
        add(col, button(a, tr("Ouvrir le cockpit"), true) { a.openCockpit() })
    }
}
