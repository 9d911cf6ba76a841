package dev.ellenor.app.car

import android.graphics.PointF
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.Surface

import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer

import dev.ellenor.app.DashRenderer
import dev.ellenor.app.DashState
import dev.ellenor.app.MapSource
import dev.ellenor.app.R
import dev.ellenor.app.link.Journal
import dev.ellenor.app.tr

import kotlin.math.ln

/** Carte dessinée sur la surface d'Android Auto avec le [DashRenderer] du téléphone. */
class CarMap(private val ctx: CarContext) : SurfaceCallback {
    private var source: MapSource? = null
    private var surface: Surface? = null
    private var width = 0
    private var height = 0
    private var k = 1f

    /** Zone de la surface que l'hôte laisse dégagée ; null tant qu'il ne l'a pas donnée. */
    private var visible: Rect? = null

    /** Taille provisoire, remplacée dès que la surface est connue. */
    var renderer = renderer(526, 300)
        private set

    /** Décalage de zoom choisi par pincement ; « +1 » = carte deux fois plus grande. */
    private var zoomOffset = 0.0

    /** Les pincements s'accumulent, bornés entre -6 et +4. */
    fun zoomBy(delta: Double) {
        zoomOffset = (zoomOffset + delta).coerceIn(-6.0, 4.0)
    }

    /** Moteur de rendu à ces dimensions, avec les polices de l'application si elles
     *  se chargent. */
    private fun renderer(w: Int, h: Int) = DashRenderer(w, h,
        runCatching { ctx.resources.getFont(R.font.barlowcondensed_semibold) }.getOrNull(),
        runCatching { ctx.resources.getFont(R.font.barlow_medium) }.getOrNull())

    override fun onSurfaceAvailable(c: SurfaceContainer) {
        surface = c.surface
        width = c.width
        height = c.height
        Journal.log("Android Auto : surface ${c.width}×${c.height}, ${c.dpi} dpi")
        // A scale factor of at least 1 from 160 dpi. At 320 dpi k is 2, so a 1920×1080 surface is
        // rendered at 960×540 and scaled back up below.
        k = (c.dpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()).coerceAtLeast(1f)
        // The old source is closed first so a new surface never leaves two open.
        source?.close()
        source = MapSource(ctx, (width / k).toInt(), (height / k).toInt(), ratio = k)
        renderer = renderer((width / k).toInt(), (height / k).toInt())
    }

    override fun onVisibleAreaChanged(r: Rect) {
        visible = r
    }

    override fun onSurfaceDestroyed(c: SurfaceContainer) {
        Journal.log("Android Auto : surface retirée")
        surface = null
        // Only the source is released; the next surface creates a new one.
        close()
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        // Converts the pinch to powers of two: a factor of 2 adds 1 and 0.5 subtracts 1.
        zoomBy(ln(scaleFactor.toDouble()) / ln(2.0))
    }

    fun close() {
        source?.close()
        source = null
    }

    /** Dessine la carte sur la surface de l'auto ; sans surface ni source, ne fait rien. */
    fun draw(state: DashState) {
        val s = surface ?: return
        if (!s.isValid) return fail("surface", IllegalStateException(tr("plus valide")))
        val src = source ?: return
        val view = state.copy(
            // Zoom décalé par le pincement, thème de l'auto.
            zoom = (state.zoom + zoomOffset).coerceIn(8.0, 18.5),
            night = ctx.isDarkMode)
        // Repère au centre horizontal de la zone dégagée, aux trois quarts de sa hauteur.
        val area = visible ?: Rect(0, 0, width, height)
        // Divided by k because the renderer works in unscaled units.
        val focus = PointF(area.exactCenterX() / k, (area.top + area.height() * 0.74f) / k)
        renderer.cameraAt(view, focus, width / 2f / k, height / 2f / k)?.let { src.request(it) }
        val c = try {
            s.lockCanvas(null)
        } catch (t: Throwable) {
            // on saute la trame, la suivante réessaiera
            return fail("verrouillage", t)
        } ?: return
        try {
            c.scale(k, k)
            renderer.drawMap(c, view, src.latest, focus)
        } finally {
            // TOUJOURS rendre la trame, même après une erreur de dessin
            try { s.unlockCanvasAndPost(c) } catch (t: Throwable) { fail("envoi", t) }
        }
    }

    // Au plus une ligne par minute dans le journal.
    private var failLoggedAt = 0L
    private fun fail(what: String, t: Throwable) {
        val now = System.currentTimeMillis()
        // The first failure is always logged because failLoggedAt starts at 0.
        if (now - failLoggedAt < 60_000) return
        failLoggedAt = now
        Journal.log("Android Auto : carte non dessinée ($what : ${t.message})")
    }
}
