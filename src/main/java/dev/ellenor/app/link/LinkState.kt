package dev.ellenor.app.link

import dev.ellenor.app.tr

/** État de la relation téléphone ↔ tête. */
enum class LinkState(val label: String) {
    /**
     * Labels are translated once, when the enum class is loaded.
     */
    OFFLINE(tr("Hors ligne")),
    CONNECTING(tr("Connexion")),
    CONNECTED(tr("Connecté")),
    LOST(tr("Perdu")),
}
