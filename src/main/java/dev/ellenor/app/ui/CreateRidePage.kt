package dev.ellenor.app.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

/**
 * Création d'une sortie : nom, départ (plus tard, avec une date prévue indicative, ou
 * maintenant), partage des positions, mode fantôme et parcours. Les invités peuvent
 * rejoindre dès la création ; les positions ne sont partagées qu'une fois la sortie démarrée.
 */
class CreateRidePage(
    a: MainActivity,
    private val presetName: String = "",
) : Page(a) {

    override fun build(col: LinearLayout) {
        // Without a session the page stays empty.
        val s = s ?: return

        header(col, tr("Créer une sortie"))

        val name = a.edit(tr("Nom (ex. Tour du Vercors)"), presetName)
        col.add(name)

        // Démarrage : planifié (date ci-dessous) ou maintenant.
        col.add(a.section(tr("Départ")), 0)
        // Form state lives in these locals, shared by the click callbacks below; prevu stays null
        // until a date is picked.
        var prevu: Long? = null
        var demarrer = false
        val whenRow = a.listRow(tr("Date prévue"), tr("Indicative : c'est toi qui démarres la sortie"), "")
        val whenGroup = a.listGroup(whenRow)
        whenRow.setOnClickListener {
            pickDateTime(a, prevu) { epoch: Long -> prevu = epoch; repaintPrevu(whenRow, whenGroup, demarrer, prevu) }
        }
        // Assigned further down; the segmented callback reads it, so that callback must not fire
        // before the button exists.
        lateinit var create: Button
        col.add(
            a.segmented(listOf(false to tr("Plus tard"), true to tr("Maintenant")), demarrer) { v ->
                demarrer = v
                repaintPrevu(whenRow, whenGroup, demarrer, prevu)
                create.text = if (demarrer) tr("Créer et démarrer") else tr("Créer et inviter")
            },
        )
        // « Date prévue » : masquée quand la sortie part tout de suite.
        col.add(whenGroup, 8)

        // Partage des positions : durée, puis mode fantôme.
        col.add(a.text(tr("Partage des positions, à partir du démarrage"), 15f), 10)
        var hours = 8
        col.add(a.segmented(HOURS, hours) { hours = it })
        var ghost = false
        col.add(a.check(tr("Mode fantôme : ne pas montrer ma position"), false) { c -> ghost = c })

        val pick = RouteChooser(a, s)
        col.add(a.listGroup(pick.row), 8)
        val status = a.text("", 15f)
        create = a.button(tr("Créer et inviter"), true) {
            withRiderName(a, s) { me ->
                status.text = tr("Création…")
                // A blank name falls back to the rider's name, and the planned date is dropped
                // when starting now. On error the page stays open with the message.
                s.group.create(
                    name.text.toString().trim().ifEmpty { tr("Sortie de %s", me) },
                    me, hours, ghost, pick.chosen, demarrer, if (demarrer) null else prevu,
                ) { e ->
                    if (e != null) status.text = tr("Impossible : %s", e)
                    else { a.closePage(); a.showTab(1) }
                }
            }
        }
        col.add(create, 8)
        col.add(status)
        col.add(a.text(
            tr("Les invités peuvent rejoindre dès maintenant et voir le parcours. Les positions ne sont partagées qu'une fois la sortie démarrée."),
            14f, Ui.MUTED), 6)
        // Paint once so the row shows its empty label before any click.
        repaintPrevu(whenRow, whenGroup, demarrer, prevu)  // état initial
    }

    /** Aligne l'affichage de la ligne « Date prévue » et sa visibilité sur l'état courant. */
    private fun repaintPrevu(row: LinearLayout, group: LinearLayout, demarrer: Boolean, prevu: Long?) {
        (row.findViewWithTag("value") as TextView).apply {
            text = startLabel(prevu)
            setTextColor(if (prevu != null) Ui.ACCENT else Ui.MUTED)
        }
        // Hiding keeps prevu, so switching back to later shows the earlier pick again.
        group.visibility = if (demarrer) View.GONE else View.VISIBLE
    }
}
