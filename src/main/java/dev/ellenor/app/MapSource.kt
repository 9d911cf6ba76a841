package dev.ellenor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.Style
import org.maplibre.android.snapshotter.MapSnapshotter

/**
 * Fond de carte en niveaux de gris : un MapSnapshotter sur un style
 * OpenFreeMap simplifié.
 *
 * [request] peut être appelé à chaque image : seul le cadrage le plus récent
 * en attente est rendu, les autres sont écrasés.
 */
class MapSource(context: Context, width: Int, height: Int,
                /** marge rendue autour de la vue, en px, de chaque côté */
                val margin: Int = 96,
                /** densité de rendu passée au snapshotter */
                private val ratio: Float = 1f) {

  private val app = context.applicationContext
  private val main = Handler(Looper.getMainLooper())
  // le cadre rendu pré-déborde la vue de `margin` de chaque côté
  private val w = width + 2 * margin
  private val h = height + 2 * margin

  private var snapshotter: MapSnapshotter? = null
  private var pending: MapCamera? = null
  @Volatile private var closed = false

  // état des rendus, pour le diagnostic :
  @Volatile var done = 0; private set            // snapshots terminés
  @Volatile var failed = 0; private set          // rendus échoués (réseau, style…)
  @Volatile var latest: MapSnapshot? = null; private set // dernier rendu
  @Volatile var lastError = ""; private set
  @Volatile var stuck = 0; private set           // déblocages d'un rendu bloqué

  // Sécurité anti-gel : un rendu sans réponse depuis plus de 5 s est déclaré
  // bloqué, et le suivant peut repartir.
  private var busy = false
  private var busySince = 0L

  /** Exécuteur qui applique le filtre de carte aux rendus, hors du thread UI. */
  private val greyer = Executors.newSingleThreadExecutor { r -> Thread(r, "dash-map-grey") }

  init {
    MapTiles.start(app)
    thread(name = "dash-style") { // téléchargement du style : jamais sur le thread UI
      val style = File(app.filesDir, "dash-style.json")
      // The download also refreshes the local copy; if it fails, the last saved copy is used. If
      // both fail, json is null and the URL style is used.
      val json = runCatching {
        URL(STYLE_URL).readText().also { style.writeText(it) }
      }.recoverCatching { style.readText() }
        .onFailure { Log.w(TAG, "style sans étiquettes indisponible : ${it.message}") }
        .getOrNull()
      // If simplify() throws on an unexpected style, the unmodified style is loaded from its URL.
      val builder = (json?.let { runCatching { Style.Builder().fromJson(simplify(it)) }.getOrNull() }
        ?: Style.Builder().fromUri(STYLE_URL)) // repli : style d'origine par son URL
      main.post {
        if (closed) return@post
        val options = MapSnapshotter.Options(w, h)
          .withStyleBuilder(builder)
          .withPixelRatio(ratio)
          .withLogo(false)
        snapshotter = MapSnapshotter(app, options)
        // A request that arrived before the snapshotter existed was only stored; it is rendered
        // now that the snapshotter is ready.
        pending?.let { pending = null; capture(it) }
      }
    }
  }

  /** Demande un nouveau rendu pour la caméra souhaitée ; écrase les demandes
   *  en attente (on ne veut jamais attendre sur un vieux cadrage). */
  fun request(camera: MapCamera) {
    main.post {
      // A render with no callback for over 5 s counts as stuck; clearing busy lets this request
      // start a new capture instead of waiting forever.
      if (busy && System.currentTimeMillis() - busySince > 5_000) { // rendu bloqué
        stuck++; busy = false
      }
      // Only the newest camera is kept; an older pending one is overwritten and never rendered.
      if (busy || snapshotter == null) pending = camera
      else capture(camera)
    }
  }

  /** Bilan lisible des rendus de fond de carte, pour la barre d'état. */
  fun summary(zoom: Double): String {
    val l = latest
    return tr("carte %s rendues, %s échecs%s",
      done, failed, if (stuck > 0) tr(", %s bloquées", stuck) else "") +
      (l?.let {
        tr(", dernière %s×%s (densité %s, zoom %s pour %s)",
          it.bitmap.width, it.bitmap.height, it.bitmap.density,
          "%.1f".format(it.camera.zoom), "%.1f".format(zoom))
      } ?: tr(", aucune")) + if (lastError.isNotEmpty()) tr(", erreur : %s", lastError) else ""
  }

  private fun capture(cam: MapCamera) {
    val s = snapshotter ?: return
    busy = true; busySince = System.currentTimeMillis()
    s.setCameraPosition(CameraPosition.Builder()
      .target(LatLng(cam.center.lat, cam.center.lon))
      .zoom(cam.zoom).bearing(cam.bearing.toDouble()).build())
    s.start({ snapshot ->
      val src = snapshot.bitmap // rendu brut du snapshotter
      // The executor is shut down by close(), so a render finishing afterwards must not submit to
      // it; execute() would throw RejectedExecutionException on a shut-down executor.
      if (closed) return@start // close() a arrêté l'exécuteur pendant le rendu
      greyer.execute {
        latest = runCatching {
          // The filter draws into a new bitmap, keeping the source density; if anything throws,
          // the raw render is kept with grey = false.
          val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
          out.density = src.density
          // filtre de carte selon le thème jour/nuit
          Canvas(out).drawBitmap(src, 0f, 0f, DashRenderer.mapPaint(cam.night))
          MapSnapshot(out, cam, ratio, true)
        }.getOrElse { MapSnapshot(src, cam, ratio, false) } // repli sur le rendu brut
        done++
        next()
      }
    }, { error ->
      failed++; lastError = error.take(120); next()
    })
  }

  /**
   * busy and pending are only read and written on the main thread; callbacks from the grey thread
   * go through this post.
   */
  private fun next() {
    main.post {
      busy = false
      pending?.let { pending = null; capture(it) }
    }
  }

  fun close() {
    closed = true
    greyer.shutdown()
    // The snapshotter is created and started on the main thread, so it is cancelled there too.
    main.post { snapshotter?.cancel() }
  }

  companion object {
    const val TAG = "DashMap"
    const val STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

    // routes principales parmi les groupes du style Liberty
    private val MAJOR = Regex("motorway|trunk_primary|secondary_tertiary")
    // villes et villages : taille de texte fixe par couche
    private val PLACES = mapOf(
      "label_city_capital" to 28, "label_city" to 28,
      "label_town" to 26, "label_village" to 22)
    // couches de détail retirées ; le reste passe au gris
    private val DROP = Regex(
      "casing|rail|path_pedestrian|building|road_area_pattern|boundary|park_outline" +
      "|landuse_(pitch|track|cemetery|hospital|school)|aeroway|landcover_(ice|sand|wetland)")

    /**
     * Réécrit le style OpenFreeMap en niveaux de gris :
     * - étiquettes de villes et villages gardées, en gras, à taille fixe,
     *   texte noir sur halo blanc, sans pictogramme ;
     * - autres symboles, rasters et extrusions retirés, ainsi que les
     *   couches correspondant à [DROP] ;
     * - fond, eau, voies d'eau, surfaces et routes recolorés en gris,
     *   routes principales plus foncées et plus larges.
     */
    @Throws(JSONException::class)
    fun simplify(styleJson: String): String {
      val root = JSONObject(styleJson)
      val layers = root.getJSONArray("layers")
      val kept = JSONArray()
      for (i in 0 until layers.length()) {
        val layer = layers.getJSONObject(i)
        val id = layer.optString("id")
        val type = layer.optString("type")
        val size = PLACES[id]
        // Place labels are handled before the symbol filter below; they are symbol layers too and
        // would otherwise be dropped.
        if (size != null) {
          val layout = layer.optJSONObject("layout") ?: JSONObject().also { layer.put("layout", it) }
          layout.put("text-font", JSONArray().put("Noto Sans Bold"))
          layout.put("text-size", size)
          layout.remove("icon-image")
          layout.put("text-max-width", 8)
          layer.put("paint", JSONObject()
            .put("text-color", "#111111").put("text-halo-color", "#FFFFFF")
            .put("text-halo-width", 3))
          kept.put(layer); continue
        }
        if (type == "symbol" || type == "raster" || type == "fill-extrusion") continue
        // Substring match, so any id containing one of the words is dropped, e.g. an id ending in
        // "_casing".
        if (DROP.containsMatchIn(id)) continue
        val paint = layer.optJSONObject("paint") ?: JSONObject().also { layer.put("paint", it) }
        when {
          type == "background" -> paint.put("background-color", "#E4E4E4")
          // Checked before the generic fill branch, so water keeps its own grey.
          id == "water" -> paint.put("fill-color", "#BDBDBD")
          id.startsWith("waterway") -> { paint.put("line-color", "#BDBDBD"); paint.put("line-width", 3) }
          type == "fill" -> {
            paint.put("fill-color", "#D8D8D8"); paint.remove("fill-pattern"); paint.put("fill-opacity", 1)
          }
          type == "line" && (id.startsWith("road_") || id.startsWith("tunnel_") || id.startsWith("bridge_")) -> {
            // Substring match on the id, so road_, tunnel_ and bridge_ variants of a major road
            // all get the darker, wider line.
            val major = MAJOR.containsMatchIn(id)
            paint.put("line-color", if (major) "#6A6A6A" else "#8E8E8E"); paint.put("line-width", if (major) 8 else 6)
            paint.put("line-opacity", 1)
            paint.remove("line-dasharray"); paint.remove("line-gap-width"); paint.remove("line-pattern")
          }
          else -> {} // les autres couches sont gardées telles quelles
        }
        kept.put(layer)
      }
      // Kept layers stay in their original order, so the drawing order is unchanged.
      root.put("layers", kept)
      return root.toString()
    }
  }
}
