/*
 * Lists the optional cockpit panels with their label and hint. The companion stores the enabled
 * set in private SharedPreferences as comma-separated names. Reading falls back to a default set,
 * drops unknown names, and adds COMMANDS and then STOPS once each, through separate flags. Writing
 * always stores names in enum order.
 */
package dev.ellenor.app.ui

import android.content.Context
import dev.ellenor.app.tr

/**
 * Les panneaux du cockpit que l'on peut activer ou non ; le choix est
 * sauvegardé dans l'ordre de l'énumération.
 */
internal enum class CockpitPanel(
    val label: String,
    val hint: String,
) {
    NAV(tr("Navigation"), tr("carte plein écran qui suit ton cap, manœuvres et alertes ; toujours là sans écran de moto relié, coche-la pour l'avoir aussi avec l'écran")),
    REPORT(tr("Signaler"), tr("4 gros boutons : danger, adhérence, travaux, route fermée — un appui suffit")),
    STOPS(tr("Étapes"), tr("essence, resto, café… sur la route, triés par détour : deux appuis pour ajouter l'étape")),
    COMMANDS(tr("Commandes"), tr("les commandes du joystick en gros boutons : profil, carte ⇄ flèche, zoom, guider, ami suivant — pour toutes les motos")),
    MUSIC(tr("Musique"), tr("précédent, lecture/pause, suivant, volume — pour le lecteur en cours")),
    DASH(tr("Tableau de bord"), tr("vitesse, autonomie, distance du jour, altitude, heure")),
    GROUP(tr("Groupe"), tr("membres de la sortie, distances, arrêts, regroupement ; seulement pendant une sortie")),
    ;

    companion object {
        private const val PREFS = "ellenor_cockpit"
        /**
         * NAV and COMMANDS are not enabled by default.
         */
        val DEFAULT: List<CockpitPanel> = listOf(REPORT, STOPS, MUSIC, DASH, GROUP)

        fun enabled(ctx: Context): List<CockpitPanel> {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // With nothing saved, the defaults come back and neither offer flag is set. So if a
            // later save leaves out COMMANDS, the next read will still add it once.
            val saved = p.getString("panels", null) ?: return DEFAULT
            // Unknown names are dropped. An empty saved string yields an empty list, not the
            // defaults.
            val kept = saved.split(',').mapNotNull { name -> entries.firstOrNull { it.name == name } }
            // Un panneau ajouté après coup s'offre une fois, même à qui a déjà
            // sauvegardé son choix.
            if (!p.getBoolean("commandsOffered", false)) {
                // The flag is set before the check, so the offer is used up even when the panel is
                // already present.
                p.edit().putBoolean("commandsOffered", true).apply()
                if (COMMANDS !in kept) {
                    // This appends at the end, but setEnabled saves in enum order. The next read
                    // therefore returns COMMANDS in its enum position.
                    val offered = kept + COMMANDS
                    setEnabled(ctx, offered)
                    // Returning here defers the STOPS offer to a later call. With "REPORT,MUSIC"
                    // saved, the first call adds COMMANDS and the second adds STOPS.
                    return offered
                }
            }
            // Même traitement pour les étapes de route.
            if (!p.getBoolean("stopsOffered", false)) {
                p.edit().putBoolean("stopsOffered", true).apply()
                if (STOPS !in kept) {
                    val offered = kept + STOPS
                    setEnabled(ctx, offered)
                    return offered
                }
            }
            return kept
        }

        fun setEnabled(ctx: Context, list: List<CockpitPanel>) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("panels", entries.filter { it in list }.joinToString(",") { it.name })
                .apply()
        }
    }
}
