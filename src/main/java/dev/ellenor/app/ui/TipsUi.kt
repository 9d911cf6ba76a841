/*
 * Tip helpers for labels and removal: removeLabel and askRemoveTip both branch on fromBoard, so a
 * tip is either hidden after one confirmation or erased on a worker thread.
 */
package dev.ellenor.app.ui

import android.widget.Toast
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.Tip
import dev.ellenor.app.tr

fun removeLabel(s: RideService, t: Tip): String =
    if (s.tips.fromBoard(t)) tr("Masquer") else tr("Effacer")

fun askRemoveTip(a: MainActivity, s: RideService, t: Tip, done: () -> Unit) {
    if (s.tips.fromBoard(t)) {
        Dlg(a).setMessage(tr("Masquer ce bon plan ?"))
            .setPositiveButton(tr("Masquer")) { _, _ -> s.tips.hide(t); done() }
            .setNegativeButton(tr("Garder"), null).show()
        return
    }
    // Only the user's own non-personal tips warn that friends lose them too.
    val sharedAndCloud = t.mine && !t.personal
    Dlg(a)
        .setMessage(
            if (sharedAndCloud) tr("Effacer ce bon plan ? Il disparaît aussi de la carte de tes amis.")
            else tr("Effacer ce bon plan de ton téléphone ?")
        )
        .setPositiveButton(tr("Effacer")) { _, _ ->
            Thread {
                // Any exception from remove is caught and toasted; done runs either way so the
                // caller still refreshes.
                val err = runCatching { s.tips.remove(s.cloud, t) }.exceptionOrNull()
                a.runOnUiThread {
                    err?.let { a.toast(tr("Effacement impossible : %s", it.message)) }
                    done()
                }
            }.start()
        }
        .setNegativeButton(tr("Garder"), null).show()
}

fun tipLine(s: RideService, t: Tip) =
    listOfNotNull(t.kind?.let { "${it.emoji} ${it.label} · " }, tipWho(s, t)).joinToString("")

/**
 * Personal is checked first; a friend's name comes from contacts by code, else the name stored on
 * the tip.
 */
fun tipWho(s: RideService, t: Tip) = when {
    t.personal -> tr("pour toi seul")
    t.mine -> tr("donné")
    else -> tr("de ") + (t.fromCode?.let(s.contacts::nameOf) ?: t.fromName)
}
