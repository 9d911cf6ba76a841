package dev.ellenor.app

/** What a hazard is, with its examples and how long a report of it lasts. */
enum class HazardType(val label: String, val examples: String, val lifetimeMillis: Long) {
    /**
     * Lifetimes in milliseconds: two hours for danger and grip, seven days for roadworks and
     * closures.
     */
    DANGER(tr("Danger"), tr("accident, animal, objet, véhicule arrêté"), 2 * HOUR),
    GRAVEL(tr("Adhérence"), tr("pluie, gravillons, neige, huile, boue"), 2 * HOUR),
    ROADWORKS(tr("Travaux"), tr("chantier, alternat, rétrécissement"), 7 * 86_400_000L),
    CLOSED(tr("Route fermée"), tr("barrière, arrêté, chemin interdit"), 7 * 86_400_000L),
    ;

    /** Next type in declaration order, wrapping around to the first. */
    fun next() = entries[(ordinal + 1) % entries.size]
}
