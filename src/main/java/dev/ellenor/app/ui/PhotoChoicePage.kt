/*
 * Shows one journal day's gallery images as a three-column grid of thumbnails that the user ticks
 * or unticks to keep them for that day. build lays out the texts, then reads the gallery on a
 * plain background thread and passes the result to show on the UI thread. show works out the
 * starting selection with DayPhotos.kept, notes which other days of the same trip already keep
 * each image, and builds one tile per image. Each toggle updates the shared chosen set, saves
 * through DayPhotos.choose and refreshes the count. Thumbnails load on a three-thread pool that
 * onClose shuts down.
 */
package dev.ellenor.app.ui

import android.graphics.Color
import android.net.Uri
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import dev.ellenor.app.Carnet
import dev.ellenor.app.DayPhotos
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

// ----------------------------------------------------------------------------
// Choix des photos
// ----------------------------------------------------------------------------

class PhotoChoicePage(
    a: MainActivity,
    private val day: Carnet.Day,
    private val n: Int,
) : Page(a) {
    private val clock = SimpleDateFormat("HH:mm", I18n.locale)
    private val dateFmt = SimpleDateFormat(tr("EEEE d MMMM"), I18n.locale)
    /**
     * One pool shared by every tile, so at most three thumbnails decode at once.
     */
    private val pool = Executors.newFixedThreadPool(3)

    override fun onClose() {
        // Stops queued loads and interrupts running ones; show checks isShutdown, so a gallery
        // read that ends after closing adds no tiles and queues no work on the dead pool.
        pool.shutdownNow()
    }

    override fun build(col: LinearLayout) {
        header(col, tr("Photos du jour %s", n))

        add(
            col,
            a.text(
                tr(
                    "Cochées : dans le carnet et sur la page du voyage. Touche une photo pour " +
                        "l'ajouter ou la retirer. ",
                ) + tr("Pense à mettre à jour la page ensuite."),
                14f,
                Ui.MUTED,
            ),
            bottom = 12,
        )

        val status = a.text(tr("Lecture de la galerie…"), 14f, Ui.MUTED)
        add(col, status, bottom = 8)

        val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        add(col, grid, bottom = 12)

        // The gallery query stays off the main thread; any failure becomes an empty list, which
        // show reports as having no image.
        Thread {
            val raws = runCatching { DayPhotos.around(a, day) }.getOrDefault(emptyList())
            a.runOnUiThread { show(grid, status, raws) }
        }.start()
    }

    private fun show(grid: LinearLayout, status: TextView, raws: List<DayPhotos.Raw>) {
        if (pool.isShutdown) return
        if (raws.isEmpty()) {
            status.text =
                tr("Aucune image dans la galerie entre la veille et le lendemain de cette journée.")
            return
        }

        // Même règle que la page du voyage : DayPhotos.kept.
        val hidden = DayPhotos.hidden(a, day)
        val added = DayPhotos.added(a, day)
        // Holds uris, not Raw objects; every tile's callback below captures this same set, so the
        // count always reflects all toggles made so far.
        val chosen = raws.filter { DayPhotos.kept(day, it, hidden, added) }
            .map { it.uri }
            .toMutableSet()
        showCount(status, chosen, raws)

        // Les autres jours du voyage : si l'un d'eux garde déjà la photo,
        // la vignette l'indique.
        val trip = a.service?.trips()?.firstOrNull { t ->
            t.days.any { it.file.name == day.file.name }
        }
        // Each other day of the trip with its 1-based place in the trip and its hidden and added
        // sets, read once here rather than for every image. For days A, B, C with B open, this
        // gives (1, A, …) and (3, C, …); with no service or no matching trip it is empty.
        val others = (trip?.days ?: emptyList())
            .withIndex()
            .filter { it.value.file.name != day.file.name }
            .map { Triple(it.index + 1, it.value, DayPhotos.hidden(a, it.value) to DayPhotos.added(a, it.value)) }
        // May be null, in which case no image counts as inside the window, and every automatic
        // image gets the off-trip label.
        val window = DayPhotos.window(day)

        // LinkedHashMap keeps the date groups in the order raws lists them.
        val byDate = LinkedHashMap<String, MutableList<DayPhotos.Raw>>()
        for (p in raws) {
            byDate.getOrPut(dateFmt.format(Date(p.takenAt))) { mutableListOf() }.add(p)
        }
        val sameDay = dateFmt.format(Date(day.start))

        // La date de la journée d'abord, les autres dans l'ordre de lecture.
        for ((date, list) in byDate.entries.sortedBy { it.key != sameDay }) {
            val label = if (date == sameDay) {
                tr("%s · pendant la journée et autour", date)
            } else {
                date
            }
            add(grid, section(a, label), bottom = 0)

            // Seven images give rows of 3, 3 and 1; the last row is padded below.
            for (row in list.chunked(3)) {
                val line = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
                for (p in row) {
                    val on = p.uri in chosen
                    val cell = tile(
                        p,
                        on,
                        window != null && p.takenAt in window,
                        elsewhere(others, p),
                    ) { now ->
                        if (now) chosen += p.uri else chosen -= p.uri
                        DayPhotos.choose(a, day, p.uri, now)
                        showCount(status, chosen, raws)
                    }
                    line.addView(
                        cell,
                        LinearLayout.LayoutParams(0, dp(a, 116), 1f).apply {
                            rightMargin = dp(a, 6)
                            bottomMargin = dp(a, 6)
                        },
                    )
                }
                // Empty views with the same weight keep each tile one third wide in a short row.
                repeat(3 - row.size) {
                    line.addView(View(a), LinearLayout.LayoutParams(0, 1, 1f).apply {
                        rightMargin = dp(a, 6)
                    })
                }
                grid.addView(line)
            }
        }
    }

    private fun showCount(status: TextView, set: Set<String>, all: List<DayPhotos.Raw>) {
        // This n is the selection size and hides the day number given to the constructor.
        val n = set.size
        // One suffix for each plural word; with 0 or 1 chosen both stay empty, so 2 of 9 reads "2
        // photos retenues sur 9 images".
        status.text = tr(
            "%s photo%s retenue%s sur %s images",
            n,
            if (n > 1) "s" else "",
            if (n > 1) "s" else "",
            all.size,
        )
    }

    /** Numéro du jour voisin qui garde déjà cette photo, ou null. */
    private fun elsewhere(
        others: List<Triple<Int, Carnet.Day, Pair<Set<String>, Set<String>>>>,
        raw: DayPhotos.Raw,
    ): Int? = others.firstOrNull { (_, d, p) -> DayPhotos.kept(d, raw, p.first, p.second) }?.first

    /**
     * Builds one tile whose on state lives only here: a click flips it, repaints, then calls
     * onToggle with the new value.
     */
    private fun tile(
        r: DayPhotos.Raw,
        initialOn: Boolean,
        inTrip: Boolean,
        elsewhereDay: Int?,
        onToggle: (Boolean) -> Unit,
    ): View {
        var on = initialOn
        val cell = FrameLayout(a).apply {
            background = rounded(Ui.CARD_HI, dp(a, 10))
            clipToOutline = true
        }

        val img = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        cell.addView(img, FrameLayout.LayoutParams(-1, -1))

        // Coche en haut à droite.
        val check = TextView(a).apply {
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = Ui.font(a, 600)
        }
        cell.addView(
            check,
            FrameLayout.LayoutParams(dp(a, 28), dp(a, 28), Gravity.END or Gravity.TOP).apply {
                setMargins(0, dp(a, 6), dp(a, 6), 0)
            },
        )

        // Heure et provenance, en bas à gauche.
        cell.addView(
            TextView(a).apply {
                // A non-automatic image shows the capture label and never the off-trip one; the
                // neighbouring-day note can follow either.
                text = buildString {
                    append(clock.format(Date(r.takenAt)))
                    if (!r.auto) append(tr(" · capture"))
                    else if (!inTrip) append(tr(" · hors trajet"))
                    if (elsewhereDay != null) append(tr(" · dans J%s", elsewhereDay))
                }
                textSize = 11f
                setTextColor(Color.WHITE)
                setPadding(dp(a, 6), dp(a, 2), dp(a, 6), dp(a, 2))
                background = rounded(0x99000000.toInt(), dp(a, 6))
            },
            FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply {
                setMargins(dp(a, 6), 0, 0, dp(a, 6))
            },
        )

        // Derives the whole look, the dimming, tick, border and spoken description, from on alone,
        // so calling it again after a flip is enough.
        fun paint() {
            img.alpha = if (on) 1f else 0.4f
            check.text = if (on) "✓" else ""
            check.setTextColor(Ui.BG)
            check.background = if (on) {
                rounded(Ui.ACCENT, dp(a, 14))
            } else {
                rounded(0x66000000, dp(a, 14), dp(a, 2), Ui.TEXT)
            }
            // Le cadre marque aussi le choix.
            cell.foreground = if (on) {
                rounded(0x00000000, dp(a, 10), dp(a, 3), Ui.ACCENT)
            } else {
                null
            }
            cell.contentDescription = tr(
                "Photo de %s, %s",
                clock.format(Date(r.takenAt)),
                if (on) tr("retenue") else tr("non retenue"),
            )
        }

        paint()
        cell.setOnClickListener {
            on = !on
            paint()
            onToggle(on)
        }

        // Each tile queues its own thumbnail load; if loading fails the image view simply stays
        // empty.
        pool.execute {
            val bmp = runCatching {
                a.contentResolver.loadThumbnail(Uri.parse(r.uri), Size(dp(a, 140), dp(a, 140)), null)
            }.getOrNull()
            // The bitmap is set on the UI thread because views may only be changed there.
            a.runOnUiThread { if (bmp != null) img.setImageBitmap(bmp) }
        }
        return cell
    }
}
