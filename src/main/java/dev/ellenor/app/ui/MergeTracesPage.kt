/*
 * Builds a page where the user taps saved traces in route order to merge them into one new trace.
 * Tapping a row toggles that trace in the ordered selected list and calls render. Render redraws
 * the rows, preview and summary from mergeTraces, refreshes the suggested name, and enables the
 * button at two traces. The button merges the same list again, saves the result as a new trace and
 * closes the page.
 */
package dev.ellenor.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

/**
 * Fusion de traces enregistr\u00e9es en un parcours unique.
 */
class MergeTracesPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val s = s ?: return
        // Traces with fewer than two points are left out of the list.
        val traces = s.traces.all().filter { it.points.size > 1 }

        header(col, tr("Fusionner des traces"))
        add(col, text(a, tr("Touche les traces dans l'ordre du parcours. Le sens de chacune est ajust\u00e9 pour qu'elles s'encha\u00eenent."), 15f, Ui.MUTED), 4)

        // Tap order is the merge order, and a trace's index here plus one is the number shown on
        // its row.
        val selected = ArrayList<SavedTrace>()
        // Stays true until the user edits the name, so render keeps overwriting the name with the
        // joined trace names.
        var autoName = true

        // 1. Sélection (tout en haut).
        val rows = listGroup(a)
        add(col, rows, 8)

        // 2. Aperçu.
        val preview = FrameLayout(a).apply {
            background = rounded(Ui.CARD, dp(a, 18))
            clipToOutline = true
        }
        col.addView(preview, LinearLayout.LayoutParams(-1, dp(a, 200)).apply { topMargin = dp(a, 12) })

        val summary = text(a, "", 15f, Ui.MUTED)
        add(col, summary, 8)

        // 3. Option.
        val nameField = edit(a, tr("Nom du parcours"))
        nameField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only edits made while the field has focus turn auto naming off, so setText calls
                // from render made without focus leave it on.
                if (nameField.hasFocus()) autoName = false
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        add(col, nameField, 8)

        // 4. Action.
        val go = button(a, tr("Fusionner"), true, false) {
            val merged = mergeTraces(selected) ?: return@button
            val unv = selected.map { it.unverifiedMeters }
            val off = selected.map { it.offroadMeters }
            // Unverified distance adds the straight-line gaps to the summed sources, e.g. 1200 m
            // plus 300 m with 150 m of gaps gives 1650 m; one null source makes it null.
            val saved = s.traces.create(
                name = nameField.text.toString().trim().ifEmpty { tr("Parcours fusionn\u00e9") },
                points = merged.points,
                unverifiedMeters = if (unv.any { it == null }) null else unv.sumOf { it!! } + merged.gapMeters,
                offroadMeters = if (off.any { it == null }) null else off.sumOf { it!! },
            )
            say(a, tr("« %s » créée (%s). Elle est proposée comme parcours quand tu crées une sortie.", saved.name, formatDistance(saved.meters)))
            a.closePage()
        }
        add(col, go, 10)
        add(col, text(a, tr("Les traces d'origine sont gardées."), 13f, Ui.MUTED), 6)

        // ---- rendu ----------------------------------------------------

        fun render() {
            // Rows are rebuilt from scratch on each change so their order numbers stay in step
            // with selected.
            rows.removeAllViews()
            traces.forEach { t ->
                val order = selected.indexOf(t)
                addRow(rows, listRow(a, t.name, formatDistance(t.meters),
                    if (order >= 0) "${order + 1}" else "",
                    Ui.ACCENT, { if (selected.contains(t)) selected.remove(t) else selected.add(t); render() }).also { row ->
                    row.findViewWithTag<TextView>("value").apply { textSize = 22f; typeface = Ui.condensed(a) }
                })
            }
            val merged = mergeTraces(selected)
            preview.removeAllViews()
            if (merged != null) {
                // Each trace after the first takes the join at its index minus one, so with three
                // traces joins[0] and joins[1] mark the two junctions.
                preview.addView(TraceThumb(a, merged.points, selected.drop(1).map { merged.joins[selected.indexOf(it) - 1] }),
                    FrameLayout.LayoutParams(-1, -1))
            }
            preview.visibility = if (merged != null) View.VISIBLE else View.GONE
            // The gap distance is mentioned only from 200 m up.
            summary.text = when {
                selected.size < 2 -> tr("Choisis au moins deux traces.")
                else -> tr("%s traces · %s", selected.size, formatDistance(merged!!.meters)) +
                    if (merged.gapMeters >= 200.0) tr(" · dont %s de raccords en ligne droite (traces qui ne se touchent pas)", formatDistance(merged.gapMeters)) else ""
            }
            // For example, traces named Col and Lac give Col + Lac, with the result cut to 80
            // characters.
            if (autoName) nameField.setText(selected.joinToString(" + ") { it.name }.take(80))
            go.isEnabled = selected.size >= 2
        }

        // This first call makes the page match the empty selection before any tap.
        render()
    }
}
