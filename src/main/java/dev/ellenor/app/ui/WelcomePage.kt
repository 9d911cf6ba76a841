/*
 * Builds the first-run welcome screen into the given column: a logo header, a decorative card that
 * lays a turn-instruction sample over a trace backdrop, a headline and blurb, then three ways
 * forward. The two tappable rows come from choice(), which lays out an icon, two lines of text and
 * an optional chevron, and hands taps to a lambda. Each way forward hands control back to
 * MainActivity. The phone-as-screen and "later" options first write onboarding flags to
 * s.settings. The connected-screen row only opens the next page.
 */
package dev.ellenor.app.ui

import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import dev.ellenor.app.MainActivity
import dev.ellenor.app.R
import dev.ellenor.app.tr

/** Page d'accueil : choix entre un écran connecté et le téléphone comme écran. */
internal class WelcomePage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // Nothing is added to col when s is null, so the page stays empty instead of offering
        // choices whose handlers need s.settings.
        val s = s ?: return
        with(col) {
            setPadding(a.dp(20), a.dp(28), a.dp(20), a.dp(24))
            val head = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            head.addView(ImageView(a).apply { setImageResource(R.drawable.logo_mark) },
                    LinearLayout.LayoutParams(a.dp(44), a.dp(44)).apply { marginEnd = a.dp(12) })
            head.addView(TextView(a).apply {
                text = SpannableString("ELLENOR").apply {
                    // The last four letters of the wordmark take the accent colour.
                    setSpan(ForegroundColorSpan(Ui.ACCENT), length - 4, length, 0)
                }
                typeface = Ui.condensed(a); textSize = 26f
                letterSpacing = 0.08f; setTextColor(Ui.TEXT)
            })
            add(head, 22)

            val hero = FrameLayout(a).apply {
                background = rounded(Ui.CARD, a.dp(24), a.dp(1), Ui.DIVIDER)
            }
            val lever = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            lever.background = GradientDrawable().apply {
                setColor(Ui.BG); setStroke(a.dp(3), 0xFF3A4148.toInt())
                val big = a.dp(60).toFloat(); val small = a.dp(18).toFloat()
                // Corner radii go in pairs clockwise from the top-left, so the two top corners get
                // 60 dp and the two bottom corners 18 dp.
                cornerRadii = floatArrayOf(big, big, big, big, small, small, small, small)
            }
            lever.addView(icon(a, R.drawable.ic_turn, Ui.ACCENT, 44))
            lever.addView(TextView(a).apply {
                text = SpannableString("200 m").apply {
                    // In "200 m", indices 3 to 5 cover the space and the unit, so only the unit
                    // shrinks to 52% and turns muted while the number stays at 46sp.
                    setSpan(RelativeSizeSpan(0.52f), 3, 5, 0)
                    setSpan(ForegroundColorSpan(Ui.MUTED), 3, 5, 0)
                }
                typeface = Ui.condensed(a); textSize = 46f
                setTextColor(Ui.TEXT); setPadding(a.dp(14), 0, 0, 0)
            })
            // It is added first so it is drawn behind the lever, which sits centred over it at a
            // fixed 210 by 120 dp.
            hero.addView(TraceThumbBackdrop(a),
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            hero.addView(lever, FrameLayout.LayoutParams(a.dp(210), a.dp(120), Gravity.CENTER))
            addView(hero, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(230)).apply {
                bottomMargin = a.dp(22)
            })

            add(title(a, tr("Ton GPS, sur l'écran de ta moto.")).apply {
                textSize = 36f; setPadding(0, 0, 0, 0); setLineSpacing(0f, 0.95f)
            }, 8)
            add(text(a, tr("Carte, groupe, signalements et carnet de voyage. "
                    + "Tout se règle ici, à l'arrêt. En roulant, l'appli passe en cockpit."),
                17f, Ui.MUTED), 22)
            // The primary row only navigates and writes no settings.
            add(choice(R.drawable.ic_wifi, tr("J'ai un écran connecté"),
                tr("Royal Enfield, BMW, Kove… · à relier une seule fois"), primary = true) {
                a.openPage(ScreenChoicePage(a))
            }, 10)
            add(choice(R.drawable.ic_phone, tr("Autre moto"),
                tr("Le téléphone sert d'écran")) {
                // Both flags are stored before askPermissions runs, so they are kept whatever the
                // permission step then does.
                s.settings.noDash = true
                s.settings.onboarded = true
                a.askPermissions()
                a.showTab(0)
            }, 4)
            val later = TextView(a).apply {
                text = tr("Plus tard"); textSize = 17f; setTextColor(Ui.MUTED)
                typeface = Ui.font(a, 500); gravity = Gravity.CENTER
                minHeight = a.dp(52)
                // Skipping sets only onboarded and leaves noDash at its current value.
                setOnClickListener { s.settings.onboarded = true; a.showTab(0) }
            }
            add(later, 0)
        }
    }

    private fun choice(iconRes: Int, head: String, sub: String, primary: Boolean = false,
                       onClick: () -> Unit): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // A primary row is filled with the accent colour and draws its content in the background
        // colour; other rows are outlined cards using the normal text colours.
        background = if (primary) rounded(Ui.ACCENT, a.dp(18))
        else rounded(Ui.CARD, a.dp(18), a.dp(1), Ui.BORDER)
        minimumHeight = if (primary) a.dp(84) else a.dp(72)
        setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10))
        val fg = if (primary) Ui.BG else Ui.TEXT
        addView(icon(a, iconRes, fg, 30))
        addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(14), 0, 0, 0)
            addView(text(a, head, if (primary) 19f else 18f, fg, true))
            addView(text(a, sub, 14f, if (primary) Ui.BG else Ui.MUTED))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (primary) addView(text(a, "›", 24f, fg))
        // The whole row is the tap target, so a tap anywhere on it runs the same handler.
        setOnClickListener { onClick() }
    }
}
