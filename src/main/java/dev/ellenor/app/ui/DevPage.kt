/*
 * Builds a developer page whose controls act directly on the session `s` and its controller,
 * keeping no state of its own; build adds nothing when `s` is null. Checkboxes toggle demo
 * simulation and the riding lock, and one grid cuts GPS, cycles a day/night override or forces a
 * reconnection. A second grid sends joystick commands to `s.onCommand`, and a button exports the
 * journal.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.link.Journal
import dev.ellenor.app.tr
import dev.ellenor.protocol.JoystickCommand

/** Page développeur : mode démonstration, simulation, joystick simulé et export du journal. */
class DevPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, tr("Développeur"))

        // The initial state is read from `s.settings.simulate`, but changes are written through
        // `s.simulate`.
        col.add(a.check(tr("Mode démonstration : trajet simulé (Monts d'Or), 2 amis, 2 signalements"), s.settings.simulate) { s.simulate = it })

        col.add(a.check(tr("Désactiver le verrou en roulant (toujours désactivé en démonstration)"), s.settings.lockDisabled) { s.settings.lockDisabled = it })

        col.add(a.section(tr("Simulation")), 0)
        col.add(a.grid(listOf(
            tr("Couper GPS") to {
                s.gpsCut = !s.gpsCut
                toast(a, if (s.gpsCut) tr("GPS coupé") else tr("GPS rétabli"))
            },
            tr("Jour / nuit") to {
                // The override cycles null, then the opposite of the current `state.night`, then
                // true→false→null. Starting in daytime the presses give true, false, null;
                // starting at night they give false, null, so night is never forced from that
                // start.
                s.controller.nightOverride = when (s.controller.nightOverride) {
                    null -> !s.controller.state.night   // passe à l'opposé de l'état actuel
                    true -> false
                    false -> null
                }
                val etat = when (s.controller.nightOverride) {
                    null -> tr("selon l'heure"); true -> "nuit"; false -> "jour"
                }
                toast(a, tr("Jour / nuit : ") + etat)
            },
            tr("Reconnexion") to { s.controller.onReconnected() },
        )))

        // Joystick simulé : chaque bouton transmet sa commande au service.
        col.add(a.section(tr("Joystick simulé")), 0)
        // Each label/command pair is mapped to a lambda that captures its own `cmd` for
        // `s.onCommand`.
        col.add(a.grid(listOf(
            tr("Signaler") to JoystickCommand.REMOVE_WAYPOINT,
            tr("Profil") to JoystickCommand.START_MUSIC,
            tr("Carte / flèche") to JoystickCommand.RECENTER,
            tr("Zoom +") to JoystickCommand.ZOOM_IN,
            tr("Zoom −") to JoystickCommand.ZOOM_OUT,
            tr("Notification") to JoystickCommand.NAVIGATION_NOTIFICATION,
            tr("Guider") to JoystickCommand.START_NAVIGATION,
            tr("Arrêter") to JoystickCommand.STOP_NAVIGATION,
            tr("Muet") to JoystickCommand.MUTE,
            tr("Vol +") to JoystickCommand.VOLUME_UP,
            tr("Vol −") to JoystickCommand.VOLUME_DOWN,
            tr("Décrocher") to JoystickCommand.ANSWER_CALL,
        ).map { (label, cmd) -> label to { s.onCommand(cmd) } }))

        // Export du journal dans Téléchargements.
        col.add(a.section(tr("Fichiers")), 0)
        col.add(a.button(tr("Exporter le journal (Téléchargements)")) {
            val nom = Journal.exportToDownloads(a)
            // A null result from the export shows the failure toast; otherwise the returned name
            // is shown.
            toast(a, nom?.let { tr("Exporté : Téléchargements/%s", it) } ?: tr("Export impossible"))
        })
    }
}
