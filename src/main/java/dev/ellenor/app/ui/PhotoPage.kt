/*
 * Builds the screen for one photo of a day: the image is decoded off the main thread, then its
 * caption, context facts and actions are added in order. Caption and cover edits write into
 * s.tripBook, save it, and call a.rebuild() so the page redraws from the stored values. Removing
 * the photo goes through DayPhotos.hide instead and closes the page.
 */
package dev.ellenor.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import dev.ellenor.app.Carnet
import dev.ellenor.app.DayPhotos
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

/** Une photo du carnet : légende, faits du contexte, et ses actions. */
class PhotoPage(
    a: MainActivity,
    private val day: Carnet.Day,
    private val n: Int,
    private val photo: DayPhotos.Photo,
) : Page(a) {
    override fun build(col: LinearLayout) {
        // When s is null, the page adds nothing to col.
        val s = s ?: return
        header(col, tr("Photo"))

        val picture = ImageView(a).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            background = rounded(Ui.CARD, dp(a, 18))
            clipToOutline = true
            setOnClickListener {
                // runCatching swallows a failed startActivity, for example when no app handles
                // ACTION_VIEW for this URI, so the tap then does nothing.
                runCatching {
                    a.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(photo.uri))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }
            }
        }
        col.addView(
            picture, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 12) })
        // Keeps space for the photo while the bitmap is still loading.
        picture.minimumHeight = dp(a, 220)
        // Decoding runs on a worker thread, but setImageBitmap must run on the UI thread. If
        // bitmap returns null, the empty card stays.
        Thread {
            val bitmap = TripPhotos.bitmap(a, photo.uri, 1440)
            a.runOnUiThread { bitmap?.let { picture.setImageBitmap(it) } }
        }.start()

        val existing = s.tripBook.captions[photo.uri]
        add(col, a.text(
            existing?.let { "« $it »" } ?: tr("Sans légende"),
            18f,
            if (existing != null) Ui.TEXT else Ui.MUTED,
            existing != null,
        ), 10)

        add(col, card(
            a,
            *photoFacts(day, n, photo, s.enricher)
                .map { a.text(it, 15f) }
                .toTypedArray(),
        ), 12)

        // The trip is the first one whose days contain this day. When none does, trip is null and
        // the cover button stays disabled.
        val trip = s.trips().firstOrNull { day in it.days }
        val isCover = trip != null && s.tripBook.meta(trip).cover == photo.uri
        add(col, a.button(
            if (existing == null) tr("Ajouter une légende") else tr("Modifier la légende"),
            accent = true,
        ) {
            val input = EditText(a).apply {
                setText(existing ?: "")
                hint = tr("Ce qu'on voit, ce qu'on a vécu")
            }
            Dlg(a)
                .setTitle(tr("Légende"))
                .setView(padded(a, input))
                .setPositiveButton("OK") { _, _ ->
                    val caption = input.text.toString().trim().replace('\n', ' ')
                    // The caption is flattened to one line, so "  Lac\nbleu " is stored as "Lac
                    // bleu". A blank caption deletes the entry rather than storing an empty
                    // string, and longer captions are cut to 280 characters.
                    if (caption.isEmpty()) s.tripBook.captions.remove(photo.uri)
                    else s.tripBook.captions[photo.uri] = caption.take(280)
                    s.tripBook.save()
                    a.rebuild()
                }
                .setNegativeButton(tr("Annuler"), null)
                .show()
        }, 8)

        add(col, a.row(
            a.button(
                if (isCover) tr("Couverture du voyage ✓") else tr("Mettre en couverture"),
                enabled = trip != null && !isCover,
            ) {
                // Repeats the enabled condition and lets trip be used as non-null.
                if (trip != null) {
                    s.tripBook.meta(trip).cover = photo.uri
                    s.tripBook.save()
                    a.rebuild()
                }
            },
            a.button(tr("Retirer du carnet")) {
                Dlg(a)
                    .setMessage(tr("Retirer cette photo du carnet ? Elle reste dans la galerie."))
                    .setPositiveButton(tr("Retirer")) { _, _ ->
                        DayPhotos.hide(a, day, photo.uri)
                        a.closePage()
                    }
                    .setNegativeButton(tr("Garder"), null)
                    .show()
            },
        ), 8)
        // Only photos with a point get this button. The place lookup happens at tap time and may
        // give no name.
        photo.point?.let { point ->
            add(col, a.button(tr("En faire un bon plan")) {
                val place = s.enricher.place(point)
                a.openPage(
                    NewTipPage(a, point, place?.name, photo.uri, existing.orEmpty()))
            }, 8)
        }

        add(col, a.text(
            tr("Touche la photo pour l'ouvrir dans la galerie."), 13f, Ui.MUTED), 0)
    }
}
