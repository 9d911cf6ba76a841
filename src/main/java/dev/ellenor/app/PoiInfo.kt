package dev.ellenor.app

/** Infos d'un POI : horaires d'ouverture + fonctionnement automatique. */
data class PoiInfo(val hours: String?, val automated: Boolean) {
    /** Texte court des horaires (60 caractères max), ou null si les horaires ne sont pas connus. */
    val label: String?
        get() = when {
            hours == "24/7" -> "24h/24"
            automated -> "automate"
            hours != null -> hours.replace("Mo", "lun").replace("Tu", "mar")
                .replace("We", "mer").replace("Th", "jeu").replace("Fr", "ven")
                .replace("Sa", "sam").replace("Su", "dim").replace("PH", tr("fériés"))
                .replace("off", tr("fermé")).take(60)
            else -> null
        }
}
