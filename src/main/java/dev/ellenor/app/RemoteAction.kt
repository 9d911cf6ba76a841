/*
 * Lists the commands a remote key can trigger, each with a label passed through tr.
 */
package dev.ellenor.app

/** Commandes qu'une touche de la télécommande peut déclencher. */
enum class RemoteAction(val label: String) {
    /**
     * Saved key bindings store the entry's name and match it by name when read back, so renaming
     * an entry drops any binding to it.
     */
    REPORT(tr("Signaler un danger")),
    ZOOM_IN(tr("Zoom avant")),
    ZOOM_OUT(tr("Zoom arrière")),
    MODE(tr("Carte ⇄ Flèche")),
    PROFILE(tr("Profil suivant")),
    GUIDE(tr("Guider")),
    STOP(tr("Arrêter le guidage")),
    FRIEND(tr("Ami suivant")),
    REPEAT(tr("Répéter l'annonce")),
    NEXT_SCREEN(tr("Écran suivant du cockpit")),
    PREV_SCREEN(tr("Écran précédent du cockpit")),
    HELP(tr("Appeler le groupe (coup de main)")),
    COMMUTE(tr("Aller-retour entre deux adresses")),
    RECENTER(tr("Recentrer sur ma position")),
    PAN_UP(tr("Déplacer la carte vers le haut")),
    PAN_DOWN(tr("Déplacer la carte vers le bas")),
    PAN_LEFT(tr("Déplacer la carte vers la gauche")),
    PAN_RIGHT(tr("Déplacer la carte vers la droite")),
    WP_SKIP(tr("Passer le waypoint visé (compétition)")),
}
