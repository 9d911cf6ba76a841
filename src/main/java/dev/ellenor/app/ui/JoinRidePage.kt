/*
 * Looks up a group ride by code, previews it, and joins it. The page owns at most one PhoneMap,
 * whose resume, pause and destroy follow the page's lifecycle. The preview step cleans the typed
 * code, writes it back into the field and asks group.peek for the ride. The reply fills the text,
 * enables or relabels the join button, and draws the route preview. Joining compares the code with
 * the current session. If it matches, the ride's tab opens. If it differs, the user confirms
 * leaving first. Otherwise the rider name is obtained through withRiderName before group.join.
 */
package dev.ellenor.app.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.GroupManager
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import java.util.Date

/**
 * Rejoindre une sortie de groupe : le participant saisit le code à 6
 * caractères, consulte l'aperçu de la sortie, choisit le mode fantôme au
 * besoin, puis la rejoint. Joindre la sortie où l'on est déjà rouvre
 * simplement son onglet ; joindre une autre sortie quitte d'abord celle en
 * cours, avec confirmation.
 */
class JoinRidePage(a: MainActivity, private val initial: String? = null) : Page(a) {

    /**
     * Each new preview destroys this map, and close releases it.
     */
    private var pm: PhoneMap? = null
    override fun onResume() { pm?.resume() }
    override fun onPause() { pm?.pause() }
    override fun onClose() { pm?.destroy(); pm = null }

    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, tr("Rejoindre une sortie"))
        val code = edit(a, tr("Code à 6 caractères"), initial.orEmpty(), true)
        col.add(code)
        val info = text(a, "", 16f)
        val previewBox = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        // Set by the checkbox callback and read only when doJoin runs, so the state at join time
        // counts.
        var ghost = false
        val ghostBox = check(a,
            tr("Mode fantôme : ne pas montrer ma position (l'organisateur saura seulement si je suis arrêté)"),
            false) { ghost = it }
        // Declared before assignment because the preview callback changes its enabled state and
        // label.
        lateinit var joinBtn: Button
        fun joinIt() {
            // This only trims and uppercases. The O-to-zero and space cleanup happens in preview,
            // which writes the cleaned code back into the field.
            val joinCode = code.text.toString().trim().uppercase()
            val existing = s.group.session
            if (existing?.code == joinCode) {
                // Déjà dans cette sortie : on rouvre simplement son onglet.
                a.closePage(); a.showTab(1); return
            }
            fun doJoin(me: String) {
                info.text = tr("Connexion…")
                // A null error means success: the page closes and tab 1 is shown. Otherwise the
                // error stays on screen.
                s.group.join(joinCode, me, ghost) { err ->
                    if (err != null) info.text = tr("Impossible : %s", err)
                    else { a.closePage(); a.showTab(1) }
                }
            }
            if (existing != null) {
                Dlg(a)
                    .setTitle(tr("Tu es déjà dans « %s »", existing.name))
                    .setMessage(if (existing.organizer)
                        tr("Tu en es l'organisateur : la rejoindre ici la terminera pour tout le groupe.")
                    else tr("Tu la quitteras pour rejoindre celle-ci."))
                    .setPositiveButton(if (existing.organizer) tr("Terminer et rejoindre")
                        else tr("Quitter et rejoindre")) { _, _ ->
                        s.group.leave()
                        withRiderName(a, s) { doJoin(it) }
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            } else withRiderName(a, s) { doJoin(it) }
        }
        joinBtn = button(a, tr("Rejoindre"), true, false) { joinIt() }
        fun preview() {
            // For example, " ab o12 " becomes "AB O12" after trim and uppercase, then "AB 012",
            // then "AB012".
            val id = code.text.toString().trim().uppercase()
                .replace('O', '0')
                .replace(" ", "")
            // Writing the cleaned code back means a later joinIt reads the same code that was
            // looked up.
            code.setText(id)
            info.text = tr("Recherche…")
            previewBox.visibility = View.GONE
            s.group.peek(id) { info2, err ->
                if (info2 == null) {
                    info.text = tr("Introuvable : %s", err)
                    joinBtn.isEnabled = false
                    return@peek
                }
                val ended = info2.optBoolean("ended")
                // The ended check comes first in the when below, so an ended ride is reported as
                // ended whatever its state.
                val start = info2.optString("state") == "planned"
                info.text = tr("« %s », organisée par %s\n",
                    info2.optString("name"), info2.optString("organizer")) + when {
                    ended -> tr("Cette sortie est terminée.")
                    start -> tr("Départ prévu : %s. Vos positions ne seront partagées qu'au démarrage.",
                        startLabel(info2.optLong("startAt").takeIf { info2.has("startAt") }))
                    else -> tr("En cours : partage des positions jusqu'à %s",
                        clock.format(Date(info2.optLong("endsAt"))))
                }
                joinBtn.isEnabled = !ended
                // When the code matches the current session, the button becomes "Open", and joinIt
                // then simply reopens the tab.
                val mine = s.group.session?.takeIf { it.code == id }
                if (mine != null) {
                    joinBtn.text = tr("Ouvrir la sortie")
                    info.append(if (mine.organizer) tr("\nVous en êtes l'organisateur.")
                        else tr("\nTu y participes déjà."))
                } else joinBtn.text = tr("Rejoindre")
                // Ended rides get no preview, so the box stays hidden as set at the start of
                // preview.
                if (!ended) {
                    val route = GroupManager.parseRoute(info2.optJSONArray("route"))
                    fillPreview(previewBox, s, route, info2.optBoolean("watched"),
                        info2.optDouble("routeMeters"))
                }
            }
        }
        col.add(button(a, tr("Voir la sortie")) { preview() })
        col.add(info)
        col.add(previewBox)
        col.add(ghostBox)
        col.add(joinBtn)
        // Code fourni à l'ouverture : on affiche directement l'aperçu.
        if (initial != null) preview()
    }

    /** Aperçu du parcours (départ vert, arrivée rouge, soi en bleu) suivi de
     *  ses stats : longueur, distance jusqu'au départ, boucle. Sans parcours
     *  joint, un simple message indique que l'organisateur guidera le groupe.
     */
    private fun fillPreview(box: LinearLayout, s: RideService, route: List<GeoPoint>,
                            watched: Boolean, routeMeters: Double) {
        box.removeAllViews()
        // The previous map is destroyed before building a new one so repeated previews don't stack
        // maps.
        pm?.destroy(); pm = null
        box.visibility = View.VISIBLE
        val me = s.controller.state.fix?.point ?: s.approxPoint
        // A line needs at least two points. Shorter routes fall through to the "no route" message.
        if (route.size >= 2) {
            val title = tr("Parcours de la sortie")
            val map = PhoneMap(a, CameraPosition.Builder()
                .target(LatLng(route.first().lat, route.first().lon)).zoom(10.0).build())
            pm = map
            map.declareLine("ride-route", "#FFB020", 5f)
            map.declarePoints(PhoneMap.PointStyle("ride-start", "#43A047", 8f, "#0D0F11"))
            map.declarePoints(PhoneMap.PointStyle("ride-end", "#E53935", 8f, "#0D0F11"))
            map.declarePoints(PhoneMap.PointStyle("ride-me", "#3DA5FF", 7f, "#F2F0EB"))
            map.line("ride-route", route)
            map.points("ride-start", listOf(route.first()))
            // A route counts as a loop when its ends are under 1,000 m apart. For example, 800 m
            // hides the end marker and adds the loop stat.
            val loop = Geo.distance(route.first(), route.last()) < 1_000
            map.points("ride-end", if (loop) emptyList() else listOf(route.last()))
            // With no known position, no blue marker is drawn.
            map.points("ride-me", listOfNotNull(me))
            // Gesture and framing settings wait for onReady, because map.map is reached through a
            // nullable reference until then.
            map.onReady = {
                // Simple aperçu : carte figée, cadrée sur tout le parcours.
                map.map?.uiSettings?.setAllGesturesEnabled(false)
                map.fit(route, dp(a, 28))
            }
            map.view.background = rounded(Ui.CARD, dp(a, 18))
            map.view.clipToOutline = true
            // Full width (-1) and a fixed 240 dp height.
            box.addView(map.view, LinearLayout.LayoutParams(-1, dp(a, 240))
                .apply { topMargin = dp(a, 12) })
            map.view.contentDescription = title
            // optDouble gives NaN when routeMeters is absent. That, or a non-positive value, falls
            // back to the length computed from the route points.
            val meters = if (routeMeters.isNaN() || routeMeters <= 0) SavedTrace.lengthOf(route)
                else routeMeters
            val stats = mutableListOf(statBlock(a, tr("Parcours"), formatDistance(meters)))
            if (me != null) stats.add(statBlock(a, tr("Départ"),
                tr("à %s", formatDistance(Geo.distance(me, route.first())))))
            if (loop) stats.add(statBlock(a, tr("Boucle"), tr("retour au départ")))
            box.addView(row(a, *stats.toTypedArray()),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
        } else {
            box.addView(text(a,
                tr("Pas de parcours joint : l'organisateur guidera le groupe."),
                15f, Ui.MUTED).apply {
                setPadding(0, dp(a, 10), 0, 0)
            })
        }
        // The public-page warning is added whether or not a route exists.
        if (watched) box.addView(warning(a,
            tr("Page publique ouverte"),
            tr("Les personnes qui ont son lien voient la position des participants, sauf en mode fantôme.")),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 12) })
    }
}
