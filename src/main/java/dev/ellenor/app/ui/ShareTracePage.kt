/*
 * Shows a saved trace with an optional note and sends it to picked recipients; the upload runs on
 * a worker thread and the outcome is posted back to a status line.
 */
package dev.ellenor.app.ui

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

/** Share a trace with one or more friends, with an optional message. */
class ShareTracePage(a: MainActivity, private val trace: SavedTrace) : Page(a) {

    override fun build(col: LinearLayout) {
        val s = s ?: return
        s.contacts
        header(col, tr("Partager « %s »", trace.name))
        col.add(a.text(tr("%s · %s points", formatDistance(trace.meters), trace.points.size), 15f, Ui.MUTED))

        val note = a.edit(tr("Message (facultatif)"))
        col.add(note)

        val status = a.text("", 15f)
        // Status is created before the picker so its callback can write to it, yet is added below
        // the picker.
        recipients(a, s, col) { toWho, everyone -> send(s, status, note, toWho, everyone) }
        col.add(status)
    }

    private fun send(
        s: RideService, status: TextView, note: EditText,
        toWho: String, everyone: List<String>,
    ) {
        // Never send the trace to ourselves.
        val targets = everyone.distinct().filter { it != s.myFriendCode }
        if (targets.isEmpty()) return say(a, tr("Personne à qui l'envoyer"))
        withRiderName(a, s) { name ->
            status.text = tr("Envoi à %s…", toWho)
            // A note of only spaces becomes null, so no blank message is sent.
            val msg = note.text.toString().trim().ifEmpty { null }
            val payload = trace.copy(note = msg)
            Thread {
                // Failures become a Result instead of crashing the thread; views are updated only
                // after posting back to the main thread.
                val res = runCatching { s.cloud.share(targets, payload, name) }
                main.post { showResult(status, res, toWho) }
            }.start()
        }
    }

    private fun showResult(status: TextView, res: Result<Int>, toWho: String) {
        res.fold(
            onSuccess = { n -> status.text = tr("✓ Envoyée à %s destinataire(s) (%s).", n, toWho) },
            onFailure = { e -> status.text = "✗ ${e.message}" },
        )
    }
}
