/*
 * Builds the settings page into a column: a three-way screen orientation choice that is stored in
 * Settings and applied at once, a hint line, then a group of rows that each open a sub-page
 * through openPage. Nothing is built when s is null.
 */
package dev.ellenor.app.ui

import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Settings
import dev.ellenor.app.tr

/** Page « Réglages » : orientation de l'écran et accès aux sous-pages (carte et guidage,
 * voix, appli). */
class SettingsPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        s ?: return
        header(col, tr("Réglages"))

        add(col, a.text(tr("Orientation de l'écran"), 14f, Ui.MUTED), 4)
        // Values 0, 1 and 2 stand for portrait, automatic and landscape. The current choice is
        // read from a new Settings(a), and on a tap the value is saved before applyOrientation
        // runs.
        add(col, a.segmented(listOf(
            0 to tr("Portrait"), 1 to tr("Automatique"), 2 to tr("Paysage")),
            Settings(a).screenOrientation) { value ->
            Settings(a).screenOrientation = value
            a.applyOrientation()
        }, 4)
        add(col, a.text(
            tr("Paysage : pour un support de guidon en travers. Automatique : suit la rotation du téléphone."),
            13f, Ui.MUTED), 14)

        add(col, listGroup(a,
            a.listRow(tr("Carte et guidage"), tr("Couleurs, nord en haut, péages, cartes hors ligne")) { a.openPage(MapSettingsPage(a)) },
            a.listRow(tr("Voix"), tr("Annonces par profil")) { a.openPage(VoiceSettingsPage(a)) },
            a.listRow(tr("Appli"), tr("Skin, langue, batterie, version, signaler un problème, quitter")) { a.openPage(AppSettingsPage(a)) }), 0)
        add(col, a.text(
            tr("La moto, son écran, le cockpit et la sécurité se règlent dans l'onglet Moto."),
            13f, Ui.MUTED), 0)
    }

    /**
     * JOYSTICK_HELP is a getter, so its four tr calls run again on every read instead of once.
     */
    companion object {
        /** Explication des raccourcis joystick. */
        val JOYSTICK_HELP: String
            get() =
                tr("Supprimer une étape = Signaler (appuis répétés : danger → adhérence → travaux → route fermée)\n") +
                tr("Musique = profil suivant · Recentrer = carte ⇄ flèche\n") +
                tr("Démarrer / arrêter la navigation = guider / arrêter · Notification = ami suivant ou « redis-moi »\n") +
                tr("Son, volume, décrocher, assistance : inchangés")
    }
}
