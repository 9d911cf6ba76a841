/*
 * Builds the friends screen: a card with the user's own friend code, a name field and share
 * button, a form for adding a friend by code, the friend list with removal, and the friend groups
 * with edit and delete. Every action changes the shared contacts or settings and then calls
 * a.rebuild() so that build runs again. editGroup opens a dialog of checkboxes over the friends,
 * sorted by name, and saves the ticked codes as a group.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import android.widget.ScrollView
import dev.ellenor.app.Contact
import dev.ellenor.app.FriendGroup
import dev.ellenor.app.MainActivity
import dev.ellenor.app.tr

class FriendsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // When s is null the page stays empty. The contacts read next are read once per build, so
        // the screen changes only after a rebuild.
        val s = s ?: return
        val contacts = s.contacts
        header(col, tr("Mes amis"))

        col.add(a.card(
            a.text(tr("Mon code ami"), 14f, Ui.MUTED),
            a.text(s.myFriendCode, 30f, Ui.ACCENT, bold = true),
            a.text(
                tr("Donne-le à tes amis : quand l'un de vous ajoute l'autre, vous apparaissez chacun dans les amis de l'autre."),
                14f, Ui.MUTED),
        ))
        // A friend sync starts each time the page is built, and whatever the callback receives is
        // passed on to newFriends.
        s.syncFriends { newFriends -> this.newFriends(newFriends) }
        val nameInput = a.edit(tr("Mon nom (vu par mes amis)"), s.settings.riderName)
        col.add(a.row(
            nameInput,
            a.button("OK") {
                // The saved name is trimmed and cut to 20 characters, so "  Anna  " is stored as
                // "Anna".
                s.settings.riderName = nameInput.text.toString().trim().take(20)
                a.say(tr("Nom enregistré"))
            },
        ))
        col.add(a.button(tr("Partager mon code")) {
            a.shareText(tr("Mon code {app}"),
                tr("Ajoute-moi dans {app} (Groupe → Amis) avec mon code ami %s", s.myFriendCode))
        })

        col.add(a.section(tr("Ajouter un ami")), 0)
        val codeInput = a.edit(tr("Code ami (8 caractères)"), capWords = true)
        val nameFriendInput = a.edit(tr("Son nom"))
        col.add(codeInput)
        col.add(nameFriendInput)
        // Uppercasing comes before the replacements so that a lowercase o or i is mapped too. Only
        // plain spaces are removed, so " ab o1 2ci" becomes "AB012C1".
        col.add(a.button(tr("Ajouter"), primary = true) {
            // Lettres ambiguës ramenées aux chiffres : O → 0, I → 1
            val code = codeInput.text.toString().trim().uppercase()
                .replace('O', '0').replace('I', '1').replace(" ", "")
            when {
                !dev.ellenor.app.isFriendCode(code) -> a.say(
                    tr("Code invalide : 8 caractères, chiffres 2-9 et lettres sans I ni O"))
                // This check runs only after the format check passes, so a malformed code always
                // gets the invalid message first.
                code == s.myFriendCode -> a.say(tr("C'est ton propre code"))
                else -> {
                    // If the name is left blank, the code itself is used as the friend's name.
                    val name = nameFriendInput.text.toString().trim().ifEmpty { code }
                    s.addFriend(Contact(code, name))
                    a.say(tr("Ajouté. Tu apparaîtras aussi dans ses amis."))
                    a.rebuild()
                }
            }
        })

        col.add(a.section(tr("Amis (%s)", contacts.friends.size)), 0)
        if (contacts.friends.isEmpty()) {
            col.add(a.text(tr("Aucun ami pour l'instant."), 15f, Ui.MUTED))
        }
        // Friends are sorted by lowercased name, so "bob" and "Bob" sort together. This order only
        // affects display.
        for (friend in contacts.friends.sortedBy { it.name.lowercase() }) {
            col.add(a.card(a.row(
                a.text("${friend.name}\n${friend.code}", 16f),
                a.button(tr("Retirer")) {
                    Dlg(a)
                        .setTitle(tr("Retirer %s ?", friend.name))
                        .setPositiveButton(tr("Retirer")) { _, _ ->
                            contacts.remove(friend.code)
                            s.syncTips {}
                            a.rebuild()
                        }
                        .setNegativeButton(tr("Annuler"), null)
                        .show()
                },
            )), 6)
        }

        col.add(a.section(tr("Groupes d'amis")), 0)
        for (group in contacts.groups) {
            // A code for which nameOf gives null is shown as the raw code. A group with no codes
            // shows "(vide)".
            val names = group.codes.map { contacts.nameOf(it) ?: it }.joinToString(", ")
            col.add(a.card(
                a.text(group.name, 17f, bold = true),
                a.text(names.ifEmpty { "(vide)" }, 14f, Ui.MUTED),
                a.row(
                    a.button(tr("Modifier")) { editGroup(group) },
                    a.button(tr("Supprimer")) {
                        contacts.deleteGroup(group.name); a.rebuild()
                    },
                ),
            ), 6)
        }
        // The button is disabled when there are no friends, because a group could then hold no
        // members.
        col.add(a.button(tr("Nouveau groupe"), enabled = contacts.friends.isNotEmpty()) { editGroup(null) })
    }

    private fun editGroup(group: FriendGroup?) {
        val contacts = s?.contacts ?: return
        val friends = contacts.friends.sortedBy { it.name.lowercase() }
        // selected runs parallel to the sorted friends list. For a new group every entry starts
        // false, and the checkbox callbacks update it in place.
        val selected = BooleanArray(friends.size) { i -> group?.codes?.contains(friends[i].code) == true }
        val form = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(20), a.dp(8), a.dp(20), 0)
        }
        val nameInput = a.edit(tr("Nom du groupe"), group?.name ?: "")
        form.addView(nameInput)
        friends.forEachIndexed { i, friend ->
            form.addView(a.check(friend.name, selected[i]) { selected[i] = it })
        }
        Dlg(a)
            .setTitle(if (group == null) tr("Nouveau groupe") else tr("Modifier le groupe"))
            .setView(ScrollView(a).apply { addView(form) })
            .setPositiveButton(tr("Enregistrer")) { _, _ ->
                val name = nameInput.text.toString().trim()
                // A blank group name closes the dialog without saving anything.
                if (name.isNotEmpty()) {
                    // With friends [Ann, Bob, Cy] and selected [true, false, true], the codes of
                    // Ann and Cy are kept.
                    val codes = friends.filterIndexed { i, _ -> selected[i] }.map { it.code }
                    // The previous group name is passed along, or null when creating a group,
                    // together with the new group.
                    contacts.saveGroup(FriendGroup(name, codes), group?.name)
                    a.rebuild()
                }
            }
            .setNegativeButton(tr("Annuler"), null)
            .show()
    }
}
