package dev.ellenor.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import dev.ellenor.app.Contact
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import dev.ellenor.app.ui.Ui.CARD
import dev.ellenor.app.ui.Ui.MUTED
import dev.ellenor.app.ui.Ui.TEXT
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal val main = Handler(Looper.getMainLooper())

internal fun MainActivity.shareText(subject: String, text: String) {
    startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text),
            subject,
        ),
    )
}

/** Prenom demande une fois, puis garde dans les reglages. */
fun MainActivity.withRiderName(s: RideService, then: (String) -> Unit) {
    // A stored name skips the dialog and calls back at once.
    if (s.settings.riderName.isNotBlank()) return then(s.settings.riderName)
    val input = edit(tr("Ton prénom (vu par tes amis)"))
    Dlg(this)
        .setTitle(tr("Ton nom")).setView(padded(input))
        .setPositiveButton("OK") { _, _ ->
            val n = input.text.toString().trim().take(20)
            // An empty name or Cancel never calls back. Names are cut to 20 characters.
            if (n.isNotEmpty()) {
                s.settings.riderName = n
                then(n)
            }
        }
        .setNegativeButton(tr("Annuler"), null).show()
}

internal fun ago(ts: Long): String {
    // Whole minutes, truncated. For example, 125 min gives "2 h 05". A future timestamp gives a
    // negative count and falls into "just now".
    val m = ((System.currentTimeMillis() - ts) / 60_000).toInt()
    return when {
        m < 1 -> tr("à l'instant")
        m < 60 -> tr("il y a %s min", m)
        else -> tr("il y a %s h %s", m / 60, "%02d".format(m % 60))
    }
}

private val startFmt = SimpleDateFormat(tr("EEE d MMM 'à' HH:mm"), I18n.locale)

/** Durees proposees, en heures, avec leur libelle. */
internal val HOURS = listOf(4 to "4 h", 8 to "8 h", 12 to "12 h", 24 to "24 h", 72 to "3 j")

internal val dayFmt = SimpleDateFormat(tr("EEE d MMM · HH:mm"), I18n.locale)

fun startLabel(t: Long?) = t?.let { startFmt.format(Date(it)) } ?: tr("à préciser")

/** Date puis heure (DatePicker + TimePicker, en 24 h). */
internal fun MainActivity.pickDateTime(initial: Long?, done: (Long) -> Unit) {
    val cal = Calendar.getInstance().apply {
        // With no initial value, the default is tomorrow at 09:00.
        timeInMillis = initial ?: (System.currentTimeMillis() + 86_400_000) // demain
        if (initial == null) {
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0) // un matin, par defaut
        }
    }
    DatePickerDialog(this, { _, y, m, d ->
        cal.set(y, m, d)
        TimePickerDialog(this, { _, h, min ->
            cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); cal.set(Calendar.SECOND, 0)
            done(cal.timeInMillis)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        .apply { datePicker.minDate = System.currentTimeMillis() - 60_000 }.show()
}

/**
 * Only whole multiples of a day from 48 h up are shown in days. For example, 72 gives 3 days,
 * while 24 and 36 stay in hours.
 */
internal fun hoursLabel(h: Int) =
    if (h % 24 == 0 && h >= 48) tr("%s jours", h / 24) else "$h h"

internal fun MainActivity.statBlock(label: String, value: String) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(CARD, dp(14))
    setPadding(dp(12), dp(10), dp(12), dp(10))
    addView(text(label, 12f, MUTED))
    addView(big(value, 20f, TEXT))
}

/**
 * Raccorde plusieurs traces en un seul parcours : chaque morceau est oriente
 * puis ajoute bout a bout. Retourne le trace raccorde, sa longueur, la longueur
 * des liaisons en ligne droite et les points de jointure, ou null s'il y a
 * moins de deux morceaux.
 */

fun mergeTraces(parts: List<SavedTrace>): MergedTrace? {
    /**
     * Every part needs at least one point, since first() and last() throw on an empty list.
     */
    if (parts.size < 2) return null
    // Orienter la 1re barre sur la 2e (sinon elle part a l'envers).
    val first = parts[0].points
    val second = parts[1].points
    fun nearEnd(p: GeoPoint, line: List<GeoPoint>) =
        minOf(Geo.distance(p, line.first()), Geo.distance(p, line.last()))
    var line = first.toMutableList()
    /**
     * Reverse the first trace when its start lies closer to either end of the second trace than
     * its end does, so the merged route leaves the first trace from the end facing the second.
     */
    if (nearEnd(first.first(), second) < nearEnd(first.last(), second)) line = line.reversed().toMutableList()
    val joins = ArrayList<GeoPoint>()
    var off = 0.0
    // Chaque morceau suivant : oriente depuis l'extremite la plus proche du bout actuel,
    // puis ajoute apres une liaison en ligne droite.
    for (p in parts.drop(1)) {
        var pts = p.points
        val tail = line.last()
        // Each next piece is flipped when its last point is nearer the current tail, so it is
        // always entered from its closer end.
        if (Geo.distance(tail, pts.last()) < Geo.distance(tail, pts.first())) pts = pts.reversed()
        val gap = Geo.distance(tail, pts.first())
        off += gap
        joins.add(pts.first()) // point de jointure
        // A piece starting within 1 m of the tail would duplicate the join point, so its first
        // point is dropped.
        line.addAll(if (Geo.distance(tail, pts.first()) < 1.0) pts.drop(1) else pts)
    }
    /**
     * The length is measured over the whole joined line, so the straight links between pieces
     * count in it as well as in offroadMeters.
     */
    return MergedTrace(line, SavedTrace.lengthOf(line), off, joins)
}

/**
 * Choix des destinataires du partage : les membres de la sortie, tous ses
 * amis, ses groupes, ou certains amis coches.
 */
fun recipients(
    a: MainActivity, s: RideService, col: LinearLayout, send: (label: String, codes: List<String>) -> Unit,
) {
    val c = s.contacts
    col.add(a.section(tr("À qui ?")), 0)
    val session = s.group.session
    val memberCodes = s.group.members.mapNotNull { it.friendCode }
    // En sortie, ses membres sont le choix principal ; sinon, tous les amis.
    session?.let {
        // This button is disabled when no member has a friend code.
        col.add(a.button(tr("Membres de la sortie « %s » (%s)", it.name, memberCodes.size),
            primary = true, enabled = memberCodes.isNotEmpty()) { send(tr("la sortie"), memberCodes) })
    }
    col.add(a.button(tr("Tous mes amis (%s)", c.friends.size), primary = session == null, enabled = c.friends.isNotEmpty()) {
        send(tr("tous mes amis"), c.friends.map { it.code })
    })
    c.groups.forEach { g ->
        col.add(a.button(tr("Groupe « %s » (%s)", g.name, g.codes.size), enabled = g.codes.isNotEmpty()) {
            send("« ${g.name} »", g.codes)
        })
    }
    if (c.friends.isNotEmpty()) {
        col.add(a.section(tr("Ou certains amis")), 0)
        val pick = mutableSetOf<String>()
        c.friends.sortedBy { it.name.lowercase(Locale.ROOT) }.forEach { f ->
            col.add(a.check(f.name, false) { if (it) pick.add(f.code) else pick.remove(f.code) }, 2)
        }
        // The selection may be empty, in which case an empty list is sent.
        col.add(a.button(tr("Envoyer à la sélection")) { send(tr("la sélection"), pick.toList()) })
    } else col.add(a.text(tr("Ajoute des amis (Groupe → Amis) avec leur code ami."), 14f, MUTED))
}

/**
 * Resume de l'acces au trace : pistes empruntees et liaisons en ligne droite
 * non verifiees.
 */
internal fun MainActivity.legality(t: SavedTrace): TextView {
    val link = t.unverifiedMeters
    val dirt = t.offroadMeters ?: 0.0
    val txt = mutableListOf<String>()
    // Dirt tracks are mentioned only from 50 m.
    if (dirt >= 50) txt.add(tr("dont %s de pistes", formatDistance(dirt)))
    val (msg, color) = when {
        link == null -> txt.plus(tr("accès des chemins inconnu")).joinToString(" · ") to MUTED
        // Straight links of 20 m or more get the warning text and their own colour.
        link >= 20 -> txt.plus(tr("⚠ %s en ligne droite, accès non vérifié", formatDistance(link))).joinToString(" · ") to Ui.ORANGE
        else -> txt.ifEmpty { listOf("routes") }.plus(tr("accessible aux véhicules à moteur selon OpenStreetMap, à vérifier sur place")).joinToString(" · ") to MUTED
    }
    return text(msg.replaceFirstChar { it.uppercase() }, 13f, color)
}

// ---------- Amis ----------

internal fun Page.newFriends(fresh: List<Contact>) {
    val names = fresh.joinToString(", ") { it.name }
    a.say(if (fresh.size == 1) tr("%s t'a ajouté en ami", names) else tr("%s t'ont ajouté en ami", names))
    // The page is rebuilt only while the service is bound.
    if (a.service != null) a.rebuild()
}

/** Image d'un texte en QR (noir sur blanc, marge de 2 modules). */
fun qrBitmap(text: String, size: Int): Bitmap {
    val m = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 2),
    )
    val px = IntArray(m.width * m.height)
    // Pixels are stored row by row: x = i % width, y = i / width.
    for (i in px.indices) px[i] = if (m[i % m.width, i / m.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
}
