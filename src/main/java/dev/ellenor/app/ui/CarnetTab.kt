/*
 * Builds the journal tab into the given column. It adds a header whose Publish button opens the
 * last trip, then a toggle between driven trips and traces. In traces mode it hands the rest of
 * the column to TracesPage.body. Otherwise it adds inbox cards, an optional passport row and a
 * live recording row that refreshes from the controller state. It then shows either an empty-state
 * card or a large card for the trip that s.trips() lists last, followed by a list of the other
 * trips. The toggle choice lives in the companion object, so it persists across rebuilds.
 */
package dev.ellenor.app.ui

import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr

/** Le carnet de route : trajets, passeport, traces. */
internal class CarnetTab(a: MainActivity) : Page(a) {
    override val isTab = true

    override fun build(col: LinearLayout) {
        // With no session, nothing is built and the column stays empty.
        val s = this.s ?: return
        val days = s.carnet.days
        // Only days with at least two points count as driven, and only they decide whether the
        // empty-state card appears.
        val driven = days.filter { it.points.size > 1 }
        // The button targets the last element of s.trips(). After the reversal further down, that
        // is the same trip as the large card. With no trips, the header gets no action.
        tabHeader(col, tr("Trajets"), s.trips().lastOrNull()?.let { trip ->
            a.button(tr("Publier")) { a.openPage(TripPage(a, trip.key)) }
                .apply {
                    minHeight = a.dp(44); minimumHeight = a.dp(44)
                    textSize = 15f; typeface = Ui.font(a, 600)
                }
        })
        // The selector writes the shared flag first and then calls a.rebuild(), so the next build
        // reads the new choice.
        col.add(a.segmented(
            listOf(false to tr("Roulés"), true to tr("Traces · %s", s.traces.all().size)),
            showTraces) { showTraces = it; a.rebuild() }, 14)
        // Traces mode returns early and skips the live row and all trip cards.
        if (showTraces) {
            TracesPage.body(a, this, col, s, false)
            return
        }
        TracesPage.inboxCards(a, this, col, s)
        if (s.settings.devUnlocked) {
            col.add(a.listGroup(
                a.listRow(tr("Mon passeport"),
                    s.settings.accountEmail.ifEmpty {
                        tr("Tampons, kilomètres, cols et pays de tes voyages")
                    }) { a.openPage(PassportPage(a)) }), 14)
        }
        val live = a.text("", 14f, Ui.MUTED)
        val liveDot = View(a)
        val liveRow = a.row(liveDot, live, center = false)
        (liveDot.layoutParams as LinearLayout.LayoutParams).apply {
            width = a.dp(10); height = a.dp(10); rightMargin = a.dp(10)
        }
        col.add(liveRow, 14)
        // Runs again on each refresh and reads the controller state each time. A 5 dp radius on
        // the 10 dp dot draws a circle, red while recording and grey otherwise.
        onRefresh {
            val st = s.controller.state
            liveDot.background = rounded(if (st.recording) Ui.RED
                else Ui.GREY, a.dp(5))
            live.text = if (st.recording)
                tr("Enregistrement · %s", st.recordedMeters.formatDistance())
            else tr("Enregistrement auto au-delà de 15 km/h, appli à l'écran, ou en arrière-plan avec la moto, un guidage, une sortie de groupe ou le suivi des proches")
        }
        // Fills the row once right away instead of waiting for the first refresh.
        refresh()
        if (driven.isEmpty()) {
            col.add(a.card(
                a.text(tr("Aucun trajet enregistré."), 16f, bold = true),
                a.space(6),
                a.text(
                    tr("Une journée par date ; si tu roules encore à minuit, la fin du trajet reste sur la veille. Les arrêts de plus de 5 min deviennent des pauses, ") +
                        tr("et les photos prises pendant la journée s'y rangent."), 14f, Ui.MUTED)
            ))
            return
        }
        // Reversing puts the last trip of s.trips() first. It becomes the large card, and the rest
        // follow in reverse order.
        val trips = s.trips().reversed()
        trips.firstOrNull()?.let { trip ->
            val stats = trip.days.map { s.carnet.stats(it) }
            col.add(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(Ui.CARD, a.dp(18))
                // Clips the 120 dp map thumbnail to the card's 18 dp rounded corners.
                clipToOutline = true
                addView(TraceThumb(a,
                    trip.days.flatMap { day -> day.points.map { it.geo } },
                    trip.days.flatMap { day -> day.pauses.map { it.point } }, withMap = true),
                    LinearLayout.LayoutParams(-1, a.dp(120)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(14))
                    add(a.row(
                        a.text(tripTitle(trip, s), 18f, bold = true),
                        a.text(trip.start.shortDay(), 14f, Ui.MUTED), center = false).apply {
                        (getChildAt(0).layoutParams as LinearLayout.LayoutParams).apply {
                            // With zero width and weight 1, the title takes the free space and
                            // pushes the date to the right edge.
                            width = 0; weight = 1f
                        }
                    }, 8)
                    addView(a.row(
                        a.stat(stats.sumOf { it.meters }.kmShort(), "km", 24f),
                        a.stat(trip.days.size.toString(),
                            if (trip.days.size > 1) tr("jours") else tr("jour"), 24f),
                        a.stat(stats.sumOf { it.climb }.toInt()
                            .let { String.format(I18n.locale, "%,d", it) }, "m D+", 24f),
                        a.stat(stats.sumOf { it.movingMs }.duration(), tr("roulé"), 24f)))
                })
                setOnClickListener { a.openPage(TripPage(a, trip.key)) }
            }, 10)
        }
        val rest = trips.drop(1)
        if (rest.isNotEmpty()) {
            col.add(a.listGroup(*rest.map { trip ->
                val km = trip.days.sumOf { s.carnet.stats(it).meters }.kmShort()
                a.listRow(tripTitle(trip, s),
                    tr("%s · %s jour%s · %s km", trip.start.shortDay(),
                        trip.days.size, if (trip.days.size > 1) "s" else "", km)) {
                    a.openPage(TripPage(a, trip.key))
                }
            }.toTypedArray()), 10)
        }
    }

    /**
     * The companion object is shared by every CarnetTab instance, so the toggle outlives any
     * single page.
     */
    companion object {
        // Partagé entre les onglets : le choix Roulés / Traces survit à la reconstruction.
        private var showTraces = false
    }
}
