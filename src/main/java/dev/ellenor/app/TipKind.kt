/*
 * Fixed tip categories: id is the value stored in JSON, and label is a translated name.
 */
package dev.ellenor.app

/** Catégorie d'un bon plan. */
enum class TipKind(val id: String, val label: String, val emoji: String) {
    VIEW("vue", tr("Vue"), "🏞"),
    FOOD("resto", tr("Resto"), "🍽"),
    ROAD("route", tr("Route"), "🛣"),
    STOP("halte", tr("Halte"), "☕");

    companion object {
        /**
         * An unknown, empty or null id gives null, so such a tip has no category.
         */
        fun of(id: String?) = entries.firstOrNull { it.id == id }
    }
}
