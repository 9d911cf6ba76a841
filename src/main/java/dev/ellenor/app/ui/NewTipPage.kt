/*
 * Creates a tip at a given point from a description, an optional place name, an optional kind and
 * an optional photo, then either sends it to friends or keeps it on the device. The kind, the
 * photo uri, the decoded bitmap and both edit fields are kept as page fields, so they last across
 * the rebuilds that chip and photo actions trigger. The photo is decoded on a background thread
 * and cached in photo, and both save paths refuse to continue until that bitmap exists. Sharing
 * calls s.tips.send on a worker thread after getting the rider's name. It closes the page on
 * success and shows the error in the status line on failure. Keeping calls s.tips.keep directly
 * and then closes the page.
 */
package dev.ellenor.app.ui

import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.TipKind
import dev.ellenor.app.tr

/**
 * Poser un bon plan : description (ou nom du lieu), type, photo réduite,
 * visibilité amis ou gardé pour soi.
 */
class NewTipPage(
    a: MainActivity,
    private val point: GeoPoint,
    private val place: String? = null,
    private var photoUri: String? = null,
    /** Texte de départ de la description. */
    private val text: String = ""
) : Page(a) {

    /**
     * null means no kind is chosen; tapping the selected chip again sets it back to null.
     */
    private var kind: TipKind? = null
    /**
     * Decoded bitmap for photoUri; it stays null while decoding or when there is no photo, and is
     * reset to null whenever the uri changes.
     */
    private var photo: Bitmap? = null
    /**
     * The edit fields are created once with the page rather than in build, so typed text survives
     * rebuilds.
     */
    private val textEdit = a.edit(
        tr("Ce qu'il faut voir, faire ou go\u00fbter ici")
    ).also {
        it.setText(text)
        it.minLines = 3
    }
    private val placeEdit = a.edit(tr("Nom du lieu (facultatif)"), place.orEmpty())

    override fun build(col: LinearLayout) {
        // Without a service, build returns before adding anything, not even the header.
        val s = this.s ?: return
        header(col, tr("Nouveau bon plan"))
        // Un EditText encore rattaché ne peut pas être ajouté ailleurs : on
        // le détache avant chaque reconstruction de la page.
        listOf(textEdit, placeEdit).forEach { edit ->
            (edit.parent as? ViewGroup)?.removeView(edit)
        }
        col.add(textEdit, 8)
        col.add(placeEdit, 12)

        col.add(
            a.row(
                *TipKind.entries.map { k ->
                    a.chip(
                        "${k.emoji} ${k.label}",
                        accent = if (kind == k) Ui.ACCENT else null
                    ) {
                        // Tapping the selected kind clears it, and tapping any other kind selects
                        // that one.
                        kind = if (kind == k) null else k
                        a.rebuild()
                    }.apply {
                        gravity = Gravity.CENTER
                        setPadding(a.dp(4), 0, a.dp(4), 0)
                        contentDescription = k.label
                    }
                }.toTypedArray()
            ),
            12
        )

        // Aperçu de la photo choisie, chargée hors du fil principal.
        val preview = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(Ui.CARD, a.dp(12))
            clipToOutline = true
        }
        photoUri?.let { uri ->
            col.addView(
                preview,
                LinearLayout.LayoutParams(-1, a.dp(200)).apply {
                    bottomMargin = a.dp(8)
                }
            )
            // Reuses the bitmap from an earlier build, so a rebuild does not decode the photo
            // again.
            val cached = photo
            if (cached == null) Thread {
                val decoded = TripPhotos.bitmap(a, uri, 1024)
                a.runOnUiThread {
                    // If the photo was changed or removed during decoding, the late result is
                    // dropped instead of replacing the current state.
                    if (photoUri == uri) {
                        photo = decoded
                        preview.setImageBitmap(decoded)
                    }
                }
            }.start() else preview.setImageBitmap(cached)
        }
        col.add(
            a.row(
                a.button(
                    if (photoUri == null) tr("Ajouter une photo") else tr("Changer de photo")
                ) {
                    a.pickPhoto { uri ->
                        photoUri = uri.toString()
                        // Clearing the cached bitmap makes the next build decode the new uri.
                        photo = null
                        a.rebuild()
                    }
                },
                *(if (photoUri != null) arrayOf<View>(
                    a.button(tr("Sans photo")) {
                        // With no photo, the preview and the "Sans photo" button are left out of
                        // the next build.
                        photoUri = null
                        photo = null
                        a.rebuild()
                    }
                ) else emptyArray())
            ),
            4
        )
        col.add(
            a.text(
                tr("La photo est r\u00e9duite et envoy\u00e9e sans ses informations " +
                    "(appareil, position)."),
                13f, Ui.MUTED
            ),
            8
        )

        val status = a.text("", 15f)
        // The friend codes are taken at build time, so the count in the button label matches the
        // list passed to shareWithFriends.
        val friends = s.contacts.friends.map { it.code }
        col.add(
            a.button(tr("Partager avec mes amis (%s)", friends.size), true) {
                shareWithFriends(s, status, friends)
            },
            4
        )
        col.add(
            a.text(
                if (friends.isEmpty()) tr("Pas encore d'amis : il reste sur ta carte, et tes futurs " +
                    "amis le verront.")
                else tr("Tes amis, y compris ceux que tu ajouteras plus tard. Personne d'autre."),
                13f, Ui.MUTED
            ),
            8
        )
        col.add(
            a.button(tr("Garder pour moi")) { keepForMe(s) },
            4
        )
        col.add(
            a.text(
                tr("Sur ce t\u00e9l\u00e9phone seulement, m\u00eame sans r\u00e9seau."),
                13f, Ui.MUTED
            ),
            8
        )
        col.add(status)
    }

    /** Description telle qu'écrite, à défaut le nom du lieu. */
    private fun words(): String = textEdit.text.toString().trim()
        .ifEmpty { placeEdit.text.toString().trim() }

    private fun placeName(): String? = placeEdit.text.toString().trim().ifEmpty { null }

    /** Poser le bon plan sur la carte de chaque ami. */
    private fun shareWithFriends(s: RideService, status: TextView, friends: List<String>) {
        // If the description is blank, the place name is used instead; the tip is refused only
        // when both are blank.
        val body = words()
        when {
            body.isEmpty() -> toast(a, tr("\u00c9cris d'abord le bon plan"))
            // A chosen photo must finish decoding before sending; otherwise the tip would go out
            // with a null bitmap.
            photoUri != null && photo == null ->
                toast(a, tr("Photo en cours de pr\u00e9paration, r\u00e9essaie"))
            else -> withRiderName(a, s) { me ->
                status.text = tr("Envoi\u2026")
                // The place field is read on the main thread before the worker starts, because the
                // view must not be read from that thread.
                val place = placeName()
                Thread {
                    val result = runCatching {
                        // The body is cut to 500 characters, and runCatching turns any exception
                        // from send into a failed result.
                        s.tips.send(
                            s.cloud, friends, s.myFriendCode, me, point, place,
                            body.take(500), photo, kind
                        )
                    }
                    a.runOnUiThread {
                        if (result.isSuccess) {
                            Toast.makeText(
                                a,
                                tr("Bon plan pos\u00e9 sur la carte de tes amis"),
                                Toast.LENGTH_LONG
                            ).show()
                            // The page closes only on success; on failure it stays open with the
                            // message in status, so the user can press the button again.
                            a.closePage()
                        }
                        result.onFailure { status.text = "\u2717 ${it.message}" }
                    }
                }.start()
            }
        }
    }

    /** Garder le bon plan sur l'appareil seulement. */
    private fun keepForMe(s: RideService) {
        val body = words()
        when {
            body.isEmpty() -> toast(a, tr("\u00c9cris d'abord le bon plan"))
            photoUri != null && photo == null ->
                toast(a, tr("Photo en cours de pr\u00e9paration, r\u00e9essaie"))
            else -> {
                // Unlike sharing, this runs on the main thread and needs no rider name, but it
                // uses the same 500-character limit.
                s.tips.keep(
                    s.myFriendCode, point, placeName(), body.take(500),
                    photo, kind
                )
                Toast.makeText(a, tr("Bon plan gard\u00e9 sur ta carte"), Toast.LENGTH_SHORT).show()
                a.closePage()
            }
        }
    }
}
