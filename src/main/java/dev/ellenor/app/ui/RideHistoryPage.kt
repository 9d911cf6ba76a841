/*
 * Lists the rides kept in group.history, giving each row a state (finished, prepared or running)
 * that is marked when its code matches the current session's code, and opens RideDetailPage on
 * tap. When at least one ride is finished, a button asks for confirmation and then deletes every
 * finished ride through group.delete. The page counts the callbacks so that the message and
 * rebuild come once, after the last answer.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import java.util.Date

/** Les sorties créées, avec leur état (celle où tu es est marquée).
 *  Un tap ouvre le détail de la sortie. */
class RideHistoryPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val group = s?.group ?: return
        val rides = group.history.all
        header(col, tr("Sorties créées"))
        if (rides.isEmpty()) {
            col.add(a.text(
                tr("Les sorties que tu crées s'affichent ici : tu pourras revoir " +
                    "leur parcours, en reprendre une en cours ou les supprimer."),
                15f, Ui.MUTED), 10)
            return
        }
        col.add(a.text(
            tr("Gardées sur ce téléphone seulement."), 14f, Ui.MUTED), 4)

        val layout = a.listGroup()
        val myCode = group.session?.code
        for (ride in rides) {
            // Order matters here: a ride that is not running is "terminée" whatever started says,
            // and only running rides are split into prepared (not started) and in progress.
            val state = when {
                !ride.running() -> tr("terminée")
                !ride.started -> if (ride.code == myCode) tr("préparée, tu y es") else tr("préparée")
                else -> if (ride.code == myCode) tr("en cours, tu y es") else tr("en cours")
            }
            // The distance is shown only when the route has at least two points. Positive
            // ride.meters is used as is; otherwise the length is computed from the route, so
            // meters 0 with three points gives SavedTrace.lengthOf(route).
            val km = if (ride.route.size > 1)
                " · " + formatDistance(ride.meters.takeIf { it > 0 }
                    ?: SavedTrace.lengthOf(ride.route))
            else ""
            layout.addRow(a.listRow(
                ride.name,
                dayFmt.format(Date(ride.createdAt)) + km,
                state,
                if (ride.running()) Ui.GREEN else Ui.MUTED
            ) { a.openPage(RideDetailPage(a, ride)) })
        }
        col.add(layout, 8)

        val anyDone = rides.any { !it.running() }
        if (anyDone) col.add(a.button(tr("Supprimer les sorties terminées")) {
            // Finished rides are picked from the list read when the page was built, not reread at
            // tap time.
            val done = rides.filter { !it.running() }
            // Both words take an "s" only above one: 1 gives "1 sortie terminée" and 3 gives "3
            // sorties terminées".
            Dlg(a)
                .setTitle(tr("Supprimer %s sortie%s terminée%s ?",
                    done.size, "s".takeIf { done.size > 1 } ?: "",
                    "s".takeIf { done.size > 1 } ?: ""))
                .setMessage(tr("Elles sont effacées du serveur et de ce téléphone. " +
                    "Tes traces et ton carnet ne sont pas touchés."))
                .setPositiveButton(tr("Supprimer")) { _, _ ->
                    var left = done.size
                    // left counts the callbacks still pending and failed counts the errors; say
                    // and rebuild run only when left reaches zero, whatever the errors.
                    var failed = 0
                    done.forEach { ride ->
                        group.delete(ride) { error ->
                            if (error != null) failed++
                            if (--left == 0) {
                                a.say(
                                    if (failed == 0) tr("Sorties supprimées")
                                    else tr("%s n'ont pas pu être supprimées (réseau ?)", failed))
                                a.rebuild()
                            }
                        }
                    }
                }
                .setNegativeButton(tr("Annuler"), null)
                .show()
        }, 12)
    }
}
