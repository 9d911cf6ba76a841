/*
 * Builds the screen for one logbook day: a stats card, a fixed map of the trace, highlights,
 * stages, pauses that each carry a photo strip, photos taken while moving, and rename, note and
 * GPX actions. build fills the column from top to bottom. traceMap creates the PhoneMap, and the
 * page's resume, pause and close hooks pass their calls on to it. loadPhotos reads the gallery on
 * a background thread and hands the result to showPhotos on the UI thread. showPhotos empties and
 * refills the strips that build stored in pauseStrips and movingStrip. Without photo access, a
 * button asks for it, and refresh rebuilds the page once access is granted.
 */
package dev.ellenor.app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import dev.ellenor.app.Carnet
import dev.ellenor.app.DayPhotos
import dev.ellenor.app.Geo
import dev.ellenor.app.I18n
import dev.ellenor.app.Likes
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.RideService
import dev.ellenor.app.Trips
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

import java.util.Date

/** La fiche d'une journée du carnet : trace, étapes, pauses, photos. */
internal class CarnetDayPage(a: MainActivity, private val day: Carnet.Day, private val dayNumber: Int) : Page(a) {
    /**
     * Set by traceMap, and left null when the day has fewer than two points, so the lifecycle
     * calls below then do nothing.
     */
    private var pm: PhoneMap? = null
    override fun onResume() { pm?.resume() }
    override fun onPause() { pm?.pause() }
    /**
     * Clearing the field after destroy keeps later calls from reaching a destroyed map.
     */
    override fun onClose() { pm?.destroy(); pm = null }

    /**
     * Keyed by the pause's index in day.pauses, which showPhotos matches against photo.pause. Each
     * value is the inner row, and its parent scroll view is what gets shown or hidden.
     */
    private val pauseStrips = mutableMapOf<Int, LinearLayout>()
    private var movingStrip: LinearLayout? = null
    private var photoStatus: TextView? = null
    /**
     * Set only when this page's permission button is tapped, so refresh rebuilds only after a
     * request made here.
     */
    private var photosAsked = false

    /** Nombre de j'aime par photo, pris au voyage publié qui contient cette journée. */
    private val likes by lazy {
        // Computed on first use and kept for the page's lifetime. It is empty when there is no
        // service or when no trip lists a day with the same file.
        val s = s ?: return@lazy emptyMap<String, Int>()
        val trip = s.trips().firstOrNull { t -> t.days.any { it.file == day.file } } ?: return@lazy emptyMap()
        Likes.counts(a, s.tripBook.meta(trip).pubId)
    }

    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, day.title ?: tr("Jour %s", dayNumber))
        // Identity check: true only when this day is the carnet's ongoing day. pauseEnd receives
        // it to decide where each pause ends.
        val current = s.carnet.current === day
        col.add(a.text(longDay.format(Date(day.start)).replaceFirstChar { it.uppercase() },
            15f, Ui.MUTED), gap = 12)

        val st = s.carnet.stats(day)
        col.add(card(a,
            a.row(
                a.stat(kmShort(st.meters), "km"),
                a.stat(duration(st.movingMs), tr("roulé")),
                a.stat(st.avgKmh.toInt().toString(), tr("km/h moy.")),
                a.stat("%,d".format(I18n.locale, st.climb.toInt()), "m D+"),
            )
        ), gap = 0)

        traceMap(col)
        highlights(col, s)

        col.add(section(a, tr("Étapes")), gap = 0)
        col.add(listGroup(a, *s.carnet.stages(day).mapIndexed { i, st ->
            a.listRow(tr("Étape %s", i + 1),
                "${clock.format(Date(st.start))} → ${clock.format(Date(st.end))}",
                formatDistance(st.meters))
        }.toTypedArray()), gap = 0)

        col.add(section(a, tr("Pauses")), gap = 0)
        if (day.pauses.isEmpty())
            col.add(a.text(tr("Aucune pause de plus de 5 min."), 15f, Ui.MUTED))
        // Chaque pause montre ses photos juste en dessous.
        pauseStrips.clear()
        day.pauses.forEachIndexed { i, p ->
            val end = pauseEnd(day, p, current)
            // Truncated to whole minutes: a pause of 470 000 ms gives 7, which is displayed as a
            // duration of 420 000 ms.
            val min = (end - p.start) / 60_000
            val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            body.addView(a.listRow("${clock.format(Date(p.start))} · ${duration(min * 60_000)}",
                p.note?.let { "« $it »" }))
            val strip = photoStrip()
            (strip.parent as View).setPadding(dp(a, 14), 0, dp(a, 14), dp(a, 12))
            body.addView(strip.parent as View)
            pauseStrips[i] = strip
            col.add(listGroup(a, body), gap = 8)
        }

        col.add(section(a, tr("Photos en roulant")), gap = 0)
        val moving = photoStrip()
        col.add(moving.parent as View, gap = 0)
        movingStrip = moving
        // Must exist before loadPhotos runs, because loadPhotos returns at once when this is null.
        photoStatus = a.text("", 13f, Ui.MUTED).also { col.add(it, gap = 4) }
        if (DayPhotos.granted(a)) {
            col.add(a.button(tr("Ajouter ou retirer des photos")) {
                a.openPage(PhotoChoicePage(a, day, dayNumber))
            }, gap = 8)
        }
        // Called only after every strip and the status line exist, since showPhotos fills them.
        loadPhotos()

        col.add(section(a, tr("Actions")), gap = 0)
        col.add(listGroup(a,
            a.listRow(tr("Renommer"), onClick = {
                ask(tr("Nom de la journée"), day.title ?: "") { s.carnet.rename(day, it); a.closePage() }
            }),
            a.listRow(tr("Ajouter une note"), tr("Rattachée à la dernière pause"), onClick = {
                ask(tr("Note"), "") { n -> s.carnet.addNote(n); a.closePage() }
            }),
            a.listRow(tr("Exporter en GPX"), tr("Dans Téléchargements"), onClick = {
                toast(a, s.exportDayGpx(day)?.let { tr("Exporté : Téléchargements/%s", it) }
                    ?: tr("Export impossible"))
            }),
        ), gap = 0)
    }

    // ---- points forts ----

    /** Cols franchis, point le plus haut et portion la plus sinueuse de la journée. */
    private fun highlights(col: LinearLayout, s: RideService) {
        val rows = mutableListOf<View>()
        // Cumulative distances along the points, computed once and reused by every kmAt call.
        val cum = Trips.along(day.points)
        fun kmAt(point: Carnet.Point): String =
            kmShort(Trips.kmAt(day.points, cum, point.t) * 1000)

        s.enricher.passesOf(day)?.forEach { pass ->
            val at = day.points.minBy { Geo.distance(it.geo, pass.point) }
            rows.add(a.listRow("⛰️ ${pass.name}",
                tr("km %s · %s", kmAt(at), clock.format(Date(at.t))),
                pass.ele?.let { "%,d m".format(I18n.locale, it.toInt()) }))
        }

        Trips.highest(day.points)?.let { at ->
            val town = s.enricher.place(at.geo)?.name
            rows.add(a.listRow(tr("▲ Point le plus haut"),
                listOfNotNull(town, "km ${kmAt(at)}").joinToString(" · "),
                "%,d m".format(I18n.locale, at.ele!!.toInt())))
        }

        // The triple gives the start and end of the stretch, in the same unit kmShort takes
        // elsewhere, plus a curviness value turned into a label.
        Trips.bestStretch(day.points)?.let { (from, to, c) ->
            rows.add(a.listRow(tr("\u3030\uFE0F Portion la plus sinueuse"),
                tr("du km %s au km %s · %s", kmShort(from), kmShort(to), OsrmRoute.curvinessLabel(c))))
        }

        // The section header appears only when at least one highlight was found.
        if (rows.isEmpty()) return
        col.add(section(a, tr("Points forts")), gap = 0)
        col.add(listGroup(a, *rows.toTypedArray()), gap = 0)
        // A null result means passes were never fetched for this day, unlike an empty list, so the
        // hint appears only then.
        if (s.enricher.passesOf(day) == null)
            col.add(a.text(tr("Les cols franchis s'ajoutent depuis la page du voyage, quand il y a du réseau."),
                13f, Ui.MUTED), gap = 4)
    }

    // ---- la trace ----

    private fun traceMap(col: LinearLayout) {
        // Any previous map is destroyed first, so a rebuild does not leave one alive.
        pm?.destroy(); pm = null
        val through = day.points.map { it.geo }
        // A line needs at least two points, so shorter days get no map.
        if (through.size < 2) return
        val p = PhoneMap(a, CameraPosition.Builder().target(LatLng(through[0].lat, through[0].lon)).zoom(12.0).build())
        p.declareLine("day-trace", "#FFB020", 5f)
        p.declarePoints(PhoneMap.PointStyle("day-pauses", "#F2F0EB", 7f, "#0D0F11"))
        p.declarePoints(PhoneMap.PointStyle("day-photos", "#3DA5FF", 5f, "#0D0F11"))
        p.line("day-trace", through)
        p.points("day-pauses", day.pauses.map { it.point })
        // The camera first sits on the first point at zoom 12. Once the map is ready, gestures are
        // turned off and the view is fitted to the whole trace with 28 dp of padding.
        p.onReady = {
            p.map?.uiSettings?.setAllGesturesEnabled(false)
            p.fit(through, dp(a, 28))
        }
        pm = p
        p.view.background = rounded(Ui.CARD, dp(a, 18))
        p.view.clipToOutline = true
        // -1 is MATCH_PARENT: the map takes the full width at a fixed height of 240 dp.
        col.addView(p.view, LinearLayout.LayoutParams(-1, dp(a, 240)).apply { topMargin = dp(a, 10) })
    }

    // ---- les photos, rangées sous la pause où on les a prises ----

    private fun photoStrip(): LinearLayout {
        val inner = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        val scroll = HorizontalScrollView(a)
        scroll.isHorizontalScrollBarEnabled = false
        scroll.addView(inner)
        scroll.visibility = View.GONE // caché tant qu'il n'y a rien à montrer
        return inner
    }

    private fun loadPhotos() {
        val status = photoStatus ?: return
        if (!DayPhotos.granted(a)) {
            status.text = tr("Les photos prises pendant la journée peuvent s'afficher ici, placées sur la trace.")
            (status.parent as? LinearLayout)?.addView(
                a.button(tr("Afficher mes photos de la journée")) {
                    photosAsked = true
                    // Request code 2. The result comes back through refresh, which checks
                    // photosAsked.
                    a.requestPermissions(DayPhotos.permissions.toTypedArray(), 2)
                })
            return
        }
        status.text = tr("Lecture de la galerie…")
        // Gallery reading and thumbnail decoding run off the UI thread. A failed load becomes an
        // empty list, and a failed thumbnail becomes null, which shows a placeholder.
        Thread {
            val photos = runCatching { DayPhotos.load(a, day) }.getOrDefault(emptyList())
            val miniatures = photos.associate { photo ->
                photo.uri to runCatching {
                    a.contentResolver.loadThumbnail(
                        Uri.parse(photo.uri), Size(dp(a, 96), dp(a, 96)), null)
                }.getOrNull()
            }
            // The views are touched only back on the UI thread.
            a.runOnUiThread { showPhotos(photos, miniatures) }
        }.start()
    }

    private fun showPhotos(photos: List<DayPhotos.Photo>, miniatures: Map<String, Bitmap?>) {
        // Photos without a position are left off the map but still listed.
        pm?.points("day-photos", photos.mapNotNull { it.point })
        // On repart d'une page propre : un rafraîchissement ne doit pas dupliquer les miniatures.
        for (strip in pauseStrips.values + listOfNotNull(movingStrip)) {
            strip.removeAllViews()
            (strip.parent as View).visibility = View.GONE
        }
        for (photo in photos) {
            // A photo goes to the strip of its pause index, or to the moving strip when it has no
            // pause or that index has no strip. It is skipped only if neither exists.
            val strip = photo.pause?.let { pauseStrips[it] } ?: movingStrip ?: continue
            strip.addView(thumb(photo, miniatures[photo.uri]))
            (strip.parent as View).visibility = View.VISIBLE
        }
        // With 5 photos of which 2 come from EXIF, the mixed branch applies: 2 placed by
        // coordinates, 3 by time.
        val located = photos.count { it.fromExif }
        photoStatus?.text = if (photos.isEmpty()) {
            tr("Aucune photo prise pendant cette journée.")
        } else {
            tr("%s photo%s · ", photos.size, if (photos.size > 1) "s" else "") +
                when (located) {
                    photos.size -> tr("placées d'après leurs coordonnées")
                    0 -> tr("placées d'après l'heure et la trace")
                    else -> tr("%s d'après leurs coordonnées, %s d'après l'heure", located, photos.size - located)
                }
        }
    }

    /** Miniature de la photo, avec son nombre de j'aime s'il y en a. */
    private fun thumb(p: DayPhotos.Photo, bmp: Bitmap?): View {
        val image = image(p, bmp)
        // Likes are looked up by the id built from the URI and capture time. Without an entry, the
        // plain image is returned as is.
        val n = likes[Trips.photoId(p.uri, p.takenAt)] ?: return image
        // Les dimensions de l'image passent à un cadre qui superpose le compteur.
        val frame = image.layoutParams
        // -1, -1 makes the image fill the frame, which now carries the original 96 dp size.
        image.layoutParams = FrameLayout.LayoutParams(-1, -1)
        return FrameLayout(a).apply {
            layoutParams = frame
            addView(image)
            addView(TextView(a).apply {
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 11f
                setPadding(dp(a, 6), dp(a, 1), dp(a, 6), dp(a, 1))
                background = rounded(0x99000000.toInt(), dp(a, 9))
                text = "♥ $n"
            }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END)
                .apply { setMargins(0, 0, dp(a, 4), dp(a, 4)) })
        }
    }

    private fun image(p: DayPhotos.Photo, bmp: Bitmap?): View =
        ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The flat colour is the placeholder when no thumbnail could be decoded.
            if (bmp != null) setImageBitmap(bmp) else setBackgroundColor(Ui.CARD_HI)
            // The rounded background supplies the outline that clipToOutline uses to round the
            // corners.
            background = rounded(Ui.CARD_HI, dp(a, 10))
            clipToOutline = true
            contentDescription = tr("Photo de %s", clock.format(Date(p.takenAt)))
            layoutParams = LinearLayout.LayoutParams(dp(a, 96), dp(a, 96))
                .apply { rightMargin = dp(a, 8); topMargin = dp(a, 4) }
            setOnClickListener { a.openPage(PhotoPage(a, day, dayNumber, p)) }
            // Appui long = retrait du carnet, jamais de la galerie.
            setOnLongClickListener {
                Dlg(a)
                    .setMessage(tr("Retirer cette photo du carnet ? Elle reste dans la galerie."))
                    .setPositiveButton(tr("Retirer")) { _, _ -> DayPhotos.hide(a, day, p.uri); loadPhotos() }
                    .setNegativeButton(tr("Garder"), null)
                    .show()
                // Returning true consumes the long press, so the click that opens the photo does
                // not also fire.
                true
            }
        }

    /** Au retour de la demande d'accès aux photos, on reconstruit la page si l'accès est accordé. */
    override fun refresh() {
        super.refresh()
        // The flag is reset before the rebuild, so the page rebuilds only once per request.
        if (photosAsked && DayPhotos.granted(a)) { photosAsked = false; a.rebuild() }
    }

    private fun ask(title: String, initial: String, then: (String) -> Unit) {
        val field = EditText(a).apply { setText(initial) }
        Dlg(a).setTitle(title)
            .setView(padded(a, field))
            .setPositiveButton("OK") { _, _ -> field.text.toString().trim().takeIf { it.isNotEmpty() }?.let(then) }
            .setNegativeButton(tr("Annuler"), null).show()
    }
}
