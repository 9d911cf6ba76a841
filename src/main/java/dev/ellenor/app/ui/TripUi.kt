/*
 * Builds the display text for trips and photos: a title made from place names, a fallback chain
 * for a trip's name, and a list of fact lines for each photo. autoTripTitle looks up place names
 * through the enricher and returns null as soon as a needed place is unknown. tripTitle then falls
 * through to the single day's title and finally to a month-and-year date. The date formats are
 * shared top-level instances built with I18n.locale, and the day and month patterns pass through
 * tr.
 */
package dev.ellenor.app.ui

import android.widget.Toast
import dev.ellenor.app.Carnet
import dev.ellenor.app.DayPhotos
import dev.ellenor.app.Geo
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.TripEnricher
import dev.ellenor.app.Trips
import dev.ellenor.app.tr
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt

private val clockFmt = SimpleDateFormat("HH:mm", I18n.locale)
internal val longDay = SimpleDateFormat(tr("EEEE d MMMM"), I18n.locale)
private val monthYear = SimpleDateFormat(tr("MMMM yyyy"), I18n.locale)

/** Propose un titre depuis les lieux (départ–arrivée, boucle). */
fun autoTripTitle(trip: Trips.Trip, e: TripEnricher): String? {
    // first() throws if the trip has no days or the first day has no points, and likewise for the
    // last day.
    val first = trip.days.first().points.first().geo
    val last = trip.days.last().points.last().geo
    val a = e.place(first)?.name ?: return null
    // When start and end are closer than 20_000 by Geo.distance, the trip counts as a loop; a
    // one-day loop keeps its day title, otherwise it gets "Boucle autour de" followed by the start
    // name.
    if (Geo.distance(first, last) < 20_000) {
        if (trip.days.size == 1) return trip.days[0].title ?: tr("Boucle autour de %s", a)
        // Pour une boucle de plusieurs jours : l'étape du soir la plus éloignée du départ.
        val farthest = trip.days.map { it.points.last().geo }.maxByOrNull { Geo.distance(first, it) }
            ?: return null
        val far = e.place(farthest)?.name ?: return null
        return "$a ⇄ $far"
    }
    // When start and end are apart, the result is, for example, "Lyon → Annecy".
    val b = e.place(last)?.name ?: return null
    return "$a → $b"
}

/** Le nom à montrer pour un voyage : le sien, sinon un titre auto, sinon une date. */
fun tripTitle(trip: Trips.Trip, s: RideService): String =
    s.tripBook.meta(trip).title ?: autoTripTitle(trip, s.enricher)
    ?: trip.days.singleOrNull()?.title
    ?: tr("Voyage de %s", monthYear.format(Date(trip.start)))

/** Tout ce qu'on sait d'une photo, ligne par ligne. */
fun photoFacts(day: Carnet.Day, n: Int, p: DayPhotos.Photo, e: TripEnricher): List<String> {
    val rows = arrayListOf<String>()
    rows += "J$n · ${longDay.format(Date(p.takenAt))} · ${clockFmt.format(Date(p.takenAt))}"
    e.place(p.point)?.let { rows += "📍 ${it.name} ${Trips.flag(it.cc)}".trim() }
    // kmAt uses the cumulative distances from along and the photo time; the result is multiplied
    // by 1000 before it goes to kmShort.
    val d = Trips.kmAt(day.points, Trips.along(day.points), p.takenAt)
    val ele = Trips.eleAt(day.points, p.takenAt)
    rows += tr("km %s de la journée", kmShort(d * 1000)) +
        (if (ele != null) tr(" · %,d m d'altitude").format(I18n.locale, ele.roundToInt()) else "")
    e.sky(p)?.let { s ->
        val (emoji, cond) = Trips.weatherLabel(s.code) ?: (null to null)
        val bits = listOfNotNull(s.temp?.let { "${it.roundToInt()} °C" }, cond)
            .joinToString(", ").ifEmpty { null }
        if (bits != null) rows += "${emoji ?: "\uD83C\uDF21\uFE0F"} $bits"
    }
    // A null pause index or one outside day.pauses both fall back to "Prise en roulant".
    rows += p.pause?.let { i ->
        day.pauses.getOrNull(i)?.let {
            tr("Pendant la pause de %s", clockFmt.format(Date(it.start))) +
                (it.note?.let { n -> " · « $n »" } ?: "")
        }
    } ?: tr("Prise en roulant")
    rows += if (p.fromExif) tr("Position lue dans la photo") else tr("Position déduite de l'heure et de la trace")
    return rows
}
