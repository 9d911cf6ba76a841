/*
 * Builds Android Auto list rows for places. A tap on a row starts guidance through the session's
 * service and returns to the root screen, even when no service is attached.
 */
package dev.ellenor.app.car

import androidx.car.app.Screen
import androidx.car.app.model.Row

import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.Place
import dev.ellenor.app.formatDistance

/** Démarre la guidance vers [p], puis revient à l'écran racine. */
private fun go(screen: Screen, session: DashCarSession, p: Place) {
    session.service?.guideTo(p)
    screen.screenManager.popToRoot()
}

internal fun placeRow(screen: Screen, session: DashCarSession, p: Place, here: GeoPoint?, prefix: String = ""): Row =
    Row.Builder()
        .setTitle(prefix + p.name.substringBefore(','))
        .apply {
            // The locality is the text after the first comma, trimmed and capped at 60 characters.
            // It is empty when the name has no comma.
            val where = p.name.substringAfter(',', "").trim().take(60)
            val dist = here?.let { formatDistance(Geo.distance(it, p.point)) }
            // Distance and locality are joined with " · ", either one alone if the other is
            // missing. With neither, no text line is added.
            listOfNotNull(dist, where.ifEmpty { null }).joinToString(" · ").ifEmpty { null }
                ?.let { addText(it) }
        }
        .setOnClickListener {
            go(screen, session, p)
        }
        .build()
