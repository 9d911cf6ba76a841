package dev.ellenor.app

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Vidéos perso du jour, depuis MediaStore (datetaken dans la fenêtre du carnet).
 *
 * - positionnées depuis la localisation EMBARQUÉE du fichier si elle existe
 *   (ACCESS_MEDIA_LOCATION + setRequireOriginal), sinon interpolation le long de la
 *   trace GPS sur le timestamp.
 * - dossiers filtrés par DayPhotos.isPhotoFolder, comme pour les photos.
 */
object TripVideos {

    data class Video(
        val uri: String,
        val takenAt: Long,
        val durationMs: Long,
        val point: GeoPoint?,
        val fromMeta: Boolean,
        val bytes: Long,
    )

    private fun readPermission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    val permissions: List<String>
        get() = listOf(readPermission(), Manifest.permission.ACCESS_MEDIA_LOCATION)

    fun granted(c: Context): Boolean =
        c.checkSelfPermission(readPermission()) == PackageManager.PERMISSION_GRANTED

    /** "+lat+lon" → GeoPoint. Contrôle des bornes pour ne pas crever sur du bruit. */
    fun parseIso6709(s: String?): GeoPoint? {
        if (s == null) return null
        // Only the first two signed numbers are read, so any altitude is ignored:
        // "+48.8584+002.2945+035.0/" gives 48.8584, 2.2945.
        val m = Regex("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)").find(s) ?: return null
        val lat = m.groupValues[1].toDouble()
        val lon = m.groupValues[2].toDouble()
        // A 0,0 pair counts as no location, not as a real point.
        if (lat == 0.0 && lon == 0.0) return null
        // Out-of-range values are dropped rather than producing a bogus point.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return GeoPoint(lat, lon)
    }

    fun load(c: Context, day: Carnet.Day): List<Video> {
        val range = DayPhotos.window(day) ?: return emptyList()
        if (!granted(c)) return emptyList()

        val out = ArrayList<Video>()
        // Cursor reads below use column indices 0 to 4, so this order must stay.
        val proj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.DURATION,
            @Suppress("DEPRECATION") MediaStore.Video.Media.RELATIVE_PATH,
            MediaStore.Video.Media.SIZE,
        )
        // BETWEEN includes both ends of the window, and ascending order keeps the output sorted by
        // takenAt.
        c.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
            "${MediaStore.Video.Media.DATE_TAKEN} BETWEEN ? AND ?",
            arrayOf(range.first.toString(), range.last.toString()),
            "${MediaStore.Video.Media.DATE_TAKEN} ASC",
        )?.use { cur ->
            while (cur.moveToNext()) {
                if (!DayPhotos.isPhotoFolder(cur.getString(3))) continue
                val id = cur.getLong(0)
                val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                // Each row opens its file to read metadata, so cost grows with the number of
                // videos.
                val embedded = location(c, uri)
                // Sans localisation embarquée : interpolation sur la trace du jour.
                out.add(Video(
                    uri = uri.toString(),
                    takenAt = cur.getLong(1),
                    durationMs = cur.getLong(2),
                    point = embedded ?: DayPhotos.positionAt(day.points, cur.getLong(1)),
                    fromMeta = embedded != null,
                    bytes = cur.getLong(4),
                ))
            }
        }
        return out
    }

    /** Localisation EMBARQUÉE du fichier ; null sans permission, sans méta ou en cas d'erreur. */
    private fun location(c: Context, uri: Uri): GeoPoint? = runCatching {
        // This returns from location itself, so a missing location permission falls back to
        // interpolation in load.
        if (c.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return null
        val ret = MediaMetadataRetriever()
        try {
            // Without the original, MediaStore redacts the location, so this needs
            // ACCESS_MEDIA_LOCATION.
            ret.setDataSource(c, MediaStore.setRequireOriginal(uri))
            parseIso6709(ret.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION))
        } finally {
            // Released even when setDataSource throws.
            ret.release()
        }
    }.getOrNull()

    // ---- Vidéos hors galerie : extras ajoutés sur une journée (TripBook) ----

    /** YouTube n'a pas de fichier à lire → durée et taille à 0, position interpolée. */
    fun fromExtra(x: TripBook.Extra, day: Carnet.Day): Video = Video(
        uri = "yt:${x.yt}",
        takenAt = x.t,
        durationMs = 0,
        point = DayPhotos.positionAt(day.points, x.t),
        fromMeta = false,
        bytes = 0,
    )

    /** Titre de la vidéo via oEmbed, sans clé d'API ; null si vide ou en cas d'erreur. */
    fun youtubeTitle(id: String): String? = runCatching {
        // The link is itself a query parameter, hence the encoding.
        val u = URL("https://www.youtube.com/oembed?format=json&url=${
            URLEncoder.encode(YouTube.url(id), "UTF-8")}")
        (u.openConnection() as java.net.HttpURLConnection).run {
            connectTimeout = 10_000; readTimeout = 10_000
            // A missing title gives an empty string, which is mapped to null.
            inputStream.use { JSONObject(it.bufferedReader().readText()).optString("title") }
                .ifEmpty { null }
        }
    }.getOrNull()

    /**
     * Code HTTP du oEmbed ; null si la requête échoue.
     * Même gabarit de requête que youtubeTitle ; on ne lit pas le corps.
     */
    fun youtubeStatus(id: String): Int? = runCatching {
        val u = URL("https://www.youtube.com/oembed?format=json&url=${
            URLEncoder.encode(YouTube.url(id), "UTF-8")}")
        (u.openConnection() as java.net.HttpURLConnection).run {
            connectTimeout = 8_000; readTimeout = 8_000
            // Reading responseCode sends the request; the body is never opened.
            responseCode
        }
    }.getOrNull()

    /** La vignette YouTube, la plus grande qui répond 200 ; null sinon. */
    fun youtubeThumb(id: String): ByteArray? {
        // Tries the largest first; any non-200 or exception falls through to the next quality.
        for (quality in listOf("maxresdefault", "hqdefault")) {
            runCatching {
                val u = URL("https://i.ytimg.com/vi/$id/$quality.jpg")
                (u.openConnection() as java.net.HttpURLConnection).run {
                    connectTimeout = 10_000; readTimeout = 15_000
                    if (responseCode != 200) return@runCatching
                    // This returns from youtubeThumb, ending the loop on the first 200.
                    return inputStream.use { it.readBytes() }
                }
            }
        }
        return null
    }

    fun id(v: Video): String = Trips.photoId("video:${v.uri}", v.takenAt)

    /**
     * Vignette JPEG (1280 px au plus, qualité 82) ; null en cas d'erreur.
     */
    fun thumbJpeg(c: Context, uri: String): ByteArray? {
        // Vignette YouTube : pas de fichier à lire, l'image vient du réseau.
        if (uri.startsWith("yt:")) return youtubeThumb(uri.removePrefix("yt:"))
        return runCatching {
            val b = c.contentResolver.loadThumbnail(Uri.parse(uri), Size(1280, 1280), null)
            val tampon = java.io.ByteArrayOutputStream()
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, tampon)
            // The JPEG bytes are already in the buffer, so the bitmap can be freed.
            b.recycle()
            tampon.toByteArray()
        }.getOrNull()
    }
}
