/*
 * Builds a settings screen for one module from its manifest, drawing each declared setting as a
 * toggle, a choice control or a slider according to its type string; settings with any other type
 * get no row. A single JSONObject, from m.settingValues over the stored settings, is shared by
 * every control. Each change is written into it, and the whole object is saved through ModuleHost
 * right away. Choice lists longer than four open a dialog and then rebuild the page, while sliders
 * update their label as they move and save only when the touch ends.
 */
package dev.ellenor.app.ui

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import dev.ellenor.app.MainActivity
import dev.ellenor.app.module.ModuleHost
import dev.ellenor.app.module.ModuleManifest
import dev.ellenor.app.tr
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * L'écran de réglages d'un module, construit depuis son manifeste. Les
 * valeurs vivent dans une copie JSON : chaque changement y est reporté et
 * aussitôt enregistré par ModuleHost.
 */
class ModuleSettingsPage(
    a: MainActivity,
    private val m: ModuleManifest
) : Page(a) {

    /**
     * Adds rows to col in manifest order, then the author note and the reset button.
     */
    override fun build(col: LinearLayout) {
        header(col, m.name)
        // Every control below closes over this same object, so each save writes the whole set of
        // values, earlier changes included.
        val values = m.settingValues(ModuleHost.storedSettings(a, m.id))
        for (setting in m.settings) when (setting.type) {
            "toggle" -> {
                col.add(
                    a.listGroup(
                        a.toggleRow(
                            setting.label,
                            setting.help.ifEmpty { null },
                            values.optBoolean(setting.id)
                        ) { persist(values, setting.id, it) }
                    ),
                    12
                )
            }

            "choice" -> {
                // The label and optional help text are placed above the control.
                col.add(a.text(setting.label, 16f, bold = true), 4)
                if (setting.help.isNotEmpty()) {
                    col.add(
                        a.text(setting.help, 13f, Ui.MUTED),
                        6
                    )
                }
                // selected may be null; the segmented control then falls back to setting.default,
                // and the dialog row shows no current value.
                val selected = setting.accept(values.opt(setting.id))
                // Up to four options fit in a segmented control, and it is made compact only when
                // there are exactly four.
                if (setting.options.size <= 4) {
                    col.add(
                        a.segmented(
                            setting.options,
                            selected ?: setting.default,
                            compact = setting.options.size > 3
                        ) { persist(values, setting.id, it) },
                        14
                    )
                } else {
                    // Au-delà de quatre options, une ligne ouvre la liste
                    // dans un dialogue.
                    val current = setting.options.firstOrNull { it.first == selected }?.second
                    col.add(
                        a.listGroup(
                            a.listRow(
                                setting.label,
                                value = current
                            ) {
                                // The dialog lists the option labels (second), but the option key
                                // (first) at the tapped index is what gets stored.
                                Dlg(a).setTitle(setting.label)
                                    .setItems(setting.options.map { it.second }.toTypedArray()) { _, i ->
                                        persist(values, setting.id, setting.options[i].first)
                                        // The row's value text is fixed when the page is built, so
                                        // the page is rebuilt to show the new pick.
                                        a.rebuild()
                                    }.show()
                            }
                        ),
                        14
                    )
                }
            }

            "number" -> {
                val valueLabel = a.text(
                    numberLabel(setting, values.optDouble(setting.id)),
                    16f,
                    Ui.ACCENT
                ).also {
                    // The current value sits at the end of the label row and is updated live by
                    // the slider below.
                    it.gravity = Gravity.END
                }
                col.add(
                    a.row(
                        a.text(setting.label, 16f, bold = true),
                        valueLabel
                    ),
                    4
                )
                if (setting.help.isNotEmpty()) {
                    col.add(
                        a.text(setting.help, 13f, Ui.MUTED),
                        6
                    )
                }
                // Le curseur avance par pas de `step` entre `min` et `max`.
                val steps = ((setting.max - setting.min) / setting.step).roundToInt()
                col.add(
                    SeekBar(a).apply {
                        // For example, min 0, max 1 and step 0.25 give 4 steps, so the bar has
                        // five positions, 0 to 4.
                        max = steps
                        // The stored value is mapped back to a notch; with min 10 and step 5, a
                        // stored 22 gives 12 / 5 = 2.4, which rounds to notch 2.
                        progress = ((values.optDouble(
                            setting.id
                        ) - setting.min) / setting.step).roundToInt()
                        contentDescription = setting.label
                        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(
                                bar: SeekBar,
                                progress: Int,
                                fromUser: Boolean
                            ) {
                                // Only the label follows the drag; nothing is saved while the
                                // finger moves.
                                valueLabel.text =
                                    numberLabel(setting, valueAt(setting, progress))
                            }

                            override fun onStartTrackingTouch(bar: SeekBar) {}
                            // Saves once per gesture; if accept gives null for the notch value,
                            // nothing is stored.
                            override fun onStopTrackingTouch(bar: SeekBar) {
                                val value = setting.accept(valueAt(setting, bar.progress))
                                if (value != null) persist(values, setting.id, value)
                            }
                        })
                    },
                    14
                )
            }
        }
        col.add(
            a.text(
                tr("Propos\u00e9s par %s. Ils s'appliquent tout de suite, m\u00eame en roulant.", m.author),
                13f,
                Ui.MUTED
            ),
            10
        )
        col.add(
            a.button(tr("Revenir aux r\u00e9glages du cr\u00e9ateur")) {
                // Saves null instead of the values object, then rebuilds so every control reads
                // its setting again through settingValues.
                ModuleHost.saveSettings(a, m, null)
                a.rebuild()
            },
            12
        )
    }

    /**
     * All controls share this path: one id is written into the shared object, and the full object
     * is saved at once.
     */
    private fun persist(values: JSONObject, id: String, value: Any?) {
        values.put(id, value)
        ModuleHost.saveSettings(a, m, values)
    }

    /** Valeur affichée d'un nombre, avec son unité, en virgule française. */
    private fun numberLabel(setting: ModuleManifest.Setting, value: Double): String {
        // Shows accept's result when it gives one, otherwise the raw double; a raw 2.5 with unit
        // km would read "2,5 km".
        val shown = (setting.accept(value) ?: value).toString().replace('.', ',')
        return if (setting.unit.isEmpty()) shown else "$shown ${setting.unit}"
    }

    /** Valeur du cran `index` du curseur, sans dépasser le maximum. */
    private fun valueAt(setting: ModuleManifest.Setting, index: Int): Double =
        (setting.min + index * setting.step).coerceAtMost(setting.max)
}
