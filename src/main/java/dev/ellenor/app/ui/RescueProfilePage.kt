/*
 * Builds an editable form from the stored crash profile, with one labelled text field per
 * free-text entry and a dialog picker for the blood group. Nothing is written while the rider
 * types. Only the save button reads the widgets and the local blood value, builds a new
 * RescueProfile and replaces crash.profile. Clearing resets the profile and sharing together, and
 * both actions close the page.
 */
package dev.ellenor.app.ui

import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RescueProfile
import dev.ellenor.app.tr

/**
 * The rescue profile: optional fields kept on this phone only, attached to the
 * crash alert only when the rider chose so in Security.
 */
class RescueProfilePage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        // Without a session or crash settings, nothing is added and the page stays empty.
        val crash = s?.crash ?: return

        header(col, tr("Profil pour les secours"))
        col.add(a.text(tr(
            "Tout est facultatif. Rien n'est enregistré sur nos serveurs : ces informations restent sur ce téléphone, "
        ) + tr(
            "et ne sont jointes à l'alerte de chute que si tu l'as choisi dans Sécurité."
        ), 14f, Ui.MUTED))

        val current = crash.profile
        // The birth year gets a number-only keyboard, and its hint shows the expected four-digit
        // form.
        val year = buildField(col, tr("Année de naissance"), current.birthYear, "1985", InputType.TYPE_CLASS_NUMBER)

        col.add(section(a, tr("Groupe sanguin")), 0)
        // Blood group has no text field, so its value lives in this captured variable. The dialog
        // callback updates it and the save lambda reads it.
        var blood = current.blood
        // The button starts with an empty action and gets its real listener inside also, so the
        // listener can refer to the button and relabel it.
        val bloodButton = a.button(blood.ifBlank { tr("Choisir") }) {}.also { button ->
            button.setOnClickListener {
                val options = arrayOf("A+", "A−", "B+", "B−", "AB+", "AB−", "O+", "O−", tr("Je ne sais pas"))
                Dlg(a)
                    .setTitle(tr("Groupe sanguin"))
                    .setItems(options) { _, which ->
                        // The last entry ("don't know") clears the choice.
                        blood = if (which == options.lastIndex) "" else options[which]
                        button.text = blood.ifBlank { tr("Choisir") }
                    }
                    .show()
            }
        }
        col.add(bloodButton)

        val allergies = buildField(col, tr("Allergies"), current.allergies, tr("Pénicilline, abeilles…"))
        val treatments = buildField(col, tr("Traitements en cours"), current.treatments, tr("Anticoagulant, insuline…"))
        val conditions = buildField(col, tr("Problèmes de santé"), current.conditions, tr("Diabète, asthme, épilepsie…"))
        val bike = buildField(col, tr("Ma moto"), current.bike, tr("Modèle et couleur, ex. trail beige"))
        val outfit = buildField(col, tr("Ma tenue"), current.outfit, tr("Casque blanc, blouson jaune…"))
        val other = buildField(col, tr("Autre info utile"), current.other, tr("Lentilles, pacemaker, personne à appeler…"))

        col.addView(space(a, 12))
        col.add(a.button(tr("Enregistrer"), true) {
            // Every value is read from the widgets at tap time, so closing the page without saving
            // drops the edits. The birth year keeps only digits, then the first four: "19a85x"
            // becomes "1985".
            crash.profile = RescueProfile(
                birthYear = year.text.toString().filter { it.isDigit() }.take(4),
                blood = blood,
                allergies = allergies.text.toString(),
                treatments = treatments.text.toString(),
                conditions = conditions.text.toString(),
                bike = bike.text.toString(),
                outfit = outfit.text.toString(),
                other = other.text.toString(),
            )
            toast(a, tr("Profil enregistré sur ce téléphone"))
            a.closePage()
        })
        // Whether to offer clearing depends on the profile as it was when the page was built, not
        // on unsaved edits.
        if (!current.isEmpty()) {
            col.add(a.button(tr("Tout effacer")) {
                Dlg(a)
                    .setTitle(tr("Effacer le profil ?"))
                    .setPositiveButton(tr("Effacer")) { _, _ ->
                        crash.profile = RescueProfile()
                        // Clearing also sets shareProfile to false, so the alert option does not
                        // stay on after the profile is emptied.
                        crash.shareProfile = false
                        a.closePage()
                    }
                    .setNegativeButton(tr("Annuler"), null)
                    .show()
            })
        }
    }

    /**
     * Creates a field prefilled with the stored value and capped at 120 characters, adds the label
     * and then the field to col, and returns the field so save can read it. By default it uses
     * text input with sentence capitalisation.
     */
    private fun buildField(
        col: LinearLayout, label: String, value: String, hint: String,
        type: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
    ): EditText {
        val field = a.edit(hint)
        field.setText(value)
        field.inputType = type
        field.filters = arrayOf(InputFilter.LengthFilter(120))
        col.add(section(a, label), 0)
        col.add(field)
        return field
    }
}
