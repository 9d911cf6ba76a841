/*
 * Shows every JoystickCommand with how often its code has arrived, followed by any code that
 * matches no command. build puts the service in discovery mode and installs a listener that counts
 * each raw code and redraws the list. onClose undoes both and writes the counts to the journal.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.link.Journal
import dev.ellenor.app.link.LinkState
import dev.ellenor.app.tr
import dev.ellenor.protocol.JoystickCommand

/**
 * "Discover buttons" page: lists the known commands and shows in real time
 * whatever arrives, so an unknown button can be identified.
 */
class JoystickPage(a: MainActivity) : Page(a) {

    /**
     * Insertion order keeps codes in first-press order for both the unknown-code lines and the
     * journal entry.
     */
    private val seen = LinkedHashMap<Int, Int>()   // code -> occurrence count

    override fun build(col: LinearLayout) {
        // Without s, the page stays empty and no listener is installed.
        val service = s ?: return
        header(col, tr("Boutons du guidon"))
        col.add(a.text(
            tr("Appuie sur chaque bouton du guidon, un par un. " +
               "Pendant cette page, les boutons ne déclenchent rien."),
            15f, Ui.MUTED))

        val last = a.text(tr("En attente d'un bouton…"), 20f, Ui.ACCENT, true)
        col.add(a.card(last))
        val list = a.text("", 15f)
        col.add(list)

        fun show() {
            // Rebuilt in full on every press: a known code pressed twice shows "✓ " and "  (×2)",
            // an unseen one shows "· " and no count.
            list.text = JoystickCommand.entries.joinToString("\n") { cmd ->
                val mark = if (seen.containsKey(cmd.code)) "✓ " else "· "
                val count = seen[cmd.code]?.let { "  (×$it)" } ?: ""
                "${mark}0x%02X  ${cmd.label}$count".format(cmd.code)
            } + seen.keys.filter { JoystickCommand.fromCode(it) == null }
                .joinToString("") { code -> tr("\n? 0x%02X  code inconnu").format(code) }
        }
        show()

        // Both are reset in onClose, so they must be set and cleared as a pair.
        service.discovery = true
        service.rawJoystickListener = { code ->
            seen[code] = (seen[code] ?: 0) + 1
            val cmd = JoystickCommand.fromCode(code)
            last.text = tr("Dernier : ") + (cmd?.label ?: tr("code inconnu")) + " (0x%02X)".format(code)
            show()
        }

        // Checked once, at build time, so the warning does not change if the link state changes
        // later.
        if (service.link.state != LinkState.CONNECTED) {
            col.add(a.text(tr("La moto n'est pas connectée : rien ne sera reçu."),
                14f, Ui.ORANGE))
        }
    }

    override fun onClose() {
        s?.discovery = false
        s?.rawJoystickListener = null
        if (seen.isNotEmpty()) {
            Journal.log("découverte joystick : " +
                seen.entries.joinToString { "0x%02X×%d".format(it.key, it.value) })
        }
    }
}
