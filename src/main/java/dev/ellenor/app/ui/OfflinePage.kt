/*
 * Builds a page for offline map zones and BRouter routing tiles, where the user can start, resume
 * and delete downloads. build lays out the explanation text, the download buttons, the zone list
 * and the routing section. fill rebuilds the zone list from OfflineMaps.zones and stores the count
 * in shown, so the refresh callback rebuilds only when that count changes. Each zone card and tile
 * card gives onRefresh its own painter, which rereads the download state so labels and progress
 * bars update in place. Downloads start from the naming or trace dialogs, and done reports either
 * the start or the error.
 */
package dev.ellenor.app.ui

import android.content.res.ColorStateList
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import dev.ellenor.app.Brouter
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.OfflineMaps
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.tr

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.maplibre.android.geometry.LatLngBounds

/**
 * Offline map zones and routing regions: downloads map areas ahead of a ride
 * with [OfflineMaps], and BRouter's routing data with [Brouter], so the maps
 * and route computing keep working without mobile network.
 */
class OfflinePage(
    a: MainActivity,
    /** Current view, if any — offers "download what's on screen". */
    private val bounds: LatLngBounds? = null,
) : Page(a) {

    /**
     * One formatter, built from a translated pattern in I18n.locale, serves the default zone names
     * and the "ready" dates on both kinds of card.
     */
    private val day = SimpleDateFormat(tr("d MMM"), I18n.locale)
    /** Zone count in the list as last filled ; -1 before the first fill. */
    private var shown = -1

    override fun build(col: LinearLayout) {
        // With no s, the page stays empty.
        val s = s ?: return
        val offline = s.offline
        header(col, tr("Cartes hors ligne"))
        col.add(
            a.text(
                tr("Sans réseau, la carte du téléphone et l'image de la moto utilisent les zones téléchargées. ") +
                    tr("Suivre une trace enregistrée marche aussi sans réseau ; la recherche d'adresse en demande. ") +
                    tr("Le calcul d'itinéraire se fait sur le téléphone si la région est téléchargée (plus bas)."),
                14f, Ui.MUTED,
            ),
        )
        // The "download what's on screen" button exists only when the page was opened with a
        // visible area.
        bounds?.let { area ->
            col.add(a.button(tr("Télécharger la zone affichée"), primary = true) {
                // The default name carries today's date, and named lets the user change it before
                // the download starts.
                named(tr("Zone du %s", day.format(Date()))) {
                    offline.downloadBounds(it, area) { err -> done(err) }
                }
            })
        }
        // The trace button takes the primary style only when the on-screen button is absent.
        col.add(a.button(tr("Autour d'une trace…"), primary = bounds == null) { pickTrace() })

        col.add(a.section(tr("Mes zones")), 0)
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.add(list)
        fill(list, offline)
        // Rebuild the list whenever the number of zones changes.
        onRefresh {
            // Only the zone count is compared here; progress and status changes of existing zones
            // are repainted by each card's own callback.
            if (offline.zones.size != shown) fill(list, offline)
        }

        routingSection(col)

        col.add(
            a.text(
                tr("Tuiles © OpenFreeMap, OpenMapTiles, contributeurs OpenStreetMap. Couloir des traces : 2 km de chaque côté."),
                12f, Ui.GREY,
            ),
        )
    }

    private fun fill(list: LinearLayout, offline: OfflineMaps) {
        list.removeAllViews()
        // The count is recorded before the cards are built, so the next refresh compares against
        // this fill.
        shown = offline.zones.size
        if (offline.zones.isEmpty()) {
            list.add(
                a.text(
                    tr("Aucune zone. Télécharge celle de ta prochaine sortie avant de partir, en Wi-Fi."),
                    15f, Ui.MUTED,
                ),
            )
            return
        }
        // The zones are copied with toList before cards are built from them.
        for (zone in offline.zones.toList()) list.add(zoneCard(offline, zone), 8)
    }

    // --- Routing data (BRouter segment tiles) --------------------------------

    /**
     * Installing a region lets the phone compute routes without network.
     * Regions are 5° tiles.
     */
    private fun routingSection(col: LinearLayout) {
        val s = s ?: return
        col.add(a.section(tr("Itinéraires hors ligne")), 0)
        col.add(
            a.text(
                tr("Avec la région sur le téléphone, l'itinéraire se calcule sans réseau, recalculs compris, ") +
                    tr("et la limitation de vitesse s'affiche. Une région couvre un carré de 5° (ex. Lyon, Saint-Étienne et la Haute-Loire). ") +
                    tr("À télécharger en Wi-Fi : 100 à 300 Mo."),
                14f, Ui.MUTED,
            ),
        )
        // The current region, the shown area's, every offline zone's and every
        // installed one, as sorted, deduplicated tiles.
        val position = s.controller.state.fix?.point ?: s.approxPoint
        // A sorted set removes duplicate tile names and keeps the cards in a stable order.
        val regions = sortedSetOf<String>()
        // A live GPS fix is preferred to the approximate point; with neither, no current tile is
        // added.
        position?.let { regions += Brouter.tile(it.lat, it.lon) }
        // The shown area's corners are converted with a margin of 0.0, while the zones below use
        // tilesFor's default.
        bounds?.let { regions += Brouter.tilesFor(listOf(GeoPoint(it.latitudeSouth, it.longitudeWest), GeoPoint(it.latitudeNorth, it.longitudeEast)), 0.0) }
        for (zone in s.offline.zones) {
            // A zone whose region definition throws or has no bounds is skipped rather than
            // breaking the section.
            val bounds = runCatching { zone.region.definition.bounds }.getOrNull() ?: continue
            regions += Brouter.tilesFor(listOf(GeoPoint(bounds.latitudeSouth, bounds.longitudeWest), GeoPoint(bounds.latitudeNorth, bounds.longitudeEast)))
        }
        // Installed files are named "<tile>.rd5", so removing the suffix gives back the tile name,
        // and installed regions stay listed even when far from every other source.
        regions += Brouter.installedTiles().map { it.name.removeSuffix(".rd5") }
        // The set is empty only with no position, no shown area, no zone with readable bounds and
        // no installed tile.
        if (regions.isEmpty()) {
            col.add(a.text(tr("Position inconnue : reviens une fois le GPS calé."), 14f, Ui.MUTED))
            return
        }
        for (tile in regions) col.add(tileCard(tile), 8)
    }

    private fun tileCard(tile: String): LinearLayout {
        // File.length() returns 0 for a missing file, so a length of 0 means "not installed"
        // throughout this card.
        val file = File(Brouter.segmentsDir, "$tile.rd5")
        val title = a.text(tr("◫  Région %s", Brouter.tileLabel(tile)), 17f, bold = true)
        val extra = a.text("", 14f, Ui.MUTED)
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(Ui.ACCENT)
        }
        // The worker thread and the refresh callback share this captured var, so later repaints
        // see the size once it arrives.
        var remote: Long? = null // archive size reported by the server, once asked
        val act = a.button("") {}
        act.setOnClickListener {
            // An installed tile asks for confirmation before deletion, while a missing one starts
            // downloading at once.
            if (file.length() > 0) {
                Dlg(a)
                    .setTitle(tr("Supprimer la région %s ?", Brouter.tileLabel(tile)))
                    .setMessage(tr("Les itinéraires de cette région seront calculés par le serveur, avec du réseau."))
                    .setPositiveButton(tr("Supprimer")) { _, _ ->
                        Brouter.delete(tile)
                        paintTile(tile, file, extra, remote, bar, act)
                    }
                    .setNegativeButton(tr("Garder"), null)
                    .show()
            } else {
                Brouter.download(tile)
            }
            // This repaints right after the click, so a started download switches to its progress
            // state at once; in the delete case, the dialog's own repaint follows confirmation.
            paintTile(tile, file, extra, remote, bar, act)
        }
        // Ask the server for the expected size off the UI thread, only for
        // regions not installed yet.
        if (file.length() == 0L) {
            // remoteSize runs off the UI thread, and its result is painted back on the UI thread.
            Thread {
                remote = Brouter.remoteSize(tile)
                a.runOnUiThread { paintTile(tile, file, extra, remote, bar, act) }
            }.start()
        }
        paintTile(tile, file, extra, remote, bar, act)
        onRefresh { paintTile(tile, file, extra, remote, bar, act) }
        return a.card(title, extra, bar, a.space(6), act)
    }

    private fun paintTile(
        tile: String,
        file: File,
        extra: TextView,
        remote: Long?,
        bar: ProgressBar,
        act: Button,
    ) {
        // A tile with an entry in downloads is in progress; null means no download running for it.
        val pct = Brouter.downloads[tile]
        val have = file.length() > 0
        extra.text = when {
            pct != null -> tr("Téléchargement… %s %%", pct)
            // The size is truncated to whole decimal MB, e.g. 250,400,000 bytes gives "250 Mo".
            have -> tr("Prête · %s Mo · données du %s", file.length() / 1_000_000, day.format(Date(file.lastModified())))
            else -> tr("Non téléchargée") + (remote?.let { tr(" · %s Mo", it / 1_000_000) } ?: "")
        }
        // Green marks only a tile that is installed with no download running.
        extra.setTextColor(if (have && pct == null) Ui.GREEN else Ui.MUTED)
        bar.progress = pct ?: 0
        bar.visibility = if (pct != null) View.VISIBLE else View.GONE
        act.text = if (have) tr("Supprimer") else tr("Télécharger")
        // The button is disabled during a download, so the user can neither delete nor restart the
        // tile mid-transfer.
        act.isEnabled = pct == null
    }

    // --- One zone --------------------------------------------------------------

    private fun zoneCard(offline: OfflineMaps, z: OfflineMaps.Zone): LinearLayout {
        // Zones of kind "trace" get the wave icon; every other kind gets the grid icon.
        val title = a.text((if (z.kind == "trace") "〰  " else "▦  ") + z.name, 17f, bold = true)
        val extra = a.text("", 14f, Ui.MUTED)
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(Ui.ACCENT)
        }

        // "Reprendre" resumes a paused or interrupted download.
        val resume = a.button(tr("Reprendre")) { offline.resume(z) }
        val delete = a.button(tr("Supprimer")) {
            Dlg(a).setTitle(tr("Supprimer « %s » ?", z.name))
                .setMessage(tr("Les cartes de cette zone ne seront plus disponibles sans réseau."))
                .setPositiveButton(tr("Supprimer")) { _, _ -> offline.delete(z) }
                .setNegativeButton(tr("Garder"), null).show()
        }

        fun paint() {
            val mb = z.bytes / 1_000_000.0
            // Sizes of 1 MB or more are shown without decimals and smaller ones with one, e.g.
            // 12,600,000 bytes gives "13 Mo" and 420,000 bytes gives "0.4 Mo".
            val size = if (mb >= 1) String.format(I18n.locale, tr("%.0f Mo"), mb) else String.format(I18n.locale, tr("%.1f Mo"), mb)
            // The order matters: an error is shown even over a complete or active zone, and
            // "paused" is the case when none of the three holds.
            extra.text = when {
                z.error != null -> tr("Interrompu : %s", z.error)
                z.complete -> tr("Prête · %s · %s", size, day.format(Date(z.createdAt)))
                z.active -> tr("Téléchargement… %s %% · %s", z.percent, size)
                else -> tr("En pause à %s %% · %s", z.percent, size)
            }
            extra.setTextColor(
                when {
                    z.error != null -> Ui.ORANGE
                    z.complete -> Ui.GREEN
                    else -> Ui.MUTED
                },
            )
            bar.progress = z.percent
            bar.visibility = if (z.complete) View.GONE else View.VISIBLE
            // Resume shows for any incomplete zone that is either not active or has an error.
            resume.visibility = if (z.complete || (z.active && z.error == null)) View.GONE else View.VISIBLE
        }
        paint()
        onRefresh { paint() }

        return a.card(title, extra, bar, a.space(6), a.row(resume, delete))
    }

    // --- Dialogs ---------------------------------------------------------------

    private fun pickTrace() {
        val s = s ?: return
        val all = s.traces.all()
        if (all.isEmpty()) {
            // Without saved traces there is nothing to choose, so a toast replaces the dialog.
            Toast.makeText(a, tr("Aucune trace : dessines-en une ou importe un GPX"), Toast.LENGTH_LONG).show()
            return
        }
        Dlg(a)
            .setTitle(tr("Télécharger autour de…"))
            .setItems(all.map { it.name }.toTypedArray()) { _, i -> corridor(all[i]) }
            .show()
    }

    private fun corridor(t: SavedTrace) {
        val s = s ?: return
        // The corridor zone takes the trace's name directly, without the naming dialog.
        s.offline.downloadCorridor(t.name, t.points) { done(it) }
    }

    private fun named(default: String, go: (String) -> Unit) {
        val edit = a.edit(tr("Nom de la zone"), default)
        Dlg(a)
            .setTitle(tr("Nom de la zone"))
            .setView(a.padded(edit))
            .setPositiveButton(tr("Télécharger")) { _, _ -> go(edit.text.toString().trim().ifEmpty { default }) }
            .setNegativeButton(tr("Annuler"), null)
            .show()
    }

    /**
     * A null error means the download started, and the toast then asks to keep the app open,
     * preferably on Wi-Fi.
     */
    private fun done(err: String?) {
        Toast.makeText(
            a,
            err ?: tr("Téléchargement lancé : garde l'appli ouverte, de préférence en Wi-Fi"),
            Toast.LENGTH_LONG,
        ).show()
    }
}
