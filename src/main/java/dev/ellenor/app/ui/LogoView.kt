/*
 * Draws a round badge in a fixed 200×200 coordinate space that onDraw scales and centres in the
 * view: rings, then a scene clipped to an inner circle, then two captions laid along arcs. Paths
 * and paints are built once, and onDraw only changes colours, stroke widths and text alpha on
 * them. Setting textAlpha or motto calls invalidate, so the next draw uses the new value.
 */
package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import java.util.Locale

/**
 * The app mark drawn in vector: circular badge, sun, mountains, hills
 * and road, on a 200×200 virtual canvas scaled to fit.
 * [textAlpha] fades the text drawn along the arcs.
 */
class LogoView(c: Context) : View(c) {

    var textAlpha = 1f
        set(v) { field = v; invalidate() }

    /** Strapline drawn along the lower arc. */
    var motto: String = "ASPHALT · DIRT · NAVIGATION"
        set(v) { field = v; invalidate() }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val top = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Ui.condensed(c, true); textSize = 24f; letterSpacing = .25f
        color = Ui.TEXT
    }
    private val bottom = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Ui.condensed(c, false); textSize = 13f; letterSpacing = .23f
        color = ACCENT
    }

    /**
     * Radius 66 sits just inside the 2-unit ring drawn at 68, so the clipped scene never covers
     * that ring.
     */
    private val clip = Path().apply { addCircle(100f, 100f, 66f, Path.Direction.CW) }

    /**
     * Both arcs have radius 81 and run from the left point to the right one, over the top or under
     * the bottom, so each caption reads left to right.
     */
    private val topArc = Path().apply { arcTo(RectF(19f, 19f, 181f, 181f), 180f, 180f) }
    private val bottomArc = Path().apply { arcTo(RectF(19f, 19f, 181f, 181f), 180f, -180f) }

    private val mountains = poly(24f, 132f, 66f, 80f, 86f, 102f, 110f, 70f, 176f, 132f)
    private val hills = poly(24f, 144f, 58f, 114f, 82f, 130f, 120f, 102f, 176f, 144f)
    private val road = Path().apply {      // narrows toward the horizon
        moveTo(74f, 172f)
        cubicTo(90f, 156f, 96f, 148f, 97f, 138f)
        lineTo(103f, 138f)
        cubicTo(104f, 148f, 112f, 158f, 130f, 172f)
        close()
    }

    override fun onDraw(canvas: Canvas) {
        // For example, a 300×200 view gives s = 1 and a 50-pixel left offset, so the badge stays
        // round and centred.
        val s = minOf(width, height) / 200f
        canvas.save()
        canvas.translate((width - 200 * s) / 2f, (height - 200 * s) / 2f)
        canvas.scale(s, s)

        fill.color = PANEL
        canvas.drawCircle(100f, 100f, 96f, fill)
        stroke.color = ACCENT; stroke.strokeWidth = 4f
        canvas.drawCircle(100f, 100f, 94f, stroke)
        stroke.strokeWidth = 2f
        canvas.drawCircle(100f, 100f, 68f, stroke)

        canvas.save()
        canvas.clipPath(clip)
        // Order matters: the hills cover the mountains' lower slopes, the panel strip from y 138
        // hides everything below the horizon, and the road is drawn last, on top of that strip.
        fill.color = Ui.BG;          canvas.drawRect(0f, 0f, 200f, 200f, fill)
        fill.color = ACCENT;         canvas.drawCircle(128f, 76f, 10f, fill)
        fill.color = Ui.TEXT;        canvas.drawPath(mountains, fill)
        fill.color = HILLS;          canvas.drawPath(hills, fill)
        fill.color = PANEL;          canvas.drawRect(0f, 138f, 200f, 208f, fill)
        fill.color = ACCENT;         canvas.drawPath(road, fill)
        canvas.restore()

        if (textAlpha > 0f) {
            // For example, 0.5 gives 127, and values above 1 are capped at 255.
            val a = (textAlpha * 255).toInt().coerceIn(0, 255)
            top.alpha = a; bottom.alpha = a
            // Locale.ROOT keeps the upper-casing the same whatever the device locale, and an
            // offset of half the cap height centres the letters vertically on the arc.
            centered(canvas, "ADN Nav".uppercase(Locale.ROOT), topArc, top, capHeight(top) / 2f)
            centered(canvas, motto, bottomArc, bottom, capHeight(bottom) / 2f)
        }

        canvas.restore()
    }

    private fun capHeight(p: Paint) =
        Rect().also { p.getTextBounds("H", 0, 1, it) }.height().toFloat()

    private fun centered(canvas: Canvas, text: String, arc: Path, p: Paint, down: Float) {
        // The start is half of what the arc length leaves after the text width: an arc of about
        // 254.5 and a text of 100 give a start of about 77.
        val start = (PathMeasure(arc, false).length - p.measureText(text)) / 2f
        canvas.drawTextOnPath(text, arc, start, down, p)
    }

    private companion object {
        const val ACCENT = 0xFFFFB020.toInt()
        const val HILLS = 0xFF3A4148.toInt()
        const val PANEL = 0xFF16191D.toInt()

        /**
         * Takes x,y pairs, so an odd count fails at xy[i + 1].
         */
        fun poly(vararg xy: Float) = Path().apply {
            moveTo(xy[0], xy[1])
            var i = 2
            while (i < xy.size) { lineTo(xy[i], xy[i + 1]); i += 2 }
            close()
        }
    }
}
