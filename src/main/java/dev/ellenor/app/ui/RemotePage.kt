/*
 * Builds the settings page for the Bluetooth remote. It has a list of actions, each able to learn
 * or clear key bindings, two round-trip address slots picked from favorites, a pan-distance
 * selector, and a small test map. Learning works by installing a key callback in a.remoteLearner.
 * The callback records one press, stores it through Remote.assign, removes itself and rebuilds the
 * list. The test map follows the page lifecycle, and onClose also drops any pending learner.
 * onRefresh copies the last received key into the test line.
 */
package dev.ellenor.app.ui

import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.Toast
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Remote
import dev.ellenor.app.RemoteAction
import dev.ellenor.app.RideController
import dev.ellenor.app.Settings
import dev.ellenor.app.tr
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

/** Page « Télécommande » — assignation des boutons Bluetooth. */
class RemotePage(a: MainActivity) : Page(a) {

    /**
     * Created at the end of build and destroyed in onClose, or earlier if build runs again.
     */
    private var pm: PhoneMap? = null             // carte de réglage pour tester le réglage des flèches

    override fun onResume() {
        pm?.resume()
    }

    override fun onPause() {
        pm?.pause()
    }

    override fun onClose() {
        // Dropping the learner here means a key pressed after leaving the page is never bound to
        // the action that was waiting.
        a.remoteLearner = null
        pm?.destroy()
        pm = null
    }

    override fun build(col: LinearLayout) = with(a) {
        header(col, tr("Télécommande Bluetooth"))
        add(col, text(
            tr("Appaire la télécommande dans les réglages Bluetooth du téléphone. Ensuite, touche « Choisir » ") +
            tr("devant une action puis appuie sur le bouton voulu de la télécommande. Elle fonctionne quand {app} est à l'écran."),
            13f, Ui.MUTED), gap = 4)

        val status = text(tr("Aucun bouton reçu pour l'instant."), 14f, Ui.TEXT)
        add(col, section(tr("Test")), gap = 0)
        add(col, status, gap = 4)

        add(col, section(tr("Boutons")), gap = 0)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Shared by fill and every row's button closure, so only one action waits at a time.
        // Choosing another action replaces both this value and the learner.
        var selected: RemoteAction? = null   // action dont on attend le prochain bouton
        // Rebuilds every row from the stored mapping, so it must be called after any change to the
        // mapping or to selected.
        fun fill() {
            list.removeAllViews()
            val mapping = Remote.mapping(this@RemotePage.a)
            RemoteAction.entries.forEach { action ->
                // Touches enregistrées pour cette action.
                val keys = mapping.filterValues { it == action }.keys.joinToString(" · ") { Remote.label(it) }
                val keysText = if (selected == action) tr("Appuie sur un bouton, ou tiens-le pour un appui long…")
                               else keys.ifEmpty { tr("Aucun bouton") }
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.minimumHeight = dp(60)
                val texts = LinearLayout(this)
                texts.orientation = LinearLayout.VERTICAL
                texts.addView(text(action.label, 16f, Ui.TEXT))
                texts.addView(text(keysText, 13f, if (selected == action) Ui.ACCENT else Ui.MUTED))
                row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Clear is hidden for the row that is waiting for a key.
                if (keys.isNotEmpty() && selected != action) {
                    row.addView(button(tr("Effacer")) {
                        Remote.clear(this@RemotePage.a, action); fill()
                    })
                }
                row.addView(button(if (selected == action) tr("Annuler") else tr("Choisir")) {
                    // A second tap on the same row (Cancel) sets selected to null, which also
                    // makes the learner below null.
                    if (selected == action) { selected = null } else selected = action
                    // Capteur : note l'instant du premier appui et si la touche est tenue ; au relâchement,
                    // un appui tenu ou d'au moins 500 ms enregistre le code « long ».
                    var downMs = 0L
                    // downMs and held are fresh for each tap, so a press started before the tap
                    // cannot count.
                    var held = false
                    this@RemotePage.a.remoteLearner = if (selected != null) ({ ev: KeyEvent ->
                        when {
                            // Only the first DOWN, with repeatCount 0, starts timing. Key
                            // auto-repeat sends further DOWNs with higher counts.
                            ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0 -> { downMs = ev.eventTime; held = false }
                            // A repeated DOWN means the button is being held down, which already
                            // counts as a long press.
                            ev.action == KeyEvent.ACTION_DOWN -> held = true
                            // downMs > 0 ignores an UP whose DOWN came before the learner existed.
                            // A short press with no repeats that lasts less than LONG_MS stores
                            // the plain keyCode, while otherwise keyCode + Remote.LONG is stored.
                            ev.action == KeyEvent.ACTION_UP && downMs > 0L -> {
                                val long = held || ev.eventTime - downMs >= Remote.LONG_MS
                                selected?.let { Remote.assign(this@RemotePage.a, ev.keyCode + if (long) Remote.LONG else 0, it) }
                                // One capture ends learning: the learner is removed and the row
                                // goes back to its normal text.
                                selected = null; this@RemotePage.a.remoteLearner = null; fill()
                            }
                        }
                    }) else null
                    // Redraws so the chosen row shows the prompt and the Cancel button.
                    fill()
                })
                list.addView(row)
            }
        }
        fill()
        add(col, list, gap = 8)
        add(col, button(tr("Revenir aux boutons par défaut")) {
            Remote.reset(this@RemotePage.a); fill()
        }, gap = 8)

        // ── Aller-retour : les deux adresses de trajet que le bouton fait alterner ──
        add(col, section(tr("Aller-retour")), gap = 0)
        add(col, text(
            tr("Le bouton « Aller-retour » guide vers l'une de ces deux adresses : vers l'autre si tu es près de l'une, ") +
            tr("sinon un menu s'affiche sur l'écran de la moto ; chaque appui passe d'une adresse à l'autre, et le choix part tout seul après 4 s."),
            13f, Ui.MUTED), gap = 6)
        val prefs = Settings(this)
        val commute = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun fillCommute() {
            commute.removeAllViews()
            // Exactly two slots, 0 and 1, each read back from Settings when the list is rebuilt.
            commute.addView(listGroup(*(0..1).map { slot ->
                val c = prefs.commute(slot)
                listRow(if (slot == 0) tr("Adresse 1") else tr("Adresse 2"),
                    c?.name ?: tr("Pas choisie"), tr("Choisir")) {
                    // With no s or no favorites, the list is empty and the toast asks the user to
                    // add favorites first.
                    val favs = this@RemotePage.s?.favorites?.all ?: emptyList()
                    if (favs.isEmpty()) {
                        Toast.makeText(this, tr("Ajoute d'abord tes adresses en favoris (bouton « Favori » ou étoile sur la carte)"), Toast.LENGTH_LONG).show()
                        return@listRow
                    }
                    // The final item sits at index favs.size, so getOrNull gives null and the slot
                    // is cleared.
                    Dlg(this).setTitle(if (slot == 0) tr("Adresse 1") else tr("Adresse 2"))
                        .setItems((favs.map { "★ ${it.name}" } + tr("Aucune")).toTypedArray()) { _, i ->
                            prefs.setCommute(slot, favs.getOrNull(i)); fillCommute()
                        }.show()
                }
            }.toTypedArray()))
        }
        fillCommute()
        add(col, commute, gap = 14)

        // ── Déplacer la carte : les flèches (et zoom) pilotent la carte, avec une distance réglable ──
        add(col, text(
            tr("Par défaut, dans le cockpit : flèches haut et bas pour le zoom, gauche et droite pour changer d'écran, Entrée ou centre pour Carte ⇄ Flèche. ") +
            tr("Les boutons du téléphone lui-même ne sont jamais détournés."),
            13f, Ui.MUTED), gap = 14)
        add(col, section(tr("Déplacer la carte")), gap = 0)
        add(col, text(
            tr("Sur l'onglet Carte, les flèches déplacent la carte et les boutons de zoom la zooment. ") +
            tr("Choisis la distance parcourue à chaque appui, puis touche la carte ci-dessous et essaie avec les flèches."),
            13f, Ui.MUTED), gap = 8)
        val panPrefs = Settings(this)
        add(col, segmented(
            PhoneMap.PAN_STEPS.indices.map { it to PhoneMap.PAN_STEPS[it].second },
            panPrefs.remotePan) { panPrefs.remotePan = it }, gap = 10)
        // Destroys a map left over from an earlier build before a new one replaces it.
        pm?.destroy()
        // Centers on the current position fix when there is one, otherwise on the first point of
        // the demo loop.
        val demo = this@RemotePage.s?.controller?.state?.fix?.point ?: RideController.DEMO_LOOP[0]
        pm = PhoneMap(this, CameraPosition.Builder()
            .target(LatLng(demo.lat, demo.lon)).zoom(14.0).build()).also { p ->
            p.view.background = rounded(Ui.CARD, r = dp(18))
            p.view.clipToOutline = true
            // La carte reste focalisable, même en mode tactile, pour que les flèches de la télécommande y arrivent.
            p.view.isFocusable = true
            p.view.isFocusableInTouchMode = true
            // -1 is MATCH_PARENT, so the map fills the width at a fixed 220 dp height.
            col.addView(p.view, LinearLayout.LayoutParams(-1, dp(220)).apply { topMargin = dp(4) })
        }

        // While lastRemoteKey is null, the status keeps its initial text.
        onRefresh {
            this@RemotePage.a.lastRemoteKey?.let { status.text = tr("Dernier bouton reçu : %s", it) }
        }
    }
}
