package dev.ellenor.app

/** Bavardage vocal : tout annoncer, seulement l'essentiel, ou se taire. */
enum class VoiceLevel(val label: String) {
    /**
     * Labels go through tr once, when the enum first loads.
     */
    ALL(tr("Toutes")), CRITICAL(tr("Critiques seulement")), NONE(tr("Aucune")),
}
