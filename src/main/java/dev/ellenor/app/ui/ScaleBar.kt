package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import dev.ellenor.app.I18n
import dev.ellenor.app.tr
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Échelle de la carte : la distance réelle que couvre un centimètre d'écran.
 *
 * La largeur vient de `xdpi` quand il reste plausible (entre 0,6 et 1,6 fois
 * `densityDpi`), sinon de `densityDpi`.
 */
class ScaleBar(c: Context) : View(c) {

    /** Longueur réelle que représente un centimètre de cette barre, en mètres. */
    var metersPerCm = 0.0
        set(v) {
            // An equal value skips the redraw and the description update.
            if (v == field) return
            field = v
            invalidate()
            // Read out by screen readers.
            contentDescription = label(v)
        }

    private val density = c.resources.displayMetrics.density

    /** Pixels pour un centimètre d'écran. */
    val pxPerCm = c.resources.displayMetrics.let {
        // For example, with densityDpi 440, xdpi is used only strictly between 264 and 704. At 440
        // that gives 440 / 2.54 ≈ 173.2 px per cm.
        val xdpi = it.xdpi.takeIf { d -> d > it.densityDpi * 0.6f && d < it.densityDpi * 1.6f }
        (xdpi ?: it.densityDpi.toFloat()) / 2.54f
    }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 3 * density
        strokeCap = Paint.Cap.SQUARE
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13 * density
        typeface = Typeface.DEFAULT_BOLD
    }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pad = 8 * density

    override fun onMeasure(width: Int, height: Int) {
        // A fixed sample legend sets the measured width.
        val sample = tr("1 cm = 8,8 km")
        setMeasuredDimension(
            (max(pxPerCm, text.measureText(sample)) + 2 * pad).toInt(),
            (40 * density).toInt()
        )
    }

    override fun onDraw(cv: Canvas) {
        val m = metersPerCm
        // Zero or less means no scale yet. Nothing is drawn, not even the pill.
        if (m <= 0) return
        val label = label(m)
        // The pill is as wide as the bar or the legend, whichever is larger.
        val w = max(pxPerCm, text.measureText(label)) + 2 * pad
        // This keeps the RGB of Ui.CARD and forces alpha 0xD9 (217/255, about 85% opaque).
        bg.color = 0xD9000000.toInt() or (Ui.CARD and 0xFFFFFF)
        cv.drawRoundRect(0f, 0f, w, height.toFloat(), 10 * density, 10 * density, bg)
        line.color = Ui.TEXT
        text.color = Ui.TEXT
        val barW = pxPerCm
        val x0 = pad
        val y = height - 10 * density
        cv.drawLine(x0, y, x0 + barW, y, line)
        cv.drawLine(x0, y - 6 * density, x0, y, line)
        cv.drawLine(x0 + barW, y - 6 * density, x0 + barW, y, line)
        cv.drawText(label, pad, 17 * density, text)
    }

    companion object {
        /**
         * L'étiquette de l'échelle (« 1 cm = … »), aussi lue par les lecteurs
         * d'écran.
         */
        fun label(m: Double): String {
            // The thresholds keep rounding from producing "1000 m" or "10,0 km". For example, 994
            // gives "990 m", 995 gives "1 km", 9949 gives "9,9 km" and 9950 gives "10 km".
            val d = when {
                m < 100 -> "${m.roundToInt()} m"
                m < 995 -> "${(m / 10).roundToInt() * 10} m"
                // The locale may use a comma, so both ".0" and ",0" are trimmed. For example, 2000
                // m shows "2 km".
                m < 9950 -> String.format(I18n.locale, tr("%.1f km"), m / 1000)
                    .replace(Regex("[.,]0 km"), " km")
                else -> "${(m / 1000).roundToInt()} km"
            }
            return "1 cm = $d"
        }
    }
}
