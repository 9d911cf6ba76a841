package dev.ellenor.app.ui

/** Référence à [MapTab.passTime] pour le résumé de la ligne météo. */
internal class MapTabSumPassTime(tab: MapTab) : (Long) -> String by tab::passTime
