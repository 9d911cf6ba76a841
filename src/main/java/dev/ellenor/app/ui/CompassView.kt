/*
 * Draws a compass needle, rotated by an angle set from outside, with an upright "N" above it in
 * north-up mode. `setNorth` stores the angle and the mode and asks for a redraw only when either
 * one changes. `onDraw` rotates the canvas about the centre, draws the red north triangle and the
 * grey tail, then restores the canvas before drawing the label.
 */
package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/** Flèche qui pivote : une boussole. */
internal class CompassView(c: Context) : View(c) {
    private var angle = 0f
    private var fixed = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun setNorth(deg: Float, northUp: Boolean) {
        // Returning early avoids an invalidate on every unchanged update.
        if (deg == angle && northUp == fixed) return
        angle = deg
        fixed = northUp
        invalidate()
    }

    override fun onDraw(cv: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // For a 200×100 view, h = 30, so each triangle reaches 30 px from the centre with a
        // half-width of 9.6 px.
        val h = min(width, height) * 0.30f
        cv.save()
        cv.rotate(angle, cx, cy)
        // Pointe nord (rouge) + queue (gris) : nord en haut.
        path.run {
            reset()
            moveTo(cx, cy - h); lineTo(cx + h * 0.32f, cy); lineTo(cx - h * 0.32f, cy); close()
        }
        paint.color = Ui.RED
        cv.drawPath(path, paint)
        path.run { reset(); moveTo(cx, cy + h); lineTo(cx + h * 0.32f, cy); lineTo(cx - h * 0.32f, cy); close() }
        paint.color = 0xFFE8E8E8.toInt()
        cv.drawPath(path, paint)
        // The canvas is restored first, so the "N" stays upright above the view's top instead of
        // turning with the needle.
        cv.restore()
        // Petit « N » quand le nord est fixé en haut.
        if (fixed) {
            paint.color = 0xFFFFFFFF.toInt()
            paint.textSize = h * 0.62f
            paint.textAlign = Paint.Align.CENTER
            paint.isFakeBoldText = true
            // The baseline sits 12% of h above the unrotated tip: with h = 30 that is cy − 33.6.
            cv.drawText("N", cx, cy - h - h * 0.12f, paint)
        }
    }
}
