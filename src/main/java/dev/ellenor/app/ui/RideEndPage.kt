package dev.ellenor.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.Bike
import dev.ellenor.app.Drive
import dev.ellenor.app.FuelGauge
import dev.ellenor.app.Garage
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideEnd
import dev.ellenor.app.tr

/**
 * Fin de trajet, cockpit fermé. Tout se choisit ici, dans une seule page :
 *  • quelle moto a fait le trajet (« pas à moto » efface le trajet et remet
 *    l'essence comme avant) ;
 *  • chaîne à graisser → tu le dis, et le compteur repart de zéro ;
 *  • le récap.
 */
class RideEndPage(a: MainActivity, private val trip: RideEnd.Trip) : Page(a) {

    // La moto du trajet : sélectionnable. Pré-choisie : la moto liée si elle
    // est encore au garage, sinon la courante (qui peut ne rien indiquer).
    private var pick: String? = run {
        // Prefer the linked bike, but only while its id still resolves in the garage; otherwise
        // fall back to the current bike, which may be null.
        val g = a.service?.garage
        g?.linkedBike?.let { id ->
            val hit = if (g.byId(id) != null) id else null
            hit ?: g.currentId
        } ?: g?.currentId
    }
    /**
     * True only if the linked id still matches a bike. In that case the bike list below is
     * replaced by a plain confirmation.
     */
    private val linked = a.service?.garage?.linkedBike
        ?.let { a.service?.garage?.byId(it) } != null

    private var lubed = false
    /**
     * Set by close() so closeTrip runs at most once, even though both the Trajets button and
     * onClose call it.
     */
    private var closed = false

    // null = inconnu, true/false = pluie ou non pendant le trajet.
    private var rain: Boolean? = null

    init {
        // La pluie du trajet s'obtient en arrière-plan ; la page se redessine
        // quand la réponse arrive, si elle est encore affichée.
        val service = a.service
        if (service != null) Thread {
            val answer = service.tripRain(trip)
            a.runOnUiThread {
                rain = answer
                // Skip the redraw if this page is no longer shown or the trip is already closed.
                if (a.current === this && !closed) a.rebuild()
            }
        }.start()
    }

    override fun build(col: LinearLayout) {
        val service = s ?: return
        val garage = service.garage
        val bike = garage.byId(pick)
        val km = trip.meters / 1000.0
        col.add(a.title(tr("Trajet terminé")).apply {
            setPadding(0, a.dp(16), 0, a.dp(4))
        }, 4)
        col.add(a.text(when (rain) {
            true -> tr("Avec de la pluie en route.")
            else -> tr("Voici ton résumé.")
        }, 15f, Ui.MUTED), 14)

        // The current bike uses the live gauge. Another bike gets a gauge rebuilt from its saved
        // state, or a fresh one if it has none. Litres = L/100 × km / 100, e.g. 5.0 × 120 / 100 =
        // 6.0.
        val liters = bike?.let { m ->
            val lp100 = if (m.id == garage.currentId) service.fuel.litersPer100
            else FuelGauge().also { g -> m.fuel?.let { g.restore(it) } }.litersPer100
            lp100
        }
        col.add(a.card(
            a.row(
                a.stat(kmShort(trip.meters), "km"),
                a.stat(duration(trip.movingMs), tr("roulé")),
                *(if (liters != null)
                    arrayOf<View>(a.stat("≈ ${"%.1f".format(I18n.locale, liters * km / 100.0)}", tr("litres")))
                else emptyArray())
            )
        ), 16)

        // La moto — sélectionnable, ou confirmation si elle était liée.
        col.add(a.section(tr("Moto")), 0)
        if (linked && bike != null) {
            col.add(a.text(
                tr("%s, écran relié pendant le trajet.", bike.name),
                16f
            ), 16)
        } else {
            val rows = garage.bikes.map { m ->
                a.listRow(m.name, null, "✓".takeIf { m.id == pick }, Ui.ACCENT) {
                    pick = m.id
                    a.rebuild()
                }
            } + a.listRow(tr("Pas à moto"),
                tr("Voiture, vélo… : le trajet est effacé, l'essence remise comme avant"),
                "✓".takeIf { pick == null }, Ui.ACCENT) {
                pick = null
                a.rebuild()
            }
            col.add(a.listGroup(*rows.toTypedArray()), 16)
        }

        // Conseil d'entretien : graissage de la chaîne quand son compteur l'exige.
        advice(col, bike, km)

        col.add(a.text(
            tr("Tous les détails sont dans ta page Trajets."),
            15f, Ui.MUTED).apply { gravity = Gravity.CENTER }, 10)
        col.add(a.button(tr("Voir dans Trajets"), true) {
            // Close first so the trip is recorded with the chosen bike, rain and lube state before
            // switching tab.
            close()
            a.showTab(2)
        }, 6)
        col.add(a.button(tr("Fermer")) { a.closePage() }, 16)
    }

    /** Conseil de graissage quand le kilométrage-chaîne l'exige. L'utilisateur peut
     *  indiquer que la moto n'a pas de chaîne pour ne plus recevoir ce conseil. */
    private fun advice(col: LinearLayout, bike: Bike?, km: Double) {
        bike ?: return
        if (bike.drive == Drive.NONE) return                 // pas de chaîne : rien à dire
        // Includes this trip, whose distance is not yet added to the bike's chain counter.
        val accumulated = bike.chainKm + km
        val wet = bike.chainRain || rain == true
        if (!Garage.chainDue(accumulated, wet)) return
        col.add(a.section(tr("Conseil")), 0)
        // Only remembered on the page; it is handed to closeTrip when the page closes.
        if (lubed) {
            col.add(a.text(
                tr("C'est noté : compteur de la chaîne remis à zéro."),
                15f, Ui.MUTED), 16)
            return
        }
        col.add(a.text(
            tr("Pense à graisser ta chaîne : %s km depuis la dernière fois", accumulated.toInt())
                + (if (wet) tr(", dont sous la pluie.") else "."),
            16f
        ), 8)
        val btns = mutableListOf<View>(a.button(tr("C'est fait")) {
            lubed = true
            a.rebuild()
        })
        // Transmission jamais renseignée : proposer de marquer la moto sans chaîne.
        if (bike.drive == Drive.UNKNOWN) btns += a.button(
            tr("Pas de chaîne")
        ) {
            // Saved right away, unlike the bike choice and the lube, which wait for close().
            bike.drive = Drive.NONE
            a.service?.saveGarage()
            a.rebuild()
        }
        col.add(a.row(*btns.toTypedArray()), 16)
    }

    private fun close() {
        if (closed) return
        closed = true
        // Unknown rain (null) is passed as false.
        a.service?.closeTrip(trip, pick, rain == true, lubed)
    }

    override fun onClose() = close()
}
