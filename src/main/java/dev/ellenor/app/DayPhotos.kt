package dev.ellenor.app

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlin.math.max

/**
 * Les photos d'une journée, remises en place sur le tracé.
 */
object DayPhotos {

    /** Les photos d'avant le départ ou d'après l'arrivée comptent. */
    const val MARGIN_MS = 10 * 60 * 1000L

    /** Marge autour de chaque pause pour y rattacher une photo. */
    const val PAUSE_MARGIN_MS = 2 * 60 * 1000L

    /**
     * Dossiers qui ne sont pas les photos du trajet, même prises le même jour.
     */
    private val NOT_PHOTOS =
        Regex("(?i)screenshot|screen ?record|capture|pictures/ellenor|pictures/${Regex.escape("ADN Nav")}")

    /** Un dossier photo, sans notion d'horaire. */
    fun isPhotoFolder(relativePath: String?): Boolean =
        relativePath == null || !NOT_PHOTOS.containsMatchIn(relativePath)

    data class Photo(
        val uri: String,
        val takenAt: Long,
        val point: GeoPoint?,
        /** Positionnée par ses coordonnées EXIF, pas sur le tracé tel qu'enregistré. */
        val fromExif: Boolean,
        /** Index de la pause pendant laquelle elle a été prise, ou null. */
        val pause: Int?,
    )

    /** Ce que la galerie sait d'une photo, présente ou non dans le carnet. */
    data class Raw(
        val uri: String,
        val takenAt: Long,
        val exif: GeoPoint?,
        /**
         * Hors des dossiers exclus : peut entrer d'office dans la période.
         */
        val auto: Boolean = true,
    )

    /** Période couverte, ou null si le trajet n'a aucun point. */
    fun window(day: Carnet.Day): LongRange? {
        val first = day.points.firstOrNull() ?: return null
        // La fin de la dernière pause peut dépasser le dernier point.
        val lastPause = day.pauses.maxOfOrNull { it.end ?: it.start } ?: 0L
        // If the first point is at 10:00, the last at 12:00 and a pause ends at 12:30, the window
        // runs from 9:50 to 12:40. A pause with no end counts at its start.
        return (first.t - MARGIN_MS)..(max(day.points.last().t, lastPause) + MARGIN_MS)
    }

    /** Où devait se trouver le pilote à cet instant : interpolation entre les points posés. */
    fun positionAt(points: List<Carnet.Point>, t: Long): GeoPoint? {
        if (points.isEmpty()) return null
        if (t <= points.first().t) return points.first().geo
        if (t >= points.last().t) return points.last().geo

        var lo = 0
        var hi = points.size - 1
        // The checks above guarantee first.t < t < last.t, so the loop keeps points[lo].t <= t <
        // points[hi].t. This needs points sorted by time.
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (points[mid].t <= t) lo = mid else hi = mid
        }
        val a = points[lo]
        val b = points[hi]
        val span = (b.t - a.t).toDouble()
        // Two points with the same time give a span of zero, and then the first point is used. For
        // example, with a.t=1000, b.t=3000 and t=1500, f is 0.25.
        val f = if (span <= 0) 0.0 else (t - a.t) / span
        return GeoPoint(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f)
    }

    /**
     * La pause pendant laquelle cette photo a été prise, ou rien si le pilote roulait.
     */
    fun pauseAt(pauses: List<Carnet.Pause>, t: Long, now: Long = System.currentTimeMillis()): Int? {
        val i = pauses.indexOfFirst {
            // An unfinished pause stretches up to now. When margins overlap, the earliest pause in
            // the list wins.
            t >= it.start - PAUSE_MARGIN_MS && t <= (it.end ?: now) + PAUSE_MARGIN_MS
        }
        return i.takeIf { it >= 0 }
    }

    /**
     * Filtre, trie et place les photos du jour.
     *
     * [added] : photos gardées à la main, même hors de la période.
     */
    fun place(
        day: Carnet.Day,
        raws: List<Raw>,
        hidden: Set<String> = emptySet(),
        now: Long = System.currentTimeMillis(),
        added: Set<String> = emptySet(),
    ): List<Photo> {
        // A trip with no points shows nothing, not even photos kept by hand.
        val w = window(day) ?: return emptyList()
        // Hidden wins over added. The same uri can arrive twice from the two queries, so only its
        // first copy is kept.
        return raws
            .filter {
                ((it.auto && it.takenAt in w) || it.uri in added) && it.uri !in hidden
            }
            .distinctBy { it.uri }
            .sortedBy { it.takenAt }
            .map {
                // EXIF coordinates of exactly 0,0 count as missing, so the photo falls back to its
                // position interpolated on the track.
                val exif = it.exif?.takeIf { g -> g.lat != 0.0 || g.lon != 0.0 }
                Photo(
                    uri = it.uri,
                    takenAt = it.takenAt,
                    point = exif ?: positionAt(day.points, it.takenAt),
                    fromExif = exif != null,
                    pause = pauseAt(day.pauses, it.takenAt, now),
                )
            }
    }

    // ──────────────────────────────────────────────────────────────
    // Lecture de la galerie
    // ──────────────────────────────────────────────────────────────

    private val readPermission: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /** Lire les photos et leur lieu est deux permissions, pas une : l'une ouvre la
     *  liste, l'autre entame le lieu, sinon [exifPoint] s'abstient en silence. */
    val permissions get() = listOf(readPermission, Manifest.permission.ACCESS_MEDIA_LOCATION)

    fun granted(c: Context): Boolean =
        c.checkSelfPermission(readPermission) == PackageManager.PERMISSION_GRANTED ||
                // Android 14 propose de ne montrer qu'une sélection : suffisant.
                c.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") ==
                PackageManager.PERMISSION_GRANTED

    /** Interroge MediaStore et lit l'EXIF de chaque photo. */
    fun load(c: Context, day: Carnet.Day): List<Photo> {
        val w = window(day) ?: return emptyList()
        if (!granted(c)) return emptyList()
        // Added uris are turned back into MediaStore ids from their last path segment. Any segment
        // that is not a number is skipped.
        val added = added(c, day)
        val auto = query(
            c, "${MediaStore.Images.Media.DATE_TAKEN} BETWEEN ? AND ?",
            arrayOf(w.first.toString(), w.last.toString()), withGps = true,
        )
        // Celles gardées à la main, même hors de la période.
        val extra = added.mapNotNull { Uri.parse(it).lastPathSegment?.toLongOrNull() }
            .let { ids ->
                if (ids.isEmpty()) emptyList()
                else query(c, "${MediaStore.Images.Media._ID} IN (${ids.joinToString(",")})", null, withGps = true)
            }
        // A photo kept by hand and also taken inside the window comes back from both queries, and
        // place drops the duplicate.
        return place(day, auto + extra, hidden(c, day), added = added)
    }

    /** Les photos autour de la période, pour les reprendre à la main, sans leur lieu EXIF. */
    fun around(c: Context, day: Carnet.Day): List<Raw> {
        if (!granted(c) || day.points.isEmpty()) return emptyList()
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = day.start
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        // This searches from midnight the day before the start until midnight two days after it.
        // For example, a Tuesday 14:00 start gives Monday 00:00 to Thursday 00:00.
        cal.add(java.util.Calendar.DAY_OF_MONTH, -1)
        val from = cal.timeInMillis
        cal.add(java.util.Calendar.DAY_OF_MONTH, 3)
        // This end is pushed past the window's end, so a trip running over several days stays
        // covered.
        val to = max(cal.timeInMillis, (window(day)?.last ?: 0L) + 1)
        // EXIF is not read here, so listing a wide range does not open every file.
        return query(
            c, "${MediaStore.Images.Media.DATE_TAKEN} BETWEEN ? AND ?",
            arrayOf(from.toString(), to.toString()), withGps = false,
        )
    }

    private fun query(c: Context, sel: String, args: Array<String>?, withGps: Boolean): List<Raw> {
        val out = mutableListOf<Raw>()
        val cols = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.RELATIVE_PATH,
        )
        c.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, sel, args,
            "${MediaStore.Images.Media.DATE_TAKEN} ASC")?.use { cur ->
            while (cur.moveToNext()) {
                // load later reads this id back from the uri's last segment.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cur.getLong(0))
                out += Raw(
                    uri = uri.toString(),
                    takenAt = cur.getLong(1),
                    exif = if (withGps) exifPoint(c, uri) else null,
                    auto = isPhotoFolder(cur.getString(2)),
                )
            }
        }
        return out
    }

    /**
     * Any failure while opening or parsing gives null, and the photo is then placed on the track.
     */
    private fun exifPoint(c: Context, uri: Uri): GeoPoint? = runCatching {
        if (c.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return null
        // Without the original, the system may hand back the file with its location removed.
        c.contentResolver.openInputStream(MediaStore.setRequireOriginal(uri))?.use { ins ->
            val e = ExifInterface(ins)
            val ll = FloatArray(2)
            if (e.getLatLong(ll)) GeoPoint(ll[0].toDouble(), ll[1].toDouble()) else null
        }
    }.getOrNull()

    // ──────────────────────────────────────────────────────────────
    // Triage à la main
    // ──────────────────────────────────────────────────────────────

    private fun prefs(c: Context) = c.getSharedPreferences("carnet_photos", Context.MODE_PRIVATE)

    /** Photos écartées pour ce jour ; la galerie n'est pas touchée. */
    fun hidden(c: Context, day: Carnet.Day): Set<String> =
        prefs(c).getStringSet(day.file.name, emptySet()) ?: emptySet()

    /** Photos reprises à la main pour ce jour. */
    fun added(c: Context, day: Carnet.Day): Set<String> =
        prefs(c).getStringSet("+${day.file.name}", emptySet()) ?: emptySet()

    fun hide(c: Context, day: Carnet.Day, uri: String) = choose(c, day, uri, keep = false)

    /**
     * Garder une photo la fait sortir des exclues, l'écarter la retire des gardées.
     */
    fun choose(c: Context, day: Carnet.Day, uri: String, keep: Boolean) {
        // Both sets change in one edit, so a uri ends up in only one of them.
        val h = hidden(c, day)
        val a = added(c, day)
        prefs(c).edit()
            .putStringSet(day.file.name, if (keep) h - uri else h + uri)
            .putStringSet("+${day.file.name}", if (keep) a + uri else a - uri)
            .apply()
    }

    /** Si cette photo s'affiche dans la liste : à son bon jour, et pas écartée. */
    fun kept(day: Carnet.Day, r: Raw, hidden: Set<String>, added: Set<String>): Boolean {
        val w = window(day) ?: return false
        // This must stay the same rule as the filter in place, so the list and the map agree.
        val autoKept = (r.auto && r.takenAt in w) || r.uri in added
        return autoKept && r.uri !in hidden
    }

    /** Efface les choix faits à la main pour ce jour. Ne touche pas au fichier. */
    fun restoreAll(c: Context, day: Carnet.Day) {
        // Both keys for the day are cleared together, which brings back the automatic selection.
        prefs(c).edit().remove(day.file.name).remove("+${day.file.name}").apply()
    }
}
