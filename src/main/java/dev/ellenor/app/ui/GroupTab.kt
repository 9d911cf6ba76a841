/*
 * Builds the Group tab from the service's group state. With no session it shows ways to create or
 * join a ride. With a session it shows the code as text and QR, invite and leave actions,
 * organiser-only actions, and a member list that a refresh callback redraws in place. An
 * organiser's tap on a member opens memberMenu, which sets roles through group.setRoles or removes
 * the member. Links to friends, tips and created rides close the tab in both cases.
 */
package dev.ellenor.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Member
import dev.ellenor.app.R
import dev.ellenor.app.tr

/**
 * Onglet Groupe : la sortie en cours (code, QR, membres) ou de quoi en créer et en rejoindre
 * une ; puis les amis, les bons plans et les sorties créées.
 */
class GroupTab(a: MainActivity) : Page(a) {
    override val isTab = true

    override fun build(col: LinearLayout) {
        // With no service the tab stays empty, not even a header.
        val s = s ?: return
        val group = s.group
        tabHeader(col, tr("Groupe"), a.icon(R.drawable.ic_group_add, Ui.ACCENT, 28).apply {
            contentDescription = tr("Créer une sortie")
            setOnClickListener { a.openPage(CreateRidePage(a)) }
        })
        val session = group.session
        if (session == null) {
            col.add(a.card(
                a.text(tr("Pas de sortie en cours"), 17f, bold = true),
                a.text(tr("Crée une sortie et donne son code, ou rejoins celle d'un ami avec le sien."), 15f, Ui.MUTED),
            ), 14)
            col.add(a.row(
                a.button(tr("Créer une sortie"), primary = true) { a.openPage(CreateRidePage(a)) },
                a.button(tr("Rejoindre")) { a.openPage(JoinRidePage(a)) },
            ), 14)
        } else {
            // The QR is drawn at 180 dp, and its LinearLayout params are resized to the same 180
            // dp once the card holds it.
            val qr = ImageView(a).apply { setImageBitmap(qrBitmap(session.code, a.dp(180))) }
            col.add(a.card(
                a.text(session.name, 18f, bold = true),
                a.big(session.code, 40f, Ui.ACCENT),
                qr,
                a.text(if (group.planned) tr("Préparée : départ %s", startLabel(group.startAt))
                    else tr("En cours · positions partagées"), 14f, Ui.MUTED),
            ), 10)
            (qr.layoutParams as LinearLayout.LayoutParams).apply { width = a.dp(180); height = a.dp(180) }
            col.add(a.row(
                a.button(tr("Inviter"), primary = true) {
                    // The watch link is added on its own line only when the session has one.
                    a.shareText(tr("Sortie « %s »", session.name),
                        tr("Rejoins ma sortie « %s » dans {app} avec le code %s", session.name, session.code) +
                            (session.watchUrl?.let { "\n$it" } ?: ""))
                },
                a.button(tr("Quitter")) {
                    Dlg(a).setTitle(tr("Quitter « %s » ?", session.name))
                        .setPositiveButton(tr("Quitter")) { _, _ -> group.leave(); a.rebuild() }
                        .setNegativeButton(tr("Annuler"), null).show()
                },
            ), 10)
            if (session.organizer) {
                // The detail row needs this session's entry in the history, matched by code;
                // listOfNotNull drops the row when none matches.
                val mine = group.history.all.firstOrNull { it.code == session.code }
                col.add(a.listGroup(*listOfNotNull(
                    if (group.planned) a.listRow(tr("Démarrer la sortie"), tr("Les positions sont partagées dès maintenant")) {
                        // On failure the error is spoken; on success the page is rebuilt so the
                        // planned-only row gives way to the regroup row.
                        group.startRide { e -> if (e != null) a.say(tr("Impossible : %s", e)) else a.rebuild() }
                    } else a.listRow(tr("Regroupement ici"), tr("Ta position devient le point de regroupement")) {
                        group.setRegroupHere(s.controller.state.fix) { e ->
                            a.say(e?.let { tr("Impossible : %s", it) } ?: tr("Point de regroupement publié")) }
                    },
                    a.listRow(tr("Modifier la sortie"), tr("Nom, date, durée, parcours")) { a.openPage(EditRidePage(a)) },
                    mine?.let { r -> a.listRow(tr("Détail de la sortie"), tr("Parcours, reprise, suppression")) {
                        a.openPage(RideDetailPage(a, r)) } },
                ).toTypedArray()), 10)
            }
            col.add(a.section(tr("Membres")), 0)
            val members = a.listGroup()
            col.add(members, 10)
            // Each refresh clears the rows and rebuilds them from group.members, so the list
            // follows changes without rebuilding the page.
            onRefresh {
                members.removeAllViews()
                group.members.forEach { m ->
                    // The organiser gives the roles and removes a member from its row.
                    val menu = if (!session.organizer) null else { -> memberMenu(m) }
                    // The third column shows how long ago the member was last seen, or stays blank
                    // when there is no time.
                    members.addRow(a.listRow(m.name, m.role, m.at?.let { ago(it) } ?: "", onClick = menu).apply {
                        // The colour dot is inserted at index 0 so it sits before the row's text.
                        addView(View(a).apply { background = rounded(m.color, a.dp(6)) },
                            0, LinearLayout.LayoutParams(a.dp(12), a.dp(12)).apply { rightMargin = a.dp(12) })
                    })
                }
                if (group.members.isEmpty()) members.addRow(a.listRow(tr("Personne pour l'instant")))
            }
            // Fills the member list once now rather than waiting for the first refresh.
            refresh()
        }
        col.add(a.section(tr("Entre motards")), 0)
        col.add(a.listGroup(
            a.listRow(tr("Mes amis"), tr("Code ami, groupes d'amis")) { a.openPage(FriendsPage(a)) },
            a.listRow(tr("Bons plans"), tr("Les lieux que tes amis conseillent")) { a.openPage(TipsPage(a)) },
            a.listRow(tr("Sorties créées"), tr("Revoir, reprendre ou supprimer")) { a.openPage(RideHistoryPage(a)) },
        ), 0)
    }

    /** Rôle (ouvreur, serre-file) ou retrait d'un membre, par l'organisateur. */
    private fun memberMenu(m: Member) {
        val group = s?.group ?: return
        // The current opener and sweeper are found by their role strings, so that choosing one
        // role keeps the other holder.
        val opener = group.members.firstOrNull { it.role == "opener" }?.id
        val sweeper = group.members.firstOrNull { it.role == "sweeper" }?.id
        // Only errors are reported; a success stays silent.
        val done = { e: String? -> if (e != null) a.say(tr("Impossible : %s", e)) }
        Dlg(a).setTitle(m.name)
            .setItems(arrayOf(tr("Ouvreur"), tr("Serre-file"), tr("Retirer de la sortie"))) { _, which ->
                when (which) {
                    // Making m the opener keeps the current sweeper, unless m was the sweeper, in
                    // which case the sweeper slot becomes null.
                    0 -> group.setRoles(m.id, sweeper.takeIf { it != m.id }, done)
                    // Making m the sweeper keeps the opener, and clears the opener slot only when
                    // m held it.
                    1 -> group.setRoles(opener.takeIf { it != m.id }, m.id, done)
                    else -> group.kick(m.id) { e -> done(e); a.rebuild() }
                }
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }
}
