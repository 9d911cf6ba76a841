/*
 * Wraps a MapLibre map view for the phone screen: it drives the view's lifecycle, loads a light or
 * dark base style, and can add relief, contour and satellite overlays chosen from settings.
 * Callers first declare line, area and point layers, then push data through line, lines, points
 * and circles. All of that data goes through set, which also keeps it in pending. Each style load,
 * whether first, after a theme change or after the dark style fails, rebuilds the overlays, icons
 * and declared layers and then replays pending data. Contours are fetched for the visible tiles on
 * one shared background thread when the camera stops moving, and the results are posted back to
 * the main thread. contourKey guards those results against views that have since changed.
 */
package dev.ellenor.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.KeyEvent
import android.view.View
import dev.ellenor.app.ContourTiles
import dev.ellenor.app.Contours
import dev.ellenor.app.Fix
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.MainActivity
import dev.ellenor.app.MapTiles
import dev.ellenor.app.Profile
import dev.ellenor.app.Settings
import dev.ellenor.app.Skins
import dev.ellenor.app.Sun
import dev.ellenor.app.TipKind
import dev.ellenor.app.Weather
import dev.ellenor.app.tr
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.HillshadeLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterDemSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

/** Phone map built on MapLibre: base style, optional relief, contour and
 *  satellite overlays, and GeoJSON-backed line, area and point layers. */
class PhoneMap(a: MainActivity, start: CameraPosition, private val offroad: Boolean = false) {
    /**
     * The class drives this view's lifecycle itself, from init, resume, pause and destroy.
     */
    val view = MapView(a)
    /**
     * Null until the getMapAsync callback runs and again after destroy; each camera method returns
     * early while it is null.
     */
    var map: MapLibreMap? = null
        private set
    /**
     * While set, taps are consumed (the listener returns true). While null, the listener returns
     * false, so MapLibre keeps its own handling.
     */
    var onClick: ((GeoPoint) -> Unit)? = null
    var onLongClick: ((GeoPoint) -> Unit)? = null
    /**
     * Runs at the end of every style load, reloads included, so it can run more than once.
     */
    var onReady: (() -> Unit)? = null
    /**
     * Null while a style is loading; during that time set only records data in pending.
     */
    private var style: Style? = null
    var dark = false
        private set
    /**
     * Once true, wantDark returns false for the rest of this instance's life.
     */
    private var darkFailed = false
    private var relief = false
    private var contours = false
    /**
     * Satellite opacity in percent, and 0 means no satellite layer; for example 60 gives a raster
     * opacity of 0.6.
     */
    private var satellite = 0
    /**
     * Identifies the tile range and interval last requested. It is written on the main thread and
     * read on the contour worker, and null forces the next update to fetch again.
     */
    @Volatile private var contourKey: String? = null
    /**
     * Time in milliseconds of the last wantDark evaluation in refreshTheme.
     */
    private var themeCheckedAt = 0L
    // Data set before the style is loaded (or reloaded) is replayed once it is.
    private val pending = LinkedHashMap<String, FeatureCollection>()
    /**
     * Declared layers are re-added on each style load in the order areas, lines, points, so points
     * draw above lines and lines above areas.
     */
    private val lineLayers = mutableListOf<LineStyle>()
    private val pointLayers = mutableListOf<PointStyle>()
    private val areaLayers = mutableListOf<Pair<String, String>>()
    /**
     * Starts hidden; only updateScale shows it, and only for the off-road profile.
     */
    val scaleBar = ScaleBar(a).apply { visibility = View.GONE }

    init {
        MapTiles.start(a)
        // The view is created and shown at once, so it is taken straight through create, start and
        // resume.
        view.onCreate(null)
        view.onStart()
        view.onResume()
        view.getMapAsync { m ->
            map = m
            // The start camera is applied before any style has loaded.
            m.cameraPosition = start
            // Rotation and tilt gestures are off, but jump can still set bearing and tilt from
            // code.
            m.uiSettings.isRotateGesturesEnabled = false
            m.uiSettings.isTiltGesturesEnabled = false
            dark = wantDark()
            val settings = Settings(act)
            val off = offroadProfile()
            relief = settings.baseRelief(off)
            contours = settings.baseContours(off)
            satellite = settings.baseSatellite(off)
            loadStyle()
            // The dark style failed to load: fall back to the light one for good.
            view.addOnDidFailLoadingMapListener {
                if (dark) {
                    darkFailed = true
                    dark = false
                    loadStyle()
                }
            }
            // The costly contour refresh waits for the camera to settle, while the cheap scale
            // update also runs during moves.
            m.addOnCameraIdleListener {
                updateContours()
                updateScale()
            }
            m.addOnCameraMoveListener { updateScale() }
            m.addOnMapClickListener { ll ->
                val cb = onClick
                if (cb != null) {
                    cb(GeoPoint(ll.latitude, ll.longitude))
                    true
                } else false
            }
            m.addOnMapLongClickListener { ll ->
                val cb = onLongClick
                if (cb != null) {
                    cb(GeoPoint(ll.latitude, ll.longitude))
                    true
                } else false
            }
        }
        // D-pad keys sent to the map view are routed to remotePan.
        view.setOnKeyListener { _, _, ev -> remotePan(ev) }
    }

    private val act: MainActivity = a

    /**
     * Uses the service's relief object when there is one, otherwise creates its own. The first
     * access happens on the contour worker thread.
     */
    private val contourTiles by lazy {
        act.service?.relief ?: ContourTiles(act.applicationContext)
    }

    /** D-pad keys from a remote pan the map; returns whether the key was handled. */
    fun remotePan(ev: KeyEvent): Boolean {
        // Each pair is passed unchanged to scrollBy as x and y multipliers.
        val dir = when (ev.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> 0 to 1
            KeyEvent.KEYCODE_DPAD_DOWN -> 0 to -1
            KeyEvent.KEYCODE_DPAD_LEFT -> 1 to 0
            KeyEvent.KEYCODE_DPAD_RIGHT -> -1 to 0
            else -> return false
        }
        // Only key-down events move the map, but key-up events also return true, so both are
        // consumed.
        if (ev.action == KeyEvent.ACTION_DOWN) pan(dir, ev.repeatCount)
        return true
    }

    /**
     * Pans by a fraction of the view's shorter side. With step index 1 (0.2) on a 1080×2000 view,
     * the first press moves 216 px, animated over 200 ms, and repeats move 64.8 px with no
     * animation.
     */
    fun pan(dir: Pair<Int, Int>, repeat: Int) {
        val m = map ?: return
        // Repeated key presses move in smaller, unanimated steps.
        val step = PAN_STEPS[Settings(act).remotePan.coerceIn(PAN_STEPS.indices)].first *
            (if (repeat == 0) 1f else 0.3f)
        val px = minOf(view.width, view.height) * step
        m.scrollBy(dir.first * px, dir.second * px, if (repeat == 0) 200L else 0L)
    }

    fun remoteZoom(d: Double) {
        // Zooms in or out by d levels from the current zoom, and does nothing before the map is
        // ready.
        map?.animateCamera(CameraUpdateFactory.zoomBy(d), 200)
    }

    /**
     * Theme setting 1 forces light and 2 forces dark. Any other value follows the sun at the
     * current fix, then the service's approximate point, and at null when there is no service.
     */
    private fun wantDark(): Boolean {
        if (darkFailed) return false
        return when (Settings(act).mapTheme) {
            1 -> false
            2 -> true
            else -> {
                val svc = act.service
                Sun.isDark(svc?.let { it.controller.state.fix?.point ?: it.approxPoint })
            }
        }
    }

    private fun offroadProfile(): Boolean =
        offroad || act.service?.controller?.state?.profile == Profile.OFFROAD

    private fun loadStyle() {
        val m = map ?: return
        // Clearing style first means data set during the load is only queued, and is then replayed
        // from pending in the callback.
        style = null
        m.setStyle(Style.Builder().fromUri(if (dark) STYLE_DARK else STYLE)) { st ->
            style = st
            if (dark) brightenRoads(st)
            // Each overlay is inserted directly beneath the first waterway layer, so a later one
            // lands above the earlier ones: satellite above contours, contours above relief.
            if (relief) addRelief(st)
            if (contours) addContours(st)
            if (satellite > 0) addSatellite(st)
            // Images are registered again on each load because a newly set style starts without
            // the previous style's images.
            for (skin in Skins.all) {
                skin.icon?.let { st.addImage("skin-${skin.id}", skinMarker(it)) }
            }
            for (band in Weather.Band.entries) {
                st.addImage(wxIcon(band), badge(act.dp(30), act.dp(2), band.icon, Color.parseColor(band.color)))
            }
            st.addImage(HAZARD_ICON, badge(act.dp(22), act.dp(3), "!", -765666, -1, true))
            st.addImage(CLOSED_ICON, noEntry(act.dp(22), act.dp(3)))
            for (kind in TipKind.entries) {
                st.addImage(tipIcon(kind), badge(act.dp(28), act.dp(2), kind.emoji, -13710223))
            }
            st.addImage("dl-heading", arrowMarker())
            for ((id, color) in areaLayers) addArea(st, id, color)
            for (l in lineLayers) addLine(st, l)
            for (p in pointLayers) addPoints(st, p)
            // Replays only to sources that exist, meaning ids that have been declared; other ids
            // stay in pending.
            for ((id, fc) in pending) st.getSourceAs<GeoJsonSource>(id)?.setGeoJson(fc)
            onReady?.invoke()
        }
    }

    /** Makes roads and labels of the dark style easier to read. */
    private fun brightenRoads(st: Style) {
        // Ids that the dark style lacks are skipped by the null-safe call.
        for ((id, color) in mapOf(
            "highway_path" to "#30353a",
            "highway_minor" to "#4b5259",
            "highway_major_casing" to "#24282c",
            "highway_major_inner" to "#5b626a",
            "highway_major_subtle" to "#3d434a",
            "highway_motorway_casing" to "#24282c",
            "highway_motorway_inner" to "#6e767f",
            "highway_motorway_subtle" to "#3d434a",
        )) {
            st.getLayer(id)?.setProperties(PropertyFactory.lineColor(color))
        }
        // Every symbol layer gets new text colours, and labels from the place source layer get the
        // brighter one.
        for (layer in st.layers) {
            if (layer is SymbolLayer) {
                layer.setProperties(
                    PropertyFactory.textColor(if (layer.sourceLayer == "place") "#eef0f2" else "#c4c9ce"),
                    PropertyFactory.textHaloColor("#0b0d0f"),
                    PropertyFactory.textHaloWidth(1.6f),
                )
            }
        }
    }

    private fun addRelief(st: Style) {
        // Terrarium-encoded elevation tiles with maxZoom 12, so closer zooms stretch level-12
        // data; the tile size is 512.
        val tiles = TileSet("3.0.0", "https://tiles.mapterhorn.com/{z}/{x}/{y}.webp")
        tiles.encoding = "terrarium"
        tiles.maxZoom = 12f
        st.addSource(RasterDemSource(RELIEF, tiles, 512))
        val layer = HillshadeLayer(RELIEF, RELIEF).withProperties(
            PropertyFactory.hillshadeExaggeration(if (dark) 0.35f else 0.5f),
            PropertyFactory.hillshadeShadowColor(if (dark) "#000000" else "#473B24"),
            PropertyFactory.hillshadeHighlightColor(if (dark) "#2a2f35" else "#FFFFFF"),
        )
        // Keep overlays below water and everything drawn above it.
        val below = st.layers.firstOrNull { it.id.startsWith("waterway") }?.id
        if (below != null) st.addLayerBelow(layer, below) else st.addLayer(layer)
    }

    /**
     * The contour source starts empty and is filled later by updateContours. Only lines flagged
     * major get an elevation label, such as "150 m".
     */
    private fun addContours(st: Style) {
        st.addSource(GeoJsonSource(CONTOURS))
        val color = if (dark) "#C9A27A" else "#9A6A3A"
        val major = Expression.get("major")
        val lines = LineLayer(CONTOURS, CONTOURS).withProperties(
            PropertyFactory.lineColor(color),
            PropertyFactory.lineOpacity(if (dark) 0.55f else 0.7f),
            PropertyFactory.lineWidth(Expression.switchCase(major, Expression.literal(1.4f), Expression.literal(0.7f))),
        )
        val labels = SymbolLayer("dl-contours-label", CONTOURS).withFilter(major).withProperties(
            PropertyFactory.symbolPlacement("line"),
            PropertyFactory.textField(Expression.concat(Expression.toString(Expression.get("ele")), Expression.literal(" m"))),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
            PropertyFactory.textSize(11f),
            PropertyFactory.textColor(color),
            PropertyFactory.textHaloColor(if (dark) "#000000" else "#FFFFFF"),
            PropertyFactory.textHaloWidth(1.2f),
        )
        val below = st.layers.firstOrNull { it.id.startsWith("waterway") }?.id
        if (below != null) {
            st.addLayerBelow(lines, below)
            st.addLayerBelow(labels, below)
        } else {
            st.addLayer(lines)
            st.addLayer(labels)
        }
        // The new style's source is empty even when the view matches the old key, so the key is
        // cleared to force a fetch.
        contourKey = null
        updateContours()
    }

    /**
     * Finds the tile range from the north-west and south-east corners of the visible region. For
     * example, x 100..103 and y 200..204 gives 4×5 = 20 tiles, which is still drawn, but one more
     * column makes 25 and turns contours off.
     */
    private fun updateContours() {
        val m = map ?: return
        if (!contours || style == null) return
        val zoom = m.cameraPosition.zoom
        val bounds = m.projection.visibleRegion.latLngBounds
        val (x0, y0) = Contours.tileOf(GeoPoint(bounds.latitudeNorth, bounds.longitudeWest))
        val (x1, y1) = Contours.tileOf(GeoPoint(bounds.latitudeSouth, bounds.longitudeEast))
        val interval = Contours.intervalFor(zoom)
        // Contours are only drawn when zoomed in far enough and few tiles are visible.
        val off = zoom < 11.5 || (x1 - x0 + 1) * (y1 - y0 + 1) > 20
        // Every off state shares one fixed key, so repeated off views do not resend the empty
        // collection. The interval is part of the key, so a zoom that changes the interval also
        // refetches.
        val key = if (off) "" else "$x0,$x1,$y0,$y1,$interval"
        if (key == contourKey) return
        contourKey = key
        if (off) {
            set(CONTOURS, FeatureCollection.fromFeatures(emptyList<Feature>()))
            return
        }
        // The single worker runs jobs in order, and a queued job whose key has gone stale does
        // nothing.
        CONTOUR_WORKER.execute {
            // Skip work for a view that has already changed.
            if (contourKey != key) return@execute
            val lines = runCatching { contourTiles.lines(x0, x1, y0, y1, interval) }.getOrElse {
                // A failed load keeps the current contours and clears the key, so the next
                // camera-idle event on this view tries again.
                view.post { if (contourKey == key) contourKey = null }
                return@execute
            }
            val fc = FeatureCollection.fromFeatures(lines.map { (ele, pts) ->
                Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.lon, it.lat) })).apply {
                    addNumberProperty("ele", ele)
                    // With interval 10 a line is major every 50: 150 is major and 160 is not.
                    addBooleanProperty("major", ele % (interval * 5) == 0)
                }
            })
            // Back on the main thread, the key and the contours flag are checked again, because
            // the view may have moved or contours may have been turned off.
            view.post {
                if (contourKey == key && contours) set(CONTOURS, fc)
            }
        }
    }

    private fun addSatellite(st: Style) {
        // Raster tiles of 256 px up to zoom 19, with opacity taken from the satellite percentage.
        val tiles = TileSet("3.0.0", SAT_TILES).apply { maxZoom = 19f }
        st.addSource(RasterSource(SATELLITE, tiles, 256))
        val layer = RasterLayer(SATELLITE, SATELLITE).withProperties(
            PropertyFactory.rasterOpacity(satellite / 100f),
        )
        val below = st.layers.firstOrNull { it.id.startsWith("waterway") }?.id
        if (below != null) st.addLayerBelow(layer, below) else st.addLayer(layer)
    }

    /** Reloads the style when the theme or base layers changed; the day/night
     *  check runs at most every 30 s unless [force] is set. */
    fun refreshTheme(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Within 30 s of the last check and without force, the current theme is kept, so only
        // changed base settings can trigger a reload.
        val nowDark = if (!force && now - themeCheckedAt < 30_000L) {
            dark
        } else {
            themeCheckedAt = now
            wantDark()
        }
        val settings = Settings(act)
        val off = offroadProfile()
        val baseRelief = settings.baseRelief(off)
        val baseContours = settings.baseContours(off)
        val baseSatellite = settings.baseSatellite(off)
        // All four values are updated together and then a single loadStyle rebuilds everything.
        // Nothing reloads before the map exists.
        if ((nowDark != dark || baseRelief != relief || baseContours != contours || baseSatellite != satellite) &&
            map != null
        ) {
            dark = nowDark
            relief = baseRelief
            contours = baseContours
            satellite = baseSatellite
            loadStyle()
        }
        updateScale()
    }

    /** The scale bar is shown in the off-road profile only. */
    private fun updateScale() {
        val m = map ?: return
        val off = offroadProfile()
        val visibility = if (off) View.VISIBLE else View.GONE
        if (scaleBar.visibility != visibility) scaleBar.visibility = visibility
        // A width of 0 means the view has not been laid out yet, so there is nothing to project.
        if (!off || view.width == 0) return
        val cx = view.width / 2f
        val cy = view.height / 2f
        val half = scaleBar.pxPerCm / 2f
        val left = m.projection.fromScreenLocation(PointF(cx - half, cy))
        val right = m.projection.fromScreenLocation(PointF(cx + half, cy))
        scaleBar.metersPerCm = Geo.distance(
            GeoPoint(left.latitude, left.longitude),
            GeoPoint(right.latitude, right.longitude),
        )
    }

    fun metersPerPx(): Double? {
        val m = map ?: return null
        // Ground metres per pixel at the camera's latitude, using 45° when there is no target.
        return m.projection.getMetersPerPixelAtLatitude(m.cameraPosition.target?.latitude ?: 45.0)
    }

    /** A null [color] takes each feature's "color" property. */
    fun declareLine(id: String, color: String?, width: Float, dashed: Boolean = false) {
        val l = LineStyle(id, color, width, dashed)
        lineLayers.add(l)
        style?.let { addLine(it, l) }
    }

    /**
     * The fill layer and the edge layer both read the same GeoJSON source with this id.
     */
    fun declareAreas(id: String, color: String) {
        areaLayers.add(id to color)
        style?.let { addArea(it, id, color) }
    }

    /** Circles of the given radius in metres, approximated by 40-sided polygons. */
    fun circles(id: String, list: List<Pair<GeoPoint, Double>>) {
        set(id, FeatureCollection.fromFeatures(list.map { (c, r) ->
            val ring = (0..40).map { i ->
                val a = i * 2 * PI / 40.0
                Point.fromLngLat(
                    c.lon + sin(a) * r / (cos(Math.toRadians(c.lat)) * 111320.0),
                    c.lat + cos(a) * r / 111320.0,
                )
            }
            Feature.fromGeometry(Polygon.fromLngLats(listOf(ring)))
        }))
    }

    fun declarePoints(p: PointStyle) {
        pointLayers.add(p)
        style?.let { addPoints(it, p) }
    }

    /**
     * Fewer than two points sends an empty collection, which clears any line drawn before.
     */
    fun line(id: String, pts: List<GeoPoint>) {
        val fc = if (pts.size >= 2) {
            FeatureCollection.fromFeature(
                Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.lon, it.lat) })),
            )
        } else {
            FeatureCollection.fromFeatures(emptyList<Feature>())
        }
        set(id, fc)
    }

    /**
     * Entries with fewer than two points are dropped, but each kept entry keeps its original
     * index, so colours stay matched to the input list.
     */
    fun lines(id: String, list: List<List<GeoPoint>>, colors: List<String>? = null) {
        set(id, FeatureCollection.fromFeatures(list.withIndex().filter { it.value.size >= 2 }.map { (i, pts) ->
            Feature.fromGeometry(LineString.fromLngLats(pts.map { Point.fromLngLat(it.lon, it.lat) })).apply {
                colors?.getOrNull(i)?.let { c -> addStringProperty("color", c) }
            }
        }))
    }

    /**
     * The optional lists run parallel to pts, and a shorter list just leaves the property unset.
     * One heading applies to every point without a skin. A skin or heading icon is added later and
     * replaces an icon taken from icons.
     */
    fun points(
        id: String,
        pts: List<GeoPoint>,
        colors: List<String>? = null,
        labels: List<String>? = null,
        skins: List<String>? = null,
        heading: Float? = null,
        icons: List<String>? = null,
    ) {
        set(id, FeatureCollection.fromFeatures(pts.mapIndexed { i, p ->
            Feature.fromGeometry(Point.fromLngLat(p.lon, p.lat)).apply {
                colors?.getOrNull(i)?.let { addStringProperty("color", it) }
                labels?.getOrNull(i)?.let { addStringProperty("label", it) }
                icons?.getOrNull(i)?.let { addStringProperty("icon", it) }
                // A skin with an icon wins over the heading arrow.
                val skin = skins?.getOrNull(i)?.let { Skins.byId(it) }?.takeIf { it.icon != null }
                if (skin != null) {
                    addStringProperty("icon", "skin-${skin.id}")
                } else if (heading != null) {
                    addStringProperty("icon", "dl-heading")
                    addNumberProperty("heading", heading)
                }
            }
        }))
    }

    /**
     * The latest collection for each id is always stored, even when it is applied at once, so a
     * later style reload restores it. An undeclared id just stays pending.
     */
    private fun set(id: String, fc: FeatureCollection) {
        val st = style
        pending[id] = fc
        st?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(fc)
    }

    fun moveTo(p: GeoPoint, zoom: Double? = null) {
        // Animates to the point and keeps the current zoom when none is given.
        val m = map ?: return
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(p.lat, p.lon))
                    .zoom(zoom ?: m.cameraPosition.zoom)
                    .build(),
            ),
        )
    }

    /**
     * Moves at once with no animation. Top padding shifts the target point down the screen by that
     * many pixels.
     */
    fun jump(p: GeoPoint, bearing: Float, zoom: Double, topPaddingPx: Double, tilt: Double) {
        map?.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(p.lat, p.lon))
                    .zoom(zoom)
                    .bearing(bearing.toDouble())
                    .tilt(tilt)
                    .padding(0.0, topPaddingPx, 0.0, 0.0)
                    .build(),
            ),
        )
    }

    /**
     * Two or more points animate to their bounds with separate paddings, and any exception thrown
     * by that camera update is discarded. One point moves to it at zoom 14, and an empty list does
     * nothing.
     */
    fun fit(pts: List<GeoPoint>, left: Int, top: Int, right: Int, bottom: Int) {
        val m = map ?: return
        if (pts.size >= 2) {
            val builder = LatLngBounds.Builder()
            for (p in pts) builder.include(LatLng(p.lat, p.lon))
            val bounds = builder.build()
            runCatching { m.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, left, top, right, bottom)) }
            return
        }
        pts.firstOrNull()?.let { moveTo(it, 14.0) }
    }

    /**
     * Same as the other fit, but with one padding on every side.
     */
    fun fit(pts: List<GeoPoint>, paddingPx: Int) {
        val m = map ?: return
        if (pts.size >= 2) {
            val builder = LatLngBounds.Builder()
            for (p in pts) builder.include(LatLng(p.lat, p.lon))
            val bounds = builder.build()
            runCatching { m.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx)) }
            return
        }
        pts.firstOrNull()?.let { moveTo(it, 14.0) }
    }

    val camera: CameraPosition? get() = map?.cameraPosition

    fun resume() {
        view.onResume()
        // Forces the day/night check so the theme is re-evaluated on return.
        refreshTheme(true)
    }

    fun pause() {
        view.onPause()
    }

    /**
     * Runs the view's shutdown in lifecycle order, then clears map and style so later calls become
     * no-ops.
     */
    fun destroy() {
        view.onPause()
        view.onStop()
        view.onDestroy()
        map = null
        style = null
    }

    /**
     * An existing source is reused, and two layers named id-fill and id-edge are added, with the
     * fill at 0.18 opacity.
     */
    private fun addArea(st: Style, id: String, color: String) {
        if (st.getSource(id) == null) st.addSource(GeoJsonSource(id))
        st.addLayer(
            FillLayer("$id-fill", id).withProperties(
                PropertyFactory.fillColor(color),
                PropertyFactory.fillOpacity(0.18f),
            ),
        )
        st.addLayer(
            LineLayer("$id-edge", id).withProperties(
                PropertyFactory.lineColor(color),
                PropertyFactory.lineWidth(1.5f),
                PropertyFactory.lineOpacity(0.7f),
            ),
        )
    }

    /**
     * Without a fixed colour, the colour is read from each feature's "color" property.
     */
    private fun addLine(st: Style, l: LineStyle) {
        if (st.getSource(l.id) == null) st.addSource(GeoJsonSource(l.id))
        val layer = LineLayer("${l.id}-layer", l.id).withProperties(
            if (l.color != null) PropertyFactory.lineColor(l.color) else PropertyFactory.lineColor(Expression.get("color")),
            PropertyFactory.lineWidth(l.width),
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineCap(if (l.dashed) "butt" else "round"),
        )
        // Dashed lines use butt caps so the dashes stay apart; MapLibre scales dash lengths by the
        // line width.
        if (l.dashed) layer.setProperties(PropertyFactory.lineDasharray(arrayOf(1.5f, 1.2f)))
        st.addLayer(layer)
    }

    /** Features with an "icon" property are drawn as symbols, the rest as circles. */
    private fun addPoints(st: Style, p: PointStyle) {
        if (st.getSource(p.id) == null) st.addSource(GeoJsonSource(p.id))
        st.addLayer(
            CircleLayer("${p.id}-layer", p.id).withProperties(
                PropertyFactory.circleRadius(p.radius),
                if (p.color != null) PropertyFactory.circleColor(p.color) else PropertyFactory.circleColor(Expression.get("color")),
                PropertyFactory.circleStrokeColor(p.stroke),
                PropertyFactory.circleStrokeWidth(3f),
            ).withFilter(Expression.not(Expression.has("icon"))),
        )
        if (p.collide) {
            st.addLayer(
                SymbolLayer("${p.id}-icon", p.id).withProperties(
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconAllowOverlap(false),
                    PropertyFactory.iconOptional(false),
                    PropertyFactory.textField(Expression.coalesce(Expression.get("label"), Expression.literal(""))),
                    PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                    PropertyFactory.textSize(13f),
                    PropertyFactory.textOffset(arrayOf(0f, 1.4f)),
                    PropertyFactory.textAnchor("top"),
                    PropertyFactory.textColor("#111111"),
                    PropertyFactory.textHaloColor("#FFFFFF"),
                    PropertyFactory.textHaloWidth(1.5f),
                    PropertyFactory.textAllowOverlap(false),
                    PropertyFactory.textOptional(false),
                ).withFilter(Expression.has("icon")),
            )
            return
        }
        st.addLayer(
            SymbolLayer("${p.id}-icon", p.id).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconRotate(Expression.coalesce(Expression.get("heading"), Expression.literal(0))),
                PropertyFactory.iconRotationAlignment("map"),
            ).withFilter(Expression.has("icon")),
        )
        if (p.label) {
            st.addLayer(
                SymbolLayer("${p.id}-label", p.id).withProperties(
                    PropertyFactory.textField(Expression.get("label")),
                    PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                    PropertyFactory.textSize(13f),
                    PropertyFactory.textOffset(arrayOf(0f, 1.4f)),
                    PropertyFactory.textAnchor("top"),
                    PropertyFactory.textColor("#111111"),
                    PropertyFactory.textHaloColor("#FFFFFF"),
                    PropertyFactory.textHaloWidth(1.5f),
                    PropertyFactory.textAllowOverlap(true),
                ),
            )
        }
    }

    /**
     * A white badge 34 dp wide with the emoji in the centre.
     */
    private fun skinMarker(emoji: String): Bitmap =
        badge(act.dp(34), act.dp(2), emoji, Color.WHITE)

    /** White arrow with a dark outline, sized from the screen's smallest width. */
    private fun arrowMarker(): Bitmap {
        val sw = act.resources.configuration.smallestScreenWidthDp
        val size = act.dp((sw * 0.1f).toInt().coerceIn(44, 72)).toFloat()
        val px = size.toInt()
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val path = Path()
        path.moveTo(0.5f * size, 0.06f * size)
        path.lineTo(0.86f * size, 0.92f * size)
        path.lineTo(0.5f * size, 0.72f * size)
        path.lineTo(size * 0.14f, 0.92f * size)
        path.close()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = act.dp(3).toFloat()
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = -15658735
        canvas.drawPath(path, paint)
        return bmp
    }

    companion object {
        const val CLOSED_ICON = "dl-closed"
        private const val CONTOURS = "dl-contours"
        const val HAZARD_ICON = "dl-hazard"
        private const val RELIEF = "dl-relief"
        private const val SATELLITE = "dl-satellite"
        private const val SAT_TILES =
            "https://data.geopf.fr/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTHOIMAGERY.ORTHOPHOTOS&STYLE=normal&TILEMATRIXSET=PM&FORMAT=image/jpeg&TILEMATRIX={z}&TILEROW={y}&TILECOL={x}"
        const val STYLE = "https://tiles.openfreemap.org/styles/liberty"
        const val STYLE_DARK = "https://tiles.openfreemap.org/styles/dark"
        private var lastHeading = 0f
        /**
         * One worker thread is shared by all instances, so contour jobs from different maps queue
         * behind each other.
         */
        private val CONTOUR_WORKER: ExecutorService = Executors.newSingleThreadExecutor()

        /** Remote pan step as a fraction of the view's shorter side, with its label. */
        val PAN_STEPS = listOf(
            0.1f to tr("Lent"),
            0.2f to tr("Moyen"),
            0.35f to tr("Rapide"),
            0.5f to tr("Tr\u00e8s rapide"),
        )

        /**
         * Matches the image names that loadStyle registers for each band.
         */
        fun wxIcon(b: Weather.Band): String = "dl-wx-" + b.name

        fun tipIcon(k: TipKind): String = "dl-tip-" + k.id

        /**
         * A badge with empty text and a white bar across it. For px 66, the bar runs from 17.16 to
         * 48.84 across and from 27.72 to 38.28 down.
         */
        fun noEntry(px: Int, width: Int): Bitmap {
            val bmp = badge(px, width, "", -2937041, -1)
            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            val size = px.toFloat()
            canvas.drawRect(size * 0.26f, size * 0.42f, size * 0.74f, size * 0.58f, paint)
            return bmp
        }

        /** Round badge: [ring] outline of [width] px around a [fill] disc with [emoji] centred. */
        fun badge(px: Int, width: Int, emoji: String, fill: Int, ring: Int = -15921391, bold: Boolean = false): Bitmap {
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val size = px.toFloat()
            val r = size / 2f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = ring
            canvas.drawCircle(r, r, r, paint)
            paint.color = fill
            canvas.drawCircle(r, r, r - width, paint)
            paint.color = Color.WHITE
            paint.isFakeBoldText = bold
            paint.textSize = size * 0.58f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(emoji, r, r - (paint.descent() + paint.ascent()) / 2f, paint)
            return bmp
        }

        /** GPS bearing when moving, else the compass, else the last known heading. */
        fun heading(fix: Fix?): Float {
            lastHeading = if (fix != null && fix.speed > 2f) fix.bearing else Compass.degrees ?: lastHeading
            return lastHeading
        }
    }

    private class LineStyle(val id: String, val color: String?, val width: Float, val dashed: Boolean)

    /**
     * label adds a separate text layer, and collide switches to the combined, non-overlapping icon
     * and label layer described in addPoints.
     */
    class PointStyle(
        val id: String,
        val color: String?,
        val radius: Float,
        val stroke: String = "#FFFFFF",
        val label: Boolean = false,
        val collide: Boolean = false,
    )
}
