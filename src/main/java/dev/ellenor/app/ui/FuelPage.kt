/*
 * Shows the fuel estimate for the current service and lets the rider reset it, correct it with a
 * known litre count, search for nearby stations, and edit tank size and consumption. All displayed
 * values come from the service's fuel state through the local paint(). Every action that changes
 * that state calls paint() straight afterwards. Station search runs on a background thread and
 * hands its result back to the UI thread before touching views.
 */
package dev.ellenor.app.ui

import android.content.res.ColorStateList
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import dev.ellenor.app.FuelGauge
import dev.ellenor.app.Geo
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Target
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Jauge d'essence : le plein note au doigt, la distance comptée au GPS, et
 * l'autonomie affichée en grand (chiffre + couleur).
 */
class FuelPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        // Without a service there is nothing to show, so the page stays empty apart from whatever
        // the caller already placed.
        val service = s ?: return
        val fuel = service.fuel
        header(col, tr("Carburant"))

        val rangeText = a.text("", 44f, bold = true).apply { gravity = Gravity.CENTER }
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            // With a scale of 1000 instead of 100, the bar moves in steps of a tenth of a percent
            // of full range.
            max = 1000
            scaleY = 2.5f
        }
        val detailText = a.text("", 14f, Ui.MUTED).apply { gravity = Gravity.CENTER }
        // Recomputes every text, colour and bar value from the current fuel state. It is run on
        // first build, on each refresh, and after each button that changes the state.
        fun paint() {
            val (range, color) = fuelLook(service)
            rangeText.text = range
            rangeText.setTextColor(color)
            // The ratio of remaining range to full-tank range is scaled to 0..1000. For example,
            // 150 km left of a 300 km full range gives 500, a half bar.
            bar.progress = (1000.0 * fuel.rangeKm / fuel.fullRangeKm).toInt()
            bar.progressTintList = ColorStateList.valueOf(color)
            detailText.text = buildString {
                // A filledAt of 0 means no fill has ever been recorded, so a hint is shown first
                // and the date suffix below is skipped.
                if (fuel.filledAt == 0L) append(
                    tr("Plein jamais noté : appuie sur « Plein fait » à la prochaine station.\n"))
                append(tr("%s depuis %s", formatDistance(fuel.kmSinceFill * 1000.0),
                    if (fuel.litersAtFill > 0) tr("le relevé de %s L", fmt(fuel.litersAtFill)) else tr("le plein")))
                if (fuel.filledAt > 0) append(
                    " (" + SimpleDateFormat(tr("d MMM, HH:mm"), I18n.locale)
                        .format(Date(fuel.filledAt)) + ")")
                append(
                    tr("\nRéservoir %s L · %s L/100 km · plein ≈ %s km",
                        fmt(fuel.tankLiters), fmt(fuel.litersPer100), fuel.fullRangeKm.toInt()))
            }
        }
        paint()
        onRefresh { paint() }

        col.add(a.card(
            a.text(tr("AUTONOMIE ESTIMÉE"), 11f, Ui.MUTED, true).apply {
                gravity = Gravity.CENTER
            }, rangeText, a.space(6), bar, a.space(10), detailText))

        col.add(a.button(tr("Plein fait"), primary = true) {
            service.fuelFilled()
            paint()
            toast(a, tr("Compteur remis à zéro"))
        })

        // Je sais combien de litres
        val liters = numberField(tr("Litres"), fuel.tankLiters)
        col.add(a.row(liters,
            a.button(tr("J'ai ces litres")) {
                // Commas are turned into dots so that input like "12,5" parses as 12.5. Unparsable
                // text becomes null and falls into the error toast.
                val n = liters.text.toString().replace(',', '.').toDoubleOrNull()
                // Only 0.5 to 100 litres is accepted; anything else, including empty input, leaves
                // the fuel state untouched.
                if (n != null && n in 0.5..100.0) {
                    service.fuelFilled(n)
                    paint()
                    toast(a, tr("Autonomie recalculée pour %s L", fmt(n)))
                } else toast(a, tr("Entre 0,5 et 100 litres"))
            }))

        // Station la plus proche : on affiche les stations trouvées sous le
        // bouton, puis l'itinéraire vers la choisie.
        col.add(a.section(tr("Station la plus proche")), 0)
        val stationList = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.add(a.button(tr("Chercher autour de moi")) {
            // A live GPS fix is preferred; the approximate point is the fallback when no fix
            // exists yet.
            val here = service.controller.state.fix?.point ?: service.approxPoint
            if (here == null) {
                toast(a, tr("Position pas encore connue"))
            } else {
                // The list is cleared twice: here to show the searching notice, and again on the
                // UI thread to replace it with the results.
                stationList.removeAllViews()
                stationList.add(a.text(tr("Recherche…"), 15f, Ui.MUTED))
                Thread {
                    // runCatching turns any exception from the lookup, such as a network error,
                    // into a failure that is handled below instead of crashing the thread.
                    val found = runCatching { FuelGauge.stationsNear(here) }
                    // Views may only be changed on the UI thread, so the result is posted back
                    // before the list is rebuilt.
                    a.runOnUiThread {
                        stationList.removeAllViews()
                        found.onSuccess { stations ->
                            if (stations.isEmpty()) {
                                stationList.add(a.text(
                                    tr("Aucune station à moins de 25 km."),
                                    15f, Ui.MUTED))
                            } else stations.take(4).forEach { station ->
                                stationList.add(a.button(
                                    "${station.name} — ${formatDistance(Geo.distance(here, station.point))}") {
                                    service.planRoute(station, confirmed = true) { error ->
                                        if (error != null) toast(a,
                                            tr("Itinéraire impossible : %s", error))
                                        else {
                                            // Guidance starts only once the route callback reports
                                            // no error.
                                            service.controller.startGuidanceTo(Target.Route)
                                            toast(a, tr("Guidage vers %s", station.name))
                                        }
                                    }
                                }, 6)
                            }
                        }.onFailure {
                            stationList.add(a.text(
                                tr("Recherche impossible (réseau ?)"), 15f, Ui.RED))
                        }
                    }
                }.start()
            }
        })
        col.add(stationList)

        col.add(a.section(tr("Ma moto")), 0)
        val tank = numberField(tr("Réservoir (litres)"), fuel.tankLiters)
        val usage = numberField(tr("Consommation (L/100 km)"), fuel.litersPer100)
        col.add(a.row(
            labeled(a, tr("Réservoir (L)"), tank),
            labeled(a, tr("Consommation (L/100 km)"), usage)))
        col.add(a.button(tr("Enregistrer")) {
            val tankL = tank.text.toString().replace(',', '.').toDoubleOrNull()
            val per100 = usage.text.toString().replace(',', '.').toDoubleOrNull()
            // Both values must parse and fall within range, 3 to 60 litres and 1 to 20 L/100 km,
            // or neither is saved.
            if (tankL == null || tankL !in 3.0..60.0 || per100 == null || per100 !in 1.0..20.0) {
                toast(a, tr("Valeurs invalides"))
            } else {
                fuel.tankLiters = tankL
                fuel.litersPer100 = per100
                // The fields are assigned first and then persisted; paint() afterwards refreshes
                // the full-tank figure, which depends on them.
                service.saveFuel()
                paint()
                toast(a, tr("Enregistré"))
            }
        })

        col.add(a.text(
            tr("Distance comptée au GPS en roulant. Alertes vocales à 60 km puis 30 km d'autonomie, ") +
                tr("avec la station la plus proche (données OpenStreetMap). La jauge de la moto reste la référence."),
            13f, Ui.MUTED))
    }

    private fun labeled(activity: MainActivity, label: String, field: View) =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(activity.text(label, 12f, Ui.MUTED))
            addView(field)
        }

    private fun fmt(value: Double) =
        String.format(I18n.locale, if (value % 1.0 == 0.0) "%.0f" else "%.1f", value)

    private fun numberField(hint: String, value: Double) =
        a.edit(hint, fmt(value)).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
}
