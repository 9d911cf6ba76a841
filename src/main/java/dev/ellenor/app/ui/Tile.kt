/*
 * Builds a tappable card with an uppercase muted label, a large value that starts as a dash, and a
 * sub-line of at most two lines. Callers update value and sub directly and add view to their
 * layout.
 */
package dev.ellenor.app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity

/** Tuile réutilisable : titre, grosse valeur, sous-ligne. Tappable. */
class Tile(a: MainActivity, label: String, onClick: () -> Unit) {
    val value = a.text("—", 22f, bold = true)
    val sub = a.text("", 12f, color = Ui.MUTED).apply { maxLines = 2 }
    val view: LinearLayout = card(a,
        a.text(label.uppercase(), 11f, color = Ui.MUTED, bold = true).apply { letterSpacing = 0.08f },
        value, sub,
    ).apply {
        setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10))
        // The tile keeps at least 96 dp of height even when sub is empty.
        minimumHeight = dp(a, 96)
        isClickable = true
        setOnClickListener { onClick() }
        // A translucent white ripple is drawn over the card, using the same rounded shape as its
        // mask.
        foreground = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), null,
            rounded(Ui.CARD, dp(a, 16)),
        )
    }
}
