/*
 * Builds a developer screen in the given column: a status card, a journal export button, an action
 * grid and a log view, with the card and log text supplied to live() as lambdas. The page takes
 * one of two paths depending on whether the module screen exposes a manifest. With a manifest,
 * only reconnect and test-pattern actions appear. Without one, frames built by Init are sent
 * straight through the link.
 */
package dev.ellenor.app.ui

import android.graphics.Typeface
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.link.Journal
import dev.ellenor.protocol.Init
import dev.ellenor.app.tr

/** Tools for developers: connection state, live journal, manual frames. */
class DiagnosticPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        // Without a session nothing is built, so the page stays empty.
        val s = s ?: return
        header(col, "Diagnostic".tr())

        // state, refreshed live
        val info = a.text("", 14f)
        // The manifest is read only once, at build time, so the status lines and the grid keep
        // this choice until the page is built again.
        val manifest = s.moduleScreen?.manifest
        live(info) {
            buildString {
                append("État : %s — %s\n".tr(s.link.state.label, s.linkDetail))
                // With a driver, the module name and version take the place of the frame counters
                // and the handshake line.
                if (manifest != null) append("Pilote : module %s %s\n".tr(manifest.name, manifest.version))
                else append("Trames reçues : %s · envoyées : %s\nPoignée de main : %s\n"
                    .tr(s.link.framesIn, s.link.framesOut, if (s.link.handshakeDone) "faite" else "non"))
                append("Dernière annonce : %s\nJournal : %s".tr(s.lastSpoken, Journal.path))
            }
        }
        col.add(a.card(info))
        col.add(a.button("Exporter le journal (Téléchargements)".tr(), accent = true) {
            val saved = Journal.exportToDownloads(a)
            // A null result from the export shows the failure toast; otherwise the returned name
            // is shown after the Downloads folder.
            toast(a, saved?.let { "Exporté : Téléchargements/%s".tr(it) } ?: "Export impossible".tr())
        })

        // with a module driver only the generic actions are offered
        if (manifest != null) {
            col.add(a.grid(listOf(
                "Reconnecter".tr() to { s.connect() },
                "Mire".tr() to { s.startTestPattern() },
                "Fin mire".tr() to { s.stopTestPattern() }
            )))
        } else {
            // replay frames taken from the official app
            col.add(a.section("Rejouer des trames de l'appli officielle".tr()), top = 0)
            // Each button sends one Init frame through sendRaw, with a label marking it as a
            // manual send.
            col.add(a.grid(listOf(
            "Demande de clé".tr() to { s.link.sendRaw(Init.keyRequest(), "demande de clé (manuel)".tr()) },
            "Init appairage".tr() to { s.link.sendRaw(Init.postPairing(), "initialisation (manuel)".tr()) },
            "Reconnecter".tr() to { s.connect() },
            "Projection ON".tr() to { s.link.sendRaw(Init.projection(true), "projection ON (manuel)".tr()) },
            "Projection OFF".tr() to { s.link.sendRaw(Init.projection(false), "projection OFF (manuel)".tr()) },
            "Guidage ON".tr() to { s.link.sendRaw(Init.guidanceActive(true), "guidage actif ON (manuel)".tr()) },
            "Guidage OFF".tr() to { s.link.sendRaw(Init.guidanceActive(false), "guidage actif OFF (manuel)".tr()) },
            "Mire".tr() to { s.startTestPattern() },
            "Fin mire".tr() to { s.stopTestPattern() }
            )))
        }

        col.add(a.section("Journal en direct".tr()), top = 0)
        val logView = a.text("", 11f, Ui.MUTED)
        logView.typeface = Typeface.MONOSPACE
        // Selectable text lets journal lines be copied out of the screen.
        logView.setTextIsSelectable(true)
        // newest at the top
        live(logView) { Journal.recent(60).reversed().joinToString("\n") }
        col.add(logView)
    }
}
