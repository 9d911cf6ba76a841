/*
 * Lists point-of-interest kinds, each pairing a label passed through tr with a query string and
 * the set of type values it accepts.
 */
package dev.ellenor.app

/** Types de point d'intérêt : libellé, requête et types correspondants. */
enum class PoiKind(val label: String, val query: String, val types: Set<String>) {
    FUEL(tr("Essence"), "fuel", setOf("fuel")),
    RESTAURANT(tr("Resto"), "restaurant", setOf("restaurant")),
    FAST_FOOD(tr("Snack"), "fast_food", setOf("fast_food")),
    /**
     * One kind groups cafe, bar and pub.
     */
    CAFE(tr("Café"), "cafe", setOf("cafe", "bar", "pub")),
    TOILETS(tr("Toilettes"), "toilets", setOf("toilets")),
    HOTEL(tr("Hôtel"), "hotel", setOf("hotel", "guest_house", "motel", "hostel")),
    CAMPING(tr("Camping"), "camp_site", setOf("camp_site")),
    /**
     * Here the query text differs from its only accepted type.
     */
    MOTO(tr("Garage moto"), "motorcycle shop", setOf("motorcycle")),
}
