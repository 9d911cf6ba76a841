package dev.ellenor.app

/**
 * Le type d'écran piloté : aucun (le téléphone sert d'écran), le tableau
 * de bord d'un constructeur, ou un module de la communauté.
 */
enum class DashBrand(val label: String, val detail: String) {
    NONE(tr("Aucun"), tr("Le téléphone, au guidon, sert d'écran")),
    ROYAL_ENFIELD(tr("Royal Enfield"), tr("Écran Tripper Dash, relié en Wi-Fi")),
    BMW(tr("BMW"), tr("Tableau de bord TFT, relié en Bluetooth : flèche, rue et numéro de route")),
    MODULE(tr("Module"), tr("Écran piloté par un module de la communauté")),
}
