/*
 * Builds the full-screen phone navigation screen over a MapLibre map and keeps it in step with the
 * ride service. The screen has a top stack (maneuver banner, alert chip, search and help pills,
 * scale bar), a column or row of map buttons, an off-road box above the speed card at bottom left,
 * and an ETA card at bottom right. update() reads the controller state, redraws map layers and
 * overlays, and sets camera targets. Each new GPS fix starts a Choreographer loop in glide() that
 * moves the position marker and camera from the last shown point toward a point predicted ahead. A
 * user pan sets freeAt, which suspends following until recenterNow() runs or FREE_MS passes.
 * destroy() removes the frame callback and releases the map.
 */
package dev.ellenor.app.ui

import android.graphics.Color
import android.os.SystemClock
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import dev.ellenor.app.Alert
import dev.ellenor.app.ContestManager
import dev.ellenor.app.DangerZone
import dev.ellenor.app.DashState
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.HazardType
import dev.ellenor.app.I18n
import dev.ellenor.app.Loop
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.Profile
import dev.ellenor.app.R
import dev.ellenor.app.RideService
import dev.ellenor.app.RoutePlan
import dev.ellenor.app.Routing
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.Settings
import dev.ellenor.app.Stops
import dev.ellenor.app.cardinal
import dev.ellenor.app.formatDistance
import dev.ellenor.app.maneuverWords
import dev.ellenor.app.roundaboutExit
import dev.ellenor.app.tr
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory

internal class PhoneNav(private val activity: MainActivity) {

    private val view = FrameLayout(activity)
    /**
     * The scale is the smallest screen width divided by 400 dp, clamped to 1..1.6. A 360 dp phone
     * gives 0.9, which becomes 1. A 600 dp tablet gives 1.5.
     */
    private val scale = (activity.resources.configuration.smallestScreenWidthDp / 400f)
        .coerceIn(1f, 1.6f)

    /**
     * The dp value is scaled before conversion and truncated. For example, 18 at scale 1.5 gives
     * 27 dp.
     */
    private fun scaledDp(v: Int) = dp(activity, (v * scale).toInt())

    /**
     * Wraps a child view in a mostly opaque black, bordered, rounded frame. A tap plays haptic
     * feedback and then runs the callback.
     */
    private fun roundBtn(child: View, onClick: () -> Unit): FrameLayout =
        FrameLayout(activity).apply {
            background = rounded(
                0xE6_000000.toInt(),
                dp(activity, 32).toFloat(),
                dp(activity, 2),
                Ui.BORDER
            )
            addView(child, FrameLayout.LayoutParams(-1, -1))
            isHapticFeedbackEnabled = true
            setOnClickListener {
                performHapticFeedback(Ui.CONFIRM_HAPTIC)
                onClick()
            }
        }

    /**
     * The maneuver banner holds the arrow, distance and subtitle. update() hides it whenever there
     * is no guidance.
     */
    private val banner = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(scaledDp(18), scaledDp(14), scaledDp(18), scaledDp(14))
        background = rounded(
            0xFF_000000.toInt(),
            scaledDp(22).toFloat(),
            dp(activity, 2),
            Ui.BORDER
        )
    }
    private val arrow = ImageView(activity).apply {
        setImageResource(R.drawable.ic_straight)
        setColorFilter(Ui.ACCENT)
    }
    /**
     * Shows the distance to the next maneuver. withUnit() draws the unit at half size.
     */
    private val dist = TextView(activity).apply {
        textSize = 68f * scale
        setTextColor(Color.WHITE)
        typeface = Ui.condensed(activity)
        includeFontPadding = false
    }
    private val sub = TextView(activity).apply {
        textSize = 22f * scale
        setTextColor(0xFF_C9CED3.toInt())
        typeface = Ui.font(activity, 600)
    }

    /**
     * The alert chip. showChip() sets its background colour for each alert, so its icon and text
     * stay black.
     */
    private val chip = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(activity, 16), 0, dp(activity, 18), 0)
    }
    private val chipIcon = ImageView(activity).apply { setColorFilter(0xFF_000000.toInt()) }
    private val chipText = TextView(activity).apply {
        textSize = 21f
        setTextColor(0xFF_000000.toInt())
        typeface = Ui.font(activity, 600)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private val limit = limitSign(activity, (64f * scale).toInt())
    private val speed = TextView(activity).apply {
        textSize = 96f * scale
        setTextColor(Color.WHITE)
        typeface = Ui.condensed(activity)
        includeFontPadding = false
    }

    private val eta = TextView(activity).apply {
        textSize = 40f * scale
        setTextColor(Color.WHITE)
        typeface = Ui.condensed(activity)
        includeFontPadding = false
        gravity = Gravity.END
    }
    private val remaining = TextView(activity).apply {
        textSize = 22f * scale
        setTextColor(0xFF_C9CED3.toInt())
        typeface = Ui.font(activity)
        gravity = Gravity.END
    }
    /**
     * Formats the arrival time and the current clock as hours and minutes in the app locale.
     */
    private val clock = SimpleDateFormat("HH:mm", I18n.locale)
    private val settings = Settings(activity)

    private val compassBtn = CompassView(activity)
    /**
     * Assigned in init. It becomes visible when the user pans or zooms the map by gesture, and
     * hidden again on recenter or after FREE_MS.
     */
    private val recenter: View

    private val ttCap = TextView(activity).apply {
        textSize = 34f
        setTextColor(Color.WHITE)
        typeface = Ui.condensed(activity)
        includeFontPadding = false
    }
    private val ttStartArrow = ImageView(activity).apply {
        setImageResource(R.drawable.ic_straight)
        setColorFilter(Ui.ACCENT)
    }
    private val ttStart = TextView(activity).apply {
        textSize = 22f
        setTextColor(Color.WHITE)
        typeface = Ui.font(activity, 600)
    }
    private val ttAlt = TextView(activity).apply {
        textSize = 18f
        setTextColor(0xFF_C9CED3.toInt())
        typeface = Ui.font(activity)
    }
    /**
     * Lists the contest lines. Tapping it opens the waypoint chooser.
     */
    private val ttContest = TextView(activity).apply {
        textSize = 22f
        typeface = Ui.font(activity, 600)
        setOnClickListener { chooseWaypoint() }
    }
    private val ttBox = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        setPadding(dp(activity, 18), dp(activity, 10), dp(activity, 18), dp(activity, 12))
        background = rounded(
            0xFF_000000.toInt(),
            dp(activity, 22).toFloat(),
            dp(activity, 2),
            Ui.BORDER
        )
    }

    /**
     * The search pill. It is visible only while stopped (below 5 km/h) with the cockpit unlocked,
     * and it opens search from the cockpit.
     */
    private val where = TextView(activity).apply {
        text = tr("Où va-t-on ?")
        textSize = 21f
        setTextColor(Color.WHITE)
        typeface = Ui.font(activity, 600)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(activity, 18), 0, dp(activity, 18), 0)
        background = rounded(
            0xFF_000000.toInt(),
            dp(activity, 26).toFloat(),
            dp(activity, 2),
            Ui.BORDER
        )
        val mag = activity.getDrawable(R.drawable.ic_search)!!.mutate()
        mag.setTint(Ui.ACCENT)
        mag.setBounds(0, 0, dp(activity, 26), dp(activity, 26))
        setCompoundDrawablesRelative(mag, null, null, null)
        compoundDrawablePadding = dp(activity, 10)
        visibility = View.GONE
        setOnClickListener { this@PhoneNav.activity.searchFromCockpit() }
    }

    /**
     * The group help toggle. It is shown only while stopped in a group session that is not
     * planned. Its label switches between asking for help and ending the call.
     */
    private val help = TextView(activity).apply {
        textSize = 21f
        setTextColor(Color.WHITE)
        typeface = Ui.font(activity, 600)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(activity, 18), 0, dp(activity, 18), 0)
        background = rounded(
            0xFF_000000.toInt(),
            dp(activity, 26).toFloat(),
            dp(activity, 2),
            0xFF_FF8A73.toInt()
        )
        visibility = View.GONE
        setOnClickListener { this@PhoneNav.activity.service?.toggleHelp() }
    }

    /**
     * Zoom level currently drawn. It stays NaN until the first glide starts, then eases toward
     * camZoom each frame.
     */
    private var zoomShown = Double.NaN
    /**
     * Camera targets computed by update() and applied by glide(): bottom padding, zoom and tilt.
     */
    private var camPad = 0.0
    private var camZoom = 16.0
    private var camTilt = 35.0

    /**
     * Zero means the camera follows the rider. Any other value is the time of the last manual pan
     * or zoom, and it expires after FREE_MS.
     */
    private var freeAt = 0L
    private var follow = false

    /**
     * Endpoints of the current glide. Setting to = null makes the next update() start a fresh
     * glide even for the same fix; the orientation toggle and recenter rely on this.
     */
    private var from: GeoPoint? = null
    private var to: GeoPoint? = null
    private var glideStart = 0L
    private var glideMs = 1000L
    /**
     * Timestamp of the fix that started the current glide. A repeated timestamp is not treated as
     * new movement.
     */
    private var lastFixT = 0L
    /**
     * Last position drawn by glide(). The next glide starts from it when close enough.
     */
    private var shownAt: GeoPoint? = null
    /**
     * zonesShown and zonesAt hold the zone list and position from the last zone redraw. Resetting
     * zonesShown to null forces a redraw.
     */
    private var zonesShown: List<DangerZone>? = null
    private var zonesAt: GeoPoint? = null
    private var shownRoute: RoutePlan? = null
    /**
     * Cleared when the map style becomes ready, so the route line is redrawn on the new style.
     */
    private var routeSet = false

    /**
     * Cumulative distances along the shown route polyline, with the same indexing. ahead() uses
     * them to move along the route.
     */
    private var routeCum: DoubleArray? = null
    /**
     * bearing is the rider heading. bearingTo, bFrom and bShown are the target, starting and
     * currently drawn map rotations.
     */
    private var bearing = 0f
    private var bearingTo = 0f
    private var bFrom = 0f
    private var bShown = 0f
    /**
     * Guards against posting more than one frame callback at a time.
     */
    private var gliding = false
    private val frame: Choreographer.FrameCallback = Choreographer.FrameCallback { glide() }
    /**
     * Exponential moving average of speed in m/s, used for the ETA when the guidance gives no
     * time.
     */
    private var avgMs = 0.0

    /**
     * The camera starts on the current fix or approximate point at zoom 16. Without either, it
     * starts on a fixed point at zoom 5.
     */
    private val map = run {
        val service = activity.service
        val start = service?.let { it.controller.state.fix?.point ?: it.approxPoint }
        PhoneMap(
            activity,
            CameraPosition.Builder()
                .target(if (start != null) LatLng(start.lat, start.lon) else LatLng(46.6, 2.4))
                .zoom(if (start != null) 16.0 else 5.0)
                .build()
        )
    }.apply {
        // Layers are declared before the style loads, and PhoneMap applies them once it is ready.
        declareAreas(ZONES, "#FF5A3C")
        declareLine(ROUTE, "#2F80ED", 9f)
        declarePoints(PhoneMap.PointStyle(HAZARDS, "#FF5A3C", 10f))
        declarePoints(PhoneMap.PointStyle(CLOSED, "#C084FC", 10f))
        declarePoints(PhoneMap.PointStyle(ME, "#3DA5FF", 11f))
        // After each style load, route and zones are marked stale so update() redraws them. Only
        // scroll and zoom gestures stay enabled.
        onReady = {
            routeSet = false
            zonesShown = null
            map?.uiSettings?.apply {
                setAllGesturesEnabled(false)
                setScrollGesturesEnabled(true)
                setZoomGesturesEnabled(true)
                setCompassEnabled(false)
            }
            map?.addOnCameraMoveStartedListener { reason ->
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    // Only user gestures enter free mode. Camera moves made by glide() through
                    // jump() do not count as gestures.
                    freeAt = System.currentTimeMillis(); recenter.visibility = View.VISIBLE
                }
            }
            // Couches de bâtiments masquées.
            map?.style?.layers?.filter { "building" in it.id }
                ?.forEach { it.setProperties(PropertyFactory.visibility(Property.NONE)) }
            this@PhoneNav.update()
        }
    }

    init {
        view.addView(map.view, FrameLayout.LayoutParams(-1, -1))

        // Boutons de carte : recentrer, orientation, zoom avant, zoom arrière.
        // Portrait : colonne centrée à droite ; paysage : rangée en haut à droite.
        val landscape = activity.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        val bar = LinearLayout(activity).apply {
            orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        }
        // Buttons are 64 dp squares, spaced 12 dp along the bar's own axis.
        fun btnParams() = LinearLayout.LayoutParams(
            dp(activity, 64), dp(activity, 64)
        ).apply {
            if (landscape) {
                marginStart = dp(activity, 12)
            } else {
                bottomMargin = dp(activity, 12)
            }
        }
        recenter = roundBtn(icon(activity, R.drawable.ic_locate, Ui.ACCENT, 30).also {
            it.scaleType = ImageView.ScaleType.CENTER
        }) { recenterNow() }.also {
            it.contentDescription = tr("Recentrer")
            it.visibility = View.GONE
        }
        bar.addView(recenter, btnParams())
        // Bascule nord en haut / carte dans le sens de la marche.
        bar.addView(roundBtn(compassBtn) {
            // Flips the stored orientation setting. Clearing `to` makes update() restart a glide,
            // so the map rotates to the new heading mode.
            settings.navNorthUp = !settings.navNorthUp
            Toast.makeText(
                activity,
                if (settings.navNorthUp) tr("Nord en haut") else tr("Carte dans le sens de la marche"),
                Toast.LENGTH_SHORT
            ).show()
            to = null; update()
        }.also {
            it.contentDescription = tr("Orientation de la carte")
        }, btnParams())
        bar.addView(roundBtn(icon(activity, R.drawable.ic_plus, Color.WHITE, 30).also {
            it.scaleType = ImageView.ScaleType.CENTER
        }) { zoomBy(1f) }.also {
            it.contentDescription = tr("Zoom avant")
        }, btnParams())
        bar.addView(roundBtn(icon(activity, R.drawable.ic_minus, Color.WHITE, 30).also {
            it.scaleType = ImageView.ScaleType.CENTER
        }) { zoomBy(-1f) }.also {
            it.contentDescription = tr("Zoom arrière")
        }, btnParams())
        view.addView(bar, FrameLayout.LayoutParams(
            -2, -2, (if (landscape) Gravity.TOP else Gravity.CENTER_VERTICAL) or
                Gravity.END
        ).apply {
            marginEnd = dp(activity, 14)
            if (landscape) topMargin = dp(activity, 12)
        })

        banner.addView(arrow, LinearLayout.LayoutParams(scaledDp(76), scaledDp(76)))
        val dims = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(scaledDp(16), 0, 0, 0)
            addView(dist); addView(sub)
        }
        banner.addView(dims, LinearLayout.LayoutParams(-2, -2))
        chip.addView(chipIcon, LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22))
            .apply { marginEnd = dp(activity, 10) })
        chip.addView(chipText)

        val topStack = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner, LinearLayout.LayoutParams(-2, -2))
            addView(chip, LinearLayout.LayoutParams(-2, dp(activity, 52)).apply {
                topMargin = dp(activity, 12)
            })
            addView(where, LinearLayout.LayoutParams(-2, dp(activity, 52)).apply {
                topMargin = dp(activity, 12)
            })
            addView(help, LinearLayout.LayoutParams(-2, dp(activity, 52)).apply {
                topMargin = dp(activity, 12)
            })
            // Barre d'échelle sous la pile.
            addView(map.scaleBar, LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = dp(activity, 12)
            })
        }
        view.addView(
            topStack,
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                // Keeps the top stack clear of the map buttons: the wide landscape row needs 320
                // dp, the portrait column 100 dp.
                if (landscape) marginEnd = dp(activity, 320)
                else marginEnd = dp(activity, 100)
            }
        )

        ttBox.addView(ttCap)
        ttBox.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(activity, 4), 0, 0)
            addView(ttStartArrow, LinearLayout.LayoutParams(
                dp(activity, 30), dp(activity, 30)
            ).apply { marginEnd = dp(activity, 8) })
            addView(ttStart)
        })
        ttBox.addView(ttAlt)
        ttBox.addView(ttContest)
        // The off-road box is stacked above the speed card, which holds the limit sign, the speed
        // and its unit.
        view.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ttBox, LinearLayout.LayoutParams(-2, -2)
                .apply { bottomMargin = dp(activity, 10) })
            addView(card().apply {
                addView(limit, LinearLayout.LayoutParams(scaledDp(64), scaledDp(64))
                    .apply { rightMargin = scaledDp(12); bottomMargin = scaledDp(8) })
                addView(speed)
                addView(TextView(activity).apply {
                    text = "km/h"
                    textSize = 22f * scale; setTextColor(0xFF_C9CED3.toInt()); typeface = Ui.font(activity); setSingleLine(true)
                    setPadding(dp(activity, 6), 0, 0, dp(activity, 12))
                })
            }, LinearLayout.LayoutParams(-2, -2))
        }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))

        view.addView(card().apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                setPadding(0, 0, 0, dp(activity, 6))
                addView(eta); addView(remaining)
            })
        }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))
        // Raised above the cards added after it, so it draws on top where they overlap.
        topStack.bringToFront()
    }

    fun getView(): FrameLayout = view

    private fun card() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.BOTTOM
        setPadding(scaledDp(18), scaledDp(10), scaledDp(18), scaledDp(12))
        background = rounded(0xFF_000000.toInt(), scaledDp(22).toFloat(), dp(activity, 2), Ui.BORDER)
    }

    /**
     * Enters free mode, shows recenter, then pans the map in the given direction, repeated
     * `repeat` times.
     */
    fun remotePan(dir: Pair<Int, Int>, repeat: Int) {
        freeAt = System.currentTimeMillis(); recenter.visibility = View.VISIBLE
        map.pan(dir, repeat)
    }

    /**
     * In free mode, zooms the camera directly and restarts the free timeout. While following, it
     * changes the saved zoom offset instead, clamped to -4..3; for example 2.5 + 1 gives 3.
     * update() then recomputes camZoom and glide() eases to it.
     */
    fun zoomBy(d: Float) {
        if (freeAt > 0L) {
            freeAt = System.currentTimeMillis()
            map.map?.animateCamera(CameraUpdateFactory.zoomBy(d.toDouble()))
            return
        }
        settings.navZoom = (settings.navZoom + d).coerceIn(-4f, 3f)
        update()
    }

    /**
     * Leaves free mode and forces a new glide back onto the rider.
     */
    fun recenterNow() { freeAt = 0L; recenter.visibility = View.GONE; to = null; update() }

    /**
     * Refreshes everything from the controller state. It touches views, so it runs on the main
     * thread. Without a service it does nothing.
     */
    fun update() {
        val s = activity.service ?: return
        val st = s.controller.state
        val g = st.guidance
        val fix = st.fix
        val here = fix?.point ?: s.approxPoint

        map.refreshTheme()

        val hz = st.hazards
        // Hazards are split by type into two layers, with one icon name per point.
        map.points(HAZARDS, hz.filter { it.type != HazardType.CLOSED }.map { it.point },
            icons = hz.filter { it.type != HazardType.CLOSED }.map { "dl-hazard" })
        map.points(CLOSED, hz.filter { it.type == HazardType.CLOSED }.map { it.point },
            icons = hz.filter { it.type == HazardType.CLOSED }.map { "dl-closed" })

        // Shows the friend's route when following a friend by road and that route exists;
        // otherwise it shows our own route.
        val route = (if (st.friendByRoad) s.controller.friendRoute?.second else null)
            ?: s.controller.route
        // Redrawn only when the route object changes or after a style reload. routeCum is
        // recomputed with it so ahead() stays aligned.
        if (!routeSet || route !== shownRoute) {
            routeSet = true
            shownRoute = route
            map.line(ROUTE, route?.polyline ?: emptyList())
            routeCum = route?.polyline?.let { OsrmRoute.cumulative(it) }
        }

        // Zones de danger proches, redessinées après 5 km de déplacement.
        val zones = if (settings.showZones) s.controller.zones else emptyList()
        // Nothing is redrawn without a position. Only zones whose centre is within 0.15° of
        // latitude and 0.2° of longitude are drawn.
        if (here != null && (zones !== zonesShown ||
                (zonesAt == null || Geo.distance(zonesAt!!, here) > 5_000))) {
            zonesShown = zones; zonesAt = here
            map.circles(
                ZONES,
                zones
                    .filter { abs(it.center.lat - here.lat) < 0.15 && abs(it.center.lon - here.lon) < 0.2 }
                    .map { it.center to it.radiusM }
            )
        }

        // Free mode ends FREE_MS (30 s) after the last pan or zoom.
        if (freeAt > 0L && System.currentTimeMillis() - freeAt > FREE_MS) {
            freeAt = 0L; recenter.visibility = View.GONE
        }

        // 5 km/h is 1.39 m/s. A missing fix counts as zero speed, so it counts as stopped.
        val stopped = (fix?.speed ?: 0f) < 5f / 3.6f && !activity.cockpitLocked
        where.visibility = if (stopped) View.VISIBLE else View.GONE
        val inGroup = s.group.session != null && !s.group.planned
        help.visibility = if (stopped && inGroup) View.VISIBLE else View.GONE
        if (inGroup) help.text =
            if (s.group.myHelp == null) tr("Coup de main") else tr("Fin de l'appel")
        // GPS bearing is trusted only above 2 m/s (7.2 km/h). Otherwise the compass is used if it
        // has a value, else the previous bearing is kept.
        if (fix != null && (fix.speed) > 2f) {
            bearing = fix.bearing
        } else {
            Compass.degrees?.let { bearing = it }
        }
        val northUp = settings.navNorthUp
        val mapRot = if (northUp) 0f else bearing
        // Camera targets are changed only while following, so free mode keeps the user's view.
        follow = here != null && freeAt == 0L
        if (follow) {
            compassBtn.setNorth(-mapRot, northUp)
            // Speed bands in m/s: below 8 (28.8 km/h) gives 16.5, below 20 (72 km/h) gives 15.5,
            // otherwise 14.6. The user offset is added and the result clamped to 3..19.5; for
            // example 15 m/s with offset -1 gives 14.5.
            camZoom = (when {
                (fix?.speed ?: 0f) < 8f -> 16.5
                (fix?.speed ?: 0f) < 20f -> 15.5
                else -> 14.6
            } + settings.navZoom).coerceIn(3.0, 19.5)
            // Nord en haut : centré et à plat ; sinon position abaissée et carte inclinée.
            camPad = if (northUp) 0.0 else view.height
                .toDouble() * if (view.width > view.height) .35 else .5
            camTilt = if (northUp) 0.0 else 35.0
        }

        // Glisse entre deux fix GPS, le long de la route quand la position y est accrochée.
        here?.let { h ->
            val snap = route?.polyline
                ?.takeIf { st.guidance != null && fix != null && fix.speed > 2f && it.size >= 2 }
                ?.let { Geo.nearestOnLines(h, listOf(it))?.takeIf { n -> Geo.distance(n, h) <= SNAP_M } }
            // With the same fix and a glide already set up, only the rotation target changes.
            val fixT = fix?.timeMillis ?: 0L
            if (fixT == lastFixT && to != null) {
                bearingTo = mapRot
            } else {
                val nowU = SystemClock.uptimeMillis()
                // The glide lasts as long as the gap between fixes, clamped to 300..1500 ms. For
                // example, fixes 1000 ms apart give 1000 ms. The first fix, or a timestamp that
                // does not increase, gives 500 ms.
                glideMs = if (lastFixT > 0L && fixT > lastFixT)
                    (fixT - lastFixT).coerceIn(300L, 1500L) else 500L
                // Distance expected during the glide. At 10 m/s over 1000 ms the target is 10 m
                // ahead, so the marker reaches the predicted spot as the next fix arrives.
                val m = fix?.let { if (it.speed > 2f) it.speed * glideMs / 1000.0 else 0.0 } ?: 0.0
                val aim = ahead(h, snap, route?.polyline, routeCum, m, fix?.bearing ?: 0f)
                // Continues from the drawn position when it is within 150 m of the target.
                // Otherwise from equals the target, so the marker jumps without sliding.
                from = shownAt?.takeIf { Geo.distance(it, aim) <= 150.0 } ?: aim
                bFrom = bShown
                bearingTo = mapRot
                if (zoomShown.isNaN()) zoomShown = camZoom
                lastFixT = fixT
                to = aim
                glideStart = nowU
                if (!gliding) {
                    gliding = true
                    Choreographer.getInstance().postFrameCallback(frame)
                }
            }
            // Le zoom continue de glisser même sans nouveau fix.
            if (!gliding && follow && abs(camZoom - zoomShown) > 0.01) {
                gliding = true
                Choreographer.getInstance().postFrameCallback(frame)
            }
        }

        if (g != null) {
            banner.visibility = View.VISIBLE
            val ex = g.roundaboutExit
            // The roundabout icon wins first. A turn angle above 150° shows a U-turn and above 30°
            // a turn icon, mirrored for negative angles. Smaller angles rotate the straight arrow;
            // for example 20 rotates it 20°, while -90 gives a mirrored turn.
            when {
                ex != null -> {
                    arrow.setImageResource(R.drawable.ic_roundabout); arrow.rotation = 0f; arrow.scaleX = 1f }
                abs(g.turnAngle) > 150 -> {
                    arrow.setImageResource(R.drawable.ic_uturn); arrow.rotation = 0f; arrow.scaleX = 1f }
                abs(g.turnAngle) > 30 -> {
                    arrow.setImageResource(R.drawable.ic_turn); arrow.rotation = 0f
                    arrow.scaleX = if (g.turnAngle < 0) -1f else 1f }
                else -> { arrow.setImageResource(R.drawable.ic_straight)
                    arrow.rotation = g.turnAngle; arrow.scaleX = 1f }
            }
            dist.text = withUnit(formatDistance(g.metersToManeuver))
            // An empty road label is dropped, so the subtitle may be just the maneuver words.
            sub.text = listOfNotNull(g.maneuverWords(), g.step?.roadLabel?.ifEmpty { null })
                .joinToString(" · ")
        } else {
            banner.visibility = View.GONE
        }

        // An active alert takes the chip first, then the imprecise-GPS warning, then the slope
        // ahead. With none of these, the chip is hidden.
        when (val a = st.alert) {
            is Alert.HazardAhead ->
                showChip(hazardColor(a.hazard.type), hazardIcon(a.hazard.type),
                    "${a.hazard.type.label} · ${formatDistance(a.meters)}")
            Alert.DangerZone ->
                showChip(0xFF_FF5A3C.toInt(), R.drawable.ic_danger, tr("Zone de danger"))
            is Alert.StillThere ->
                showChip(hazardColor(a.hazard.type), hazardIcon(a.hazard.type),
                    tr("%s toujours là ?", a.hazard.type.label))
            null -> when {
                st.approxPosition ->
                    showChip(0xFF_FFC861.toInt(), R.drawable.ic_locate, tr("GPS imprécis"))
                else -> {
                    val slope = s.slopeAhead
                    if (slope != null) showChip(Ui.ACCENT, R.drawable.ic_trace, tr("Pente %s", slope))
                    else chip.visibility = View.GONE
                }
            }
        }

        showOffroad(s, st, mapRot)

        // Speed in km/h is truncated, not rounded. It shows "--" without a fix or when GPS is
        // lost.
        speed.text = if (fix != null && !st.gpsLost)
            (fix.speed * 3.6f).toInt().toString() else "--"
        // Uses the guidance limit, else the limit of the road being ridden freely. Current speed
        // is passed only with a usable fix.
        val sp = g?.speedLimit ?: st.freeSpeedLimit
        showLimit(limit, speed, sp, fix?.takeIf { !st.gpsLost }?.let { (it.speed * 3.6f).toInt() })

        val v = (fix?.speed ?: 0f).toDouble()
        // A new sample weighs 2%, and the first sample seeds the average. For example, an average
        // of 10 with a reading of 20 gives 10.2.
        avgMs = if (avgMs == 0.0) v else avgMs * .98 + v * .02
        if (g != null) {
            // Without a router time, the ETA divides the remaining distance by the average speed,
            // floored at 30 km/h (8.33 m/s). For example, 5000 m at an average of 5 m/s uses 8.33
            // m/s and gives 600 s.
            val secsLeft = g.secondsRemaining ?: (g.metersRemaining / max(avgMs, 30.0 / 3.6))
            eta.text = clock.format(Date(System.currentTimeMillis() + (secsLeft * 1000).toLong()))
            remaining.text = formatDistance(g.metersRemaining)
        } else {
            // Without guidance, the ETA slot shows the current time.
            eta.text = clock.format(Date())
            remaining.text = ""
        }
    }

    /**
     * Returns without a dialog unless there is a service, a contest session, a fix with a point
     * and a next waypoint. Item 0 skips the visible waypoint. Item w aims at others[w - 1], taken
     * in nearest order with the visible one removed.
     */
    private fun chooseWaypoint() {
        val s = activity.service ?: return
        val session = s.contest.session ?: return
        val fix = s.controller.state.fix ?: return
        val here = fix.point ?: return
        val visible = s.contest.next(here) ?: return
        val others = s.contest.nearest(here).filter { it.n != visible.n }
        fun line(a: ContestManager.Waypoint, len: Double?): String {
            val tier = session.level(a.level)
            // The bearing is rounded and taken modulo 360, so a negative bearing such as -5
            // becomes 355 before cardinal().
            val arrowPart = cardinal(Geo.bearing(here, a.point).roundToInt().mod(360))
            val p2p = formatDistance(Geo.distance(here, a.point))
            val trail = len?.let { tr(" (%s par les chemins)", formatDistance(it)) } ?: ""
            return tr("Viser le WP %s", a.n) +
                (tier?.name?.let { " · $it" } ?: "") +
                " · $p2p $arrowPart" + trail
        }
        val items = (listOf(tr("Passer le WP %s", visible.n)) +
            others.map { line(it, null) }).toMutableList()
        val adapter = ArrayAdapter(
            activity, android.R.layout.select_dialog_item, items
        )
        val dlg = Dlg(activity)
            .setTitle(tr("Waypoint visé : %s", visible.n))
            .setAdapter(adapter) { _, w ->
                if (w == 0) s.contest.skip(here) else s.contest.aim(others[w - 1], here)
            }
            .setNegativeButton(tr("Annuler"), null)
            .show()
        // Distance par les chemins, en tâche de fond (le vol d'oiseau s'affiche déjà).
        thread {
            others.forEachIndexed { i, a ->
                val len = Routing.trailPath(here, a.point)
                    ?.let { SavedTrace.lengthOf(it.points) } ?: return@forEachIndexed
                activity.runOnUiThread {
                    if (dlg.isShowing) { items[i + 1] = line(a, len); adapter.notifyDataSetChanged() }
                }
            }
        }
    }

    /** Encart tout-terrain / contest : cap, départ, altitude, waypoint. */
    private fun showOffroad(s: RideService, st: DashState, mapRot: Float) {
        // Shown for the off-road profile or while a contest session is running and not ended.
        // Otherwise the box is hidden.
        val contest = s.contest
        val active = contest.session != null && !contest.ended
        if (st.profile != Profile.OFFROAD && !active) {
            ttBox.visibility = View.GONE
            return
        }
        ttBox.visibility = View.VISIBLE
        // A fix is treated as missing while GPS is lost, so heading, start and altitude fall back
        // to dashes.
        val fix = st.fix?.takeIf { !st.gpsLost }
        val cap = fix?.takeIf { it.speed > 2f }?.bearing ?: Compass.degrees
        ttCap.text = cap?.let {
            // Heading is zero-padded to three digits. For example, -5.4 rounds to -5 and becomes
            // "355°" with its cardinal.
            val deg = it.roundToInt().mod(360)
            "%03d° %s".format(deg, cardinal(deg))
        } ?: "---"
        val start = st.startPoint
        if (start != null && fix != null) {
            ttStartArrow.visibility = View.VISIBLE
            // Flèche vers le départ, relative à l'orientation de la carte.
            ttStartArrow.rotation = Geo.bearing(fix.point, start) - mapRot
            ttStart.text = tr("Départ %s", formatDistance(Geo.distance(fix.point, start)))
        } else {
            ttStartArrow.visibility = View.GONE
            ttStart.text = tr("Départ --")
        }
        ttAlt.text = tr("Altitude %s", fix?.altitude?.roundToInt()?.toString()
            ?.plus(" m") ?: "--")

        // Each line appears only when it has a value: the next waypoint (with its distance if
        // known), the off-track distance, and a sweeper gap of at least 1000 m.
        val lines = listOfNotNull(
            contest.takeIf { active }?.next(fix?.point)?.let { wp ->
                "WP ${wp.n}" + (contest.nextDistance?.let { " · ${formatDistance(it)}" } ?: "")
            },
            contest.offTrack?.takeIf { active }?.let { tr("HORS ") + formatDistance(it) },
            s.sweeperGap(st)?.takeIf { it >= 1_000 }?.let {
                tr("Serre-file ") + formatDistance(it)
            }
        )
        ttContest.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
        ttContest.text = lines.joinToString("\n")
        // The text colour changes while off track in an active contest.
        ttContest.setTextColor(if (contest.offTrack != null && active) 0xFF_FFC861.toInt() else 0xFF_FFD54F.toInt())
    }

    /**
     * Runs once per frame until the glide and the zoom settle. It stops if an endpoint is missing
     * or the view is detached.
     */
    private fun glide() {
        val a = from
        val b = to
        if (a == null || b == null || !view.isAttachedToWindow) { gliding = false; return }
        // Progress through the glide. For example, 250 ms into a 1000 ms glide gives 0.25, and t
        // is clamped to 0..1.
        val u = (SystemClock.uptimeMillis() - glideStart) / glideMs.toDouble()
        val t = u.coerceIn(0.0, 1.0)
        val pos = Geo.interpolate(a, b, t)
        shownAt = pos
        // Rotates by the fraction t of Geo.relative's difference. Adding 360 and taking modulo 360
        // keeps a negative sum in 0..360.
        bShown = (bFrom + Geo.relative(bearingTo, bFrom) * t.toFloat() + 360f) % 360f
        map.points(
            ME,
            listOf(pos),
            heading = PhoneMap.heading(activity.service?.controller?.state?.fix)
        )
        if (follow) {
            // Closes 8% of the remaining zoom gap each frame. A gap of 1.0 becomes 0.92 after one
            // frame.
            zoomShown += (camZoom - zoomShown) * 0.08
            map.jump(pos, bShown, zoomShown, camPad, camTilt)
        }
        // Reposts while the glide is unfinished or the zoom is more than 0.01 away. Otherwise it
        // clears the guard so update() can start a new loop.
        if (u < 1.0 || (follow && abs(camZoom - zoomShown) > 0.01))
            Choreographer.getInstance().postFrameCallback(frame)
        else gliding = false
    }

    private fun showChip(color: Int, icon: Int, text: String) {
        chip.visibility = View.VISIBLE
        chip.background = rounded(color, dp(activity, 26).toFloat())
        chipIcon.setImageResource(icon)
        chipText.text = text
    }

    // Unité en demi-taille : « 12,4 km », « 850 m ».
    private fun withUnit(t: String): CharSequence {
        val i = t.indexOf(' ')
        if (i <= 0) return t
        val s = SpannableString(t)
        s.setSpan(RelativeSizeSpan(0.5f), i, t.length, 0)
        return s
    }

    /**
     * Removes the pending frame before releasing the map, so glide() does not run against a
     * destroyed map.
     */
    fun destroy() {
        Choreographer.getInstance().removeFrameCallback(frame)
        gliding = false
        map.destroy()
    }

    companion object {
        private const val HAZARDS = "hazards"
        private const val CLOSED = "closed"
        private const val ME = "me"
        private const val ZONES = "zones"
        private const val ROUTE = "route"
        /**
         * SNAP_M is the largest distance from the route at which the position is snapped onto it.
         * FREE_MS is how long free mode lasts.
         */
        private const val SNAP_M = 25.0
        private const val FREE_MS = 30_000L

        // Cible de glisse : `m` m après le point accroché au tracé, bornée à sa
        // fin ; sinon décalage géodésique selon le cap.
        fun ahead(
            here: GeoPoint,
            snap: GeoPoint?,
            line: List<GeoPoint>?,
            cum: DoubleArray?,
            m: Double,
            bearing: Float
        ): GeoPoint {
            // With no distance to move, the target is the snapped point if there is one, else the
            // raw position.
            if (m <= 0.0) return snap ?: here
            // Moving along the route needs cum and line of equal length, as filled together in
            // update().
            if (snap != null && line != null && cum != null && cum.size == line.size) {
                val s0 = Stops.project(line, cum, snap).first
                // The target is clamped to the route end, so it never projects past the last
                // point.
                val stop = Stops.pointAt(line, cum, (s0 + m).coerceAtMost(cum.last()))
                // The result is accepted only within m + 5 m of the snapped point. This rejects a
                // projection that lands on a distant part of the same line.
                if (Geo.distance(stop, snap) <= 5.0 + m) return stop
            }
            // Falls back to moving m metres along the heading from the snapped or raw position.
            return Loop.offset(snap ?: here, m, bearing.toDouble())
        }
    }
}
