package dev.ellenor.app.ui

/** Référence à [MapTab.passTime] pour le texte de la ligne météo. */
internal class MapTabTextPassTime(tab: MapTab) : (Long) -> String by tab::passTime
