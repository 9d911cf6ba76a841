package dev.ellenor.app

/** Infos d'un POI : horaires d'ouverture + fonctionnement automatique. */
data class PoiInfo(val hours: String?, val automated: Boolean) {
    /** Texte court des horaires (60 caractères max), ou null si les horaires ne sont pas connus. */
    val label: String?
        get() = when {
            hours == "24/7" -> ""
            automated -> ""
            hours != null -> hours.replace("", "").replace("", "")
                .replace("", "").replace("", "").replace("", "")
                .replace("", "").replace("", "").replace("", tr(""))
                .replace("off", tr("fermé")).take(60)
            else -> null
        }
}
