package dev.ellenor.app

import java.io.File
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Le carnet de bord : une trace GPS par jour, dans un fichier CSV alimenté ligne à ligne à chaque
 * fix, pause, note, plein ou renommage. Si l'app s'arrête net, on perd au plus la dernière ligne.
 *
 * "En cours d'arrêt" (état, pas log) : l'utilisateur est considéré à l'arrêt si sa vitesse est
 * restée sous [STILL_MS] pendant [PAUSE_MS]. La pause démarre de là et finit au premier fix
 * au-dessus de [MOVING_MS]. Tout en millis.
 */
class Carnet(private val dir: File) {

    class Day(val file: File, val start: Long) {
        val points = mutableListOf<Point>()
        val pauses = mutableListOf<Pause>()
        var title: String? = null
        /** Faits marquants (!). */
        val notes = mutableListOf<Pair<Long, String>>()
        /** Pleins. */
        val fuels = mutableListOf<Fuel>()
        /** Cache des stats de la journée entière. Clé = nb de points vus. */
        internal var statsCache: Pair<Int, Stats>? = null
        /** Fichiers additionnels fusionnés dans cette journée, après [file]. */
        val more = mutableListOf<File>()
        /** Le fichier où écrire ce qui arrive maintenant (le dernier fusionné). */
        val writeFile: File get() = more.lastOrNull() ?: file
    }

    data class Point(val t: Long, val lat: Double, val lon: Double, val ele: Double?, val speed: Float) {
        val geo get() = GeoPoint(lat, lon)
    }

    data class Pause(val start: Long, var end: Long?, val point: GeoPoint, var note: String? = null)

    /** Un plein. [liters] null = quantité inconnue. */
    data class Fuel(val t: Long, val point: GeoPoint, val liters: Double?)

    val days = mutableListOf<Day>()

    /** Déclenché à chaque pause détectée pendant l'enregistrement. */
    var onPause: (Pause) -> Unit = {}

    /** Instant où la vitesse est passée sous le seuil, en cours — null sinon. */
    private var stillSince: Long? = null

    init {
        dir.mkdirs()
        dir.listFiles { f -> f.name.startsWith("jour-") && f.name.endsWith(".csv") }
            ?.sortedBy { it.name }?.forEach { f -> runCatching { load(f) }.getOrNull()?.let { days.add(it) } }
        // Un fichier qui prolonge la journée précédente (même date, ou reprise peu après son
        // dernier point) est fusionné dans celle-ci.
        val merged = mutableListOf<Day>()
        for (d in days) {
            val prev = merged.lastOrNull()
            val bridged = prev != null && prev.points.lastOrNull() != null && d.points.isNotEmpty()
                && sameDay(prev.start, prev.points.last().t, d.points.first().t)
            if (bridged) {
                prev!!.more.add(d.file); prev.more.addAll(d.more)
                prev.points.addAll(d.points); prev.pauses.addAll(d.pauses); prev.fuels.addAll(d.fuels)
                prev.notes.addAll(d.notes)
                d.title?.let { prev.title = it }  // le cartouche écrit vit dans le dernier fichier
            } else merged.add(d)
        }
        days.clear(); days.addAll(merged)
    }

    private fun load(f: File): Day? {
        var day: Day? = null
        // A line that can't be read (the last one, cut short by a stop while writing) is skipped alone.
        f.forEachLine { line -> runCatching {
            val c = line.split(';')
            when (c[0]) {
                "point" -> {
                    val p = Point(c[1].toLong(), c[2].toDouble(), c[3].toDouble(), c[4].toDoubleOrNull(), c[5].toFloat())
                    if (day == null) day = Day(f, p.t)
                    day!!.points.add(p)
                }
                "pause" -> day?.pauses?.add(Pause(c[1].toLong(), c[2].toLongOrNull(), GeoPoint(c[3].toDouble(), c[4].toDouble())))
                "reprise" -> day?.pauses?.lastOrNull()?.let { it.end = c[1].toLong() }
                "note" -> day?.let {
                    val t = c[1].toLong(); val txt = c.drop(2).joinToString(";")
                    it.notes.add(t to txt)
                    it.pauses.lastOrNull { p -> p.start <= t }?.let { p -> p.note = txt }
                }
                "plein" -> day?.fuels?.add(Fuel(c[1].toLong(), GeoPoint(c[2].toDouble(), c[3].toDouble()), c.getOrNull(4)?.toDoubleOrNull()))
                "titre" -> day?.let { it.title = c.drop(1).joinToString(";") }  // cartouche
            }
        } }
        return day
    }

    val current: Day? get() = currentAt(System.currentTimeMillis())

    /** La journée qu'on enregistre à l'instant [now] : la dernière, si elle n'a pas encore de point
     *  ou si [now] lui appartient encore (voir [sameDay]). null sinon. */
    fun currentAt(now: Long): Day? {
        val day = days.lastOrNull() ?: return null
        val last = day.points.lastOrNull() ?: return day
        return if (sameDay(day.start, last.t, now)) day else null
    }

    /** Ajoute un fix à la trace ou à la pause en cours. Ignore les doublons et les courtes hésitations. */
    fun add(fix: Fix) {
        var day = days.lastOrNull()
        val last = day?.points?.lastOrNull()
        if (day == null || last == null || !sameDay(day.start, last.t, fix.timeMillis)) {
            val name = "jour-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(fix.timeMillis)) + ".csv"
            day = Day(File(dir, name), fix.timeMillis)
            days.add(day)
            stillSince = null
        } else if (fix.timeMillis - last.t < MIN_STEP_MS || Geo.distance(last.geo, fix.point) < MIN_STEP_M && fix.speed > STILL_MS) {
            detectPause(day, fix)
            return
        }
        val p = Point(fix.timeMillis, fix.point.lat, fix.point.lon, fix.altitude, fix.speed)
        day.points.add(p)
        append(day, "point;${p.t};${p.lat};${p.lon};${p.ele ?: ""};${p.speed}")
        detectPause(day, fix)
    }

    private fun detectPause(day: Day, fix: Fix) {
        val open = day.pauses.lastOrNull()?.takeIf { it.end == null }
        if (fix.speed < STILL_MS) {
            val since = stillSince ?: fix.timeMillis.also { stillSince = it }
            if (open == null && fix.timeMillis - since >= PAUSE_MS) {
                val pause = Pause(since, null, fix.point)
                day.pauses.add(pause)
                append(day, "pause;${pause.start};;${pause.point.lat};${pause.point.lon}")
                onPause(pause)
            }
        } else if (fix.speed > MOVING_MS) {
            stillSince = null
            open?.let { it.end = fix.timeMillis; append(day, "reprise;${fix.timeMillis}") }
        }
    }

    /** Ajoute un fait marquant à la journée qu'on enregistre (et au texte de la dernière pause si
     *  on en a une). */
    fun addNote(text: String, now: Long = System.currentTimeMillis()) {
        val day = current ?: return  // rien en cours : pas de journée à orner
        val t = text.replace('\n', ' ')
        day.notes.add(now to t)
        day.pauses.lastOrNull()?.let { it.note = t }
        append(day, "note;$now;$t")
    }

    /** Ajoute un plein à la journée en cours à [now], au lieu [point].
     *  [liters] <= 0 = quantité inconnue. */
    fun addFuel(point: GeoPoint, liters: Double, now: Long = System.currentTimeMillis()) {
        val day = currentAt(now) ?: return
        val l = liters.takeIf { it > 0 }
        day.fuels.add(Fuel(now, point, l))
        append(day, "plein;$now;${point.lat};${point.lon};${l ?: ""}")
    }

    fun rename(day: Day, title: String) {
        day.title = title
        append(day, "titre;${title.replace('\n', ' ')}")
    }

    private fun append(day: Day, line: String) = runCatching { day.writeFile.appendText(line + "\n") }

    data class Stats(val meters: Double, val movingMs: Long, val climb: Double, val altMax: Double?) {
        val avgKmh get() = if (movingMs > 0) meters / (movingMs / 1000.0) * 3.6 else 0.0
    }

    /** Stats de la journée entière ou d'une tranche horaire [from]..[to] (millis). */
    fun stats(day: Day, from: Long = Long.MIN_VALUE, to: Long = Long.MAX_VALUE): Stats {
        val whole = from == Long.MIN_VALUE && to == Long.MAX_VALUE
        if (whole) day.statsCache?.let { (n, s) -> if (n == day.points.size) return s }
        val s = computeStats(day, from, to)
        if (whole) day.statsCache = day.points.size to s
        return s
    }

    private fun computeStats(day: Day, from: Long, to: Long): Stats {
        val pts = day.points.filter { it.t in from..to }
        var meters = 0.0; var moving = 0L
        for ((a, b) in pts.zipWithNext()) {
            val dt = b.t - a.t
            if (dt > MAX_GAP_MS) continue  // trou d'enregistrement : ni km ni vitesse bidon
            meters += Geo.distance(a.geo, b.geo)
            if (b.speed > MOVING_MS) moving += dt
        }
        // Dénivelé positif avec hystérésis : on ne compte une montée que si l'altitude remonte d'au
        // moins [CLIMB_HYSTERESIS_M] après un creux.
        var climb = 0.0; var altMax: Double? = null; var ref: Double? = null
        for (p in pts) {
            val e = p.ele ?: continue
            altMax = altMax?.coerceAtLeast(e) ?: e
            when (val r = ref) {
                null -> ref = e
                else -> when {
                    e - r >= CLIMB_HYSTERESIS_M -> { climb += e - r; ref = e }
                    r - e >= CLIMB_HYSTERESIS_M -> ref = e
                }
            }
        }
        return Stats(meters, moving, climb, altMax)
    }

    /** Supprime de la période [from]..[to] (millis) les points, pauses, notes et pleins. Réécrit
     *  les fichiers du carnet ; les journées vidées sont supprimées avec leurs fichiers. */
    fun deleteRange(from: Long, to: Long) {
        fun inRange(t: Long?) = t != null && t in from..to
        for (d in days.toList()) {
            if (d.points.none { inRange(it.t) }) continue
            d.points.removeAll { inRange(it.t) }
            d.pauses.removeAll { inRange(it.start) }
            d.notes.removeAll { inRange(it.first) }
            d.fuels.removeAll { inRange(it.t) }
            d.statsCache = null
            for (f in listOf(d.file) + d.more) runCatching {
                if (d.points.isNotEmpty()) {
                    val kept = f.readLines().filterNot { line ->
                        val c = line.split(';')
                        when (c[0]) {
                            "point" -> inRange(c.getOrNull(1)?.toLongOrNull())
                            "pause" -> inRange(c.getOrNull(1)?.toLongOrNull())
                            "reprise" -> inRange(c.getOrNull(1)?.toLongOrNull())
                            "note" -> inRange(c.getOrNull(1)?.toLongOrNull())
                            "plein" -> inRange(c.getOrNull(1)?.toLongOrNull())
                            else -> false  // autres lignes : conservées
                        }
                    }
                    f.writeText(kept.joinToString("") { "$it\n" })
                } else f.delete()
            }
            if (d.points.isEmpty()) days.remove(d)
        }
    }

    /** Une étape de la journée : un tronçon entre deux arrêts (pauses, ou trous de GPS au-delà de
     *  [PAUSE_MS]), avec ses km. */
    data class Stage(val start: Long, val end: Long, val meters: Double)

    fun stages(day: Day): List<Stage> {
        if (day.points.isEmpty()) return emptyList()
        val breaks = (day.pauses.map { it.start to (it.end ?: day.points.last().t) } +
            day.points.zipWithNext().filter { it.second.t - it.first.t > PAUSE_MS }.map { it.first.t to it.second.t })
            .sortedBy { it.first }
        // Fusionner les arrêts qui se chevauchent.
        val merged = mutableListOf<Pair<Long, Long>>()
        for (b in breaks) {
            val prev = merged.lastOrNull()
            if (prev != null && b.first <= prev.second) merged[merged.lastIndex] = prev.first to maxOf(prev.second, b.second)
            else merged.add(b)
        }
        val cuts = buildList {
            add(day.points.first().t)
            for ((s, e) in merged) { add(s); add(e) }
            add(day.points.last().t)
        }
        return cuts.chunked(2).filter { it.size == 2 && it[1] > it[0] }.map { (s, e) -> Stage(s, e, stats(day, s, e).meters) }
    }

    /** Km parcourus dans la journée du carnet ouverte à [now]. */
    fun todayMeters(now: Long = System.currentTimeMillis()): Double = currentAt(now)?.let { stats(it).meters } ?: 0.0

    /** Exporte une journée en GPX (points, arrêts et signalements en waypoints) dans [out]. */
    fun exportGpx(day: Day, out: Writer, hazards: List<Hazard> = emptyList()) {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val name = esc(day.title ?: day.file.nameWithoutExtension)
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"ElleNor\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        out.write("<metadata><name>$name</name><time>${iso.format(Date(day.start))}</time></metadata>\n")
        for (p in day.pauses) out.write("""<wpt lat="${p.point.lat}" lon="${p.point.lon}"><time>${iso.format(Date(p.start))}</time><name>Pause</name>${p.note?.let { "<desc>${esc(it)}</desc>" } ?: ""}<type>pause</type></wpt>""" + "\n")
        // Signalements survenus depuis le début de la journée.
        for (h in hazards.filter { it.timeMillis >= day.start })
            out.write("""<wpt lat="${h.point.lat}" lon="${h.point.lon}"><time>${iso.format(Date(h.timeMillis))}</time><name>${h.type.label}</name><type>signalement</type></wpt>""" + "\n")
        out.write("<trk><name>$name</name><trkseg>\n")
        for (p in day.points) {
            out.write("""<trkpt lat="${p.lat}" lon="${p.lon}">""")
            p.ele?.let { out.write("<ele>" + String.format(Locale.ROOT, "%.1f", it) + "</ele>") }
            out.write("<time>" + iso.format(Date(p.t)) + "</time></trkpt>\n")
        }
        out.write("</trkseg></trk>\n</gpx>\n")
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        const val STILL_MS = 1.0              // m/s : sous ça, on compte en statique.
        const val MOVING_MS = 2.0             // m/s : au-dessus, c'est qu'on roule vraiment.
        const val PAUSE_MS = 5 * 60_000L      // 5 min d'arrêt = une vraie pause.
        const val MIN_STEP_MS = 1_000L        // un fix par seconde au maximum dans la trace.
        const val MAX_GAP_MS = 60_000L        // plus d'une minute entre deux points : trou d'enregistrement.
        const val MIN_STEP_M = 5.0            // sinon on ne bouge pas : on ne répète pas.
        const val CLIMB_HYSTERESIS_M = 5.0
        const val PAST_MIDNIGHT_STOP_MS = 60 * 60_000L  // grâce après minuit : un trou plus court prolonge la journée en cours.

        /** Date civile de [t] dans [tz], sous la forme aaaammjj. */
        fun dateOf(t: Long, tz: TimeZone = TimeZone.getDefault()) = Calendar.getInstance(tz).run {
            timeInMillis = t; get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)
        }
        /** [t] appartient à la journée commencée à [dayStart] : même date civile, ou au plus
         *  [PAST_MIDNIGHT_STOP_MS] après son dernier point [lastT]. */
        fun sameDay(dayStart: Long, lastT: Long, t: Long, tz: TimeZone = TimeZone.getDefault()): Boolean =
            dateOf(t, tz) == dateOf(dayStart, tz) || t - lastT <= PAST_MIDNIGHT_STOP_MS

        /** Vitesse moyenne en km/h sur les fixes de la fenêtre [windowMs] avant [now], ancrée sur
         *  l'âge réel du plus vieux fix en fenêtre. null s'il couvre moins de 2 min. */
        fun recentAvgKmh(points: List<Point>, now: Long, windowMs: Long = 30 * 60_000L): Double? {
            val start = points.indexOfLast { it.t < now - windowMs } + 1
            if (start >= points.size) return null
            val span = now - points[start].t
            if (span < 120_000L) return null
            var meters = 0.0
            for (i in start + 1 until points.size) meters += Geo.distance(points[i - 1].geo, points[i].geo)
            return meters / (span / 1000.0) * 3.6
        }
    }
}
