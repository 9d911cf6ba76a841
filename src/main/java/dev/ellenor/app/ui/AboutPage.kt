/*
 * Builds the About screen into a vertical column: a header, a tappable logo that hides a wheelie
 * animation, an app card and a block of data and licence credits. The logo's click listener counts
 * taps in a local variable captured by the closure. On the seventh tap while the logo is at rest,
 * it increments a persisted counter, fades in a caption and plays a vibration. It then chains two
 * ViewPropertyAnimator runs that tilt the logo and drop it back, swapping the logo's motto until
 * the second run ends.
 */
package dev.ellenor.app.ui

import android.os.VibrationEffect
import android.view.Gravity
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.Settings
import dev.ellenor.app.tr
import dev.ellenor.app.vibrator

/** Page « À propos » : logo easter-egg (7 taps = roue arrière), mentions. */
class AboutPage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        header(col, tr("À propos"))

        // Le logo : 7 appuis dessus font cabrer la moto.
        val logo = LogoView(a).apply {
            contentDescription = tr("Logo {app}")
        }
        // The caption starts empty and fully transparent, and stays invisible until the easter egg
        // fades it in.
        val wheelie = text(a, "", 15f, Ui.ACCENT).apply {
            gravity = Gravity.CENTER
            alpha = 0f
        }
        // The tap count lives in the closure, so it restarts at zero each time the page is built
        // and is never saved.
        var taps = 0
        // Both the column and the box turn off clipping so the rotated logo can draw past their
        // bounds.
        col.clipChildren = false
        val logoBox = FrameLayout(a).apply {
            clipChildren = false
            addView(logo, FrameLayout.LayoutParams(dp(a, 180), dp(a, 180), Gravity.CENTER))
        }
        add(col, logoBox, bottom = 16)
        add(col, wheelie, bottom = 4)
        logo.setOnClickListener {
            taps++
            if (taps < 7 || logo.rotation != 0f) return@setOnClickListener
            taps = 0
            // Compteur de roues arrière, conservé dans les réglages.
            val prefs = a.service?.settings ?: Settings(a)
            prefs.wheelies = prefs.wheelies + 1
            val n = prefs.wheelies
            // The first wheelie always shows the first line of WHEELIE_LINES and later ones pick a
            // random line. The running count follows, so n = 3 ends with "Roue arrière n° 3".
            wheelie.text = (if (n == 1) WHEELIE_LINES.first() else WHEELIE_LINES.random()) +
                tr("\nRoue arrière n° %s", n)
            // The fade lasts 300 ms. The vibration below plays once (repeat -1) as four pulses
            // separated by zero-amplitude gaps, rising from 90 to 255 in amplitude over 690 ms in
            // total.
            wheelie.animate().alpha(1f).setDuration(300).start()
            // Vibration, nouvelle devise, puis le logo se cabre et retombe.
            vibrator(a)?.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 60, 40, 90, 40, 140, 60, 260),
                    intArrayOf(0, 90, 0, 150, 0, 220, 0, 255), -1
                )
            )
            logo.motto = tr("ROUE · AVANT · EN · L'AIR")
            // The pivot sits at 20 % of the width and 90 % of the height, near the lower-left
            // corner, so the −24° (counter-clockwise) turn lifts the logo around that point.
            logo.pivotX = logo.width * 0.20f
            logo.pivotY = logo.height * 0.90f
            logo.animate().rotation(-24f).setDuration(420)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // The return starts after 1.1 s and bounces over 650 ms, and the motto is
                    // restored only when this second animation ends.
                    logo.animate().rotation(0f).setStartDelay(1100).setDuration(650)
                        .setInterpolator(BounceInterpolator())
                        .withEndAction {
                            logo.motto = "ASPHALT · DIRT · NAVIGATION"
                            // ViewPropertyAnimator keeps a start delay for later animations, so it
                            // is reset to 0 here; otherwise the next rise would also wait 1.1 s.
                            logo.animate().setStartDelay(0)
                        }
                        .start()
                }
                .start()
        }

        add(col, card(a,
            big(a, "ADN Nav".uppercase(), 26f).apply { letterSpacing = 0.08f },
            text(a, tr("Appli personnelle, sans publicité, sans compte."), 15f, Ui.MUTED)
        ), bottom = 12)

        add(col, section(a, tr("Données et licences")), 0)
        add(col, text(
            a,
            tr("Carte : © OpenFreeMap, © OpenMapTiles, © contributeurs OpenStreetMap (ODbL).\n") +
            tr("Itinéraires et limitations de vitesse : BRouter (licence MIT, calcul sur le téléphone ou brouter.de), données © contributeurs OpenStreetMap (ODbL) ; OSRM en secours. Recherche : Photon (komoot), Nominatim en secours.\nMétéo : Open-Meteo (CC BY 4.0), modèles Météo-France en France.\n") +
            tr("Événements routiers des routes nationales : Bison Futé (ministère chargé des transports, licence ouverte).\n") +
            tr("Lieux de la boucle du jour : © contributeurs OpenStreetMap (ODbL), notés d'après Wikidata (CC0).\n") +
            tr("Zones de danger : liste officielle de la Sécurité routière ; tunnels © OpenStreetMap (ODbL) ; zones bâties : Base Adresse Nationale (Licence Ouverte).\n") +
            tr("Polices Barlow et Barlow Condensed : SIL Open Font License."),
            14f, Ui.MUTED
        ))
    }

    /**
     * Captions shown under the logo after a wheelie; they pass through tr once, when the companion
     * is initialised.
     */
    private companion object {
        val WHEELIE_LINES = listOf(
            tr("La roue arrière, c'est sur le logo seulement. Sur la route, deux roues au sol."),
            tr("Tu as trouvé le garage secret. Il n'y a rien à réparer."),
            tr("Un motard ne se perd jamais : il fait un détour."),
            tr("Moteur chaud, café chaud, cœur chaud."),
            tr("Pourquoi les motards se saluent ? Pour se dire qu'il fait beau, même quand il pleut."),
            tr("Il n'y a pas de mauvais temps, seulement un mauvais équipement."),
            tr("La meilleure route, c'est celle que tu n'as pas encore prise."),
            tr("Sept appuis. Tu as la patience d'attendre un plein de 20 litres."),
            tr("Ce logo n'a pas son permis A. Ne le dis à personne."),
        )
    }
}
