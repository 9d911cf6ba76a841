package dev.ellenor.app

/** Profil global : route ou tout-terrain. */
enum class Profile(val label: String, val short: String) {
    ROAD(tr("Route"), tr("ROUTE")),
    OFFROAD(tr("Tout-terrain"), tr("TT"));

    fun next(): Profile = entries[(ordinal + 1) % entries.size]
}
