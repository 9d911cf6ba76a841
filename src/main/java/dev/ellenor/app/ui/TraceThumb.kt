/*
 * Draws a route preview either on a grid background or on a map captured off screen. In the grid
 * mode, onDraw fits the points into the view on every draw. Longitudes are scaled by the cosine of
 * the first point's latitude, with an 18 dp margin. In the map mode, onSizeChanged asks for one
 * snapshot of the padded bounding box, or reuses the process-wide cached one. use() then turns
 * points and marks into bitmap pixels once, stores them with the snapshot and invalidates, so
 * onDraw switches to the map branch. The running snapshotter is kept so that onDetachedFromWindow
 * can cancel it.
 */
package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.View
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.MapTiles
import kotlin.math.cos
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshot
import org.maplibre.android.snapshotter.MapSnapshotter

/** Miniature de trace. Par défaut, un simple fond quadrillé ; avec
 *  [withMap], le tracé est posé sur une carte rendue hors écran.
 *
 *  [marks] : points à poser par-dessus le tracé. */
class TraceThumb(
    c: Context,
    private val points: List<GeoPoint>,
    private val marks: List<GeoPoint> = emptyList(),
    private val withMap: Boolean = false,
) : View(c) {
    private val dp = c.resources.displayMetrics.density
    private val grid = Paint().apply { color = 0xFF222A30.toInt(); strokeWidth = 2f * dp }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.ACCENT; style = Paint.Style.STROKE
        strokeWidth = 4f * dp; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val path = Path()
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.TEXT }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.BG; style = Paint.Style.STROKE; strokeWidth = 2f * dp
    }

    // --- capture carte
    private var map: MapSnapshot? = null
    private val mapPath = Path()
    private var mapMarks = FloatArray(0)   // x,y à l'écran, parallèle à [marks]
    /**
     * Set before the request starts and never cleared, so this view asks for at most one capture,
     * even if it fails.
     */
    private var asked = false
    private var snapper: MapSnapshotter? = null

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // A zero size has no bitmap to render, and a single point has no line to draw, so both
        // keep the grid background.
        if (!withMap || asked || w == 0 || h == 0 || points.size < 2) return
        // Capture réutilisée si le trajet (taille, premier point), la
        // largeur et la hauteur n'ont pas changé.
        cached?.let { (k, snap) ->
            if (k == key() && snap.bitmap.width == w && snap.bitmap.height == h) { use(snap); return }
        }
        asked = true
        MapTiles.start(context)
        val box = LatLngBounds.Builder().also { b -> points.forEach { b.include(LatLng(it.lat, it.lon)) } }.build()
        // marge autour du tracé, proportionnelle à 18 dp sur la hauteur de la vue
        val pad = (18f * dp) / h
        val dLat = (box.latitudeNorth - box.latitudeSouth) * pad * 2.0
        val dLon = (box.longitudeEast - box.longitudeWest) * pad * 2.0
        val region = LatLngBounds.Companion.from(
            box.latitudeNorth + dLat, box.longitudeEast + dLon,
            box.latitudeSouth - dLat, box.longitudeWest - dLon,
        )
        val opts = MapSnapshotter.Options(w, h).withRegion(region).withLogo(false)
            .withStyleBuilder(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/dark"))
        try {
            MapSnapshotter(context.applicationContext, opts).also { s ->
                s.start({ snap ->
                    use(snap)
                    // Only one capture is kept, and the newest one replaces the previous one.
                    cached = key() to snap
                    snapper = null
                }, { _ -> snapper = null })   // hors ligne : le fond quadrillé reste.
                snapper = s
            }
        } catch (_: Throwable) {}
    }

    /**
     * Two traces with the same point count and the same first point give the same key.
     */
    private fun key() = points.size to points.first()

    /** Points géo → pixels sur le bitmap capturé. Le Path ne se recalcule
     *  qu'une fois par capture. */
    private fun use(snap: MapSnapshot) {
        fun pt(p: GeoPoint): PointF = snap.pixelForLatLng(LatLng(p.lat, p.lon))
        mapPath.apply {
            reset()
            // Example: 1000 points give step 2, so indices 0, 2, …, 998 are drawn, then 999 as the
            // last index. Index 0 always passes, so the path starts with moveTo.
            val step = maxOf(1, points.size / 400)
            points.forEachIndexed { i, p ->
                if (i % step == 0 || i == points.lastIndex) {
                    val pp = pt(p); if (i == 0) moveTo(pp.x, pp.y) else lineTo(pp.x, pp.y)
                }
            }
        }
        // Each mark takes two floats, x then y, in the order of marks.
        mapMarks = FloatArray(marks.size * 2).also { a ->
            marks.forEachIndexed { i, p -> val pp = pt(p); a[i * 2] = pp.x; a[i * 2 + 1] = pp.y }
        }
        map = snap
        invalidate()
    }

    companion object {
        /** Dernière capture, à durée de vie du process. */
        private var cached: Pair<Pair<Int, GeoPoint>, MapSnapshot>? = null
    }

    override fun onDetachedFromWindow() {
        // Drops the pending capture when the view leaves the window, and clears the reference that
        // the callbacks also reset.
        snapper?.cancel(); snapper = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val m = map
        if (m != null) {
            canvas.drawBitmap(m.bitmap, 0f, 0f, null)
            canvas.drawColor(0x330D0F11) // léger voile : le tracé (clair) ressort
        } else {
            canvas.drawColor(0xFF14181B.toInt())
            for (i in 1..2) {
                canvas.drawLine(0f, h * i / 3, w, h * i / 3, grid)
                canvas.drawLine(w * i / 3, 0f, w * i / 3, h, grid)
            }
        }
        // With fewer than two points, only the background is drawn.
        if (points.size < 2) return
        if (m != null) {
            canvas.drawPath(mapPath, line)
            for (i in 0 until mapMarks.size / 2) {
                canvas.drawCircle(mapMarks[i * 2], mapMarks[i * 2 + 1], 6f * dp, dot)
                canvas.drawCircle(mapMarks[i * 2], mapMarks[i * 2 + 1], 6f * dp, ring)
            }
            return
        }
        // fit projeté
        val cos = cos(Math.toRadians(points[0].lat))
        val minX = points.minOf { it.lon } * cos; val maxX = points.maxOf { it.lon } * cos
        val minY = points.minOf { it.lat }; val maxY = points.maxOf { it.lat }
        val pad = 18f * dp
        // The smaller of the two scales keeps the aspect ratio. The 1e-6 floor avoids dividing by
        // zero when every point shares one longitude or one latitude.
        val s = minOf(
            (w - 2 * pad) / (maxX - minX).coerceAtLeast(1e-6),
            (h - 2 * pad) / (maxY - minY).coerceAtLeast(1e-6),
        )
        // Offsets centre the fitted trace on the axis that has spare room.
        val ox = (w - (maxX - minX) * s) / 2; val oy = (h - (maxY - minY) * s) / 2
        fun px(p: GeoPoint) = (ox + (p.lon * cos - minX) * s).toFloat()
        // Latitude grows northward while screen y grows downward, so y is measured up from the
        // bottom.
        fun py(p: GeoPoint) = (h - oy - (p.lat - minY) * s).toFloat()
        path.reset()
        // décimation : environ 400 points dessinés au plus
        val step = maxOf(1, points.size / 400)
        points.forEachIndexed { i, p ->
            if (i % step == 0 || i == points.lastIndex) {
                if (i == 0) path.moveTo(px(p), py(p)) else path.lineTo(px(p), py(p))
            }
        }
        canvas.drawPath(path, line)
        // Marks use the same projection as the trace, so a mark outside the trace's bounds lands
        // outside the fitted area.
        marks.forEach { m ->
            canvas.drawCircle(px(m), py(m), 6f * dp, dot)
            canvas.drawCircle(px(m), py(m), 6f * dp, ring)
        }
    }
}
