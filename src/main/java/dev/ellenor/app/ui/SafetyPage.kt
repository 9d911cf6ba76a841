/*
 * Builds the safety settings screen as one column of views bound to the page's RideService: crash
 * detection with its status line, emergency contacts, a rescue-profile summary, alert tests and a
 * live-position-sharing card. Every edit writes straight into s.crash and then calls a.rebuild(),
 * so the column is rebuilt from the service state rather than patched in place. Only the
 * live-share card is updated in place, by paintLive, once at build time and again on each refresh.
 * SMS permission is requested when detection is switched on or a test SMS is tried, not in
 * advance.
 */
package dev.ellenor.app.ui

import android.Manifest
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.EmergencyContact
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.tr
import java.util.Date

/**
 * Safety settings: crash detection, emergency contacts, rescue profile,
 * alert tests and live position sharing for relatives.
 */
internal class SafetyPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        // With no service available the method returns at once and the column stays empty.
        val s = this.s ?: return
        val crash = s.crash
        header(col, tr("Sécurité"))

        // --- Crash detection ----------------------------------------------
        col.add(a.section(tr("Détection de chute")), 0)
        // Turning detection on without SMS permission asks for it but still sets enabled, so the
        // warning below stays visible until permission is granted.
        col.add(a.check(tr("Activer la détection de chute (expérimental)"), crash.enabled) { on ->
            if (on && !crash.canSms) a.askPermissions(listOf(Manifest.permission.SEND_SMS))
            crash.enabled = on
            a.rebuild()
        })
        val hasContacts = crash.contacts.isNotEmpty()
        col.add(a.text(
            when {
                // The two cases that make the feature useless while it looks
                // armed; they must speak louder than the descriptions below.
                crash.enabled && !crash.canSms -> tr(
                    "⚠ SMS non autorisé : l'alerte ne pourra pas partir. Autorise les SMS pour {app}."
                )
                crash.enabled && !hasContacts -> tr(
                    "⚠ Aucun contact d'urgence : l'alerte ne partira pas. Ajoute-en un plus bas."
                )
                !hasContacts -> tr(
                    "Aucun contact d'urgence pour l'instant (plus bas)."
                )
                else -> {
                    // With contacts "Ana" and "Bo", n is 2 and adds the plural "s", and
                    // joinToString's default ", " gives "2 contacts d'urgence : Ana, Bo.".
                    val n = crash.contacts.size
                    tr(
                        "%s contact%s d'urgence : %s.",
                        n, if (n > 1) "s" else "", crash.contacts.joinToString { it.name }
                    )
                }
            },
            14f,
            when {
                // Both warning states share the colour of the last-alert line further down, and
                // the armed state shares the colour paintLive uses while sharing is active.
                crash.enabled && (!hasContacts || !crash.canSms) -> -0x379f
                crash.enabled -> -0xc92c67
                else -> Ui.MUTED
            }
        ), 10)
        col.add(a.text(
            tr(
                "Choc violent en roulant, puis moto couchée et immobile : compte à rebours d'une " +
                    "minute (trois en Tout-terrain, le temps de relever la moto) annoncé à la voix. "
            ) +
                tr(
                    "Touche « Je vais bien » ou n'importe quel bouton du guidon pour annuler ; " +
                        "sinon, SMS à tes contacts avec ta position. "
                ) +
                tr(
                    "Pendant une compétition, l'alerte va à l'organisation et tes contacts ne " +
                        "reçoivent rien."
                ),
            14f, Ui.MUTED
        ))

        col.add(a.section(tr("Contacts d'urgence")), 0)
        val contacts = crash.contacts
        if (contacts.isEmpty()) {
            col.add(a.text(
                tr(
                    "Aucun contact : ajoute au moins une personne qui peut agir " +
                        "(proche, compagnon de route)."
                ),
                15f, Ui.MUTED
            ))
        }
        // Each contact becomes a card with the name above the number and a remove button that
        // takes the remaining width.
        for (contact in contacts) {
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }.also { r ->
                r.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(a.text(contact.name, 16f, bold = true))
                    addView(a.text(contact.number, 14f, Ui.MUTED))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                r.addView(a.button(tr("Retirer")) {
                    // minus builds a new list without the first element equal to this contact, and
                    // the new list is assigned back before the rebuild.
                    crash.contacts = crash.contacts - contact
                    a.rebuild()
                })
            }
            col.add(a.card(row), 6)
        }
        // The add row is shown only while fewer than three contacts exist, so it disappears once a
        // third one is added.
        if (contacts.size < 3) {
            col.add(a.row(
                a.button(tr("Depuis mes contacts")) {
                    a.pickContact { name, number ->
                        if (number.isNotBlank()) {
                            crash.contacts = crash.contacts + EmergencyContact(name, number)
                            a.rebuild()
                        }
                    }
                },
                a.button(tr("Saisir un numéro")) { manualContact(s) }
            ))
        }

        // --- Rescue profile -------------------------------------------------
        // Optional details for the emergency services, attached to the crash
        // alert only when the box below is ticked.
        col.add(a.section(tr("Profil pour les secours")), 0)
        val profile = crash.profile
        col.add(a.text(
            if (profile.isEmpty()) {
                tr(
                    "Facultatif : groupe sanguin, allergies, traitements, description de la moto… " +
                        "pour aider les secours à te trouver et à te soigner."
                )
            } else {
                // Only non-blank blood group, allergies and bike are summarised, joined by " · ".
                // For example, blood "O+" and bike "red trail" give "Groupe O+ · red trail". If
                // the profile is not empty but all three are blank, the text falls back to "Profil
                // renseigné".
                listOfNotNull(
                    profile.blood.takeIf { it.isNotBlank() }?.let { tr("Groupe %s", it) },
                    profile.allergies.takeIf { it.isNotBlank() }?.let { tr("Allergies : %s", it) },
                    profile.bike.takeIf { it.isNotBlank() }
                ).joinToString(" · ").ifEmpty { tr("Profil renseigné") }
            },
            15f,
            if (profile.isEmpty()) Ui.MUTED else Ui.TEXT
        ))
        col.add(a.button(
            if (profile.isEmpty()) tr("Remplir mon profil") else tr("Modifier mon profil")
        ) { a.openPage(RescueProfilePage(a)) })
        col.add(a.check(tr("Joindre mon profil à la page de chute"), crash.shareProfile) {
            crash.shareProfile = it
        })
        col.add(a.text(
            tr(
                "Ces informations restent sur ton téléphone. Elles ne sont envoyées qu'en cas de " +
                    "chute, à tes contacts d'urgence, "
            ) +
                tr(
                    "dans le lien du SMS, et seulement si la case est cochée. Elles voyagent dans " +
                        "le lien lui-même : les serveurs {app} ne les voient pas."
                ),
            13f, Ui.MUTED
        ))

        col.add(a.section(tr("Essais")), 0)
        col.add(a.row(
            a.button(tr("Essayer l'alerte")) {
                crash.start(true)
            },
            a.button(tr("SMS d'essai"), enabled = contacts.isNotEmpty()) {
                // Without permission the first tap only asks for it. A later tap opens the
                // confirmation, which shows the exact text from message(true), and sendTest's
                // result fills the toast count.
                if (!crash.canSms) {
                    // A missing SEND_SMS is asked for at the moment it is needed.
                    a.askPermissions(listOf(Manifest.permission.SEND_SMS))
                } else Dlg(a)
                    .setTitle(tr("Envoyer un SMS d'essai ?"))
                    .setMessage(crash.message(true))
                    .setPositiveButton(tr("Envoyer")) { _, _ ->
                        toast(a, tr("%s SMS d'essai envoyés", crash.sendTest()))
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            }
        ))
        // lastSent is destructured as a millisecond timestamp, passed to Date, and a count of
        // messages sent. The line is absent when lastSent is null.
        crash.lastSent?.let { (at, count) ->
            col.add(a.text(
                tr("Dernière alerte : %s SMS à %s", count, hm.format(Date(at))),
                14f, -0x379f
            ))
        }
        col.add(a.text(
            tr(
                "Ne remplace pas un appel aux secours (112). Fonctionne si le téléphone est " +
                    "fixé à la moto, avec du réseau pour les SMS. "
            ) +
                tr(
                    "Les chocs du tout-terrain peuvent déclencher une fausse alerte : le compte à " +
                        "rebours est là pour ça."
                ),
            13f, Ui.MUTED
        ))

        col.add(a.section(tr("Suivi pour mes proches")), 0)
        val statusText = a.text("", 15f)
        // The label starts empty because paintLive sets it immediately below.
        val toggle = a.button("") { liveShareFlow(a, s) }
        // Painting once here means the card has its text and button label before the first refresh
        // arrives.
        paintLive(s, statusText, toggle)
        // Repaints the live-share status on each refresh while the page is open.
        onRefresh { paintLive(s, statusText, toggle) }
        col.add(a.card(statusText, a.space(8), toggle))
    }

    private fun paintLive(service: RideService, text: TextView, button: Button) {
        val live = service.live
        // While active, the text shows the end time and, only when lastOk is above zero, the time
        // of the last successful send.
        text.text = if (live.active) {
            tr("● En direct jusqu'à %s", hm.format(Date(live.endsAt))) +
                if (live.lastOk > 0) tr(" · envoi à %s", hm.format(Date(live.lastOk))) else ""
        } else {
            tr("Un lien privé montre ta position et ton trajet, sur un simple navigateur, jusqu'à l'heure choisie.")
        }
        // The active colour matches the armed crash-detection status line.
        text.setTextColor(if (live.active) -0xc92c67 else Ui.MUTED)
        button.text = if (live.active) tr("Gérer le partage") else tr("Partager ma position")
    }

    /**
     * Lets the user add a contact by hand, with a name field and a phone-keyboard number field in
     * a padded vertical layout inside a dialog.
     */
    private fun manualContact(s: RideService) {
        val name = a.edit(tr("Nom"))
        val number = a.edit(tr("Numéro (06…)"))
        number.inputType = InputType.TYPE_CLASS_PHONE
        val wrap = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            val pad = a.dp(20)
            setPadding(pad, a.dp(8), pad, 0)
            addView(name)
            addView(number)
        }
        Dlg(a).setTitle(tr("Contact d'urgence")).setView(wrap)
            .setPositiveButton(tr("Ajouter")) { _, _ ->
                val digits = number.text.toString().filter { it.isDigit() || it == '+' }
                // Fewer than six kept characters shows a toast and adds nothing. The length check
                // applies to the filtered string, not to what was typed.
                if (digits.length < 6) {
                    toast(a, tr("Numéro invalide")); return@setPositiveButton
                }
                s.crash.contacts = s.crash.contacts +
                    EmergencyContact(name.text.toString().trim().ifEmpty { digits }, digits)
                a.rebuild()
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }
}
