package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.HapticFeedbackConstants
import dev.ellenor.app.R

/**
 * Les couleurs et les polices de l'UI. Les couleurs de thème sont remplacées par apply().
 */
object Ui {
    // Constantes fixes, indépendantes du thème.
    const val BLUE = 0xFF3DA5FF.toInt()
    const val GREEN = 0xFF36D399.toInt()
    const val GREY = 0xFF5A626B.toInt()
    const val ORANGE = 0xFFFFC861.toInt()
    const val PURPLE = 0xFFC084FC.toInt()
    const val RED = 0xFFFF5A3C.toInt()
    const val RED_SOFT = 0xFFFF8A73.toInt()
    const val YELLOW = 0xFFFFD43B.toInt()

    /** Retour haptique de confirmation, avec repli avant Android 11. */
    val CONFIRM_HAPTIC = if (Build.VERSION.SDK_INT >= 30) {
        HapticFeedbackConstants.CONFIRM           // Android 11+
    } else {
        HapticFeedbackConstants.VIRTUAL_KEY       // avant Android 11, pas de CONFIRM
    }

    /** Une palette de thème. */
    data class Palette(
        val bg: Int, val card: Int, val cardHi: Int, val divider: Int,
        val text: Int, val muted: Int, val accent: Int, val accentSoft: Int,
        val warnBorder: Int,
    )

    // Les couleurs de thème exposées à l'UI ; apply() les remplace.
    var BG = 0xFF0D0F11.toInt()
        private set
    var CARD = 0xFF16191D.toInt()
        private set
    var CARD_HI = 0xFF2C3238.toInt()
        private set
    var BORDER = 0xFF2C3238.toInt()
        private set
    var DIVIDER = 0xFF22272C.toInt()
        private set
    var TEXT = 0xFFF2F0EB.toInt()
        private set
    var MUTED = 0xFFA4ABB3.toInt()
        private set
    var ACCENT = 0xFFFFB020.toInt()
        private set
    var ACCENT_SOFT = 0xFFFFC861.toInt()
        private set
    //  - WARN_BORDER : couleur pleine du liseré d'avertissement.
    //  - WARN_BG     : la couleur d'accent en transparence, discrète en fond.
    var WARN_BG = 0x1AFFB020                    // accent à ~10 %
        private set
    var WARN_BORDER = 0xFF5C4518.toInt()
        private set

    /** Applique les couleurs du thème choisi. */
    fun apply(p: Palette) {
        // BORDER has no palette field of its own and always follows cardHi.
        BG = p.bg; CARD = p.card; CARD_HI = p.cardHi; BORDER = p.cardHi
        DIVIDER = p.divider; TEXT = p.text; MUTED = p.muted
        // WARN_BG keeps the accent's RGB and forces alpha to 0x1A (26/255, about 10%). For
        // example, accent 0xFFFFB020 gives 0x1AFFB020.
        ACCENT = p.accent; ACCENT_SOFT = p.accentSoft; WARN_BG = (p.accent and 0x00FFFFFF) or 0x1A000000.toInt(); WARN_BORDER = p.warnBorder
    }

    // ── Typographie ──────────────────────────────────────────────────────────
    private var cache: Map<String, Typeface>? = null

    /**
     * The first result is cached even when it is an empty map after a load failure. Fonts are not
     * retried after that, and callers get the default typefaces.
     */
    private fun fonts(c: Context): Map<String, Typeface> = cache ?: runCatching {
        // font() and condensed() look up these exact keys. A missing key falls back to a default.
        mapOf(
            "r" to c.resources.getFont(R.font.barlow_regular),
            "m" to c.resources.getFont(R.font.barlow_medium),
            "s" to c.resources.getFont(R.font.barlow_semibold),
            "cs" to c.resources.getFont(R.font.barlowcondensed_semibold),
            "cb" to c.resources.getFont(R.font.barlowcondensed_bold),
        )
    }.getOrDefault(emptyMap()).also { cache = it }

    /** Barlow selon la graisse. Repli sur la police par défaut si elle ne se charge pas. */
    fun font(c: Context, weight: Int = 400): Typeface =
        fonts(c)[when {
            // For example, 700 maps to "s", 550 to "m", and 400 or anything lower to "r".
            weight >= 600 -> "s"; weight >= 500 -> "m"; else -> "r"
        }] ?: Typeface.DEFAULT

    /** Barlow Condensed, grasse par défaut. */
    fun condensed(c: Context, bold: Boolean = true): Typeface =
        fonts(c)[if (bold) "cb" else "cs"] ?: Typeface.DEFAULT_BOLD
}
