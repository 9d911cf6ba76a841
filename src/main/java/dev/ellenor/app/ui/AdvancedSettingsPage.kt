/*
 * Builds the server and developer settings screen as a column of sections: a link to the module
 * workshop, a server address field with a connection test, an administration key dialog with its
 * own test, and links back to onboarding and developer tools. Both tests save the entered value
 * first, run the network call on a background thread and post the result text back through
 * runOnUiThread. A successful server test triggers a hazard sync, and an accepted admin key
 * schedules the periodic alerts. Texts shown at build time come from the saved settings, so a
 * rebuild is what refreshes them.
 */
package dev.ellenor.app.ui

import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import dev.ellenor.app.Likes
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

class AdvancedSettingsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // Nothing is built while s is null, so the page stays empty rather than failing.
        val s = s ?: return
        header(col, tr("Serveur et développeur"))

        // --- Modules ---
        col.add(section(a, tr("Modules")), 0)
        listGroup(a,
            a.listRow(tr("Atelier des modules"), tr("Module par USB, journal en direct, captures et rejeu")) {
                a.openPage(AtelierPage(a))
            },
        ).also { col.add(it, 14) }

        col.add(section(a, tr("Serveur (groupes, signalements partagés)")), 0)
        val server = a.edit("https://rides.example", s.settings.serverUrl)
        col.add(server)
        val hint = a.text(
            if (s.settings.serverUrl.isBlank()) tr("Hors ligne : signalements gardés sur ce téléphone.") else "",
            14f, Ui.MUTED)
        col.add(a.button(tr("Enregistrer et tester")) {
            // The address is saved before the test runs, so an unreachable address stays saved and
            // the offline hint only changes on the next build.
            s.settings.serverUrl = server.text.toString()
            hint.text = tr("Test…")
            // The request runs off the main thread, and the hint is only touched inside
            // runOnUiThread because views must be updated on the UI thread.
            Thread {
                val r = runCatching { s.cloud.call("GET", "/") }
                a.runOnUiThread {
                    // A call that succeeds but lacks "ellenor" in its body carries no exception,
                    // so it shows the unexpected-response text.
                    hint.text = if (r.isSuccess && r.getOrThrow().contains("ellenor")) tr("✓ Serveur joignable.")
                    else "✗ " + (r.exceptionOrNull()?.message ?: tr("réponse inattendue"))
                    // The sync runs whenever the call did not throw, even when the body lacked the
                    // expected word.
                    if (r.isSuccess) s.syncHazardsNow()
                }
            }.start()
        }, 6)
        col.add(hint, 4)
        col.add(a.text(tr("Aucun compte : un identifiant aléatoire évite les doubles votes. L'auteur d'un signalement reste anonyme."),
            13f, Ui.MUTED))

        col.add(section(a, tr("Administration")), 0)
        val adminStatus = a.text(
            if (s.settings.adminKey.isEmpty()) tr("Réservé aux administrateurs d'{app}.")
            else tr("Clé enregistrée : alertes de signalements toutes les 15 min environ."),
            13f, Ui.MUTED)
        listGroup(a, a.listRow(tr("Clé d'administration"),
            if (s.settings.adminKey.isEmpty()) tr("Aucune") else tr("Enregistrée"),
            onClick = {
                val keyEdit = EditText(a).apply { setText(s.settings.adminKey); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD }
                Dlg(a).setTitle(tr("Clé d'administration")).setView(keyEdit)
                    .setPositiveButton(tr("Enregistrer et tester")) { _, _ ->
                        s.settings.adminKey = keyEdit.text.toString()
                        // Saving a new key also resets adminSeen to 0, so the new key does not
                        // start from the value stored for the previous key.
                        s.settings.adminSeen = 0L
                        adminStatus.text = tr("Test…")
                        Thread {
                            val r = runCatching { Likes.adminAlerts(a, s.cloud, s.settings) }
                            a.runOnUiThread {
                                adminStatus.text = r.fold(
                                    { tr("✓ Clé acceptée · %s signalement(s) à traiter. Alertes toutes les 15 min environ.", it) },
                                    { tr("✗ Clé refusée ou serveur injoignable (%s)", it.message) },
                                )
                                // Alerts are scheduled only after the key test succeeds, so a
                                // refused key never starts them.
                                if (r.isSuccess) Likes.schedule(a)
                            }
                        }.start()
                    }
                    .setNeutralButton(tr("Effacer")) { _, _ -> s.settings.adminKey = ""; a.rebuild() }
                    .setNegativeButton(tr("Annuler"), null).show()
            },
        )).also { col.add(it, 0) }
        col.add(adminStatus, 4)

        col.add(section(a, tr("Développeur")), 0)
        listGroup(a,
            a.listRow(tr("Revoir l'accueil"), tr("Choix de la moto, appairage")) { a.openPage(WelcomePage(a)) },
            a.listRow(tr("Outils de développement et simulateur")) { a.openPage(DevPage(a)) },
        ).also { col.add(it, 0) }
    }
}
