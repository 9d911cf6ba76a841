/*
 * Draws a trip summary poster into an off-screen 1080×1350 bitmap and writes such bitmaps to the
 * shared Pictures collection. render paints in a fixed order: background, optional hero photo,
 * kicker, title and dates, then the route trace from drawTrace, the stat column, the highest-pass
 * line and the wordmark. Totals come from the RideService's carnet and enricher, and the photo map
 * is used only to work out the countries visited. save is independent of render and takes any
 * bitmap, inserting a MediaStore entry and streaming a JPEG into it.
 */
package dev.ellenor.app.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import dev.ellenor.app.Carnet
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.I18n
import dev.ellenor.app.R
import dev.ellenor.app.RideService
import dev.ellenor.app.TripEnricher
import dev.ellenor.app.TripExport
import dev.ellenor.app.Trips
import dev.ellenor.app.tr

import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.max
import kotlin.math.min

/**
 * The trip poster: a 1080×1350 image — hero photo fading into the background, the title and
 * dates, the route trace on the left and the stats column on the right.
 * Rendered straight to a Bitmap (Canvas) so it doesn't need to be on screen, and saved to
 * Pictures via MediaStore.
 */
object TripPoster {
    const val W = 1080
    const val H = 1350
    private val INK = Ui.BG

    /**
     * Each call allocates a fresh bitmap, which the caller owns. A null cover drops the hero band
     * and starts the text near the top instead.
     */
    fun render(c: Context, s: RideService, trip: Trips.Trip, cover: Bitmap?,
               photos: Map<Carnet.Day, List<TripExport.PhotoOut>>): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(INK)

        // Hero photo: cover-fit into the top, fading into the background.
        val heroH = 760f
        if (cover != null) {
            // Cover-fit uses the larger of the two ratios so the image fills the band, with the
            // overflow clipped. For a 2000×1000 cover, scale = max(0.54, 0.76) = 0.76, giving
            // 1520×760, and the left edge lands at -220.
            val scale = max(W.toFloat() / cover.width, heroH / cover.height)
            val w = cover.width * scale
            val h = cover.height * scale
            cv.save(); cv.clipRect(0f, 0f, W.toFloat(), heroH)
            cv.drawBitmap(cover, null, RectF((W - w) / 2f, (heroH - h) / 2f,
                (W + w) / 2f, (heroH + h) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
            cv.restore()
            val fade = Paint()
            // The gradient spans the last 320 px of the hero, ending in INK at heroH so the photo
            // runs into the background.
            fade.shader = LinearGradient(0f, heroH - 320f, 0f, heroH,
                0x000D0F11, INK, Shader.TileMode.CLAMP)
            cv.drawRect(0f, heroH - 320f, W.toFloat(), heroH + 1f, fade)
        }

        // Typography.
        val kicker = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.ACCENT; textSize = 30f; letterSpacing = 0.18f; typeface = Ui.condensed(c)
        }
        val head = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.TEXT; textSize = 92f; typeface = Ui.condensed(c) }
        val label = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.MUTED; textSize = 34f; typeface = Ui.font(c, 500) }

        val margin = 64f
        // With a cover the kicker baseline sits at 610, inside the faded band, so the text
        // overlaps the bottom of the photo.
        var y = if (cover != null) heroH - 150f else 120f
        cv.drawText(tr("CARNET DE VOYAGE À MOTO"), margin, y, kicker)
        y += 20f
        // The layout width is 1080 - 128 = 952 px. Longer titles wrap to at most two lines and
        // then get an ellipsis.
        val title = StaticLayout.Builder.obtain(tripTitle(trip, s), 0, tripTitle(trip, s).length, head, W - 2 * margin.toInt())
            .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(0f, 0.95f)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        cv.save(); cv.translate(margin, y); title.draw(cv); cv.restore()
        // The title height is known only after layout, so the date line's baseline is placed 52 px
        // below however many lines were used.
        y += title.height + 52
        val fmt = SimpleDateFormat(tr("d MMMM yyyy"), I18n.locale)
        // A one-day trip shows a single full date. Longer trips show a short start date, an arrow,
        // then the full end date.
        val span = if (trip.days.size == 1) fmt.format(Date(trip.start))
        else "${SimpleDateFormat(tr("d MMM"), I18n.locale).format(Date(trip.start))} → ${fmt.format(Date(trip.end))}"
        cv.drawText(span, margin, y, label)

        // Route trace on the left, stats column on the right.
        val traceRight = 594f
        val statsX = 648f
        // The trace takes the left column from 50 px under the date line down to 1230. Its top
        // also anchors the stat column.
        val traceBox = RectF(margin, y + 50f, traceRight, H - 120f)
        drawTrace(cv, trip, traceBox)

        // Stat block — right column, slab numerals.
        val slabValue = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.TEXT; textSize = 64f; typeface = Ui.condensed(c) }
        val slabUnit = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.MUTED; textSize = 28f; typeface = Ui.font(c, 500) }
        fun slab(value: String, unit: String, yy: Float) {
            cv.drawText(value, statsX, yy, slabValue)
            cv.drawText(unit, statsX, yy + 36f, slabUnit)
        }
        val stats = trip.days.map { s.carnet.stats(it) }
        val allPlaces = trip.days.flatMap { d ->
            TripExport.countries(d, photos[d].orEmpty().map { it.photo }, s.enricher)
        }.distinct()
        val passes: List<TripEnricher.Pass> = trip.days.flatMap { s.enricher.passesOf(it).orEmpty() }
        // Passes without an elevation are ignored. If none have one, highCol is null and the
        // bottom line is skipped.
        val highCol = passes.filter { it.ele != null }.maxByOrNull { it.ele!! }
        // listOfNotNull drops the pass entry when the trip has no passes, leaving three or four
        // entries.
        val entries = listOfNotNull(
            kmShort(stats.sumOf { it.meters }) to tr("kilomètres"),
            "${trip.days.size}" to (if (trip.days.size > 1) tr("jours") else tr("jour")),
            String.format(I18n.locale, "%,d", stats.sumOf { it.climb }.toInt()) to tr("m de dénivelé"),
            if (passes.isNotEmpty()) "${passes.size}" to (if (passes.size > 1) "cols" else "col") else null
        )
        var sy = traceBox.top + 60f
        // spread the entries over the trace box height
        val gap = min(118f, (traceBox.height() - 40f) / (entries.size + (if (allPlaces.isNotEmpty()) 1 else 0)))
        for ((num, unit) in entries) { slab(num, unit, sy); sy += gap }
        if (allPlaces.isNotEmpty()) {
            // The flags go on the slot after the last entry, because sy has already advanced past
            // it.
            cv.drawText(allPlaces.joinToString(" ") { Trips.flag(it) }, statsX, sy,
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 54f })
        }
        if (highCol != null) {
            cv.drawText(tr("Plus haut col : %s, %s m", highCol.name, String.format(I18n.locale, "%,d", highCol.ele)),
                margin, H - 70f, slabUnit)
        }

        // Wordmark.
        val word = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.TEXT; textSize = 34f; typeface = Ui.condensed(c); textAlign = Paint.Align.RIGHT }
        cv.drawText("ADN Nav", W - margin, H - 64f, word)
        // Any failure loading the logo drawable is swallowed, and only the text wordmark is drawn.
        val mark = try { c.getDrawable(R.drawable.logo_mark) } catch (_: Throwable) { null }
        if (mark != null) {
            // The right-aligned text ends at W - margin, so the 44×44 mark is placed 12 px left of
            // the text's measured width.
            val right = ((W - margin) - word.measureText("ADN Nav") - 12f).toInt()
            mark.setBounds(right - 44, H - 100, right, H - 56); mark.draw(cv)
        }
        return bmp
    }

    /** The trip's route, drawn in blue with the winding stretches re-marked in accent, and a dot
     *  at the end of each day. */
    private fun drawTrace(cv: Canvas, trip: Trips.Trip, box: RectF) {
        val points = trip.days.flatMap { d -> d.points.map { it.geo } }
        // With fewer than two points there is no extent to scale, so nothing is drawn.
        if (points.size < 2) return
        val minLon = points.minOf { it.lon }; val maxLon = points.maxOf { it.lon }
        val minLat = points.minOf { it.lat }; val maxLat = points.maxOf { it.lat }
        // Longitudes are shrunk by the cosine of the first point's latitude, a flat projection
        // that keeps the shape roughly true at one latitude.
        val cosLat = Math.cos(Math.toRadians(points[0].lat))
        val w = (maxLon - minLon) * cosLat; val h = (maxLat - minLat)
        // The floor of 1e-6 keeps a purely north–south or east–west track from dividing by zero.
        // The 20 px subtraction leaves 10 px padding on each side.
        val scale = minOf((box.width() - 20f) / w.coerceAtLeast(1e-6), (box.height() - 20f) / h.coerceAtLeast(1e-6))
        val ox = box.left + (box.width() - w * scale) / 2
        val oy = box.top + (box.height() - h * scale) / 2
        fun px(p: GeoPoint) = (ox + ((p.lon - minLon) * cosLat) * scale).toFloat()
        // Latitude grows northward while canvas y grows downward, so y is measured from maxLat.
        fun py(p: GeoPoint) = (oy + (maxLat - p.lat) * scale).toFloat()
        val route = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.BLUE; style = Paint.Style.STROKE; strokeWidth = 7f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        val winding = Paint(route).apply { color = Ui.ACCENT; strokeWidth = 9f }
        for (d in trip.days) {
            val pts = d.points; if (pts.size < 2) continue
            // Downsample dense tracks for the render.
            val step = maxOf(1, pts.size / 1500)
            val path = Path()
            // Index 0 is always a multiple of step, so the path always starts with moveTo. The
            // last point is forced in so the line reaches the day's end.
            pts.forEachIndexed { i, p -> if (i % step == 0 || i == pts.lastIndex) { if (i == 0) path.moveTo(px(p.geo), py(p.geo)) else path.lineTo(px(p.geo), py(p.geo)) } }
            cv.drawPath(path, route)
            val cum = Trips.along(pts)
            // Winding ranges are matched against the cumulative along-track values, not indices.
            // These overlays use every point, without thinning, and are drawn thicker on top of
            // the base line.
            for (rng in Trips.curvyRanges(pts)) {
                val seg = Path(); var first = true
                pts.forEachIndexed { i, p -> if (cum[i] in rng) { if (first) { seg.moveTo(px(p.geo), py(p.geo)); first = false } else seg.lineTo(px(p.geo), py(p.geo)) } }
                cv.drawPath(seg, winding)
            }
        }
        // End points.
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.TEXT }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; style = Paint.Style.STROKE; strokeWidth = 4f }
        // Each day's end gets a filled dot outlined by a background-coloured ring. Days with no
        // points are skipped.
        for (d in trip.days) { val e = d.points.lastOrNull()?.geo ?: continue; cv.drawCircle(px(e), py(e), 10f, dot); cv.drawCircle(px(e), py(e), 10f, ring) }
    }

    /** Save to Pictures/ADN Nav via MediaStore. Returns the gallery URI. */
    @Throws(FileNotFoundException::class)
    fun save(c: Context, bmp: Bitmap, name: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME,
                tr("{app} - %s.jpg", name.replace(Regex("[^\\p{L}\\p{N} \\-]"), "").take(60)))
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ADN Nav")
        }
        // A null insert result becomes an IllegalStateException via error. openOutputStream can
        // throw the declared FileNotFoundException.
        val uri = c.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error(tr("enregistrement refusé"))
        // The JPEG is written at quality 92, and use closes the stream even if compress throws.
        c.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return uri
    }
}
