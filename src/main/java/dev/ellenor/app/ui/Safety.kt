/*
 * Safety-panel helpers: a remaining-range label whose colour depends on the reserve and warning
 * thresholds, and a live-location dialog. The dialog either offers sharing durations or, while a
 * share is active, shows its end time and last successful send. From there the link can be sent
 * again through the system share sheet, or sharing can be stopped. Times use one shared HH:mm
 * formatter in the I18n.locale locale.
 */
package dev.ellenor.app.ui

import android.content.Intent
import dev.ellenor.app.FuelGauge
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.tr
import java.text.SimpleDateFormat
import java.util.Date

private val timeFormat = SimpleDateFormat("HH:mm", I18n.locale)

/** Libellé de l'autonomie restante et sa couleur, selon les seuils de 30 et 60 km. */
internal fun fuelLook(s: RideService): Pair<String, Int> {
    val fuel = s.fuel
    val km = fuel.rangeKm
    // The reserve threshold is tested first, so a range at or below both limits is red, not
    // orange.
    val color = when {
        km <= FuelGauge.RESERVE_KM -> Ui.RED
        km <= FuelGauge.WARN_KM -> Ui.ORANGE
        else -> Ui.GREEN
    }
    // toInt truncates, so 45.9 km reads "≈ 45 km".
    return tr("≈ %s km", km.toInt()) to color
}

/** Partage de la position en direct : choix de la durée ou, si le partage est actif, son état
 *  (jusqu'à quand, dernier envoi réussi) avec renvoi du lien et arrêt du partage. */
internal fun liveShareFlow(a: MainActivity, s: RideService) {
    val live = s.live
    if (live.active) {
        val until = timeFormat.format(Date(live.endsAt))
        Dlg(a).setTitle(tr("Position partagée jusqu'à %s", until))
            .setMessage(if (live.lastOk > 0L) tr("Dernier envoi à %s.", timeFormat.format(Date(live.lastOk)))
                        else tr("En attente du GPS pour le premier envoi."))
            .setPositiveButton(tr("Renvoyer le lien")) { _, _ -> live.url?.let { shareLink(a, it) } }
            .setNegativeButton(tr("Arrêter le partage")) { _, _ -> live.stop()
                a.toast(tr("Partage arrêté : le lien ne montre plus ton trajet")) }
            .setNeutralButton(tr("Fermer"), null).show()
    } else {
        val choices = listOf(2, 4, 8, 12, 24)
        Dlg(a).setTitle(tr("Partager ma position pendant…"))
            .setItems(choices.map { "$it heures" }.toTypedArray()) { _, which ->
                val name = s.settings.riderName.takeUnless { it.isBlank() } ?: tr("Motard")
                live.start(name, choices[which]) { err ->
                    if (err != null) a.toast(tr("Partage impossible : %s", err))
                    else live.url?.let { shareLink(a, it) }
                }
            }.show()
    }
}

private fun shareLink(a: MainActivity, url: String) {
    val body = tr("Suis ma sortie à moto en direct : %s", url)
    a.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, body) },
        tr("Envoyer le lien à…")))
}
