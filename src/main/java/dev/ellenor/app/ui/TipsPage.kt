/*
 * Builds the tips screen: it starts a tip sync, offers to add a tip at the current or approximate
 * position, then lists friends' tips before the user's own as cards. Each card loads its photo on
 * a worker thread, shows who, when and how far, and offers a route or removal. Sync and removal
 * callbacks redraw by calling the activity's rebuild, which reruns build, but only while the
 * activity still has a service.
 */
package dev.ellenor.app.ui

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout
import dev.ellenor.app.Geo
import dev.ellenor.app.GeoPoint
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Place
import dev.ellenor.app.Tip
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import java.text.SimpleDateFormat
import java.util.Date

class TipsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // Without a service nothing is drawn, and card's non-null assertion depends on this check
        // having passed.
        val s = s ?: return
        header(col, tr("Bons plans"))
        // Each rebuild reruns build and starts another sync, so the page is redrawn only when the
        // callback reports a positive count.
        s.syncTips { n -> if (n > 0) a.runOnUiThread { if (a.service != null) a.rebuild() } }
        col.add(
            a.text(
                tr(
                    "Un lieu, une photo, un mot : pour tes amis ou pour toi seul. Partagé, il reste sur leur carte tant que tu ne l'effaces pas, même pour les amis ajoutés plus tard. Rien n'est public."
                ),
                15f,
                Ui.MUTED,
            ),
            12,
        )
        col.add(a.button(tr("Ajouter un bon plan ici"), true) {
            // Uses the fix if there is one, else the approximate point; with neither, only a toast
            // is shown.
            val here = s.controller.state.fix?.point ?: s.approxPoint
            if (here == null) a.toast(tr("Position inconnue pour l'instant"))
            else a.openPage(NewTipPage(a, here))
        }, 4)
        col.add(a.text(tr("Ailleurs : appui long sur la carte, ou depuis une photo du carnet."), 13f, Ui.MUTED), 12)

        val all = s.tips.all
        val mine = all.filter { it.mine }
        val fromFriends = all.filterNot { it.mine }
        val here = s.controller.state.fix?.point ?: s.approxPoint

        col.add(a.section(tr("De mes amis")), 0)
        if (fromFriends.isEmpty()) {
            col.add(a.text(tr("Aucun pour l'instant. Tes amis ont besoin de ton code ami : %s", s.myFriendCode), 15f, Ui.MUTED), 12)
        }
        fromFriends.forEach { col.add(card(it, here), 12) }

        if (mine.isNotEmpty()) {
            col.add(a.section(tr("Les miens")), 0)
            mine.forEach { col.add(card(it, here), 12) }
        }
    }

    private fun card(t: Tip, here: GeoPoint?): LinearLayout {
        val s = s!!
        return LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(Ui.CARD, a.dp(16), a.dp(1), Ui.BORDER)
            setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14))
            // A tip without a photo gets no image view at all.
            s.tips.photo(t)?.let { file ->
                val img = ImageView(a).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = rounded(Ui.BG, a.dp(12))
                    clipToOutline = true
                }
                addView(img, LinearLayout.LayoutParams(-1, a.dp(180)).apply { bottomMargin = a.dp(10) })
                // Decode the photo off the UI thread, at half resolution
                Thread {
                    val bmp = BitmapFactory.decodeFile(
                        file.path,
                        BitmapFactory.Options().apply { inSampleSize = 2 },
                    )
                    a.runOnUiThread { img.setImageBitmap(bmp) }
                }.start()
            }
            add(a.text(t.text, 17f, bold = true), 4)
            // Empty when no position is known, so the meta line then ends at the date.
            val dist = here?.let { " · " + tr("à %s", formatDistance(Geo.distance(it, t.point))) } ?: ""
            // Up to two lines: the place, skipped when null or equal to the tip text, then kind,
            // author, date and distance, as in "☕ Café · de <name>, hier · à …".
            add(
                a.text(listOfNotNull(t.place.takeIf { it != t.text }, t.kind?.let { "${it.emoji} ${it.label} · " }.orEmpty() + tipWho(s, t) + ", " + date(t.at) + dist).joinToString("\n"), 13f, Ui.MUTED),
                8,
            )
            val row = a.row(
                a.button(tr("Y aller"), true) {
                    // A tip with no place name is routed under its text cut to 40 characters.
                    s.planRoute(Place(t.place ?: t.text.take(40), t.point)) { err ->
                        if (err != null) a.toast(tr("Itinéraire impossible : %s", err))
                    }
                    // The page closes and tab 0 shows at once, without waiting for the route; a
                    // failure arrives later as a toast.
                    a.closePage()
                    a.showTab(0)
                }.apply {
                    minHeight = a.dp(44)
                    minimumHeight = a.dp(44)
                },
                a.button(removeLabel(s, t)) { askRemoveTip(a, s, t) { if (a.service != null) a.rebuild() } }.apply {
                    minHeight = a.dp(44)
                    minimumHeight = a.dp(44)
                    setTextColor(Ui.MUTED)
                },
            )
            addView(row)
        }
    }

    private fun date(t: Long): String {
        // Counts whole 24-hour periods, not calendar days: 30 hours ago gives 1, "hier", and
        // anything less than a day in the future gives 0.
        val d = ((System.currentTimeMillis() - t) / 86_400_000L).toInt()
        return when (d) {
            0 -> tr("aujourd'hui")
            1 -> tr("hier")
            else -> SimpleDateFormat(tr("d MMM"), I18n.locale).format(Date(t))
        }
    }

}
