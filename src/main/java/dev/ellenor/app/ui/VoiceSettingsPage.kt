/*
 * Builds the voice settings page, with one row per Profile holding a segmented choice of
 * VoiceLevel tied to the stored settings, followed by a note and a test button. Each selection is
 * written through setVoice when it changes. A 1dp divider goes before every row except the first.
 * Rows switch to a stacked layout when the font scale is above 1.15.
 */
package dev.ellenor.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.Level
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Profile
import dev.ellenor.app.VoiceLevel
import dev.ellenor.app.tr

/** Voix par profil : le niveau d'annonces de chaque profil. */
class VoiceSettingsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
            // With no s, the method returns before adding even the header, so col stays unchanged.
            val s = s ?: return
            header(col, tr("Voix"))
            add(col, section(a, tr("Annonces par profil")), 0)
            val group = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(Ui.CARD, dp(a, 16))
                setPadding(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 6))
            }
            Profile.entries.forEachIndexed { i, p ->
                // Grands caractères : le sélecteur passe sous le nom du profil.
                val big = a.resources.configuration.fontScale > 1.15f
                val row = LinearLayout(a).apply {
                    orientation = if (big) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(a, 54)
                    if (big) setPadding(0, dp(a, 6), 0, dp(a, 6))
                }
                row.addView(a.big(p.short, 17f).apply { letterSpacing = 0.06f },
                    LinearLayout.LayoutParams(if (big) -2 else dp(a, 72), -2))
                // Each level is paired with its label, except CRITICAL, which shows "Critiques";
                // the initial choice is the profile's stored level.
                val seg = a.segmented(
                    VoiceLevel.entries.map { it to if (it == VoiceLevel.CRITICAL) tr("Critiques") else it.label },
                    s.settings.voice(p),
                ) { s.settings.setVoice(p, it) }
                seg.background = rounded(Ui.BG, dp(a, 10))
                // -1 is MATCH_PARENT; a width of 0 with weight 1 fills what the name leaves.
                row.addView(seg, if (big) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
                if (i > 0) group.addView(View(a).apply { setBackgroundColor(Ui.DIVIDER) },
                    LinearLayout.LayoutParams(-1, dp(a, 1)))
                group.addView(row)
            }
            add(col, group, 6)
            add(col, a.text(
                tr("Critiques : les manœuvres et la sécurité. Aucune : seules les alertes de sécurité (chute, appel au groupe) restent."),
                13f, Ui.MUTED), 10)
            add(col, listGroup(a, a.listRow(tr("Tester la voix")) {
                // Speaks a fixed sample at Level.N1 with urgent set, so it can be heard at once.
                s.announcer.say(Level.N1, tr("Adhérence, 300 mètres"), urgent = true)
            }), 0)
        }
}
