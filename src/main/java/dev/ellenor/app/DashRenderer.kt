/*
 * Draws a DashState into an Android Bitmap for a dash or phone screen, with top-level helpers that
 * turn headings and distances into text. render picks one of three paths: portrait frames get
 * their own layout, landscape frames with a safe zone are drawn into a reused back buffer and then
 * scaled into the inset rectangle, and all others are drawn in place. renderFull first picks one
 * main screen (off-road, return, friend, arrow or map), then lays alerts, the reporting icon, the
 * info panel, corner badges, the rain pill and the heartbeat dot on top. The fill, stroke, text
 * and label paints are shared and changed by every helper, so a helper that measures text must set
 * textSize on the paint first, and draws on one instance must not overlap.
 */
package dev.ellenor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/** Libellé du secteur de 45° contenant l'angle [deg]. */
fun cardinal(deg: Int): String =
    listOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")
        .get(((deg + 22) % 360) / 45)

/** Distance en texte : valeur puis unité en minuscules. */
fun formatDistance(m: Double): String {
    // splitDistance returns an upper-case unit, lowered here: 1234 m gives ("1.2", "KM") and then
    // "1.2 km", with the decimal separator taken from I18n.locale.
    val (value, unit) = DashRenderer.splitDistance(m)
    return "$value ${unit.lowercase()}"
}

/** [formatDistance] sur la distance elle-même. */
@JvmName("formatDistanceOf")
fun Double.formatDistance(): String = formatDistance(this)

/**
 * Canvas rendering of the dash: map, guidance, alerts and instruments.
 * Landscape frames are laid out on a 526x300 grid; portrait frames on a
 * 600-unit-wide grid scaled to the bitmap width.
 */
class DashRenderer(
    val width: Int = WIDTH,
    val height: Int = HEIGHT,
    private val font: Typeface? = null,
    private val labelFont: Typeface? = null,
) {
    // Pixels per portrait grid unit: a 1080 px wide bitmap gives 1.8, and portraitH is then the
    // bitmap height in grid units (1920 / 1.8 ≈ 1066.7).
    private val pu: Float get() = width / P_W
    private val portraitH: Float get() = height / pu

    /** True when the frame is taller than it is wide. */
    val portrait: Boolean get() = height > width

    /** Back buffer for frames drawn full size, then scaled into a safe zone. */
    private var full: Bitmap? = null

    /** The full-size frame behind the last safe-zone render, or null. */
    var lastFull: Bitmap? = null
        private set

    /** Safe-zone level, 0 = none; see [safeRect]. */
    var safeZone = 0

    /** Round screen layouts instead of rectangular ones. */
    var round = false

    // Zone 1 has the widest margins and zone 3 the narrowest; any other level returns null, and
    // render then draws the frame directly. drawTestPattern draws the same three rectangles and
    // labels them with these zone numbers.
    fun safeRect(zone: Int): RectF? = when (zone) {
        1 -> RectF(108f, 66f, width - 108f, height - 66f)
        2 -> RectF(70f, 44f, width - 70f, height - 44f)
        3 -> RectF(34f, 22f, width - 34f, height - 22f)
        else -> null
    }

    // Landscape layout, letterboxed into portrait frames that show no map.
    private val classic: DashRenderer by lazy { DashRenderer(WIDTH, HEIGHT, font, labelFont) }
    // Passed back to classic.render as its target; it always has classic's size, so that bitmap is
    // reused from frame to frame.
    private var classicOut: Bitmap? = null

    // Falls back to the platform's condensed bold face when no font is supplied; text uses this
    // face.
    private val condensed: Typeface = font ?: Typeface.create("sans-serif-condensed", Typeface.BOLD)
    // Shared paints whose colour, width, shader, size and alignment are reset by each helper
    // before drawing. A helper that leaves a setting changed (shader, cap, letter spacing) must
    // put it back, or later drawings inherit it.
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    // The "tnum" feature asks the font for tabular figures, so changing digits keep the same width
    // and values do not jitter sideways.
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = condensed; fontFeatureSettings = "tnum"
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = labelFont ?: Typeface.create("sans-serif-medium", Typeface.NORMAL)
        letterSpacing = 0.12f; fontFeatureSettings = "tnum"
    }
    // HH:mm in the app locale; used for the clock and for arrival times.
    private val clock = SimpleDateFormat("HH:mm", I18n.locale)
    // Filtering only, with no colour filter; drawMap uses it for snapshots whose grey flag is set,
    // so they are not tinted a second time.
    private val smooth = Paint(Paint.FILTER_BITMAP_FLAG)

    // Greyscale map tiles: plain by day, inverted and lifted by night
    private val dayMap = mapPaint(false)
    // A colour-filtered paint for each mode, built once; see mapPaint for the matrix.
    private val nightMap = mapPaint(true)
    // Bitmap filtering for the downscaling in the safe-zone and portrait letterbox paths.
    private val scalePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Shows the speed on the right of the portrait bottom bar. */
    var portraitSpeed = true

    // The into bitmap is reused only if it has exactly this renderer's size; otherwise a new
    // ARGB_8888 bitmap is made. Callers must keep the returned bitmap, since it may not be into.
    fun render(s: DashState, map: MapSnapshot?, into: Bitmap? = null): Bitmap {
        val bmp = if (into != null && into.width == width && into.height == height) into
            else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Portrait frames have no back buffer, so lastFull is cleared and stays out of step with
        // nothing.
        if (portrait) {
            val out = renderPortrait(s, map, bmp)
            lastFull = null
            return out
        }
        val safe = safeRect(safeZone)
        // A test pattern bypasses the safe zone, so its outer ring reaches the true screen edge.
        if (safe != null && s.testPattern == null) {
            // Draw the whole frame, then scale it into the safe zone
            val full = this.full ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .also { this.full = it }
            renderFull(s, map, full)
            // Exposes the unscaled frame. It is the same buffer that the next safe-zone render
            // draws over, so its contents change on every frame.
            lastFull = full
            Canvas(bmp).let { c ->
                c.drawColor(BLACK)
                // The whole frame is stretched into the safe rectangle without keeping its aspect:
                // zone 2 on 526x300 gives 386x212, a scale of about 0.734 across and 0.707 down.
                c.drawBitmap(full, null, safe, scalePaint)
            }
            return bmp
        } else {
            lastFull = null
        }
        return renderFull(s, map, bmp)
    }

    // Order matters: test pattern and flash replace everything except the heartbeat and return
    // early. Otherwise one main screen is drawn, then alerts and overlays are painted over it.
    private fun renderFull(s: DashState, map: MapSnapshot?, bmp: Bitmap): Bitmap {
        val c = Canvas(bmp)
        c.drawColor(BLACK)
        s.testPattern?.let {
            drawTestPattern(c, it)
            drawHeartbeat(c, s, alert = false)
            return bmp
        }
        s.flash?.let {
            drawFlash(c, it)
            drawHeartbeat(c, s, alert = false)
            return bmp
        }
        val g = s.guidance
        val friend = s.target as? Target.Friend
        // The branches are checked in order. In off-road mode, arrowMode selects the return screen
        // rather than the arrow screen. The friend screen needs guidance, a friend followed off
        // the road, and an index inside the friend list. Anything else falls through to the arrow
        // screen or the map.
        when {
            s.profile == Profile.OFFROAD && s.arrowMode -> drawReturn(c, s)
            s.profile == Profile.OFFROAD -> drawOffroad(c, s)
            friend != null && g != null && !s.friendByRoad && friend.index < s.friends.size ->
                drawFriend(c, s, g, s.friends[friend.index], friend.index)
            s.arrowMode -> drawArrowMode(c, s)
            else -> drawMapView(c, s, map)
        }
        // Non-null only for the map screen; it decides where the badges and heartbeat go and
        // whether rain can show.
        val anchor = anchor(s)
        // drawStillThere clears the canvas to black, so that alert fully replaces the main screen;
        // the other two alerts are painted over it.
        s.alert?.let {
            when (it) {
                is Alert.HazardAhead -> drawHazardAlert(c, it)
                is Alert.StillThere -> drawStillThere(c, it)
                Alert.DangerZone -> drawDangerZone(c)
            }
        }
        s.reporting?.let { drawReporting(c, it) }
        // The info panel shares the top of the frame with the alert cards, so it is shown only
        // while no alert is active.
        if (s.alert == null) drawContest(c, s)
        drawCorners(c, s, anchored = anchor != null)
        // The rain pill needs the map screen, no alert and a live GPS.
        if (s.alert == null && anchor != null && !s.gpsLost)
            s.rainIn?.let { drawRain(c, it) }
        // The heartbeat moves into the alert card area only for the two hazard alerts, not for the
        // danger-zone pill.
        drawHeartbeat(c, s, alert = s.alert is Alert.HazardAhead || s.alert is Alert.StillThere, anchored = anchor != null)
        return bmp
    }

    // Height of the map band between the top card and the trip bar: 1066.7 − 210 − 96 ≈ 760.7
    // units on a 1080x1920 screen.
    val portraitMapH: Float get() = portraitH - P_TOP - P_BOTTOM
    // The rider sits two thirds of the way down the map band, so more road ahead is visible: 210 +
    // 760.7 × 0.66 ≈ 712 in the example above.
    private fun portraitAnchor() = PointF(P_W / 2f, P_TOP + portraitMapH * .66f)

    /** Screen point of the rider on the map view, or null when the screen
     *  shows no map. */
    private fun anchor(s: DashState): PointF? = when {
        // Mirrors the screen selection in renderFull: every case that draws something other than
        // the map returns null, so drawMapView's anchor(s)!! holds.
        s.flash != null || s.arrowMode || s.profile == Profile.OFFROAD -> null
        // A friend followed off the road gets its own screen
        s.target is Target.Friend && s.guidance != null && !s.friendByRoad && s.target.index < s.friends.size -> null
        // Round screens without guidance have no left card, so the rider is centred at x 263;
        // everywhere else the rider sits right of centre at 358.
        round && s.guidance == null -> ANCHOR_FULL
        else -> ANCHOR_MAP
    }

    /** The map camera matching the frame drawn for [s], or null when no map
     *  is shown. */
    fun cameraFor(s: DashState): MapCamera? {
        // Portrait uses its own rider point and the middle of the map band as the frame centre;
        // landscape uses the frame centre (CX, CY).
        val a = anchor(s) ?: return null
        if (portrait) {
            val anchor = portraitAnchor()
            return cameraAt(s, anchor, P_W / 2f, P_TOP + portraitMapH / 2f)
        }
        return cameraAt(s, a, CX, CY)
    }

    /** The camera whose centre lands at [cx], [cy] when the rider is drawn
     *  at [a]. */
    fun cameraAt(s: DashState, a: PointF, cx: Float, cy: Float): MapCamera? {
        // There is no camera without a fix, since the rider's world position anchors the
        // calculation.
        val fix = s.fix ?: return null
        val world = Geo.worldPx(fix.point, s.zoom)
        val rad = Math.toRadians(s.mapBearing.toDouble())
        // The screen offset from the rider to the frame centre is rotated by +bearing, the inverse
        // of projector's −bearing rotation. For bearing 0, anchor (358, 222) and centre (263,
        // 150), the camera centre lies 95 world pixels left of the rider and 72 above.
        val dx = cx - a.x
        val dy = cy - a.y
        val x = world.first + dx * cos(rad) - dy * sin(rad)
        val y = world.second + dx * sin(rad) + dy * cos(rad)
        // The camera also carries the night flag, so a snapshot requested for it matches the
        // current day or night mode.
        return MapCamera(Geo.fromWorldPx(x, y, s.zoom), s.zoom, s.mapBearing, s.night)
    }

    // World pixels -> screen, rotated by the map bearing around [at]
    private fun projector(s: DashState, anchor: Fix, at: PointF): (GeoPoint) -> PointF {
        // Every point is measured in world pixels from the rider at the current zoom. cos and sin
        // are computed once, and the returned function reuses them for each point on the frame.
        val origin = Geo.worldPx(anchor.point, s.zoom)
        val rad = Math.toRadians(-s.mapBearing.toDouble())   // screen = R(-bearing) * world
        val cos = cos(rad)
        val sin = sin(rad)
        return { p ->
            val w = Geo.worldPx(p, s.zoom)
            val wx = w.first - origin.first
            val wy = w.second - origin.second
            // screen = at + R(−bearing)·(w − origin). With bearing 90, a point 10 px east gives wx
            // = 10, cos = 0, sin = −1, so it lands 10 px above the rider: the direction of travel
            // points up.
            PointF((at.x + wx * cos - wy * sin).toFloat(), (at.y + wx * sin + wy * cos).toFloat())
        }
    }

    // Portrait: instrument card on top, map in the middle, trip bar below,
    // all scaled by `pu`. Screens without a map reuse the landscape layout.
    private fun renderPortrait(s: DashState, map: MapSnapshot?, bmp: Bitmap): Bitmap {
        val c = Canvas(bmp)
        c.drawColor(BLACK)
        // Screens without a map, test patterns, flashes and the still-there prompt are drawn by
        // the landscape renderer, then letterboxed. A 1080 px width gives a band height of 1080 ×
        // 300 / 526 ≈ 616, centred vertically.
        if (s.testPattern != null || s.flash != null || anchor(s) == null || s.alert is Alert.StillThere) {
            val out = classic.render(s, null, classicOut)
            classicOut = out
            val h = width * HEIGHT / WIDTH.toFloat()
            val top = (height - h) / 2f
            c.drawBitmap(out, null, RectF(0f, top, width.toFloat(), h + top), scalePaint)
            return bmp
        }
        // From here on, coordinates are in the 600-unit portrait grid; this save is restored at
        // the end of the method.
        c.save()
        c.scale(pu, pu)
        val bottom = portraitH - P_BOTTOM
        val g = s.guidance
        c.save()
        // The second save clips map-band overlays to the band; it is restored before the top card
        // is drawn.
        c.clipRect(0f, P_TOP, P_W, bottom)
        drawMap(c, s, map, portraitAnchor())

        // Danger-zone and rain pills, top right of the map
        var ty = P_TOP + 14f
        // Pills stack downwards from the top right of the map band: ty advances 52 units after the
        // danger pill, so the rain pill sits below it.
        if (s.alert == Alert.DangerZone) {
            text.textSize = 24f; text.letterSpacing = .04f
            val zb = text.measureText("ZONE DE DANGER".tr()) + 28f
            fill.color = WHITE
            c.drawRoundRect(RectF(P_W - 14 - zb, ty, P_W - 14f, ty + 40), 8f, 8f, fill)
            drawText(c, "ZONE DE DANGER".tr(), P_W - 14 - 14f, ty + 29, 24f, BLACK, Paint.Align.RIGHT)
            // Letter spacing is put back because the text paint is shared with every other text
            // drawing.
            text.letterSpacing = 0f
            ty += 52f
        }
        // The rain pill needs no active alert and a live GPS, as in landscape.
        if (s.alert == null && !s.gpsLost) s.rainIn?.let { min ->
            val txt = "$min min"
            text.textSize = 26f
            val w = text.measureText(txt) + 58f
            val box = RectF(P_W - 14 - w, ty, P_W - 14f, ty + 44)
            fill.color = 0xE6101214.toInt()
            c.drawRoundRect(box, 14f, 14f, fill)
            fill.color = 0xFF29B6F6.toInt()
            c.drawCircle(box.left + 24f, box.top + 22f, 10f, fill)
            drawText(c, txt, box.left + 46f, box.top + 31f, 26f, INK)
        }

        // Contest, off-route, slope and sweeper lines in one panel, top left
        val rows = listOfNotNull(
            s.contest?.let { it to YELLOW },
            s.contestOff?.let { ("HORS ".tr() + formatDistance(it)) to AMBER },
            s.slopeAhead?.let { it to WHITE },
            s.sweeperGap?.let { it to AMBER },
        )
        if (s.alert == null && rows.isNotEmpty()) {
            val rh = 34f
            // The panel starts at y 224, just under the 210-unit top card, and is 34 units tall
            // per row plus 10: three rows reach y 336.
            val panel = RectF(14f, 224f, 294f, rh * rows.size + 10f + 224f)
            panel(c, panel)
            rows.forEachIndexed { i, (text, ink) ->
                drawText(c, text, 154f, i * rh + 256f, 28f, ink, Paint.Align.CENTER)
            }
        }
        // While a hazard is being reported, its icon sits bottom left, above the badges.
        s.reporting?.let {
            panel(c, RectF(14f, bottom - 160f, 94f, bottom - 80f))
            drawHazardIcon(c, 54f, bottom - 120f, 60f, it, hazardColor(it))
        }

        // Friend count and recording badges, bottom left
        var bx = 22f
        val by = bottom - 22f
        // Counts the badges present (friends, recording) to size the backing pill at 64 units
        // each: two badges end at x 152.
        val shells = (if (s.friends.isEmpty()) 0 else 1) + (if (s.recording) 1 else 0)
        if (shells > 0) {
            fill.color = 0xE6101214.toInt()
            c.drawRoundRect(RectF(12f, by - 32f, shells * 64f + 24f, by + 12f), 14f, 14f, fill)
        }
        if (s.friends.isNotEmpty()) {
            drawPerson(c, 30f, by - 10f, MUTED)
            drawText(c, s.friends.size.toString(), 44f, by, 26f, INK)
            // The recording badge moves right only when the friend count occupies the left slot.
            bx = 84f
        }
        if (s.recording) {
            fill.color = RED
            c.drawCircle(bx + 6f, by - 8f, 6f, fill)
            drawLabel(c, "rec", bx + 18f, by, 17f, MUTED)
        }
        // The GPS-lost badge sits bottom right of the map band: a dark disc, a grey ring and a red
        // slash.
        if (s.gpsLost) {
            val gx = 560f; val gy = bottom - 40f
            fill.color = BLACK
            c.drawCircle(gx, gy, 26f, fill)
            stroke.color = MUTED; stroke.strokeWidth = 3f
            c.drawCircle(gx, gy, 11f, stroke)
            stroke.color = RED; stroke.strokeWidth = 4f
            c.drawLine(gx - 15f, gy + 15f, gx + 15f, gy - 15f, stroke)
        }
        c.restore()

        // Instrument card on top
        fill.color = BOX
        c.drawRect(0f, 0f, P_W, P_TOP, fill)
        // Top card priority: a hazard alert replaces guidance, and guidance replaces the clock.
        val hw = (s.alert as? Alert.HazardAhead)
        if (hw != null) {
            fill.color = hazardColor(hw.hazard.type)
            c.drawRoundRect(RectF(12f, 12f, P_W - 12f, P_TOP - 12f), 20f, 20f, fill)
            drawHazardIcon(c, 100f, P_TOP * .5f, 120f, hw.hazard.type, BLACK)
            drawText(c, hw.hazard.type.label.uppercase(), 190f, 92f, 48f, BLACK)
            val (v, u) = splitDistance(hw.meters)
            drawValue(c, v, u, 190f, 160f, 56f, 28f, Paint.Align.LEFT, BLACK)
        } else if (g != null) {
            drawManeuver(c, 92f, 100f, 150f, g.turnAngle, AMBER)
            // While the GPS is lost, distances carry the "~" prefix from splitDistance.
            val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
            drawValue(c, v, u, 190f, 104f, 96f, 28f, Paint.Align.LEFT, INK)
            // Road ref and name, else the destination sign
            val street = g.step?.let { st ->
                listOf(st.ref, st.road).filter(String::isNotEmpty).joinToString(" · ")
                    .ifEmpty { st.towards.takeIf { it.isNotEmpty() }?.let { "direction %s".tr(it) } }
            }
            // Clipped to 390 units with an ellipsis; without a street, the turn word takes this
            // line instead.
            drawText(c, fitText(street ?: turnWord(g), 30f, 390f), 190f, 148f, 30f, INK)
            (g.thenAngle?.let { "puis " + turnWord(it) } ?: street?.let { turnWord(g) })
                ?.let { drawLabel(c, it, 190f, 186f, 20f, MUTED) }
            fill.color = AMBER
            // A thin amber rule along the bottom of the card marks active guidance.
            c.drawRect(0f, P_TOP - 3f, P_W, P_TOP, fill)
        } else {
            drawText(c, clock.format(Date(s.nowMillis)), 24f, 116f, 96f, INK)
            val fix = s.fix
            if (fix != null && !s.gpsLost)
                // The bearing is rounded and wrapped into 0..359 before cardinal: −3.4 gives 357,
                // then "N".
                drawLabel(c, "cap " + cardinal(fix.bearing.roundToInt().mod(360)), 26f, 170f, 20f, MUTED)
        }

        // Trip bar at the bottom
        fill.color = BOX
        c.drawRect(0f, bottom, P_W, portraitH, fill)
        stroke.color = 0xFF24272B.toInt(); stroke.strokeWidth = 2f
        c.drawLine(0f, bottom, P_W, bottom, stroke)
        val barY = bottom + 48f
        var bx2 = 24f   // left edge of the trip text
        // When there is a limit sign, the trip text starts 88 units further right to clear it.
        limitOf(s)?.let {
            drawLimit(c, it, bx2 + 34f, barY, 34f)
            bx2 += 88f
        }
        // With guidance, the trip bar shows the arrival time and the remaining distance.
        // Otherwise, once at least 50 m have been recorded, it shows the clock and today's
        // distance; below that it stays empty.
        val second: String?; val dist: String?
        if (g != null) {
            second = "Arrivée ".tr() + eta(g, s)
            val (dv, du) = splitDistance(g.metersRemaining, s.gpsLost); dist = "$dv $du"
        } else if (s.recordedMeters >= 50) {
            second = clock.format(Date(s.nowMillis))
            val (rv, ru) = splitDistance(s.recordedMeters)
            dist = "jour %s %s".tr(rv, ru)
        } else { second = null; dist = null }
        second?.let { drawText(c, it, bx2, barY + 4f, 40f, INK) }
        dist?.let { drawLabel(c, it, bx2, barY + 34f, 18f, MUTED) }
        if (portraitSpeed)
            // The speed is right-aligned at the bar's right edge and turns amber over the limit;
            // see speedInk.
            drawValue(c, speed(s), "km/h", P_W - 24f, barY + 20f, 56f, 20f, Paint.Align.RIGHT, speedInk(s))
        // Portrait shows a filled dot only on a beat, with no ring in between.
        if (s.heartbeat) {
            fill.color = FAINT
            c.drawCircle(590f, 10f, 4.5f, fill)
        }
        c.restore()
        return bmp
    }

    /** [s] at [size], ellipsised until it fits [maxWidth]. */
    private fun fitText(s: String, size: Float, maxWidth: Float): String {
        text.textSize = size
        if (text.measureText(s) <= maxWidth) return s
        var n = s.length
        while (n > 1 && text.measureText(s.take(n) + "…") > maxWidth) n--
        return s.take(n).trimEnd() + "…"
    }

    private fun drawMapView(c: Canvas, s: DashState, map: MapSnapshot?) {
        // Rectangular screens use the instrument-column layout; the rest of this method is the
        // round layout.
        if (!round) return drawMapViewRect(c, s, map)
        val g = s.guidance
        drawMap(c, s, map, anchor(s)!!)
        // Without guidance the limit sign sits left of the rider at x 353; with the left card it
        // moves to 268 (358 − 90).
        limitOf(s)?.let { drawLimit(c, it, if (g == null) 353f else ANCHOR_MAP.x - 90f, 218f, 30f) }
        if (g != null) {
            // Guidance card on the left, fading into the map
            fill.color = BLACK
            c.drawRect(0f, 0f, 166f, height.toFloat(), fill)
            // Black to transparent over x 166..208, clamped, so the solid left card fades into the
            // map. The shader is cleared right after, since the fill paint is shared.
            fill.shader = LinearGradient(166f, 0f, 208f, 0f, BLACK, 0, Shader.TileMode.CLAMP)
            c.drawRect(166f, 0f, 208f, height.toFloat(), fill)
            fill.shader = null
            drawManeuver(c, 98f, 122f, 84f, g.turnAngle, AMBER)
            val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
            drawValue(c, v, u, 98f, 214f, 56f, 20f, Paint.Align.CENTER, INK)
            drawLabel(c, turnWord(g), 98f, 244f, 18f, MUTED, Paint.Align.CENTER)
            // Arrival time and remaining distance, bottom right
            val arrival = eta(g, s)
            val (dv, du) = splitDistance(g.metersRemaining, s.gpsLost)
            val remaining = "$dv $du"
            text.textSize = 30f
            val tw = text.measureText(arrival)
            label.textSize = 17f
            // The remaining-distance width is measured in upper case because drawLabel upper-cases
            // what it draws.
            val w = max(tw, label.measureText(remaining.uppercase())) + 28f
            val box = RectF(width - 14f - w, height - 14f - 62f, width - 14f, height - 14f)
            fill.color = 0xE6101214.toInt()
            c.drawRoundRect(box, 14f, 14f, fill)
            drawText(c, arrival, box.right - 14f, box.top + 31f, 30f, INK, Paint.Align.RIGHT)
            drawLabel(c, remaining, box.right - 14f, box.bottom - 12f, 17f, MUTED, Paint.Align.RIGHT)
            return
        }
        // Without guidance, today's distance shows only when dayKm is set and at least 50 m have
        // been recorded.
        if (s.dayKm && s.recordedMeters >= 50) {
            // Distance ridden today, bottom right
            val (v, u) = splitDistance(s.recordedMeters)
            text.textSize = 30f
            label.textSize = 17f
            // The box width adds the value, the unit, and the "JOUR" label with two spaces, plus
            // 28 of padding.
            val w = text.measureText(v) + label.measureText(" $u") + label.measureText("JOUR".tr() + "  ") + 28f
            val box = RectF(width - 14f - w, height - 14f - 44f, width - 14f, height - 14f)
            fill.color = 0xE6101214.toInt()
            c.drawRoundRect(box, 14f, 14f, fill)
            drawLabel(c, "jour".tr(), box.left + 14f, box.bottom - 15f, 17f, MUTED)
            drawValue(c, v, u, box.right - 14f, box.bottom - 13f, 30f, 17f, Paint.Align.RIGHT, INK)
        }
    }

    private fun drawMapViewRect(c: Canvas, s: DashState, map: MapSnapshot?) {
        // The anchor is non-null here for the same reason as in drawMapView.
        drawMap(c, s, map, anchor(s)!!)
        // Instrument column on the left, fading into the map
        fill.color = BLACK
        c.drawRect(0f, 0f, 166f, height.toFloat(), fill)
        fill.shader = LinearGradient(166f, 0f, 208f, 0f, BLACK, 0, Shader.TileMode.CLAMP)
        c.drawRect(166f, 0f, 208f, height.toFloat(), fill)
        fill.shader = null
        val g = s.guidance
        if (g != null) {
            drawManeuver(c, 40f, 52f, 64f, g.turnAngle, AMBER)
            val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
            drawText(c, v, 80f, 72f, 56f, INK)
            text.textSize = 56f
            // The unit is placed just after the value, measured at the value's size: text.textSize
            // must be 56 for measureText to match what was drawn.
            drawLabel(c, u, text.measureText(v) + 80f + 5f, 72f, 20f, MUTED)
            drawLabel(c, turnWord(g), 18f, 108f, 20f, MUTED)
        } else {
            drawText(c, clock.format(Date(s.nowMillis)), 16f, 70f, 56f, INK)
        }
        stroke.color = 0xFF24272B.toInt(); stroke.strokeWidth = 2f
        // Butt caps give the divider square ends. The cap goes back to ROUND because the shared
        // stroke paint is set up that way for every other line.
        stroke.strokeCap = Paint.Cap.BUTT
        c.drawLine(18f, 126f, 160f, 126f, stroke)
        stroke.strokeCap = Paint.Cap.ROUND
        val speedV = speed(s)
        drawText(c, speedV, 14f, 280f, 96f, speedInk(s))
        text.textSize = 96f
        drawLabel(c, "km/h", text.measureText(speedV) + 14f + 6f, 280f, 20f, MUTED)
        limitOf(s)?.let { drawLimit(c, it, 212f, 248f, 30f) }
        // Arrival time and remaining distance, or today's distance, bottom right
        val first: String; val second: String
        if (g != null) {
            first = eta(g, s)
            val (dv, du) = splitDistance(g.metersRemaining, s.gpsLost); second = "$dv $du"
        } else {
            // With no guidance, no dayKm, or under 50 m recorded, there is no bottom-right box at
            // all.
            if (!s.dayKm || !(s.recordedMeters >= 50)) return
            first = clock.format(Date(s.nowMillis))
            val (rv, ru) = splitDistance(s.recordedMeters)
            second = "JOUR %s %s".tr(rv, ru)
        }
        text.textSize = 30f
        val tw = text.measureText(first)
        label.textSize = 17f
        val w = max(tw, label.measureText(second.uppercase())) + 28f
        val box = RectF(width - 14f - w, height - 14f - 62f, width - 14f, height - 14f)
        fill.color = 0xE6101214.toInt()
        c.drawRoundRect(box, 14f, 14f, fill)
        drawText(c, first, box.right - 14f, box.top + 31f, 30f, INK, Paint.Align.RIGHT)
        drawLabel(c, second, box.right - 14f, box.bottom - 12f, 17f, MUTED, Paint.Align.RIGHT)
    }

    /** Words for the next maneuver: a junction exit, a roundabout exit, or
     *  the turn direction. */
    private fun turnWord(g: Guidance): String = g.step?.junction?.takeIf { it.isNotEmpty() }?.let { "sortie %s".tr(it) }
         ?: g.roundaboutExit?.let { if (it > 0) "rond-point, %se".tr(it) else "rond-point".tr() }
         ?: turnWord(g.turnAngle)

    private fun turnWord(angle: Float): String = when {
        // More than 150° either way is a U-turn; beyond ±10° is a side; anything in between is
        // straight on. So 12 gives right, −9 straight and −151 a U-turn.
        angle > 150f || angle < -150f -> "demi-tour".tr()
        angle > 10f -> "à droite".tr()
        angle < -10f -> "à gauche".tr()
        else -> "tout droit".tr()
    }

    // Off-road: compass rose, heading, bearing and distance back to the
    // start point, altitude.
    private fun drawOffroad(c: Canvas, s: DashState) {
        // The off-road screen is centred on the landscape frame centre, with a 118 px ring.
        val cx = CX; val cy = CY; val r = 118f
        val fix = s.fix

        // Compass rose turned by the map bearing: minor ticks every 10°,
        // major every 30°
        stroke.color = 0xFF24272B.toInt(); stroke.strokeWidth = 2f
        c.drawCircle(cx, cy, r, stroke)
        for (deg in 0 until 360 step 10) {
            // 0° is skipped because the "N" disc is drawn there afterwards.
            if (deg == 0) continue
            val major = deg % 30 == 0
            // Tick angles subtract the map bearing, so the rose turns against the rider's heading.
            // x uses sin and y uses −cos, putting 0° at the top and going clockwise.
            val a = Math.toRadians((deg - s.mapBearing).toDouble())
            val r0 = r - if (major) 14f else 7f
            stroke.color = if (major) MUTED else FAINT
            stroke.strokeWidth = if (major) 3f else 2f
            c.drawLine(cx + r0 * sin(a).toFloat(), cy - r0 * cos(a).toFloat(),
                       cx + r * sin(a).toFloat(), cy - r * cos(a).toFloat(), stroke)
        }
        val na = Math.toRadians(-s.mapBearing.toDouble())
        val nx = cx + r * sin(na).toFloat(); val ny = cy - r * cos(na).toFloat()
        fill.color = BLACK
        c.drawCircle(nx, ny, 18f, fill)
        drawText(c, "N", nx, ny + 10f, 28f, AMBER, Paint.Align.CENTER)

        // Heading in degrees, hidden while the GPS is lost
        drawText(c, fix?.bearing?.roundToInt()?.mod(360)?.let { if (s.gpsLost) "---" else "%03d".format(it) } ?: "---",
            cx, cy + 12f, 88f, INK, Paint.Align.CENTER)
        drawLabel(c, fix?.bearing?.roundToInt()?.mod(360)?.let { cardinal(it) } ?: "", cx, cy + 42f, 20f, MUTED, Paint.Align.CENTER)

        val start = s.startPoint
        if (start != null && fix != null) {
            // The start marker rides on the ring at the bearing to the start, relative to the map
            // bearing, and the distance to it is shown below the heading.
            val ba = Math.toRadians(Geo.bearing(fix.point, start).toDouble() - s.mapBearing)
            val sx = cx + r * sin(ba).toFloat(); val sy = cy - r * cos(ba).toFloat()
            drawDiamond(c, sx, sy, 26f, AMBER)
            val (v, u) = splitDistance(Geo.distance(fix.point, start), s.gpsLost)
            drawValue(c, v, u, cx, cy + 88f, 40f, 20f, Paint.Align.CENTER, INK)
        } else drawText(c, "--", cx, cy + 88f, 40f, FAINT, Paint.Align.CENTER)

        // Altitude
        drawLabel(c, "alt", 74f, cy - 26f, 17f, MUTED, Paint.Align.CENTER)
        // Altitude is rounded to whole metres and shows "--" while the GPS is lost or when the fix
        // has none.
        drawText(c, (if (s.gpsLost) null else fix?.altitude?.roundToInt())?.toString() ?: "--",
            74f, cy + 20f, 44f, INK, Paint.Align.CENTER)
        drawLabel(c, "m", 74f, cy + 46f, 17f, MUTED, Paint.Align.CENTER)
    }

    // Off-road return: pointer and distance back to the start point.
    private fun drawReturn(c: Canvas, s: DashState) {
        // The return pointer uses the guidance turn angle and distance, and needs both guidance
        // and a start point.
        val g = s.guidance
        if (g == null || s.startPoint == null) {
            drawText(c, "--", 263f, 185f, 96f, GREY, Paint.Align.CENTER)
            return
        }
        // The pointer is drawn as an outline while the GPS is lost.
        drawPointer(c, 150f, 150f, 170f, g.turnAngle, AMBER, s.gpsLost)
        drawDiamond(c, 296f, 92f, 40f, AMBER)
        val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
        drawValue(c, v, u, 268f, 186f, 96f, 28f, Paint.Align.LEFT, WHITE)
        // An off-track distance, when present, is shown in amber under the main value.
        g.offTrackMeters?.let { off ->
            val (ov, ou) = splitDistance(off)
            drawText(c, "HORS $ov $ou", 263f, 276f, 28f, AMBER, Paint.Align.CENTER)
        }
    }

    private fun drawArrowMode(c: Canvas, s: DashState) {
        // Rectangular screens use drawArrowModeRect; below is the round layout.
        if (!round) return drawArrowModeRect(c, s)
        val g = s.guidance
        fill.color = 0xFF111316.toInt()
        c.drawCircle(138f, 176f, 104f, fill)
        if (g == null) {
            drawText(c, "--", 138f, 204f, 96f, FAINT, Paint.Align.CENTER)
            return
        }
        drawManeuver(c, 138f, 176f, 156f, g.turnAngle, AMBER)
        val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
        drawText(c, v, 270f, 150f, 96f, INK)
        text.textSize = 96f
        drawLabel(c, u, text.measureText(v) + 270f + 8f, 150f, 26f, MUTED)
        drawLabel(c, turnWord(g), 272f, 188f, 22f, MUTED)
        // When a following turn is known, a divider, "puis" and a small symbol preview it.
        g.thenAngle?.let { then ->
            stroke.color = 0xFF24272B.toInt(); stroke.strokeWidth = 2f
            stroke.strokeCap = Paint.Cap.BUTT
            c.drawLine(272f, 214f, width - 30f, 214f, stroke)
            stroke.strokeCap = Paint.Cap.ROUND
            drawLabel(c, "puis", 272f, 256f, 18f, MUTED)
            drawManeuver(c, 352f, 246f, 44f, then, INK)
        }
    }

    // Same arrow and distance as the round version, plus a bottom row with speed, limit sign and
    // clock.
    private fun drawArrowModeRect(c: Canvas, s: DashState) {
        val g = s.guidance
        fill.color = 0xFF111316.toInt()
        c.drawCircle(124f, 150f, 112f, fill)
        if (g == null) {
            drawText(c, "--", 124f, 178f, 96f, FAINT, Paint.Align.CENTER)
        } else {
            drawManeuver(c, 124f, 150f, 168f, g.turnAngle, AMBER)
            val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
            drawText(c, v, 262f, 112f, 96f, INK)
            text.textSize = 96f
            drawLabel(c, u, text.measureText(v) + 262f + 8f, 112f, 26f, MUTED)
            drawLabel(c, turnWord(g), 264f, 150f, 22f, MUTED)
            g.thenAngle?.let { then ->
                stroke.color = 0xFF24272B.toInt(); stroke.strokeWidth = 2f
                stroke.strokeCap = Paint.Cap.BUTT
                c.drawLine(264f, 176f, width - 24f, 176f, stroke)
                stroke.strokeCap = Paint.Cap.ROUND
                drawLabel(c, "puis", 264f, 212f, 18f, MUTED)
                text.textSize = 18f
                drawManeuver(c, 344f, 202f, 40f, then, INK)
            }
        }
        val speedV = speed(s)
        drawText(c, speedV, 264f, 274f, 56f, speedInk(s))
        text.textSize = 56f
        val right = 264f + text.measureText(speedV) + 6f
        drawLabel(c, "km/h", right, 274f, 18f, MUTED)
        label.textSize = 18f
        // label.textSize is set to 18 so the upper-case "KM/H" is measured at its drawn size; the
        // limit sign then sits 30 px past it.
        limitOf(s)?.let { drawLimit(c, it, right + label.measureText("KM/H") + 30f, 256f, 22f) }
        drawText(c, clock.format(Date(s.nowMillis)), width - 22f, 274f, 30f, MUTED, Paint.Align.RIGHT)
    }

    // Friend count, recording and GPS-lost badges for rectangular screens
    private fun drawCornersRect(c: Canvas, s: DashState, mapView: Boolean) {
        // On the map view the badges sit in the instrument column under the divider; on other
        // screens they go along the top row.
        var x = if (mapView) 18f else 22f
        val y = if (mapView) 160f else 30f
        if (s.friends.isNotEmpty() && s.profile != Profile.OFFROAD) {
            drawPerson(c, x + 8f, y - 10f, MUTED)
            drawText(c, s.friends.size.toString(), x + 24f, y, 24f, INK)
            x += 58f
        }
        if (s.recording) {
            // Off the map view, the recording badge goes to the top right instead of following the
            // friend count.
            val rx = if (mapView) x else width - 78f
            fill.color = RED
            c.drawCircle(rx + 6f, y - 8f, 6f, fill)
            drawLabel(c, "rec", rx + 18f, y, 17f, MUTED)
        }
        if (s.gpsLost) {
            val cx = if (mapView) 150f else 32f
            val cy = if (mapView) 196f else 268f
            fill.color = BLACK
            c.drawCircle(cx, cy, 24f, fill)
            stroke.color = MUTED; stroke.strokeWidth = 3f
            c.drawCircle(cx, cy, 11f, stroke)
            c.drawLine(cx, cy - 19f, cx, cy - 13f, stroke)
            c.drawLine(cx, cy + 13f, cx, cy + 19f, stroke)
            c.drawLine(cx - 19f, cy, cx - 13f, cy, stroke)
            c.drawLine(cx + 13f, cy, cx + 19f, cy, stroke)
            stroke.color = RED; stroke.strokeWidth = 4f
            c.drawLine(cx - 15f, cy + 15f, cx + 15f, cy - 15f, stroke)
        }
    }

    // Heartbeat dot for rectangular screens: filled on a beat, ring otherwise
    private fun drawHeartbeatRect(c: Canvas, s: DashState, alert: Boolean, mapView: Boolean = false) {
        // Alerts move the dot to y 120 inside the card, drawn in black; the map view puts it at
        // the top of the left column.
        val cx = if (mapView && !alert) 150f else 508f
        val cy = if (alert) 120f else if (mapView) 20f else 284f
        val color = if (alert) BLACK else FAINT
        if (s.heartbeat) {
            fill.color = color
            c.drawCircle(cx, cy, 4.5f, fill)
        } else {
            stroke.color = color; stroke.strokeWidth = 2f
            c.drawCircle(cx, cy, 3.5f, stroke)
        }
    }

    /** A followed friend away from the road: pointer and distance to them. */
    private fun drawFriend(c: Canvas, s: DashState, g: Guidance, f: Friend, index: Int) {
        // A friend position older than 60 s counts as stale: the dot becomes a ring and the
        // pointer an outline.
        val stale = s.nowMillis - f.timeMillis > 60_000
        if (round) {
            drawFriendDot(c, 150f, 84f, 52f, f, stale)
            drawText(c, f.name.uppercase().take(8), 186f, 94f, 28f, INK)
            // The position in the friend list is shown 1-based, e.g. "2 / 3".
            drawLabel(c, "${index + 1} / ${s.friends.size}", 420f, 94f, 20f, MUTED, Paint.Align.RIGHT)
        } else {
            drawFriendDot(c, 96f, 56f, 56f, f, stale)
            drawText(c, f.name.uppercase().take(8), 134f, 66f, 28f, INK)
            drawLabel(c, "${index + 1} / ${s.friends.size}", 486f, 66f, 20f, MUTED, Paint.Align.RIGHT)
        }
        // The pointer uses the guidance turn angle and distance toward the friend, in the friend's
        // colour.
        drawPointer(c, 170f, 186f, 140f, g.turnAngle, f.colorArgb, stale || s.gpsLost)

        val (v, u) = splitDistance(g.metersToManeuver, s.gpsLost)
        drawValue(c, v, u, 290f, 210f, 72f, 28f, Paint.Align.LEFT, WHITE)

        // Minutes since the last position, by integer division: 150 s shows "2 MIN".
        if (stale) drawText(c, "${(s.nowMillis - f.timeMillis) / 60_000} MIN", 290f, 252f, 28f, GREY)
    }

    private fun drawHazardAlert(c: Canvas, a: Alert.HazardAhead) {
        fill.color = BLACK
        // A black strip over the top 156 px hides whatever the main screen drew there before the
        // coloured card goes on top.
        c.drawRect(0f, 0f, width.toFloat(), 156f, fill)
        fill.color = hazardColor(a.hazard.type)
        c.drawRoundRect(RectF(12f, 12f, width - 12f, 144f), 20f, 20f, fill)
        // Round screens push the icon and text further right and use smaller text.
        val content = if (round) 190f else 150f
        drawHazardIcon(c, if (round) 132f else 84f, if (round) 92f else 78f, if (round) 80f else 96f, a.hazard.type, BLACK)
        drawText(c, a.hazard.type.label.uppercase(), content, if (round) 80f else 70f, if (round) 40f else 44f, BLACK)
        val (v, u) = splitDistance(a.meters)
        drawValue(c, v, u, content, if (round) 130f else 126f, if (round) 48f else 56f, 20f, Paint.Align.LEFT, BLACK)
    }

    // Danger-zone pill, top right
    private fun drawDangerZone(c: Canvas) {
        // Letter spacing is set for the pill text and then reset, since the text paint is shared.
        val t = "ZONE DE DANGER".tr()
        text.textSize = 24f; text.letterSpacing = .04f
        val pillW = text.measureText(t) + 28f
        fill.color = WHITE
        c.drawRoundRect(RectF(width - 12f - pillW, 12f, width - 12f, 52f), 8f, 8f, fill)
        drawText(c, t, width - 26f, 41f, 24f, BLACK, Paint.Align.RIGHT)
        text.letterSpacing = 0f
    }

    // "Still there?": the hazard's card, a countdown bar and the two answers
    private fun drawStillThere(c: Canvas, a: Alert.StillThere) {
        // Clears the whole canvas, so the prompt replaces the main screen rather than sitting over
        // it.
        c.drawColor(BLACK)
        val col = hazardColor(a.hazard.type)
        val card = RectF(16f, 16f, width - 16f, 198f)
        fill.color = col
        c.drawRoundRect(card, 20f, 20f, fill)
        drawHazardIcon(c, 88f, 107f, 96f, a.hazard.type, BLACK)
        text.textSize = 56f
        val name = a.hazard.type.label.uppercase()
        // The name shrinks to fit 300 px, capped at 56: a name measuring 420 px at 56 is drawn at
        // 40.
        drawText(c, name, 160f, 100f,
            (300f * 56f / text.measureText(name).coerceAtLeast(1f)).coerceAtMost(56f),
            BLACK)
        drawText(c, "Toujours là ?".tr(), 160f, 148f, 32f, BLACK)
        // Time left to answer
        val frac = (a.secondsLeft / 6.0).toFloat().coerceIn(0f, 1f)
        fill.color = 0x55000000
        c.drawRoundRect(RectF(36f, 178f, width - 36f, 186f), 4f, 4f, fill)
        fill.color = BLACK
        c.drawRoundRect(RectF(36f, 178f, 36f + (width - 72f) * frac, 186f), 4f, 4f, fill)
        // Two equal buttons with a 14 px gap: (526 − 46) / 2 = 240 px each.
        val half = (width - 32f - 14f) / 2f
        fill.color = TILE
        c.drawRoundRect(RectF(16f, 212f, 16f + half, 284f), 16f, 16f, fill)
        drawText(c, "Rien : disparu".tr(), 16f + half / 2f, 258f, 30f, SUBTLE, Paint.Align.CENTER)
        fill.color = WHITE
        c.drawRoundRect(RectF(width - 16f - half, 212f, width - 16f, 284f), 16f, 16f, fill)
        drawText(c, "Signaler : là".tr(), width - 16f - half / 2f, 258f, 30f, BLACK, Paint.Align.CENTER)
    }

    // Contest, off-route, slope and sweeper lines in one panel, top centre
    private fun drawContest(c: Canvas, s: DashState) {
        // Same rows as the portrait panel, drawn centred on x 263 in a panel spanning 138..388.
        val rows = listOfNotNull(
            s.contest?.let { it to YELLOW },
            s.contestOff?.let { ("HORS ".tr() + formatDistance(it)) to AMBER },
            s.slopeAhead?.let { it to WHITE },
            s.sweeperGap?.let { it to AMBER },
        )
        if (rows.isEmpty()) return
        val rowH = 32f
        val box = RectF(138f, 8f, 388f, rowH * rows.size + 10f + 8f)
        panel(c, box)
        rows.forEachIndexed { i, (t, ink) ->
            drawText(c, t, 263f, i * 34f + 40f, 28f, ink, Paint.Align.CENTER)
        }
    }

    // The hazard being reported, on the left edge
    private fun drawReporting(c: Canvas, type: HazardType) {
        // A small dark panel on the left edge, at mid height, holds the icon of the hazard being
        // reported.
        panel(c, RectF(8f, 118f, 72f, 182f))
        drawHazardIcon(c, 40f, 150f, 48f, type, hazardColor(type))
    }

    // Nested safe-zone frames, each numbered on both sides, and the pairing code
    private fun drawTestPattern(c: Canvas, p: TestPattern) {
        // Each ring is labelled 4 − i: the edge ring is 4, and the three inner rings carry the
        // same numbers as safeRect, so the user can read off which zone fits the screen.
        val rings = listOf(
            RectF(3f, 3f, width - 3f, height - 3f) to 8f,
            RectF(34f, 22f, width - 34f, height - 22f) to 60f,
            RectF(70f, 44f, width - 70f, height - 44f) to 100f,
            RectF(108f, 66f, width - 108f, height - 66f) to 84f,
        )
        val colors = listOf(RED, 0xFF29B6F6.toInt(), 0xFF66BB6A.toInt(), YELLOW)
        rings.forEachIndexed { i, (box, r) ->
            stroke.color = colors[i]; stroke.strokeWidth = 6f
            c.drawRoundRect(box, r, r, stroke)
            for (cx in listOf(box.left + 1, box.right - 1)) {
                fill.color = BLACK
                c.drawCircle(cx, box.centerY(), 17f, fill)
                drawText(c, "${4 - i}", cx, box.centerY() + 11f, 30f, colors[i], Paint.Align.CENTER)
            }
        }
        // The code is drawn large in the centre, inside every ring.
        drawText(c, p.code, 263f, 176f, 72f, WHITE, Paint.Align.CENTER)
    }

    private fun drawFlash(c: Canvas, f: Flash) {
        // A flash with options becomes a choice list; one with check set shows a check mark above
        // its text.
        if (f.options.isNotEmpty()) return drawChoice(c, f)
        if (f.check) {
            // Check mark above the message
            stroke.color = AMBER; stroke.strokeWidth = 4f
            c.drawCircle(263f, 110f, 52f, stroke)
            stroke.strokeWidth = 12f
            val p = Path().apply {
                moveTo(239f, 112f); lineTo(257f, 130f); lineTo(289f, 92f)
            }
            c.drawPath(p, stroke)
            drawText(c, f.text, 263f, 226f, 38f, INK, Paint.Align.CENTER)
            return
        }
        // Biggest the frame can hold
        text.letterSpacing = .08f
        text.textSize = 64f
        // Sized so the text is 340 px wide (256 × 85 / 64), capped at 64: text measuring 500 px at
        // 64 is drawn at about 43.5.
        val size = (256f * 85f / text.measureText(f.text).coerceAtLeast(1f)).coerceAtMost(64f)
        drawText(c, f.text, 263f, 168f, size, INK, Paint.Align.CENTER)
        text.letterSpacing = 0f
        fill.color = AMBER
        // A short amber bar is drawn under the message.
        c.drawRoundRect(RectF(241f, 190f, 285f, 194f), 2f, 2f, fill)
    }

    private fun drawChoice(c: Canvas, f: Flash) {
        drawText(c, f.text, 263f, 70f, 28f, MUTED, Paint.Align.CENTER)
        f.options.forEachIndexed { i, option ->
            val y = 150f + i * 80f
            // The selected option is larger and brighter, with an amber underline. Each option
            // shrinks to fit 360 px and rows are 80 px apart from y 150.
            val selected = i == f.selected
            val size = if (selected) 52f else 38f
            text.textSize = size
            val fit = (size * 360f / text.measureText(option).coerceAtLeast(1f)).coerceAtMost(size)
            drawText(c, option, 263f, y, fit, if (selected) INK else MUTED, Paint.Align.CENTER)
            if (selected) {
                fill.color = AMBER
                c.drawRoundRect(RectF(233f, y + 14f, 293f, y + 19f), 2f, 2f, fill)
            }
        }
    }

    /** Draws the map tiles, route, hazards, regroup point, friends and the
     *  rider's arrow, with the rider at [a]. */
    fun drawMap(c: Canvas, s: DashState, map: MapSnapshot?, a: PointF) {
        // The background colour alone is drawn when there is no fix, since every layer below is
        // placed relative to the rider.
        c.drawColor(if (s.night) 0xFF1E1E1E.toInt() else 0xFFE4E4E4.toInt())
        val fix = s.fix ?: return
        val proj = projector(s, fix, a)

        map?.let {
            // The snapshot is centred on its own camera centre, rotated by the difference between
            // its bearing and the current map bearing, and scaled by 2^(zoom − its zoom) / ratio.
            // A snapshot taken at zoom 15, shown at 15.5 with ratio 1, is scaled by about 1.41.
            val o = proj(it.camera.center)
            c.save()
            c.translate(o.x, o.y)
            c.rotate((it.camera.bearing - s.mapBearing).toFloat())
            val z = 2.0.pow((s.zoom - it.camera.zoom).toDouble()).toFloat() / it.ratio
            c.scale(z, z)
            c.drawBitmap(it.bitmap, -it.bitmap.width / 2f, -it.bitmap.height / 2f,
                when { it.grey -> smooth; s.night -> nightMap; else -> dayMap })
            c.restore()
        }

        // Planned route line, under the markers
        if ((s.target == Target.Route || s.friendByRoad) && s.route.size > 1) {
            val path = Path()
            s.route.forEachIndexed { i, p -> val sp = proj(p)
                if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y) }
            stroke.color = if (s.night) 0xCC000000.toInt() else 0x66000000; stroke.strokeWidth = 15f
            c.drawPath(path, stroke)
            stroke.color = AMBER; stroke.strokeWidth = 10f
            c.drawPath(path, stroke)
        }
        // Layer order: hazards, then regroup point, then friends, with the rider's arrow last so
        // it stays on top.
        for (h in s.hazards) {
            val p = proj(h.point)
            val r = 24f
            val rect = RectF(p.x - r, p.y - r, p.x + r, p.y + r)
            fill.color = hazardColor(h.type)
            c.drawRoundRect(rect, 8f, 8f, fill)
            stroke.color = BLACK; stroke.strokeWidth = 3f
            c.drawRoundRect(rect, 8f, 8f, stroke)
            drawHazardIcon(c, p.x, p.y, 34f, h.type, BLACK)
        }
        s.regroup?.let { g ->
            val p = proj(g)
            fill.color = WHITE
            c.drawCircle(p.x, p.y, 26f, fill)
            stroke.color = BLACK; stroke.strokeWidth = 4f
            c.drawCircle(p.x, p.y, 26f, stroke)
            drawText(c, "R", p.x, p.y + 12f, 34f, BLACK, Paint.Align.CENTER)
        }
        for (f in s.friends) {
            val p = proj(f.point)
            val stale = s.nowMillis - f.timeMillis > 60_000
            drawFriendDot(c, p.x, p.y, 44f, f, stale)
        }
        // The arrow turns by the fix bearing minus the map bearing; on a heading-up map the two
        // match and it points straight up. It is drawn as an outline while the GPS is lost.
        drawPilot(c, a.x, a.y, 44f, (fix.bearing - s.mapBearing), s.gpsLost)
    }

    private fun drawCorners(c: Canvas, s: DashState, anchored: Boolean) {
        if (!round) return drawCornersRect(c, s, anchored)
        // The guidance card only exists on the map screen with guidance.
        val guidanceCard = anchored && s.guidance != null   // guidance card on the left
        // On the arrow screen the left side holds the maneuver disc, so the badges start at x 380.
        val pilotZone = s.arrowMode && s.profile != Profile.OFFROAD
        var x = if (pilotZone) 380f else 22f
        // Backing pill behind the bottom-left badges over the map
        val shells = (if (s.friends.isEmpty() || s.profile == Profile.OFFROAD) 0 else 1) +
            (if (s.recording) 1 else 0)
        // The backing pill is drawn only over the map, and not when the guidance card already
        // gives a dark background.
        if (shells > 0 && anchored && !guidanceCard) {
            fill.color = 0xE6101214.toInt()
            c.drawRoundRect(RectF(12f, 252f, shells * 62f + 22f, 292f), 14f, 14f, fill)
        }
        if (s.friends.isNotEmpty() && s.profile != Profile.OFFROAD) {
            drawPerson(c, x + 8f, 272f, MUTED)
            drawText(c, s.friends.size.toString(), x + 22f, 282f, 24f, INK)
            x += 58f
        }
        if (s.recording) {
            fill.color = RED
            c.drawCircle(x + 6f, 274f, 6f, fill)
            drawLabel(c, "rec", x + 18f, 282f, 17f, MUTED)
        }
        if (s.gpsLost) {
            // GPS-lost badge: beside the guidance card, else top centre
            val bx = if (guidanceCard) 160f else 263f
            val by = if (guidanceCard) 160f else 40f
            fill.color = BLACK
            c.drawCircle(bx, by, 24f, fill)
            stroke.color = MUTED; stroke.strokeWidth = 3f
            c.drawCircle(bx, by, 11f, stroke)
            c.drawLine(bx, by - 19f, bx, by - 13f, stroke)
            c.drawLine(bx, by + 13f, bx, by + 19f, stroke)
            c.drawLine(bx - 19f, by, bx - 13f, by, stroke)
            c.drawLine(bx + 13f, by, bx + 19f, by, stroke)
            stroke.color = RED; stroke.strokeWidth = 4f
            c.drawLine(bx - 15f, by + 15f, bx + 15f, by - 15f, stroke)
        }
    }

    private fun drawHeartbeat(c: Canvas, s: DashState, alert: Boolean, anchored: Boolean = false) {
        if (!round) return drawHeartbeatRect(c, s, alert, anchored)
        // During an alert the dot moves into the card at (470, 120) in black; on the map screen it
        // sits at y 210.
        val cx = if (alert) 470f else 508f   // alert: inside the alert card
        val cy = if (alert) 120f else if (anchored) 210f else 284f
        val color = if (alert) BLACK else FAINT
        if (s.heartbeat) {
            fill.color = color
            c.drawCircle(cx, cy, 4.5f, fill)
        } else {
            stroke.color = color; stroke.strokeWidth = 2f
            c.drawCircle(cx, cy, 3.5f, stroke)
        }
    }

    // --- drawing primitives ---

    /** The maneuver symbol alone, on a transparent square bitmap. */
    fun maneuverBitmap(angle: Float, size: Int, color: Int): Bitmap {
        // The symbol fills the whole square, centred; the rest of the bitmap stays transparent.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawManeuver(Canvas(bmp), size / 2f, size / 2f, size.toFloat(), angle, color)
        return bmp
    }

    /** Maneuver symbol: a stem bending into an exit arm with an arrow head
     *  turned by the exit angle. 0 = straight ahead, +90 = right. */
    private fun drawManeuver(c: Canvas, cx: Float, cy: Float, box: Float, angle: Float, color: Int) {
        // All sizes scale with box. For angle 90 and box 100 at (0, 0): width 13, base at y 10,
        // arm length 30, so the arm ends at (30, 10).
        val w = box * 0.13f
        val baseY = cy + box * .10f
        val spine = box * 0.30f
        val rad = Math.toRadians(angle.toDouble())
        val bx = cx + sin(rad).toFloat() * spine          // arm end
        val by = baseY - cos(rad).toFloat() * spine
        // Dim straight-on road behind a real turn
        if (kotlin.math.abs(angle) > 20f) {
            // A dim straight road is drawn behind the symbol only for turns sharper than 20°, so a
            // near-straight maneuver shows a single line.
            stroke.color = 0xFF2E3237.toInt(); stroke.strokeWidth = w * .75f
            c.drawLine(cx, baseY, cx, baseY - spine * 1.05f, stroke)
        }
        stroke.color = color; stroke.strokeWidth = w
        val path = Path().apply {
            moveTo(cx, cy + box * .46f)                   // stub bottom
            lineTo(cx, baseY)                             // stem
            // Curve from the stem into the exit direction
            quadTo(cx, baseY - spine * .25f,
                   (bx - cx) * .55f + cx, baseY + (by - baseY) * .55f)
            lineTo(bx, by)                                // exit arm
        }
        c.drawPath(path, stroke)
        val ah = box * .26f
        // The head is drawn pointing up, then rotated by the exit angle around the arm end, so its
        // tip follows the exit direction.
        c.save(); c.rotate(angle, bx, by)
        path.reset()
        path.moveTo(bx, by - ah * .85f)
        path.lineTo(bx + ah * .62f, by + ah * .05f)
        path.lineTo(bx, by - ah * .12f)
        path.lineTo(bx - ah * .62f, by + ah * .05f)
        path.close()
        fill.color = color
        c.drawPath(path, fill)
        stroke.strokeWidth = 3f
        // The thin outline over the filled head covers the rounded end of the thick arm line.
        c.drawPath(path, stroke)   // join covers the line end
        c.restore()
    }

    /** Arrow pointer turned by [angle]; outline only when [ghost]. */
    private fun drawPointer(c: Canvas, cx: Float, cy: Float, box: Float, angle: Float, color: Int, ghost: Boolean) {
        val s = box / 2f
        // Rotated about its centre, so 0 points up and +90 points right.
        c.save(); c.rotate(angle, cx, cy)
        val path = Path().apply {
            moveTo(cx, cy - s); lineTo(cx + s * .72f, cy + s * .75f)
            lineTo(cx, cy + s * .38f); lineTo(cx - s * .72f, cy + s * .75f); close()
        }
        if (ghost) {
            stroke.color = color; stroke.strokeWidth = 8f
            c.drawPath(path, stroke)
        } else {
            fill.color = color; c.drawPath(path, fill)
            stroke.color = WHITE; stroke.strokeWidth = 3f
            c.drawPath(path, stroke)
        }
        c.restore()
    }

    /** The rider's arrow on a translucent amber disc; outline only when
     *  [stale]. */
    private fun drawPilot(c: Canvas, cx: Float, cy: Float, size: Float, angle: Float, stale: Boolean) {
        // The translucent disc is 1.25 times the arrow radius; a dark halo is stroked first so the
        // arrow stays readable on light tiles.
        val r = size / 2f
        fill.color = 0x33FFB020
        c.drawCircle(cx, cy, r * 1.25f, fill)
        c.save(); c.rotate(angle, cx, cy)
        val path = Path().apply {          // dark halo first
            moveTo(cx, cy - r); lineTo(cx + r * .72f, cy + r * .78f)
            lineTo(cx, cy + r * .36f); lineTo(cx - r * .72f, cy + r * .78f); close()
        }
        stroke.color = 0xCC000000.toInt(); stroke.strokeWidth = 5f
        c.drawPath(path, stroke)
        if (stale) {
            stroke.color = INK; stroke.strokeWidth = 3f
            c.drawPath(path, stroke)
        } else {
            fill.color = INK
            c.drawPath(path, fill)
        }
        c.restore()
    }

    private fun drawFriendDot(c: Canvas, cx: Float, cy: Float, d: Float, f: Friend, stale: Boolean) {
        // A black disc 3 px larger gives the marker an outline; a stale friend shows a coloured
        // ring, a fresh one a solid disc. Either way the name's first letter goes in the middle.
        val r = d / 2
        fill.color = BLACK
        c.drawCircle(cx, cy, r + 3, fill)
        if (stale) {
            stroke.color = f.colorArgb; stroke.strokeWidth = 5f
            c.drawCircle(cx, cy, r - 3, stroke)
        } else {
            fill.color = f.colorArgb
            c.drawCircle(cx, cy, r, fill)
        }
        val initial = f.name.take(1).uppercase()
        drawText(c, initial, cx, cy + d * .23f, d * .64f, WHITE, Paint.Align.CENTER)
    }

    private fun drawHazardIcon(c: Canvas, cx: Float, cy: Float, size: Float, type: HazardType, color: Int) {
        // Icons are laid out on a 12-unit grid: size 48 gives u = 4, so the danger triangle is 48
        // px wide.
        val u = size / 12f
        fill.color = color
        stroke.color = color
        when (type) {
            HazardType.DANGER -> {
                stroke.strokeWidth = 1.2f * u
                val tri = Path().apply {
                    moveTo(cx, cy - 5.5f * u); lineTo(cx + 6f * u, cy + 5f * u); lineTo(cx - 6f * u, cy + 5f * u); close()
                }
                c.drawPath(tri, stroke)
                c.drawRoundRect(RectF(cx - .8f * u, cy - 2.2f * u, cx + .8f * u, cy + 1.8f * u), u, u, fill)
                c.drawCircle(cx, cy + 3.3f * u, .9f * u, fill)
            }
            HazardType.GRAVEL -> listOf(0f to -3.5f, -2.2f to 0f, 2.2f to 0f, -4.4f to 3.5f, 0f to 3.5f, 4.4f to 3.5f)
                .forEach { (x, y) -> c.drawCircle(cx + x * u, cy + y * u, 1.4f * u, fill) }
            HazardType.ROADWORKS -> {
                c.save()
                // The roadworks icon is drawn upright and then turned −35° about its centre.
                c.rotate(-35f, cx, cy)
                stroke.strokeWidth = 1.3f * u
                c.drawLine(cx, cy - 5.5f * u, cx, cy + .5f * u, stroke)
                c.drawLine(cx - 1.6f * u, cy - 5.5f * u, cx + 1.6f * u, cy - 5.5f * u, stroke)
                val cone = Path().apply {
                    moveTo(cx - 2.6f * u, cy + .5f * u); lineTo(cx + 2.6f * u, cy + .5f * u)
                    lineTo(cx + 2.2f * u, cy + 4f * u); lineTo(cx, cy + 6f * u); lineTo(cx - 2.2f * u, cy + 4f * u); close()
                }
                c.drawPath(cone, fill)
                c.restore()
            }
            HazardType.CLOSED -> {
                stroke.strokeWidth = 2.2f * u
                c.drawCircle(cx, cy, 4.6f * u, stroke)
            }
        }
    }

    private fun drawDiamond(c: Canvas, cx: Float, cy: Float, size: Float, color: Int) {
        val s = size / 2f
        val path = Path().apply {
            moveTo(cx, cy - s); lineTo(cx + s, cy); lineTo(cx, cy + s); lineTo(cx - s, cy); close()
        }
        stroke.color = BLACK; stroke.strokeWidth = 5f
        c.drawPath(path, stroke)
        fill.color = color; c.drawPath(path, fill)
    }

    private fun drawButtonPicto(c: Canvas, cx: Float, cy: Float, size: Float) {
        // A white ring with a filled centre and a short line above it.
        stroke.color = WHITE; stroke.strokeWidth = 5f
        c.drawCircle(cx, cy + size * .12f, size * .32f, stroke)
        fill.color = WHITE
        c.drawCircle(cx, cy + size * .12f, size * .14f, fill)
        c.drawLine(cx, cy - size * .5f, cx, cy - size * .28f, stroke)
    }

    private fun drawPerson(c: Canvas, cx: Float, cy: Float, color: Int) {
        fill.color = color
        c.drawCircle(cx, cy - 5f, 5f, fill)
        c.drawArc(RectF(cx - 8f, cy + 2f, cx + 8f, cy + 18f), 180f, 180f, true, fill)
    }

    private fun panel(c: Canvas, r: RectF) {
        // Black rounded backing with 12 px corners, shared by the panels and the reporting box.
        fill.color = BLACK
        c.drawRoundRect(r, 12f, 12f, fill)
    }

    // Minutes until rain: cloud icon and text in a pill at the top
    private fun drawRain(c: Canvas, min: Int) {
        val txt = "$min min"
        text.textSize = 26f
        val w = text.measureText(txt) + 58f
        // Centred on round screens, right-aligned 14 px from the edge on rectangular ones.
        val left = if (round) CX - w / 2f else width - 14f - w
        val box = RectF(left, 14f, w + left, 58f)
        fill.color = 0xE6101214.toInt()
        c.drawRoundRect(box, 14f, 14f, fill)
        val cx = box.left + 26f; val cy = box.top + 18f
        fill.color = 0xFF29B6F6.toInt()
        c.drawCircle(cx - 8, cy + 2, 7f, fill)
        c.drawCircle(cx + 1, cy - 3, 9f, fill)
        c.drawCircle(cx + 10, cy + 2, 7f, fill)
        c.drawRect(cx - 8, cy + 2, cx + 10, cy + 9, fill)
        stroke.color = 0xFF29B6F6.toInt(); stroke.strokeWidth = 3f
        for (sx in -1..1) {
            val rx = cx + sx * 8f
            c.drawLine(rx, cy + 14, rx - 3, cy + 21, stroke)
        }
        drawText(c, txt, box.left + 48f, box.top + 31f, 26f, INK)
    }

    // Speed limit: the route's, else the free-riding one; none without GPS
    private fun limitOf(s: DashState): Int? {
        // No limit while the GPS is lost; otherwise the guidance limit comes first and the
        // free-riding one is the fallback.
        if (s.gpsLost) return null
        return s.guidance?.speedLimit ?: s.freeSpeedLimit
    }

    // Amber once more than 4 km/h over the limit
    private fun speedInk(s: DashState): Int {
        val limit = limitOf(s) ?: return INK
        val fix = s.fix ?: return INK
        // m/s to km/h, amber above limit + 4: at a 50 limit, 15 m/s (54 km/h) stays in ink and
        // 15.3 m/s (55.1 km/h) turns amber.
        return if (fix.speed * 3.6f > limit + 4) AMBER else INK
    }

    private fun drawLimit(c: Canvas, limit: Int, cx: Float, cy: Float, r: Float) {
        fill.color = WHITE
        c.drawCircle(cx, cy, r, fill)
        stroke.color = 0xFFE53935.toInt(); stroke.strokeWidth = r * .2f
        c.drawCircle(cx, cy, r * .9f, stroke)
        val t = limit.toString()
        // Three-digit limits shrink to 0.78 of the radius so "110" fits inside the red ring.
        val size = r * (if (t.length > 2) .78f else .98f)
        drawText(c, t, cx, cy + size * .36f, size, 0xFF111111.toInt(), Paint.Align.CENTER)
    }

    // --- text primitives ---

    private fun drawLabel(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align = Paint.Align.LEFT) {
        label.textSize = size; label.color = color; label.textAlign = align
        // Labels are always drawn upper case, using the app locale's casing rules.
        c.drawText(s.uppercase(I18n.locale), x, y, label)
    }

    private fun drawText(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, align: Paint.Align = Paint.Align.LEFT) {
        text.textSize = size; text.color = color; text.textAlign = align
        c.drawText(s, x, y, text)
    }

    private fun drawValue(
        c: Canvas, value: String, unit: String, x: Float, y: Float, vSize: Float, uSize: Float, align: Paint.Align, color: Int,
    ) {
        text.textSize = vSize; val vw = text.measureText(value)
        // The unit's width includes a 6 px gap and is zero without a unit.
        label.textSize = uSize; val uw = if (unit.isEmpty()) 0f else label.measureText(unit.uppercase(I18n.locale)) + 6f
        // The value and unit are aligned as one block: RIGHT at x 576, with a 60 px value and a 40
        // px unit, starts the value at 576 − 60 − 46 = 470.
        val vx = when (align) {
            Paint.Align.LEFT -> x
            Paint.Align.CENTER -> x - (vw + uw) / 2f
            Paint.Align.RIGHT -> x - vw - uw
        }
        drawText(c, value, vx, y, vSize, color)
        // On black ink (the alert cards) the unit stays black; otherwise it is muted.
        if (unit.isNotEmpty()) drawLabel(c, unit, vx + vw + 6f, y, uSize, if (color == BLACK) BLACK else MUTED)
    }

    // --- formatters ---

    private fun speed(s: DashState): String {
        val fix = s.fix ?: return "--"
        if (s.gpsLost) return "--"
        // "--" without a fix or while the GPS is lost.
        return (fix.speed * 3.6f).roundToInt().toString()   // m/s to km/h
    }

    private fun eta(g: Guidance, s: DashState): String {
        // The route's own estimate, else the distance at the current speed
        // (at least 8 m/s)
        val speed = max(s.fix?.speed ?: 0f, 8f)
        val seconds = g.secondsRemaining ?: (g.metersRemaining / speed)
        return clock.format(Date(s.nowMillis + (seconds * 1000).toLong()))
    }

    companion object {
        const val AMBER = 0xFFFFB020.toInt()
        const val BLACK = 0xFF000000.toInt()
        const val BLUE = 0xFF3DA5FF.toInt()
        const val BOX = 0xFF16191D.toInt()
        /**
         * CX and CY are the centre of the 526x300 landscape frame.
         */
        const val CX = 263f
        const val CY = 150f
        const val DARK_GREY = 0xFF4A4A4A.toInt()
        const val FAINT = 0xFF4E5359.toInt()
        const val GREY = 0xFF8A8A8A.toInt()
        const val HEIGHT = 300
        const val INK = 0xFFF2F2EF.toInt()
        const val LABEL = 20f
        const val MAIN = 96f
        const val MIN_TEXT = 24f
        const val MUTED = 0xFF9BA1A8.toInt()
        const val PURPLE = 0xFFC084FC.toInt()

        // Portrait grid: instrument card height, bottom bar height, width
        const val P_BOTTOM = 96f
        const val P_TOP = 210f
        const val P_W = 600f
        const val RED = 0xFFFF5A3C.toInt()
        const val ROUTE = 0xFF1565FF.toInt()
        const val SECOND = 56f
        const val SIDE = 190f
        const val SIGN_YELLOW = 0xFFFFD43B.toInt()
        const val SUBTLE = 0xFFC9CED3.toInt()
        const val TILE = 0xFF1F2328.toInt()
        const val UNIT = 28f
        const val WHITE = 0xFFFFFFFF.toInt()
        const val WIDTH = 526
        const val YELLOW = 0xFFFFD400.toInt()

        /**
         * Rider positions on the landscape map screen: right of centre beside the left card, or
         * centred for round screens without guidance.
         */
        private val ANCHOR_MAP = PointF(358f, 222f)
        private val ANCHOR_FULL = PointF(263f, 222f)

        /** Greyscale tile paint; at night the grey is inverted and lifted. */
        fun mapPaint(night: Boolean): Paint {
            // Luminance weights 0.3/0.59/0.11 go into all three channels to make grey. At night
            // they are negated and scaled by 0.85, with 225 added: white (255) becomes about 8 and
            // black becomes 225.
            val k = if (night) -0.85f else 1f
            val offset = if (night) 225f else 0f
            val r = 0.3f * k
            val g = 0.59f * k
            val b = k * 0.11f
            return Paint(Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
                    r, g, b, 0f, offset,
                    r, g, b, 0f, offset,
                    r, g, b, 0f, offset,
                    0f, 0f, 0f, 1f, 0f,
                )))
            }
        }

        /**
         * Exhaustive over HazardType, so adding a type makes this fail to compile until it has a
         * colour.
         */
        fun hazardColor(t: HazardType): Int = when (t) {
            HazardType.DANGER -> RED
            HazardType.GRAVEL -> BLUE
            HazardType.ROADWORKS -> SIGN_YELLOW
            HazardType.CLOSED -> PURPLE
        }

        /** Whether a point lies inside the round screen's visible disc. */
        fun visible(x: Float, y: Float): Boolean = hypot(x - 263f, y - 300f) <= 315f

        /** Distance as value and unit: metres to the nearest 10 below 1 km,
         *  one decimal below 10 km, whole km above; "~" prefix when [approx]. */
        fun splitDistance(m: Double, approx: Boolean = false): Pair<String, String> {
            val prefix = if (approx) "~" else ""
            // The thresholds keep the rounded text from spilling over: 994 m gives "990 M", while
            // 995 m would round to "1000", so it switches to "1.0 KM". Likewise 9,949 m gives
            // "9.9" and 9,950 m gives "10" rather than "10.0".
            if (m < 995.0) return "$prefix${(m / 10.0).roundToInt() * 10}" to "M"
            if (m < 9950.0) return "$prefix${String.format(I18n.locale, "%.1f", m / 1000.0)}" to "KM"
            return "$prefix${(m / 1000.0).roundToInt()}" to "KM"
        }
    }
}
