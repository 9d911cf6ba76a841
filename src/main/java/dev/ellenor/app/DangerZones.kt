package dev.ellenor.app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONArray

/** Radars fixes de la base officielle : téléchargement, cache et zones d'alerte. */
object DangerZones {
    const val SOURCE =
        "https://radars.securite-routiere.gouv.fr/radars/all?_format=json"

    /** Longueur de la zone d'alerte, portée par le type de voie. */
    enum class RoadKind(val lengthM: Double) {
        STREET(URBAN_M), ROAD(ROAD_M), MOTORWAY(MOTORWAY_M),
    }

    /** Contexte de voirie d'un radar : désignation de la route, tunnel, agglomération. */
    data class RadarInfo(
        val road: String,
        val tunnel: Boolean = false,
        val urban: Boolean = false,
    )

    private val FIXED =
        setOf("fixes", "discriminants", "feux", "urbain",
            "niveaux", "troncons")
    private val URBAN = setOf("feux", "urbain")
    private val MOTORWAY = Regex("""\bA\s?\d+""", RegexOption.IGNORE_CASE)
    private val NUMBERED = Regex("""\b(RN|RD|N|D|M)\s?\d+""",
        RegexOption.IGNORE_CASE)
    private val STREET = Regex(
        """\b(rue|avenue|av\.?|boulevard|bd|quai|cours|place|all[ée]e|tunnel|pont|impasse|faubourg|promenade|esplanade|périphérique|rocade|travers[ée]e urbaine|bld|blvd|chauss[ée]e|corniche|voie|chemin|bp|bpnl)\b|^\s*BP-|^\s*face au \d|^\s*\d+ (rue|av|bd|route)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Ne garde que les radars fixes localisés : une ligne par radar,
     * champs séparés par une tabulation, le type en dernier.
     */
    fun fromJson(json: String): List<String> {
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull { i ->
            val radar = array.getJSONObject(i)
            val type = radar.optString("type")
            if (type in FIXED && radar.has("lat") && radar.has("lng"))
                "${radar.getString("id")}\t${radar.getDouble("lat")}\t${radar.getDouble("lng")}\t$type"
            else null
        }
    }

    /** Classe une désignation de route ; null = trop peu d'information. */
    fun classify(road: String): RoadKind? {
        if (road.isBlank()) return null
        if (MOTORWAY.containsMatchIn(road)) return RoadKind.MOTORWAY
        if (NUMBERED.containsMatchIn(road)) return RoadKind.ROAD
        if (STREET.containsMatchIn(road)) return RoadKind.STREET
        return null
    }

    /**
     * Type de voie d'un radar : STREET en tunnel ou pour un type urbain ;
     * sinon d'après la désignation (ROAD à défaut), ramené à STREET en
     * agglomération hors autoroute.
     */
    fun kind(type: String, info: RadarInfo?): RoadKind {
        if (info?.tunnel == true || type in URBAN) return RoadKind.STREET
        val fromRoad = info?.road?.let { classify(it) } ?: RoadKind.ROAD
        return if (info?.urban == true && fromRoad != RoadKind.MOTORWAY) RoadKind.STREET
        else fromRoad
    }

    /** Lignes de la base → zones ; le rayon est la moitié de la longueur du type de voie. */
    fun parse(lines: List<String>, roads: Map<String, RadarInfo> = emptyMap()): List<DangerZone> =
        lines.mapNotNull { line ->
            val parts = line.split('\t')
            if (parts.size < 4) return@mapNotNull null
            val lat = parts[1].toDoubleOrNull() ?: return@mapNotNull null
            val lng = parts[2].toDoubleOrNull() ?: return@mapNotNull null
            val kind = kind(parts[3], roads[parts[0]])
            val center = GeoPoint(lat, lng)
            val radius = kind.lengthM / 2
            DangerZone(parts[0], center, shifted(center, parts[0], radius), radius)
        }

    /**
     * Contexte de voirie par radar : identifiant, route, puis un champ
     * facultatif où `T` marque un tunnel et `U` une agglomération.
     */
    fun roads(lines: Sequence<String>): Map<String, RadarInfo> =
        lines.mapNotNull { line ->
            val parts = line.split('\t')
            if (parts.size < 2) return@mapNotNull null
            val road = parts.getOrNull(2) ?: ""
            parts[0] to RadarInfo(parts[1], 'T' in road, 'U' in road)
        }.toMap()

    /**
     * Point d'alerte décalé de [p] de [OFFSET_SHARE] × 2 × [radiusMeters],
     * dans une direction tirée d'un hachage de [id] : stable d'un
     * lancement à l'autre.
     */
    fun shifted(p: GeoPoint, id: String, radiusMeters: Double): GeoPoint {
        // Hachage polynomial de l'identifiant, puis mélange des bits.
        var h = 1125899906842597L
        id.forEach { h = it.code + 31L * h }
        val mixed = h xor (h ushr 29) * -7046029254386353131L
        val angleRad = (mixed and 0xffffL) / 65536.0 * 2 * Math.PI
        val maxShiftM = radiusMeters * 2 * OFFSET_SHARE
        val offsetLatM = maxShiftM * cos(angleRad)
        val offsetLngM = maxShiftM * sin(angleRad)
        val dLat = offsetLatM / 111_320.0
        val dLng = offsetLngM / (111_320.0 * cos(p.lat * Math.PI / 180))
        return GeoPoint(p.lat + dLat, p.lon + dLng)
    }

    /** Écart max entre le radar et un segment du tracé (mètres). */
    const val ON_ROUTE_M = 25.0

    /**
     * Le radar est-il sur la route calculée, à l'avant de la position ?
     * On parcourt le tracé depuis le segment [from] ; le premier segment
     * proche du radar décide. Sur le segment de départ, le radar doit être
     * plus loin que la position depuis le début du segment.
     * Par défaut, [from] est le segment le plus proche de la position.
     */
    fun onRouteAhead(me: GeoPoint, radar: GeoPoint, route: List<GeoPoint>,
                     from: Int = nearestSegment(me, route)): Boolean {
        if (route.size < 2 || from < 0) return false
        for (i in from until route.size - 1) {
            if (Geo.distanceToSegment(radar, route[i], route[i + 1]) > ON_ROUTE_M) continue
            // Plus loin sur le tracé que la position : oui.
            if (i > from) return true
            // Même segment : comparer les distances depuis son début.
            return Geo.distance(route[i], radar) >= Geo.distance(route[i], me)
        }
        return false
    }

    /** Index du segment le plus proche de [p], -1 si le tracé en est dépourvu. */
    fun nearestSegment(p: GeoPoint, route: List<GeoPoint>): Int =
        (0 until route.size - 1).minByOrNull {
            Geo.distanceToSegment(p, route[it], route[it + 1])
        } ?: -1

    /**
     * Le fix se dirige-t-il vers ce radar : assez proche, assez rapide,
     * cap à moins de 60° et écart latéral toléré croissant avec la distance.
     */
    fun onHeadingAhead(fix: Fix, radar: GeoPoint): Boolean {
        val distance = Geo.distance(fix.point, radar)
        if (distance > HEADING_RANGE_M || fix.speed < 3f) return false
        val offAxis = abs(Geo.relative(Geo.bearing(fix.point, radar), fix.bearing))
        if (offAxis > 60f) return false
        val lateral = distance * sin(offAxis * Math.PI / 180)
        return lateral <= 20.0 + distance * 0.03
    }

    /** Part du diamètre de la zone servant au décalage du point d'alerte. */
    const val OFFSET_SHARE = 0.1

    const val URBAN_M = 300.0
    const val ROAD_M = 2_000.0
    const val MOTORWAY_M = 4_000.0
    /** Distance max d'un radar pour [onHeadingAhead] (mètres). */
    const val HEADING_RANGE_M = 600.0

    fun file(dir: File) = File(dir, "danger_zones.tsv")

    /** Base officielle mise en cache, sans réseau. */
    fun load(dir: File, roads: Map<String, RadarInfo>) =
        file(dir).takeIf { it.exists() }?.let { parse(it.readLines(), roads) } ?: emptyList()

    /** Cache absent ou vieux de plus de sept jours. */
    fun stale(dir: File, now: Long = System.currentTimeMillis()): Boolean =
        !file(dir).exists() || now - file(dir).lastModified() > 7 * 24 * 3600 * 1000L

    /** Télécharge les fixes officiels, les met en cache et les convertit
     * en zones ; [roads] apporte le contexte de voirie. Échoue si la
     * liste reçue est incomplète. */
    fun download(dir: File, roads: Map<String, RadarInfo>): List<DangerZone> {
        val connection = URL(SOURCE).openConnection() as HttpURLConnection
        connection.setRequestProperty("User-Agent", "")
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        val json = try {
            connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
        val fixes = fromJson(json)
        // Trop peu de radars : réponse jugée incomplète.
        check(fixes.size >= 500) { tr("liste des radars incomplète (%s)", fixes.size) }
        val tmp = File(dir, "danger_zones.tmp")
        tmp.writeText(fixes.joinToString("\n"))
        tmp.renameTo(file(dir))
        return parse(fixes, roads)
    }
}
