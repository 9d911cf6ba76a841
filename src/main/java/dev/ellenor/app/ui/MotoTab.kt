/*
 * Builds the motorcycle tab from the ride state in s: a safety row, then either a phone-cockpit
 * card or a live screen preview with link status, stream stats and a link button, then a range
 * card, bike settings rows and a contest entry. Each section creates its views once and registers
 * an onRefresh block that rewrites their text, colour and visibility from ride. refresh() is
 * called after the link section and again at the end of build. The activity-owned a.preview view
 * is detached from any former parent before it is placed in the screen frame.
 */
package dev.ellenor.app.ui

import android.content.Intent
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import dev.ellenor.app.DashBrand
import dev.ellenor.app.FuelGauge
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.R
import dev.ellenor.app.link.LinkState
import dev.ellenor.app.tr

class MotoTab(a: MainActivity) : Page(a) {
    override val isTab = true

    override fun build(col: LinearLayout) {
        // With no ride state nothing is built, and the tab stays empty.
        val ride = s ?: return
        // ── Titre ───────────────────────────────────────────────────────
        tabHeader(col, tr("Ma moto"))

        // ── Sécurité (ListGroup) ────────────────────────────────────────
        val safetyRow = a.listRow(tr("Sécurité"),
            tr("Détection de chute, suivi pour mes proches"), "") { a.openPage(SafetyPage(a)) }
        add(col, a.listGroup(safetyRow), top = 14)
        onRefresh {
            val crash = ride.crash
            // The row counts as healthy only when all three conditions hold, while the when below
            // reports the first one that fails. For example, enabled with two contacts but no SMS
            // permission shows "SMS non autorisé" in the accent colour.
            val ok = crash.enabled && crash.contacts.isNotEmpty() && crash.canSms
            val value = safetyRow.findViewWithTag<TextView>("value")
            value.text = when {
                !crash.enabled -> tr("Chute : désactivée")
                crash.contacts.isEmpty() -> tr("Aucun contact")
                !crash.canSms -> tr("SMS non autorisé")
                else -> tr("Active · %s contact%s", crash.contacts.size, if (crash.contacts.size > 1) "s" else "")
            }
            // Green only in the fully active case; every other message uses the softer accent
            // colour.
            value.setTextColor(if (ok) Ui.GREEN else Ui.ACCENT_SOFT)
        }

        // ── Cockpit / carte écran ───────────────────────────────────────
        if (!ride.settings.reLink) {
            // Pas d'écran relié : le cockpit s'ouvre sur le téléphone.
            add(col, a.card(
                a.text(
                    if (ride.settings.bmwTft) tr("Tableau de bord BMW")
                    else tr("Sans écran connecté"), 17f, bold = true),
                a.text(
                    if (ride.settings.bmwTft) tr("%s. Le guidage s'affiche sur le TFT ; le téléphone peut servir de cockpit en plus.", ride.bmw.status)
                    else tr("Le téléphone, au guidon, sert d'écran : le cockpit s'ouvre tout seul en roulant."),
                    15f, Ui.MUTED)), top = 10)
            // Without a linked screen, the cockpit is opened on the phone itself.
            add(col, a.button(tr("Ouvrir le cockpit"), primary = true) { a.openCockpit() }, top = 14)
        } else {
        // Carte écran : aperçu de l'image affichée.
        a.preview.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Image du téléphone, à défaut la dernière image disponible.
        (ride.phoneFrame ?: ride.frame)?.let { a.preview.setImageBitmap(it) }
        // Pastille « Exemple en roulant », affichée seulement pendant un exemple.
        val sampleChip = a.chip(tr("Exemple en roulant")).apply {
            // Styled like the full-screen chip below; its visibility is set in the refresh block
            // from ride.showingSample.
            background = rounded(0xD90D0F11.toInt(), a.dp(8))
            minimumHeight = a.dp(28)
            findViewWithTag<TextView>("label").textSize = 13f
        }
        // The rounded background with clipToOutline clips the preview to the frame's corners, and
        // the 3 dp padding keeps the 3 dp border visible around the image.
        val screen = FrameLayout(a).apply {
            background = rounded(0xFF000000.toInt(), a.dp(18), a.dp(3), Ui.BORDER)
            clipToOutline = true
            setPadding(a.dp(3), a.dp(3), a.dp(3), a.dp(3))
            // a.preview was removed from its previous parent above, because a view can have only
            // one parent and addView would otherwise throw IllegalStateException.
            a.preview.apply {
                adjustViewBounds = true; background = null; maxHeight = a.dp(320)
            }.let { addView(it, FrameLayout.LayoutParams(MATCH, WRAP)) }
            // Bouton plein écran : même action qu'un appui sur l'aperçu.
            addView(a.chip(tr("Plein écran")).apply {
                background = rounded(0xD90D0F11.toInt(), a.dp(8))
                minimumHeight = a.dp(28)
                findViewWithTag<TextView>("label").textSize = 13f
                // Reuses whatever click listener the preview has, so both entries behave the same.
                setOnClickListener { a.preview.performClick() }
            }, FrameLayout.LayoutParams(WRAP, a.dp(28), Gravity.TOP or Gravity.END).apply {
                setMargins(0, a.dp(10), a.dp(10), 0)
            })
            addView(sampleChip, FrameLayout.LayoutParams(WRAP, a.dp(28), Gravity.TOP or Gravity.START).apply {
                setMargins(a.dp(10), a.dp(10), 0, 0)
            })
        }

        // La carte écran existe quelle que soit l'orientation. Le détail change.
        val landscape = a.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE

        // ── État de la liaison ──────────────────────────────────────────
        val linkDot = View(a)
        val linkText = a.text("", 17f, bold = true)
        val linkSub = a.big(ride.settings.ssid, 17f, Ui.MUTED).apply { letterSpacing = .06f }
        val linkRow = a.row(linkDot, linkText, linkSub, equal = false).apply { gravity = Gravity.CENTER_VERTICAL }
        (linkDot.layoutParams as LinearLayout.LayoutParams).apply {
            width = a.dp(10); height = a.dp(10); rightMargin = a.dp(10)
        }
        (linkText.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }

        // ── Flux ────────────────────────────────────────────────────────
        val fpsStat = a.stat("—", tr("vidéo"))
        val viewStat = a.stat("—", tr("vue affichée"))
        val reconnectStat = a.stat("—", tr("reconnexion"))
        val flux = a.row(fpsStat, viewStat, reconnectStat)

        // ── Bouton de liaison ───────────────────────────────────────────
        val linkBtn = a.button("") {
            // Follows the same order as the label chosen in refresh. Unpaired opens pairing
            // (BikeSettingsPage for the MODULE brand), offline connects, and any other state
            // disconnects.
            if (ride.settings.unpaired) {
                a.openPage(
                    if (ride.settings.brand == DashBrand.MODULE) BikeSettingsPage(a)
                    else PairingPage(a)
                )
            } else if (ride.link.state == LinkState.OFFLINE) {
                // Turning autoConnect on here also makes the reconnect stat read "Auto" on the
                // next refresh.
                ride.settings.autoConnect = true; ride.connect()
            } else ride.disconnect()
        }

        val stats = a.card(linkRow, a.space(10), flux, a.space(10), linkBtn)

        // In landscape the weights are 1.3 to 1, so the screen takes about 57% of the row width
        // and the stats card the rest.
        if (landscape) {
            // En paysage : la carte écran à gauche, l'état de la liaison à droite.
            val page = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            page.addView(screen, LinearLayout.LayoutParams(0, WRAP, 1.3f)
                .apply { rightMargin = a.dp(14) })
            page.addView(stats, LinearLayout.LayoutParams(0, WRAP, 1f))
            add(col, page, top = 14)
        } else {
            add(col, screen, top = 14)
            add(col, stats, top = 14)
        }

        onRefresh {
            // When linkStatus returns null, the dot turns grey and the text is empty.
            val status = a.linkStatus() ?: ("" to Ui.GREY)
            linkDot.background = rounded(status.second, a.dp(5))
            // When connected, a fixed label replaces the status text; otherwise the status text is
            // shown as given.
            linkText.text = if (ride.link.state == LinkState.CONNECTED) tr("Connecté · chiffré") else status.first
            linkSub.text = ride.settings.ssid
            val connected = ride.link.state == LinkState.CONNECTED
            // Shows a constant frame rate whenever connected and a dash otherwise.
            fpsStat.valueView().text = if (connected) "4 i/s" else "—"
            viewStat.valueView().text = if (ride.controller.state.arrowMode) tr("Flèche") else tr("Carte")
            reconnectStat.valueView().text = if (ride.settings.autoConnect) tr("Auto") else tr("Manuelle")
            sampleChip.visibility = if (ride.showingSample) View.VISIBLE else View.GONE
            linkBtn.text = when {
                ride.settings.unpaired -> if (ride.settings.brand == DashBrand.MODULE) tr("Relier l'écran") else tr("Appairer la moto")
                ride.link.state == LinkState.OFFLINE -> tr("Se connecter")
                else -> tr("Se déconnecter")
            }
        }
        // Applies the refresh blocks once the link section is in place, before the remaining cards
        // are added.
        refresh()

        // Avertissement quand le téléphone reste sur un autre Wi-Fi ; ouvre le panneau Wi-Fi.
        val wifiWarning = a.warning(tr("Autre Wi-Fi aux mêmes adresses"),
            tr("Le téléphone reste sur un autre Wi-Fi (la box ?). Si l'image n'apparaît pas sur la moto, déconnecte-toi de ce Wi-Fi"))
            { a.startActivity(Intent("android.settings.panel.action.WIFI")) }
        // Always added to the layout; the block below shows it only while ride.link.otherWifiClash
        // is true.
        add(col, wifiWarning, top = 14)
        onRefresh { wifiWarning.visibility = if (ride.link.otherWifiClash) View.VISIBLE else View.GONE }

        // Checked only when the tab is built, so the row stays until the page is rebuilt after
        // joystickSeen changes.
        if (!ride.settings.joystickSeen) {
            add(col, a.listGroup(
                a.listRow(tr("Boutons du guidon"), tr("Découvre-les et essaie-les"))
                    { a.openPage(JoystickPage(a)) }), top = 14)
        }
        } // /reLink

        // ── Autonomie (carte) ───────────────────────────────────────────
        val rangeBig = a.big("", 32f)
        val rangeSub = a.text("", 14f, Ui.MUTED)
        val rangeHead = a.row(a.icon(R.drawable.ic_fuel), rangeBig, equal = false).apply {
            gravity = Gravity.CENTER_VERTICAL
        }.also { (rangeBig.layoutParams as LinearLayout.LayoutParams).leftMargin = a.dp(10) }

        // Starts at zero width; the refresh block sizes it as a share of the track.
        val barFill = View(a).apply { setBackgroundColor(Ui.TEXT) }
        val barTrack = FrameLayout(a).apply {
            background = rounded(Ui.CARD_HI, a.dp(5)); clipToOutline = true
            addView(barFill, FrameLayout.LayoutParams(0, MATCH))
        }
        val rangeCard = a.card(rangeHead, rangeSub, a.space(10), barTrack, a.space(10),
            a.button(tr("Plein fait")) {
                Dlg(a).setTitle(tr("Plein fait ?"))
                    .setMessage(tr("Le compteur repart d'un réservoir plein (%s km). Plein partiel : touche la carte du carburant.", ride.fuel.fullRangeKm.toInt()))
                    .setPositiveButton(tr("Plein fait")) { _, _ ->
                        ride.fuel.filled(); ride.saveFuel()
                        // Refreshes right away so the range card shows the reset values without
                        // waiting for another update.
                        Toast.makeText(a, tr("Compteur remis à zéro"), Toast.LENGTH_SHORT).show(); refresh()
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            })
        (barTrack.layoutParams as LinearLayout.LayoutParams).height = a.dp(10)
        // Un appui sur la carte ouvre la page du carburant.
        rangeCard.setOnClickListener { a.openPage(FuelPage(a)) }
        add(col, rangeCard, top = 14)
        onRefresh {
            val fuel = ride.fuel
            // toInt truncates, so 87.9 km is shown as "87 km".
            rangeBig.text = "${fuel.rangeKm.toInt()} km"
            rangeBig.setTextColor(when {
                // The reserve limit is tested first, so a range at or below both limits is shown
                // in red.
                fuel.rangeKm <= FuelGauge.RESERVE_KM -> Ui.RED
                fuel.rangeKm <= FuelGauge.WARN_KM -> Ui.ACCENT_SOFT
                else -> Ui.TEXT
            })
            // A filledAt of 0 means no fill has been recorded, so the range is only assumed and
            // consumption is not shown.
            rangeSub.text = if (fuel.filledAt == 0L) {
                tr("d'autonomie supposée · plein jamais noté")
            } else {
                tr("d'autonomie · %s L/100", String.format(I18n.locale, "%.1f", fuel.litersPer100))
            }
            // Example: 150 km left of a 300 km full range gives 0.5, so on a 600 px track the fill
            // becomes 300 px wide. Values outside 0 to 1 are clamped.
            val ratio = (fuel.rangeKm / fuel.fullRangeKm).coerceIn(0.0, 1.0)
            // Posted so that the track's measured width is used; during build the width is still
            // 0.
            barTrack.post {
                barFill.layoutParams = barFill.layoutParams.apply { width = (barTrack.width * ratio).toInt() }
                barFill.requestLayout()
            }
        }

        // ── Ma moto : garage, écran, cockpit, modules (ListGroup) ───────
        val myBike = listOf(
            a.listRow(tr("Mes motos"), tr("Essence, écran et chaîne de chacune"),
                ride.garage.current.name) { a.openPage(GaragePage(a)) },
            a.listRow(tr("Écran de la moto"),
                tr("Marque, appairage, Android Auto, diagnostic"),
                activePilot(a, ride) ?: ride.settings.brand.label) { a.openPage(BikeSettingsPage(a)) },
            a.listRow(tr("Cockpit"), tr("Pages, boutons du guidon, verrou en roulant"))
                { a.openPage(RidingSettingsPage(a)) },
            a.listRow(tr("Modules"),
                tr("Écrans de moto et pages de cockpit créés par d'autres motards"))
                { a.openPage(ModulesPage(a)) },
        )
        // The list is spread into varargs so that all four rows share one group.
        add(col, a.listGroup(*myBike.toTypedArray()), top = 14)

        // ── Compétitions (ListGroup) ────────────────────────────────────
        if (ride.contest.session == null) {
            add(col, a.listGroup(
                a.listRow(tr("Rejoindre une compétition"),
                    tr("Rallye, trophée : avec le code de l'organisation"))
                    { a.openPage(ContestPage(a)) }), top = 14)
        }
        refresh()
    }

    /**
     * Finds the TextView tagged "value" inside a stat view created by a.stat.
     */
    private fun View.valueView() = findViewWithTag<TextView>("value")

    /**
     * Short names for the layout parameter constants used throughout build.
     */
    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
