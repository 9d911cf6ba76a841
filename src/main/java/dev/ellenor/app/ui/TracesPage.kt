/*
 * Builds the Traces section: ways to create a trace, an inbox of traces received from the server,
 * the user's saved traces with effort figures and map checkboxes, a pace section, and a link to
 * the TET trail site. The companion holds inbox state (cached list, load time, last error, loading
 * flag, dropped ids) that is shared by every page calling body or inboxCards. inboxCards starts
 * load at most once a minute. load fetches on a background thread, then publishes through
 * main.post and rebuilds the activity only when the result changed. keep and drop remove an entry
 * locally at once, remember its id in dropped so a later load cannot bring it back, and delete it
 * on the server asynchronously. Map display is stored in settings.shownTraces as a map from trace
 * id to colour hex.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.Effort
import dev.ellenor.app.MainActivity
import dev.ellenor.app.R
import dev.ellenor.app.RideService
import dev.ellenor.app.SavedTrace
import dev.ellenor.app.formatDistance
import dev.ellenor.app.tr
import java.util.Date

/**
 * Page for the Traces section; build draws nothing while the service s is null, otherwise it adds
 * the header and the full body including the inbox.
 */
class TracesPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        val s = this.s ?: return
        header(col, tr("Traces"))
        body(a, this, col, s, inbox = true)
    }

    companion object {
        /** Cache de la boîte de réception, relu au plus une fois par minute. */
        private var inbox: List<Pair<String, SavedTrace>>? = null
        /**
         * Time of the last finished load, in epoch milliseconds; starting at 0 makes the first
         * inboxCards call look more than a minute old, so it loads at once.
         */
        private var inboxAt = 0L
        /**
         * Message of the last failed load, reset to null after a success; a failure also leaves
         * inbox null.
         */
        private var inboxError: String? = null
        /**
         * Stops a second request from starting while one is still running.
         */
        private var loading = false
        /** Identifiants retirés de la boîte localement ; une lecture ne les fait pas revenir. */
        private val dropped = mutableSetOf<String>()

        /** Le corps de la section (création, réception, liste des traces). */
        fun body(a: MainActivity, page: Page, col: LinearLayout, s: RideService, inbox: Boolean) {
            // ── Création ──────────────────────────────────────────────────────────────────────
            col.add(listGroup(a,
                a.listRow(tr("Dessiner"), tr("Tu choisis chaque route : sortie plaisir")) { a.openPage(TraceDrawPage(a)) },
                a.listRow(tr("Par étapes"), tr("{app} relie tes étapes : voyage")) { a.openPage(TraceBuilderPage(a)) }), 6)
            // Merging needs at least two traces; with fewer, the second button opens the import
            // menu directly instead of the two-choice dialog.
            val canMerge = s.traces.all().size >= 2
            col.add(a.row(
                a.button(tr("Importer un GPX")) { a.pickGpx() },
                if (!canMerge) a.button(tr("Depuis un trajet…")) { importMenu(a, s) }
                else a.button(tr("Autres…")) {
                    // Choice 0 imports from a ride; any other choice opens the merge page.
                    Dlg(a)
                        .setItems(arrayOf(tr("Depuis un trajet roulé"), tr("Fusionner des traces"))) { _, m ->
                            if (m == 0) importMenu(a, s) else a.openPage(MergeTracesPage(a))
                        }.show()
                }), 10)

            // ── Boîte de réception ────────────────────────────────────────────────────────────
            if (inbox) {
                col.add(section(a, tr("Reçues")), 0)
                inboxCards(a, page, col, s, showEmpty = true)
            }

            // ── Mes traces ────────────────────────────────────────────────────────────────────
            col.add(section(a, tr("Mes traces")), 0)
            val all = s.traces.all()
            if (all.isEmpty()) {
                col.add(a.text(tr("Aucune trace. Crées-en une, ou enregistre une journée du carnet ou un itinéraire."), 15f, Ui.MUTED))
            }
            // The effort key joins id and point count, so a trace whose points change gets a new
            // key and is computed again; the callback rebuilds only if this page is still the
            // current one.
            s.computeEfforts(all.map { "trace:${it.id}:${it.points.size}" to it.points }) { if (a.current == page) a.rebuild() }
            // takeIf skips the whole list group when there are no traces.
            all.takeIf { it.isNotEmpty() }?.map { t ->
                val e = s.effortOf("trace:${t.id}:${t.points.size}")
                // The subtitle joins the distance, then the climb truncated to whole metres with
                // roadSeconds when set or durationText otherwise, then the sender or the creation
                // day; the effort part is null until computed and is dropped by filterNotNull.
                a.listRow(t.name,
                    listOf(
                        formatDistance(t.meters),
                        e?.let { "D+ ${it.climb.toInt()} m · ${t.roadSeconds?.let { sec -> "≈ ${Effort.format(sec)}" } ?: durationText(s, it)}" },
                        t.from?.let { tr("reçue de %s", it) } ?: shortDay(t.createdAt)
                    ).filterNotNull().joinToString(" · ")) { traceMenu(a, s, t) }
                    .also { row -> row.addView(mapBox(a, s, t)) }
            }?.let { col.add(listGroup(a, *it.toTypedArray()), 10) }

            // ── Mon allure ────────────────────────────────────────────────────────────────────
            if (all.isNotEmpty()) paceSection(a, col, s) { if (a.current == page) a.rebuild() }

            // ── Traces du TET ─────────────────────────────────────────────────────────────────
            col.add(section(a, tr("Traces du TET")), 0)
            col.add(a.text(tr("Tout-terrain : les traces du Trans Euro Trail (TET), des milliers de kilomètres de pistes à travers l'Europe, se téléchargent gratuitement sur son site, puis s'importent ici. Le TET les réserve à un usage personnel : ne les partage pas."), 13f, Ui.MUTED), 4)
            col.add(a.button(tr("Site du TET")) {
                // If no app can open the link, startActivity throws; runCatching swallows that, so
                // the tap does nothing.
                runCatching { a.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://transeurotrail.org/"))) }
            }, 10)
        }

        /** Palette des affichages possibles sur la carte. */
        private val TRACE_COLORS = listOf(
            tr("Orange") to "#FB8C00", tr("Vert") to "#43A047", tr("Rose") to "#EC407A",
            tr("Cyan") to "#00ACC1", tr("Jaune") to "#FDD835", tr("Noir") to "#212121"
        )

        /** Case à cocher "afficher sur la carte" d'une trace. Cochée = tracée en couleur sur la
         *  carte ; la couleur se change depuis le menu de la trace. */
        private fun mapBox(activity: MainActivity, s: RideService, t: SavedTrace) =
            android.widget.CheckBox(activity).apply {
                // shownHere is the trace's colour hex, or null when it is not shown; the tint
                // below follows the same rule.
                val shownHere = s.settings.shownTraces[t.id]
                isChecked = shownHere != null
                contentDescription = tr("Afficher sur la carte")
                buttonTintList = android.content.res.ColorStateList.valueOf(
                    if (shownHere != null) android.graphics.Color.parseColor(shownHere)
                    else Ui.MUTED
                )
                setOnCheckedChangeListener { _, on ->
                    val already = s.settings.shownTraces
                    // Takes the first palette colour not used by another shown trace, for example
                    // rose when orange and green are taken; with all six in use it falls back to
                    // orange, so colours repeat.
                    val free = TRACE_COLORS.firstOrNull { it.second !in already.values }?.second
                        ?: TRACE_COLORS[0].second
                    // Unchecking removes the id; rebuild redraws the list so the tint matches.
                    s.settings.shownTraces = if (on) already + (t.id to free) else already - t.id
                    activity.rebuild()
                }
            }

        /** Changer la couleur d'affichage d'une trace, en aperçu pur (pastille colorée). */
        private fun pickColor(activity: MainActivity, s: RideService, t: SavedTrace) {
            // checked is -1 when the trace is hidden or its colour is not in the palette, so no
            // item is preselected; choosing a colour also adds the trace to shownTraces, which
            // turns its map display on.
            val checked = TRACE_COLORS.indexOfFirst { it.second == s.settings.shownTraces[t.id] }
            Dlg(activity).setTitle(tr("Couleur sur la carte"))
                .setSingleChoiceItems(
                    TRACE_COLORS.map { (name, hex) ->
                        android.text.SpannableString("●  $name").apply {
                            // The span covers only index 0 to 1, so only the bullet takes the
                            // colour.
                            setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor(hex)), 0, 1, 0)
                        }
                    }.toTypedArray(), checked
                ) { dialog, which ->
                    dialog.dismiss()
                    s.settings.shownTraces = s.settings.shownTraces + (t.id to TRACE_COLORS[which].second)
                    activity.rebuild()
                }.show()
        }

    /**
     * Menu indices map to the when branches below, so the item array and the branch numbers must
     * stay in the same order.
     */
    private fun traceMenu(activity: MainActivity, s: RideService, t: SavedTrace) {
        Dlg(activity).setTitle(t.name)
            .setItems(arrayOf(tr("Suivre"), tr("Partager"), tr("Modifier"), tr("Carte hors ligne"), tr("Couleur sur la carte"), tr("Effacer"))) { _, m ->
                when (m) {
                    0 -> {
                        s.followTrace(t)
                        say(activity, tr("Guidage sur « %s »", t.name))
                        // After guidance starts, the first tab is shown.
                        activity.showTab(0)
                    }
                    1 -> activity.openPage(ShareTracePage(activity, t))
                    2 -> activity.openPage(TraceDrawPage(activity, editing = t))
                    // The callback may arrive off the UI thread, hence runOnUiThread; a null err
                    // means the download started, and the offline page is then opened.
                    3 -> s.offline.downloadCorridor(t.name, t.points) { err ->
                        activity.runOnUiThread {
                            say(activity, if (err == null) tr("Cartes autour de « %s » en téléchargement", t.name) else err)
                            if (err == null) activity.openPage(OfflinePage(activity))
                        }
                    }
                    4 -> pickColor(activity, s, t)
                    5 -> Dlg(activity).setTitle(tr("Effacer « %s » ?", t.name))
                        .setPositiveButton(tr("Effacer")) { _, _ ->
                            s.traces.delete(t.id)
                            // Removing the id from shownTraces as well leaves no colour entry for
                            // a deleted trace and frees that colour for mapBox.
                            s.settings.shownTraces = s.settings.shownTraces - t.id
                            activity.rebuild()
                        }
                        .setNegativeButton(tr("Annuler"), null).show()
                }
            }.show()
    }

    /** Les traces reçues, en cartes. Vide → invitation à partager son code. */
    fun inboxCards(a: MainActivity, page: Page, col: LinearLayout, s: RideService, showEmpty: Boolean = false) {
        // Without a cloud nothing can be read; the message appears only when showEmpty is set.
        if (!s.cloud.enabled) {
            if (showEmpty) col.add(a.text(tr("Serveur non configuré."), 15f, Ui.MUTED))
            return
        }

        // On retélécharge si le cache a plus d'une minute.
        if (System.currentTimeMillis() - inboxAt > 60_000) load(a, s)

        // Checks run in this order: error first, then not yet loaded, then loaded but empty.
        if (inboxError != null) {
            if (showEmpty) col.add(a.text(tr("Impossible de lire les traces reçues : %s", inboxError), 15f, Ui.RED))
        } else if (inbox == null) {
            if (showEmpty) col.add(a.text(tr("Lecture…"), 15f, Ui.MUTED))
        } else if (inbox!!.isEmpty() && showEmpty) {
            col.add(a.text(
                tr("Aucune trace reçue. Tes amis ont besoin de ton code ami : %s", s.myFriendCode), 15f, Ui.MUTED))
        }

        // A null cache ends the method; cards are drawn from the cache as it is now, and a newer
        // load result arrives later through rebuild.
        for ((serverId, t) in inbox ?: return) {
            // Code absent : la trace peut quand même se garder et se suivre, mais
            // pas s'attribuer à un ami.
            val code = t.fromCode
            // fromKnown is true only when a code exists and matches a contact; the display name
            // prefers the contact name, then the sender name carried in the trace, then "?".
            val fromKnown = code != null && s.contacts.nameOf(code) != null
            val name = code?.let { s.contacts.nameOf(it) } ?: t.from ?: "?"
            val card = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(Ui.CARD, dp(a, 16), dp(a, 1), Ui.BORDER)
                setPadding(dp(a, 14), dp(a, 14), dp(a, 14), dp(a, 14))
                val title = a.row(
                    a.icon(R.drawable.ic_trace, Ui.ACCENT),
                    a.text(tr("%s t'a envoyé « %s »", name, t.name), 16f),
                    equal = false)
                (title.getChildAt(1).layoutParams as LinearLayout.LayoutParams).apply { leftMargin = dp(a, 10); width = 0; weight = 1f }
                add(title, 4)
                add(a.text(
                    formatDistance(t.meters) + " · " + ago(t.createdAt) +
                        (t.note?.let { "\n« $it »" }.orEmpty()), 13f, Ui.MUTED), 4)
                addView(legality(a, t))
                addView(a.row(
                    a.button(tr("Suivre"), primary = true) {
                        s.followTrace(t)
                        // Following also keeps the trace with quiet set, so only the guidance
                        // message is shown.
                        keep(a, s, serverId, t, quiet = true)
                        say(a, tr("Guidage sur « %s »", t.name))
                    }.also { it.setMinHeight(dp(a, 44)); it.setMinimumHeight(dp(a, 44)); it.textSize = 15f },
                    a.button(tr("Garder")) { keep(a, s, serverId, t) }
                        .also { it.setMinHeight(dp(a, 44)); it.setMinimumHeight(dp(a, 44)) },
                    a.button(tr("Effacer")) { drop(a, s, serverId) }
                        .also { it.setMinHeight(dp(a, 44)); it.setMinimumHeight(dp(a, 44)); it.setTextColor(Ui.MUTED) }
                ))
                // The add-friend button appears only for a code that is not yet a contact; the
                // name is t.from, or the code when t.from is missing.
                if (!fromKnown && code != null) {
                    addView(a.button(tr("Ajouter %s à mes amis", t.from ?: code)) {
                        s.addFriend(dev.ellenor.app.Contact(code, t.from ?: code))
                        a.rebuild()
                    })
                }
            }
            col.add(card, 12)
        }
    }

        /**
         * Only one request runs at a time; inboxAt is updated on both success and failure, so a
         * failing server is retried at most once a minute.
         */
        private fun load(activity: MainActivity, s: RideService) {
            if (loading) return
            loading = true
            Thread {
                val res = runCatching { s.cloud.inbox() }
                main.post {
                    loading = false
                    inboxAt = System.currentTimeMillis()
                    // Un identifiant que le serveur ne liste plus n'a plus à être écarté.
                    res.getOrNull()?.let { l -> dropped.retainAll(l.map { it.first }.toSet()) }
                    val got = res.getOrNull()?.filterNot { it.first in dropped }
                    // Comparing both the list and the error message means an unchanged result
                    // causes no extra redraw.
                    val changed = got != inbox || res.exceptionOrNull()?.message != inboxError
                    inbox = got
                    inboxError = res.exceptionOrNull()?.message
                    if (changed && activity.service != null) activity.rebuild()
                }
            }.start()
        }

        /**
         * The trace is saved locally before its inbox entry is dropped.
         */
        private fun keep(activity: MainActivity, s: RideService, serverId: String, t: SavedTrace, quiet: Boolean = false) {
            s.traces.save(t)
            drop(activity, s, serverId)
            if (!quiet) say(activity, tr("« %s » ajoutée à mes traces", t.name))
        }

        /**
         * The id goes into dropped before the server delete finishes, so a load that runs in
         * between still hides the entry.
         */
        private fun drop(activity: MainActivity, s: RideService, serverId: String) {
            dropped += serverId
            inbox = inbox?.filterNot { it.first == serverId }
            s.cloud.async(tr("suppression d'une trace reçue")) { s.cloud.deleteFromInbox(serverId) }
            activity.rebuild()
        }

        private fun importMenu(activity: MainActivity, s: RideService) {
            // Une entrée par source : l'itinéraire en cours et chaque journée enregistrée.
            val plan = s.controller.route?.polyline?.takeIf { it.size > 1 }
            // Days with at least two points are listed in the reverse of the carnet's order.
            val days = s.carnet.days.filter { it.points.size > 1 }.reversed()
            val items = mutableListOf<String>()
            // makers runs parallel to items: choosing row i in the dialog runs makers[i].
            val makers = mutableListOf<() -> Unit>()
            plan?.let { pts ->
                items += tr("L'itinéraire actuel (%s)", formatDistance(SavedTrace.lengthOf(pts)))
                makers += { nameThen(activity, tr("Itinéraire")) { s.traces.create(it, pts) } }
            }
            for (d in days) {
                // A day without a title is named after its start date, formatted by longDay with
                // the first letter capitalised.
                val title = d.title ?: longDay.format(Date(d.start)).replaceFirstChar { it.uppercase() }
                items += tr("Trajet : %s", title)
                makers += { nameThen(activity, title) { s.traces.create(it, d.points.map { p -> p.geo }) } }
            }
            // With neither a route nor a usable day, a message is shown instead of an empty
            // dialog.
            if (makers.isEmpty()) {
                say(activity, tr("Ni itinéraire ni journée enregistrée pour l'instant")); return
            }
            Dlg(activity).setTitle(tr("Créer une trace depuis…"))
                .setItems(items.toTypedArray()) { _, i -> makers[i]() }
                .show()
        }

        /** Demande un nom avant d'enregistrer ; pré-rempli d'un nom proposé qu'on peut garder. */
        private fun nameThen(activity: MainActivity, suggested: String, then: (String) -> Unit) {
            val field = activity.edit(tr("Nom de la trace"), suggested)
            Dlg(activity).setTitle(tr("Nom de la trace"))
                .setView(activity.padded(field))
                .setPositiveButton(tr("Enregistrer")) { _, _ ->
                    then(field.text.toString().trim().ifEmpty { suggested })
                    activity.rebuild()
                }
                .setNegativeButton(tr("Annuler"), null).show()
        }
    }
}
