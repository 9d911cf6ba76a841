// Stand-in data of the public web services (PublicWeb): real French places, and what is computed from them.
package standin

import dev.ellenor.app.GeoPoint as Pt
import java.text.Normalizer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object PublicPlaces {
    /** Lieu réel : ville, bourg, village ou col ([ele] pour un col). */
    class Spot(val name: String, val at: Pt, val kind: String, val postcode: String,
               val county: String, val state: String, val ele: Int) {
        val settlement get() = kind != "pass"
    }

    /** Point d'intérêt calculé autour d'un lieu : [key] est la valeur OSM demandée (fuel, hotel…). */
    class Poi(val id: Int, val key: String, val category: String, val type: String, val at: Pt,
              val town: Spot, val hours: String?, val automated: Boolean)

    /** Radar fixe calculé le long des liaisons entre lieux voisins. */
    class Radar(val id: String, val type: String, val at: Pt)

    private val STATES = mapOf(
        "ARA" to "Auvergne-Rhône-Alpes", "PACA" to "Provence-Alpes-Côte d'Azur", "OCC" to "Occitanie",
        "NA" to "Nouvelle-Aquitaine", "PDL" to "Pays de la Loire", "BRE" to "Bretagne",
        "CVL" to "Centre-Val de Loire", "BFC" to "Bourgogne-Franche-Comté", "GE" to "Grand Est",
        "HDF" to "Hauts-de-France", "NOR" to "Normandie", "IDF" to "Île-de-France",
    )

    val spots: List<Spot> = """
        Paris|48.8566|2.3522|city|75001|Paris|IDF
        Lyon|45.7640|4.8357|city|69001|Rhône|ARA
        Marseille|43.2965|5.3698|city|13001|Bouches-du-Rhône|PACA
        Nice|43.7102|7.2620|city|06000|Alpes-Maritimes|PACA
        Toulouse|43.6047|1.4442|city|31000|Haute-Garonne|OCC
        Bordeaux|44.8378|-0.5792|city|33000|Gironde|NA
        Nantes|47.2184|-1.5536|city|44000|Loire-Atlantique|PDL
        Rennes|48.1173|-1.6778|city|35000|Ille-et-Vilaine|BRE
        Brest|48.3904|-4.4861|city|29200|Finistère|BRE
        Lille|50.6292|3.0573|city|59000|Nord|HDF
        Strasbourg|48.5734|7.7521|city|67000|Bas-Rhin|GE
        Reims|49.2583|4.0317|city|51100|Marne|GE
        Rouen|49.4432|1.0999|city|76000|Seine-Maritime|NOR
        Caen|49.1829|-0.3707|city|14000|Calvados|NOR
        Tours|47.3941|0.6848|city|37000|Indre-et-Loire|CVL
        Orléans|47.9030|1.9093|city|45000|Loiret|CVL
        Dijon|47.3220|5.0415|city|21000|Côte-d'Or|BFC
        Besançon|47.2378|6.0241|city|25000|Doubs|BFC
        Limoges|45.8336|1.2611|city|87000|Haute-Vienne|NA
        Poitiers|46.5802|0.3404|city|86000|Vienne|NA
        Clermont-Ferrand|45.7772|3.0870|city|63000|Puy-de-Dôme|ARA
        Saint-Étienne|45.4397|4.3872|city|42000|Loire|ARA
        Grenoble|45.1885|5.7245|city|38000|Isère|ARA
        Annecy|45.8992|6.1294|city|74000|Haute-Savoie|ARA
        Montpellier|43.6108|3.8767|city|34000|Hérault|OCC
        Nîmes|43.8367|4.3601|city|30000|Gard|OCC
        Avignon|43.9493|4.8055|city|84000|Vaucluse|PACA
        Perpignan|42.6887|2.8948|city|66000|Pyrénées-Orientales|OCC
        Pau|43.2951|-0.3708|city|64000|Pyrénées-Atlantiques|NA
        Chambéry|45.5646|5.9178|town|73000|Savoie|ARA
        Valence|44.9334|4.8924|town|26000|Drôme|ARA
        Albertville|45.6755|6.3925|town|73200|Savoie|ARA
        Saint-Jean-de-Maurienne|45.2769|6.3458|town|73300|Savoie|ARA
        Moûtiers|45.4850|6.5319|town|73600|Savoie|ARA
        Bourg-Saint-Maurice|45.6186|6.7692|town|73700|Savoie|ARA
        Briançon|44.8986|6.6435|town|05100|Hautes-Alpes|PACA
        Gap|44.5594|6.0786|town|05000|Hautes-Alpes|PACA
        Sisteron|44.1950|5.9436|town|04200|Alpes-de-Haute-Provence|PACA
        Digne-les-Bains|44.0925|6.2356|town|04000|Alpes-de-Haute-Provence|PACA
        Barcelonnette|44.3870|6.6520|town|04400|Alpes-de-Haute-Provence|PACA
        Die|44.7536|5.3703|town|26150|Drôme|ARA
        Le Puy-en-Velay|45.0434|3.8858|town|43000|Haute-Loire|ARA
        Aurillac|44.9264|2.4397|town|15000|Cantal|ARA
        Rodez|44.3506|2.5750|town|12000|Aveyron|OCC
        Millau|44.0986|3.0783|town|12100|Aveyron|OCC
        Tarbes|43.2328|0.0781|town|65000|Hautes-Pyrénées|OCC
        Lourdes|43.0947|-0.0458|town|65100|Hautes-Pyrénées|OCC
        Valloire|45.1650|6.4290|village|73450|Savoie|ARA
        Le Bourg-d'Oisans|45.0556|6.0306|village|38520|Isère|ARA
        Val-d'Isère|45.4481|6.9800|village|73150|Savoie|ARA
        Bonneval-sur-Arc|45.3717|7.0467|village|73480|Savoie|ARA
        Guillestre|44.6600|6.6486|village|05600|Hautes-Alpes|PACA
        Jausiers|44.4156|6.7319|village|04850|Alpes-de-Haute-Provence|PACA
        Saint-Étienne-de-Tinée|44.2567|6.9244|village|06660|Alpes-Maritimes|PACA
        Luz-Saint-Sauveur|42.8725|-0.0031|village|65120|Hautes-Pyrénées|OCC
        Laruns|42.9883|-0.4261|village|64440|Pyrénées-Atlantiques|NA
        Arreau|42.9053|0.3572|village|65240|Hautes-Pyrénées|OCC
        Col du Galibier|45.0642|6.4078|pass||Savoie|ARA|2642
        Col du Lautaret|45.0353|6.4047|pass||Hautes-Alpes|PACA|2058
        Col du Télégraphe|45.2025|6.4447|pass||Savoie|ARA|1566
        Col de l'Iseran|45.4167|7.0308|pass||Savoie|ARA|2764
        Col de la Croix de Fer|45.2267|6.2036|pass||Savoie|ARA|2067
        Col de la Madeleine|45.4350|6.3740|pass||Savoie|ARA|1993
        Col d'Izoard|44.8203|6.7350|pass||Hautes-Alpes|PACA|2360
        Col de Vars|44.5386|6.7031|pass||Hautes-Alpes|PACA|2109
        Col de la Bonette|44.3269|6.8075|pass||Alpes-de-Haute-Provence|PACA|2715
        Col de la Cayolle|44.2592|6.7442|pass||Alpes-de-Haute-Provence|PACA|2326
        Col d'Allos|44.2978|6.5947|pass||Alpes-de-Haute-Provence|PACA|2250
        Col du Tourmalet|42.9086|0.1453|pass||Hautes-Pyrénées|OCC|2115
        Col d'Aspin|42.9400|0.3275|pass||Hautes-Pyrénées|OCC|1490
        Col d'Aubisque|42.9767|-0.3394|pass||Pyrénées-Atlantiques|NA|1709
    """.trimIndent().lines().map { l ->
        val c = l.split('|')
        Spot(c[0], Pt(c[1].toDouble(), c[2].toDouble()), c[3], c[4], c[5], STATES.getValue(c[6]),
            c.getOrNull(7)?.toInt() ?: 0)
    }

    val settlements = spots.filter { it.settlement }

    /** (clé OSM, catégorie, type, horaires) ; les villages n'ont que les 5 premiers, les bourgs les 7 premiers. */
    private val KINDS = listOf(
        listOf("fuel", "amenity", "fuel", ""),
        listOf("restaurant", "amenity", "restaurant", "Tu-Sa 12:00-14:00,19:00-22:00; Su 12:00-14:00"),
        listOf("cafe", "amenity", "cafe", "Mo-Sa 07:00-19:00; PH off"),
        listOf("toilets", "amenity", "toilets", "24/7"),
        listOf("camp_site", "tourism", "camp_site", ""),
        listOf("fast_food", "amenity", "fast_food", "Mo-Su 11:00-23:00"),
        listOf("hotel", "tourism", "hotel", ""),
        listOf("motorcycle shop", "shop", "motorcycle", "Tu-Fr 09:00-12:00,14:00-19:00; Sa 09:00-17:00"),
    )

    /** Les POI de chaque lieu habité, à 250 à 750 m du centre, chacun dans sa direction. */
    val pois: List<Poi> = settlements.flatMap { s ->
        val n = when (s.kind) { "city" -> 8; "town" -> 7; else -> 5 }
        KINDS.take(n).mapIndexed { i, (key, cat, type, h) ->
            // Fuel: staffed hours in towns, automated pumps in villages, self-service 24/7 in cities.
            val hours = if (key == "fuel") (if (s.kind == "town") "Mo-Sa 07:00-20:00; Su 08:00-12:00" else "24/7")
                else h.ifEmpty { null }
            Poi(0, key, cat, type, offset(s.at, 250.0 * (1 + i % 3), i * 45.0), s, hours,
                key == "fuel" && s.kind != "town")
        }
    }.mapIndexed { i, p -> Poi(i + 1, p.key, p.category, p.type, p.at, p.town, p.hours, p.automated) }

    /**
     * Radars tous les 6 km le long de chaque liaison entre un lieu habité et ses trois plus proches
     * voisins : un trajet d'un lieu à l'autre les croise. « urbain » à moins de 3 km d'une ville.
     */
    val radars: List<Radar> = run {
        val edges = settlements.flatMap { a ->
            settlements.filter { it !== a }.sortedBy { meters(a.at, it.at) }.take(3)
                .map { b -> if (a.name < b.name) a to b else b to a }
        }.distinct()
        val types = listOf("fixes", "discriminants", "niveaux", "troncons")
        var n = 0
        edges.flatMap { (a, b) ->
            val d = meters(a.at, b.at)
            (1 until (d / 6000).toInt().coerceAtLeast(2)).map { k ->
                val f = k * 6000 / d
                val p = Pt(a.at.lat + (b.at.lat - a.at.lat) * f, a.at.lon + (b.at.lon - a.at.lon) * f)
                val urban = listOf(a, b).any { it.kind != "village" && meters(it.at, p) < 3000 }
                n++
                Radar("$n", if (urban) "urbain" else types[n % types.size], p)
            }
        }
    }

    fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    private fun words(s: String) = norm(s).split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    /** Lieux dont chaque mot de [q] commence un mot du nom, du code postal, du département, de la région
     *  ou du pays ; le nom exact d'abord, puis les plus proches de [near], ou les plus importants. */
    fun search(q: String, near: Pt?): List<Spot> {
        val tokens = words(q)
        if (tokens.isEmpty()) return emptyList()
        val rank = listOf("city", "town", "pass", "village")
        return spots.filter { s ->
            val w = words("${s.name} ${s.postcode} ${s.county} ${s.state} France")
            tokens.all { t -> w.any { it.startsWith(t) } }
        }.sortedWith(compareBy<Spot> { norm(it.name) != norm(q).trim() }
            .thenBy { if (near != null) meters(near, it.at) else rank.indexOf(it.kind).toDouble() })
    }

    /** Le lieu habité le plus proche. */
    fun nearest(p: Pt): Spot = settlements.minBy { meters(p, it.at) }

    /** Le lieu habité le plus proche et les champs d'adresse OSM qui le décrivent. */
    fun address(s: Spot): Map<String, String> = linkedMapOf(
        s.kind to s.name, "county" to s.county, "state" to s.state,
        "postcode" to s.postcode, "country" to "France", "country_code" to "fr",
    )

    fun displayName(name: String?, town: Spot) =
        listOfNotNull(name?.takeIf { it != town.name }, town.name, town.county, town.state, town.postcode, "France")
            .joinToString(", ")

    /** Les tuiles BRouter de 5° qui portent au moins un lieu : ailleurs, pas de données. */
    val segmentTiles: Set<String> = spots.map { tileOf(it.at) }.toSet()

    fun tileOf(p: Pt): String {
        val lo = (Math.floorDiv(Math.floor(p.lon).toInt(), 5) * 5).let { if (it < 0) "W${-it}" else "E$it" }
        val la = (Math.floorDiv(Math.floor(p.lat).toInt(), 5) * 5).let { if (it < 0) "S${-it}" else "N$it" }
        return "${lo}_$la"
    }
}

fun meters(a: Pt, b: Pt): Double = dev.ellenor.app.Geo.distance(a, b)
fun bearing(a: Pt, b: Pt): Double = dev.ellenor.app.Geo.bearing(a, b).toDouble()
fun offset(p: Pt, m: Double, deg: Double) = dev.ellenor.app.Loop.offset(p, m, deg)

/** Relief : un plan qui monte de 100 m par degré vers l'est et vers le sud, 400 m à 46° N 2° E, jamais sous 0. */
fun elevation(p: Pt) = max(0.0, 400 + 100 * (p.lon - 2) + 100 * (46 - p.lat))

/**
 * Météo d'un point à un instant (s depuis 1970) : température (saison, latitude, altitude, heure)
 * et code WMO tiré d'un champ d'humidité qui se déplace avec le temps.
 */
fun weatherAt(p: Pt, t: Long): Pair<Double, Int> {
    val days = t / 86_400.0
    val season = cos(2 * PI * (days % 365.25 - 200) / 365.25)
    val hourUtc = (t % 86_400) / 3600.0
    val temp = 12 + 9 * season - 0.6 * (p.lat - 46) - 0.0065 * elevation(p) + 5 * cos(2 * PI * (hourUtc - 14) / 24)
    val wet = sin(2 * PI * days / 4.3 + p.lon * 0.9) * cos(2 * PI * days / 9.7 + p.lat * 0.6)
    val code = when {
        wet > 0.75 -> if (temp <= 0.5) 73 else 63
        wet > 0.55 -> if (temp <= 0.5) 71 else 61
        wet > 0.2 -> 3
        wet > -0.2 -> 2
        wet > -0.6 -> 1
        else -> 0
    }
    return Math.round(temp * 10) / 10.0 to code
}
