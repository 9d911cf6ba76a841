package dev.ellenor.app

/** Road-style profiles with their label and routing parameters. */
enum class RouteProfile(val label: String, val params: Map<String, String>) {
    FAST(tr("Rapide"), mapOf("vmax" to "130")),
    SMALL(tr("Petites routes"), mapOf("avoid_motorways" to "1", "avoid_toll" to "1", "consider_town" to "1", "vmax" to "70")),
    /**
     * CURVY passes no parameters, so only FAST and SMALL set vmax.
     */
    CURVY(tr("Sinueux"), emptyMap())
}
