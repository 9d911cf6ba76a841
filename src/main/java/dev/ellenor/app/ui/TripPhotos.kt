package dev.ellenor.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import dev.ellenor.app.Carnet
import dev.ellenor.app.DayPhotos
import dev.ellenor.app.TripBook
import dev.ellenor.app.TripExport
import dev.ellenor.app.Trips
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/** Photos d'un trajet : chargement par jour, décodage, JPEG et choix de la
 *  couverture. */
object TripPhotos {

    /** Photos de chaque jour, dans l'ordre de [DayPhotos.load], avec un
     *  identifiant stable et la légende du carnet. Une lecture en échec rend
     *  une liste vide. */
    fun load(c: Context, trip: Trips.Trip, book: TripBook): Map<Carnet.Day, List<TripExport.PhotoOut>> =
        trip.days.associateWith { d ->
            runCatching { DayPhotos.load(c, d) }.getOrDefault(emptyList())
                .map { p ->
                    TripExport.PhotoOut(
                        photo = p,
                        id = Trips.photoId(p.uri, p.takenAt),
                        caption = book.captions[p.uri],
                    )
                }
        }

    /** Bitmap d'un URI, redimensionné par le décodeur (plus grand côté au
     *  plus [maxPx]) ; `null` si le décodage échoue. */
    fun bitmap(c: Context, uri: String, maxPx: Int): Bitmap? =
        runCatching {
            ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(c.contentResolver, Uri.parse(uri))
            ) { dec, info, _ ->
                val w = info.size.width
                val h = info.size.height
                // The image is never enlarged. Example: 4000×3000 with maxPx 1600 gives a scale of
                // 0.4, so 1600×1200.
                val scale = min(1.0, maxPx.toDouble() / maxOf(w, h))
                dec.setTargetSize(
                    (w * scale).roundToInt().coerceAtLeast(1),
                    (h * scale).roundToInt().coerceAtLeast(1)
                )
                // Software allocation keeps the pixels in CPU memory for the JPEG encoding.
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }.getOrNull()

    /** JPEG (plus grand côté 1600 px, qualité 82). `null` si l'image ne se
     *  décode pas. */
    fun jpeg(c: Context, uri: String): ByteArray? {
        val bmp = bitmap(c, uri, 1600) ?: return null
        val os = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, os)
        // The bitmap is not returned, so it is freed right after encoding.
        bmp.recycle()
        return os.toByteArray()
    }

    /** La couverture : celle choisie si elle existe encore, sinon la photo
     *  prise à l'altitude la plus haute du trajet. */
    fun cover(
        trip: Trips.Trip,
        photos: Map<Carnet.Day, List<TripExport.PhotoOut>>,
        chosen: String?,
    ): TripExport.PhotoOut? {
        // Follows the order of trip.days, so on equal altitude the earliest photo wins.
        val all = trip.days.flatMap { d -> photos[d].orEmpty() }
        // A chosen URI that is no longer among the photos is ignored.
        chosen?.let { u -> all.firstOrNull { it.photo.uri == u }?.let { return it } }
        // -1e9 is used when the photo has no day or no altitude. A cover is still returned
        // whenever any photo exists; the result is null only if there are none.
        return all.maxByOrNull { o ->
            trip.days.firstOrNull { d -> o in photos[d].orEmpty() }
                ?.let { Trips.eleAt(it.points, o.photo.takenAt) } ?: -1e9
        }
    }
}
