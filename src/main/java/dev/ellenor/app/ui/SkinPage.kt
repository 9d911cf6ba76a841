/*
 * Lists every skin as a card drawn in its own palette; picking an unlocked skin other than the
 * current one saves it, sets MainActivity.reopenSkins and recreates the activity.
 */
package dev.ellenor.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Skin
import dev.ellenor.app.Skins
import dev.ellenor.app.tr

class SkinPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, tr("Skin"))
        col.add(a.text(
            tr("Change les couleurs de l'appli et ton icône sur la carte de tes amis pendant les sorties."),
            15f, Ui.MUTED,
        ), 14)

        // Read once per build; comparing each skin to it decides which card is marked chosen and
        // which picks do anything.
        val current = s.settings.skin
        Skins.all.forEach { k ->
            col.add(card(k, k == current) {
                // Tapping the current skin or a locked one does nothing, so the activity is not
                // recreated needlessly.
                if (k != current && Skins.unlocked(k)) {
                    s.settings.skin = k
                    MainActivity.reopenSkins = true
                    a.recreate()
                }
            }, 10)
        }

        // Premium skins are still free during the alpha: say so once.
        if (Skins.all.any { it.premium }) {
            col.add(a.text(
                tr("Gratuit pendant l'alpha-test. Cette fonction deviendra payante."),
                13f, Ui.MUTED,
            ).apply { gravity = Gravity.CENTER }, 0)
        }
    }

    /**
     * A skin choice drawn in the skin's own palette: its background, its icon and its accent.
     */
    private fun card(k: Skin, chosen: Boolean, onPick: () -> Unit): LinearLayout = LinearLayout(a).apply {
        val p = k.palette
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The chosen card gets a 3 dp border in the accent colour; the others get a 1 dp border in
        // cardHi.
        background = rounded(p.bg, a.dp(18), a.dp(if (chosen) 3 else 1), if (chosen) p.accent else p.cardHi)
        setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14))
        // Screen readers hear the skin name, plus the chosen mark on the current card.
        contentDescription = tr("Skin %s", k.name) + if (chosen) tr(", choisie") else ""

        // The skin's marker icon on its card colour.
        addView(TextView(a).apply {
            // Without an icon, a dot is shown at a smaller size, 26 instead of 30.
            text = k.icon ?: "●"
            textSize = if (k.icon != null) 30f else 26f
            gravity = Gravity.CENTER
            setTextColor(p.accent)
            background = rounded(p.card, a.dp(16))
        }, LinearLayout.LayoutParams(a.dp(64), a.dp(64)))

        // Name, tagline, and the mark of the chosen one.
        addView(LinearLayout(a).apply {
            // Zero width with weight 1 lets this column take the space left between the icon and
            // the swatch.
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(14), 0, a.dp(8), 0)
            addView(a.text(k.name, 18f, p.text, true))
            addView(a.text(k.tagline, 14f, p.muted))
            if (chosen) addView(a.text(tr("✓ Choisie"), 13f, p.accent, true).apply {
                setPadding(0, a.dp(6), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // A swatch of the skin's accent colour.
        addView(View(a).apply {
            background = rounded(p.accent, a.dp(10))
        }, LinearLayout.LayoutParams(a.dp(20), a.dp(20)))

        // The whole card is the tap target; onPick decides whether anything changes.
        setOnClickListener { onPick() }
    }
}
