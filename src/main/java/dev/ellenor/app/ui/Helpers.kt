package dev.ellenor.app.ui

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings as AndroidSettings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import dev.ellenor.app.Carnet
import dev.ellenor.app.Effort
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.tr
import java.text.SimpleDateFormat
import java.util.Date

/*
 * Les petites aides des pages : formats de dates et de distances, dialogues courants, et la
 * forme statique des extensions de MainActivity que les pages appellent aussi en toast(a, …).
 */

/** Heure courte (« 14:05 »), sur le fil principal seulement. */
internal val clock = SimpleDateFormat("HH:mm", I18n.locale)
internal val hm = clock

fun toast(a: MainActivity, t: String) = a.toast(t)
fun say(a: MainActivity, t: String) = a.say(t)

fun withRiderName(a: MainActivity, s: RideService, then: (String) -> Unit) = a.withRiderName(s, then)
internal fun pickDateTime(a: MainActivity, initial: Long?, done: (Long) -> Unit) = a.pickDateTime(initial, done)
internal fun statBlock(a: MainActivity, label: String, value: String) = a.statBlock(label, value)
internal fun legality(a: MainActivity, t: SavedTrace) = a.legality(t)

/** Kilomètres sans unité : une décimale sous 10 km (« 8,4 », « 132 »). */
fun kmShort(m: Double): String =
    if (m < 10_000) String.format(I18n.locale, "%.1f", m / 1000) else (m / 1000).toInt().toString()
@JvmName("kmShortOf") fun Double.kmShort() = kmShort(this)

/** Jour court, « 12 juin ». */
fun shortDay(t: Long): String = SimpleDateFormat(tr("d MMM"), I18n.locale).format(Date(t))
@JvmName("shortDayOf") fun Long.shortDay() = shortDay(this)

/** Durée « 45 min » ou « 2 h 05 ». */
fun duration(ms: Long): String = Effort.format(ms / 1000.0)
@JvmName("durationOf") fun Long.duration() = duration(this)

/** Temps de roulage estimé à l'allure du motard. */
fun durationText(s: RideService, e: Effort.Stats) = "≈ " + Effort.format(e.secondsAt(s.settings.pace))

/**
 * Temps de roulage face à la plage horaire du jour : le libellé, l'heure de retour (vide sans
 * plage) et sa couleur, rouge après la fermeture, accent dans la demi-heure qui la précède.
 */
fun budget(s: RideService, e: Effort.Stats, window: Pair<Long, Long>?): Triple<String, String, Int> {
    val label = tr("Temps de roulage : %s", durationText(s, e))
    window ?: return Triple(label, "", Ui.TEXT)
    val back = maxOf(System.currentTimeMillis(), window.first) + (e.secondsAt(s.settings.pace) * 1000).toLong()
    val detail = tr("Retour vers %s, fermeture à %s", clock.format(Date(back)), clock.format(Date(window.second)))
    return when {
        back > window.second -> Triple(label, tr("⚠ %s", detail), Ui.RED)
        back > window.second - 30 * 60_000 -> Triple(label, detail, Ui.ACCENT)
        else -> Triple(label, detail, Ui.TEXT)
    }
}

/** « Mon allure » : le pourcentage du temps de base qui règle toutes les estimations. */
fun paceSection(a: MainActivity, col: LinearLayout, s: RideService, onChange: () -> Unit) {
    col.add(a.section(tr("Mon allure")), 0)
    col.add(a.segmented(listOf(70, 85, 100, 120, 140).map { it to "$it %" }, s.settings.pace, compact = true) {
        s.settings.pace = it; onChange()
    }, 4)
    col.add(a.text(tr("100 % : 25 km/h sur le plat, moins en pente. Plus lent : un pourcentage plus grand."),
        13f, Ui.MUTED), 10)
}

/** Demande à Android de ne pas mettre l'appli en veille. */
fun requestBatteryExemption(a: MainActivity) {
    runCatching {
        a.startActivity(Intent(AndroidSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + a.packageName)))
    }.onFailure { toast(a, tr("Réglage introuvable sur ce téléphone")) }
}

/** Choix de la langue, appliqué aussitôt en recréant l'écran. */
fun askLanguage(a: MainActivity) {
    val codes = I18n.LANGS.map { it.first } + listOf<String?>(null)
    val names = I18n.LANGS.map { it.second } + tr("Langue du téléphone")
    Dlg(a).setTitle(tr("Langue"))
        .setItems(names.toTypedArray()) { _, i ->
            I18n.choose(a, codes[i])
            I18n.init(a)
            a.recreate()
        }
        .setNegativeButton(tr("Annuler"), null).show()
}

/** Attente d'un calcul d'itinéraire : roue, titre et une phrase qui change toutes les 4 s. */
fun MainActivity.routingLoader(title: String): View {
    val line = text(LoaderLines.general.random(), 14f, Ui.MUTED)
    val box = row(ProgressBar(this), text(title, 16f, bold = true), equal = false)
    (box.getChildAt(1).layoutParams as LinearLayout.LayoutParams).leftMargin = dp(12)
    val card = card(box, line)
    val turn = object : Runnable {
        override fun run() {
            if (!card.isAttachedToWindow) return
            line.text = (if (Math.random() < 0.1) LoaderLines.rare else LoaderLines.general).random()
            card.postDelayed(this, 4_000)
        }
    }
    card.postDelayed(turn, 4_000)
    return card
}

/** Fin d'une pause ; celle qui dure encore finit maintenant, ou au dernier point d'un jour passé. */
fun pauseEnd(day: Carnet.Day, p: Carnet.Pause, current: Boolean): Long = p.end
    ?: if (current && p === day.pauses.lastOrNull()) System.currentTimeMillis()
    else maxOf(p.start, day.points.lastOrNull()?.t ?: p.start)

/** Panneau rond de limitation de vitesse, caché tant qu'aucune limite n'est connue. */
fun limitSign(c: android.content.Context, sizeDp: Int) = TextView(c).apply {
    gravity = Gravity.CENTER; includeFontPadding = false
    textSize = sizeDp * 0.36f; typeface = Ui.condensed(c); setTextColor(Color.BLACK)
    background = rounded(Color.WHITE, c.dp(sizeDp / 2), c.dp(maxOf(3, sizeDp / 9)), Ui.RED)
    visibility = View.GONE
}

/** Affiche la limite ; la vitesse passe au rouge au-delà. */
fun showLimit(sign: TextView, speed: TextView, limitKmh: Int?, kmh: Int?) {
    sign.visibility = if (limitKmh == null) View.GONE else View.VISIBLE
    sign.text = limitKmh?.toString() ?: ""
    speed.setTextColor(if (limitKmh != null && kmh != null && kmh > limitKmh) Ui.RED else Color.WHITE)
}
