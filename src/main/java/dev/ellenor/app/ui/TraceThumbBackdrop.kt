/*
 * Draws a fixed decorative background that does not depend on any data. Three horizontal and four
 * vertical lines split the view into four rows and five columns. Two joined cubic curves, scaled
 * to the view size, form a stylised road rising from the lower left to the upper right.
 */
package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Fond décoratif : quadrillage et route stylisée. */
internal class TraceThumbBackdrop(c: Context) : View(c) {
    private val dp = c.resources.displayMetrics.density
    private val grid = Paint().apply { color = 0xFF232A30.toInt(); strokeWidth = 2f * dp }
    private val road = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.ACCENT
        style = Paint.Style.STROKE
        strokeWidth = 5f * dp
        strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        for (i in 1..3) {
            canvas.drawLine(0f, h * i / 4, w, h * i / 4, grid)
        }
        for (i in 1..4) {
            canvas.drawLine(w * i / 5, 0f, w * i / 5, h, grid)
        }
        path.reset()
        // The road starts 10 px left of the view and ends 10 px past its right edge, so its
        // rounded caps stay out of sight.
        path.moveTo(-10f, h * .84f)
        path.cubicTo(w * .17f, h * .76f, w * .26f, h * .48f, w * .46f, h * .48f)
        path.cubicTo(w * .66f, h * .48f, w * .75f, h * .24f, w + 10f, h * .16f)
        canvas.drawPath(path, road)
    }
}
