package dev.ellenor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A countdown ring: a white arc on a translucent white track, `fraction` of the circle
 *  remaining, drawn clockwise from 12 o'clock. */
class CountdownRing(c: Context) : View(c) {
    /** Remaining fraction 0..1; setting it repaints the view. */
    var fraction: Float = 1f
        set(value) { field = value; invalidate() }
    private val w = 16f * c.resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = w; color = 0x33FFFFFF
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = w; color = 0xFFFFFFFF.toInt(); strokeCap = Paint.Cap.ROUND
    }
    private val r = RectF()
    override fun onDraw(canvas: Canvas) {
        // Inset by half the stroke so the ring is not clipped at the view edges.
        r.set(w / 2, w / 2, width - w / 2, height - w / 2)
        canvas.drawOval(r, track)
        // -90 degrees is 12 o'clock and a positive sweep runs clockwise; clamping keeps the sweep
        // within one turn.
        canvas.drawArc(r, -90f, 360f * fraction.coerceIn(0f, 1f), false, arc)
    }
}
