// Stand-in for the public web services the app calls by constant https address, on loopback, reached through a JVM URL handler.
package standin

import dev.ellenor.app.GeoPoint as Pt
import standin.PublicPlaces.Spot
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Serveur HTTP local qui répond aux chemins de chaque hôte public (Photon, Nominatim, Overpass, OSRM,
 * BRouter, Open-Meteo, radars, YouTube, OpenFreeMap, Mapterhorn) dans les formats que l'app lit.
 * [start] l'ouvre une fois par JVM et y envoie ces hôtes en https : l'app garde ses adresses.
 */
object PublicWeb {
    val HOSTS = setOf(
        "photon.komoot.io", "nominatim.openstreetmap.org", "overpass-api.de", "router.project-osrm.org",
        "brouter.de", "historical-forecast-api.open-meteo.com", "radars.securite-routiere.gouv.fr",
        "www.youtube.com", "i.ytimg.com", "tiles.openfreemap.org", "tiles.mapterhorn.com",
    )

    // JVM-wide state lives in system properties: each Robolectric sandbox loads its own copy of this
    // class, while the URL handler factory and the server can exist only once per JVM.
    private const val BASE = "standin.publicweb"
    private const val FACTORY = "standin.publicweb.factory"

    /** Démarre le serveur (une fois par JVM) et installe le gestionnaire d'URL ; rend l'adresse du serveur. */
    fun start(): String = synchronized(URL::class.java) {
        System.getProperty(BASE) ?: run {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "public-web").apply { isDaemon = true } }
            server.createContext("/") { ex -> serve(ex) }
            // The dispatcher thread inherits daemon status from the thread that starts it, so the
            // server never keeps the JVM alive.
            thread(isDaemon = true) { server.start() }.join()
            "http://127.0.0.1:${server.address.port}".also { System.setProperty(BASE, it) }
        }.also { if (System.getProperty(FACTORY) == null) install() }
    }

    private fun install() {
        // Made before the factory exists, this URL keeps the JDK's own https handler: other hosts go there.
        val direct = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    (rewrite(u.toExternalForm())?.let(::URL) ?: URL(direct, u.toExternalForm())).openConnection()
                override fun getDefaultPort() = 443
            }
        }
        System.setProperty(FACTORY, "installed")
    }

    /**
     * `https://HÔTE/chemin?requête` d'un hôte servi → `http://127.0.0.1:PORT/HÔTE/chemin?requête`, null
     * sinon ou si le serveur n'est pas démarré.
     */
    private fun rewrite(url: String): String? {
        val base = System.getProperty(BASE) ?: return null
        val m = Regex("""https://([^/:?#]+)(?::443)?([^#]*)""").matchEntire(url) ?: return null
        if (m.groupValues[1] !in HOSTS) return null
        // BRouter's lonlats and nogos carry raw '|', which a request line can't hold.
        val rest = m.groupValues[2].replace(Regex("""[|"<>\\^`{} ]""")) { "%%%02X".format(it.value[0].code) }
        return "$base/${m.groupValues[1]}${if (rest.startsWith("/")) rest else "/$rest"}"
    }

    private fun serve(ex: HttpExchange) {
        try {
            val parts = ex.requestURI.rawPath.trim('/').split('/')
            val host = parts[0]; val path = parts.drop(1)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val q = params(ex.requestURI.rawQuery) + if (ex.requestMethod == "POST" && host != "brouter.de") params(body) else emptyMap()
            fun num(k: String) = q[k]?.toDouble() ?: throw IllegalArgumentException("missing $k")
            val answer: Any? = when ("$host/${path.firstOrNull().orEmpty()}") {
                "photon.komoot.io/api" -> photon(PublicPlaces.search(q["q"].orEmpty(), q["lat"]?.let { Pt(num("lat"), num("lon")) })
                    .filter { s -> q["bbox"]?.split(',')?.map { it.toDouble() }
                        ?.let { b -> s.at.lon in b[0]..b[2] && s.at.lat in b[1]..b[3] } ?: true }
                    .take(q["limit"]?.toInt() ?: 15))
                "photon.komoot.io/reverse" -> photon(listOf(PublicPlaces.nearest(Pt(num("lat"), num("lon")))))
                "nominatim.openstreetmap.org/search" -> nominatimSearch(q)
                "nominatim.openstreetmap.org/reverse" -> PublicPlaces.nearest(Pt(num("lat"), num("lon"))).let { s ->
                    nominatim(s.name, "place", s.kind, s.at, s, s.ele, q, PublicPlaces.spots.indexOf(s) + 1, null, false) }
                "overpass-api.de/api" -> PublicRoutes.overpass(q["data"] ?: throw IllegalArgumentException("missing data"))
                "router.project-osrm.org/route" -> PublicRoutes.osrm(path.last())
                "brouter.de/brouter" -> when (path.getOrNull(1)) {
                    null -> PublicRoutes.brouter(q)
                    "profile" -> mapOf("profileid" to PublicRoutes.upload(body))
                    else -> return segment(ex, path.last())
                }
                "historical-forecast-api.open-meteo.com/v1" -> meteo(q)
                "radars.securite-routiere.gouv.fr/radars" ->
                    PublicPlaces.radars.map { mapOf("id" to it.id, "type" to it.type, "lat" to it.at.lat, "lng" to it.at.lon) }
                "www.youtube.com/oembed" -> oembed(q["url"].orEmpty()) ?: return send(ex, 404, "Not Found")
                "i.ytimg.com/vi" -> return thumbnail(ex, path[1], path[2].removeSuffix(".jpg"))
                "tiles.openfreemap.org/planet" -> if (path.size == 1) PublicTiles.tileJson(version()) else
                    return send(ex, 200, PublicTiles.vector(path[2].toInt(), path[3].toInt(), path[4].removeSuffix(".pbf").toInt()),
                        "application/x-protobuf")
                "tiles.openfreemap.org/styles" -> PublicTiles.style()
                else -> if (host == "tiles.mapterhorn.com" && path.size == 3)
                    return send(ex, 200, PublicTiles.dem(path[0].toInt(), path[1].toInt(), path[2].substringBefore('.').toInt()), "image/png")
                    else return send(ex, 404, "Not Found")
            }
            send(ex, 200, org.json.JSONObject.wrap(answer).toString().toByteArray(), "application/json; charset=utf-8")
        } catch (e: IllegalArgumentException) {
            send(ex, 400, e.message ?: "Bad Request")
        } catch (e: Exception) {
            send(ex, if (e is IllegalStateException || e is NoSuchElementException) 400 else 500, e.toString())
        }
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv -> URLDecoder.decode(kv.substringBefore('='), "UTF-8") to URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, text: String) = send(ex, code, text.toByteArray(), "text/plain; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            // A HEAD answer carries the length of the body a GET would send.
            ex.responseHeaders.set("Content-Length", "${bytes.size}")
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    /** Version hebdomadaire des tuiles : le lundi de la semaine courante. */
    private fun version() = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.FRANCE).apply {
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }.time)

    /**
     * Unlike Photon, every feature is an OSM node whose id is its list position plus one, always
     * in France, and a pass takes the nearest settlement as its city and postcode.
     */
    private fun photon(spots: List<Spot>) = mapOf("type" to "FeatureCollection", "features" to spots.map { s ->
        val props = linkedMapOf<String, Any?>("osm_type" to "N", "osm_id" to PublicPlaces.spots.indexOf(s) + 1,
            "osm_key" to if (s.settlement) "place" else "mountain_pass", "osm_value" to if (s.settlement) s.kind else "yes",
            "type" to if (s.settlement) s.kind else "other", "name" to s.name, "county" to s.county, "state" to s.state,
            "country" to "France", "countrycode" to "FR")
        if (s.settlement) props["postcode"] = s.postcode
        else PublicPlaces.nearest(s.at).let { props["city"] = it.name; props["postcode"] = it.postcode }
        mapOf("type" to "Feature", "properties" to props,
            "geometry" to mapOf("type" to "Point", "coordinates" to listOf(s.at.lon, s.at.lat)))
    })

    /** Nominatim `search` : texte libre (`q`) sur les lieux, ou `amenity` sur les POI de la viewbox. */
    private fun nominatimSearch(q: Map<String, String>): List<Map<String, Any?>> {
        val vb = q["viewbox"]?.split(',')?.map { it.toDouble() }
        val center = vb?.let { Pt((it[1] + it[3]) / 2, (it[0] + it[2]) / 2) }
        fun inBox(p: Pt) = vb == null || (p.lon in minOf(vb[0], vb[2])..maxOf(vb[0], vb[2]) &&
            p.lat in minOf(vb[1], vb[3])..maxOf(vb[1], vb[3]))
        val bounded = q["bounded"] == "1"
        val limit = (q["limit"]?.toInt() ?: 10).coerceIn(1, 40)
        val amenity = q["amenity"]
        if (amenity == null) return PublicPlaces.search(q["q"].orEmpty(), center).filter { !bounded || inBox(it.at) }.take(limit)
            .map { s -> nominatim(s.name, if (s.settlement) "place" else "mountain_pass", if (s.settlement) s.kind else "yes",
                s.at, if (s.settlement) s else PublicPlaces.nearest(s.at), s.ele, q, PublicPlaces.spots.indexOf(s) + 1, null, false) }
        return PublicPlaces.pois.filter { it.key == amenity && (!bounded || inBox(it.at)) }
            .sortedBy { p -> center?.let { meters(it, p.at) } ?: 0.0 }.take(limit)
            .map { p -> nominatim(null, p.category, p.type, p.at, p.town, 0, q, 100_000 + p.id, p.hours, p.automated) }
    }

    /** Un résultat Nominatim jsonv2 ; adresse, extratags et namedetails selon la requête. */
    private fun nominatim(name: String?, category: String, type: String, at: Pt, town: Spot, ele: Int,
                          q: Map<String, String>, id: Int, hours: String?, automated: Boolean): Map<String, Any?> {
        // The bounding box is a fixed ±0.001° square around the point, not the object's real
        // extent as Nominatim gives it.
        val o = linkedMapOf<String, Any?>("place_id" to id, "osm_type" to "node", "osm_id" to id,
            "lat" to "%.7f".format(Locale.ROOT, at.lat), "lon" to "%.7f".format(Locale.ROOT, at.lon),
            "category" to category, "type" to type, "addresstype" to type, "name" to name.orEmpty(),
            "display_name" to PublicPlaces.displayName(name, town),
            "boundingbox" to listOf(at.lat - 0.001, at.lat + 0.001, at.lon - 0.001, at.lon + 0.001).map { "%.7f".format(Locale.ROOT, it) })
        // Reverse always sends the address; search only when asked.
        if (q["addressdetails"] == "1" || q["lat"] != null) o["address"] = PublicPlaces.address(town)
        if (q["namedetails"] == "1") o["namedetails"] = if (name == null) emptyMap() else mapOf("name" to name)
        if (q["extratags"] == "1") o["extratags"] = listOfNotNull(hours?.let { "opening_hours" to it },
            (if (automated) "automated" to "yes" else null), (if (category == "amenity" && type == "fuel") "self_service" to "yes" else null),
            (if (ele > 0) "ele" to "$ele" else null)).toMap()
        return o
    }

    /** Open-Meteo historique : un objet par lieu (un tableau s'il y en a plusieurs), heure par heure en UTC. */
    private fun meteo(q: Map<String, String>): Any {
        val lats = q.getValue("latitude").split(',').map { it.toDouble() }
        val lons = q.getValue("longitude").split(',').map { it.toDouble() }
        require(lats.size == lons.size) { "Parameter 'latitude' and 'longitude' must have the same number of elements" }
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val from = day.parse(q.getValue("start_date")).time / 1000
        val to = day.parse(q.getValue("end_date")).time / 1000 + 86_400
        require(to > from && to - from <= 366 * 86_400L) { "Invalid date range" }
        // Other hourly variables are dropped silently, where Open-Meteo answers an unknown
        // variable with an error.
        val vars = q["hourly"].orEmpty().split(',').filter { it in setOf("temperature_2m", "weather_code") }
        val all = lats.zip(lons) { la, lo ->
            val p = Pt(la, lo)
            val hours = (from until to step 3600L).toList()
            // Times are always Unix seconds, whereas Open-Meteo gives ISO 8601 strings unless
            // timeformat=unixtime is asked; the timezone is likewise fixed to GMT.
            val hourly = linkedMapOf<String, Any?>("time" to hours)
            vars.forEach { v -> hourly[v] = hours.map { t -> weatherAt(p, t).let { if (v == "weather_code") it.second else it.first } } }
            mapOf("latitude" to la, "longitude" to lo, "generationtime_ms" to 0.1, "utc_offset_seconds" to 0,
                "timezone" to "GMT", "timezone_abbreviation" to "GMT", "elevation" to Math.round(elevation(p)).toDouble(),
                "hourly_units" to mapOf("time" to "unixtime", "temperature_2m" to "°C", "weather_code" to "wmo code"),
                "hourly" to hourly)
        }
        return if (all.size == 1) all[0] else all
    }

    private val VIDEO = Regex("""(?:youtu\.be/|youtube\.com/(?:watch\?(?:[^#\s]*&)?v=|shorts/|embed/))([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""")

    /** oEmbed : le titre et la vignette tirés de l'identifiant de la vidéo. */
    private fun oembed(url: String): Map<String, Any?>? {
        val id = VIDEO.find(url)?.groupValues?.get(1) ?: return null
        // The title is built from the id, not the video's real title.
        return mapOf("title" to "Vidéo $id", "type" to "video", "version" to "1.0", "provider_name" to "YouTube",
            "provider_url" to "https://www.youtube.com/", "width" to 200, "height" to 113,
            "thumbnail_url" to "https://i.ytimg.com/vi/$id/hqdefault.jpg", "thumbnail_width" to 480, "thumbnail_height" to 360,
            "html" to "<iframe width=\"200\" height=\"113\" src=\"https://www.youtube.com/embed/$id?feature=oembed\"></iframe>")
    }

    private fun thumbnail(ex: HttpExchange, id: String, quality: String) {
        val size = mapOf("maxresdefault" to (1280 to 720), "hqdefault" to (480 to 360))[quality]
        if (size == null || !Regex("[A-Za-z0-9_-]{11}").matches(id)) return send(ex, 404, "Not Found")
        send(ex, 200, PublicTiles.thumbnail(id, size.first, size.second), "image/jpeg")
    }

    /** Segment BRouter `segments4/E5_N45.rd5` : les tuiles qui portent des lieux, 404 ailleurs. */
    private fun segment(ex: HttpExchange, file: String) {
        val tile = file.removeSuffix(".rd5")
        if (tile !in PublicPlaces.segmentTiles) return send(ex, 404, "Not Found")
        val lines = PublicPlaces.spots.filter { PublicPlaces.tileOf(it.at) == tile }
            .joinToString("\n") { "${it.at.lat}\t${it.at.lon}\t${it.name}" }
        // The body is plain text, one tab-separated line per place, not BRouter's binary rd5
        // segment format.
        send(ex, 200, "rd5 $tile\n$lines\n".toByteArray(), "application/octet-stream")
    }
}
