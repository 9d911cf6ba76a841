/*
 * Builds the app settings screen: a group of preference rows, a version group and a quit row. Row
 * values are read once at build time, and a.rebuild() is how changed settings reach the screen.
 * The version row also unlocks the developer settings: seven taps set devUnlocked and rebuild,
 * which adds the row leading to AdvancedSettingsPage. After building, a background thread fetches
 * version.json from the saved server and fills the version row's value label with an update link,
 * an up-to-date mark, or nothing when the fetch or parse fails.
 */
package dev.ellenor.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import dev.ellenor.app.I18n
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.tr
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AppSettingsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, tr("Appli"))

        // --- Préférences et permissions ---
        val rows = mutableListOf<View>()
        val pm = a.getSystemService(PowerManager::class.java)
        // The Fait or À faire value is checked only at build time, so it stays stale after the
        // exemption is granted until the page is rebuilt.
        rows += a.listRow(tr("Exclure de l'optimisation de batterie"),
            tr("Pour que l'écran de la moto ne s'arrête pas en route"),
            value = if (pm.isIgnoringBatteryOptimizations(a.packageName)) tr("Fait") else tr("À faire")) {
            requestBatteryExemption(a)
        }
        rows += a.listRow(tr("Skin"), s.settings.skin.let { "${it.icon ?: "●"}  ${it.name}" }) {
            a.openPage(SkinPage(a))
        }
        rows += a.listRow(tr("Langue"),
            I18n.LANGS.firstOrNull { it.first == I18n.choice(a) }?.second ?: tr("Langue du téléphone")) {
            askLanguage(a)
        }
        // This row is hidden until the version row has been tapped seven times.
        if (s.settings.devUnlocked) rows += a.listRow(tr("Serveur et développeur")) {
            a.openPage(AdvancedSettingsPage(a))
        }
        rows += a.listRow(tr("À propos et licences")) { a.openPage(AboutPage(a)) }
        col.add(listGroup(a, *rows.toTypedArray()), 12)
        versionRow(col, s)
    }

    private fun versionRow(col: LinearLayout, s: RideService) {
        val info = a.packageManager.getPackageInfo(a.packageName, 0)
        val installed = info.longVersionCode
        // Trailing slashes are trimmed so paths join cleanly: a saved value ending in / still
        // yields base + "/version.json" with a single slash.
        val base = s.settings.serverUrl.trimEnd('/')
        // The count lives only for this build; a rebuild resets it to 0, and once devUnlocked is
        // true the check stops counting because the first condition short-circuits.
        var taps = 0
        val row = a.listRow(
            tr("Version %s", info.versionName),
            tr("À donner quand tu signales un problème"),
            value = "…",
            onClick = {
                // Sept appuis : affiche les réglages du développeur.
                if (!s.settings.devUnlocked && ++taps >= 7) {
                    s.settings.devUnlocked = true
                    Toast.makeText(a, tr("Réglages du développeur affichés"), Toast.LENGTH_SHORT).show()
                    a.rebuild()
                }
            },
        )
        col.add(listGroup(a,
            row,
            a.listRow(tr("Notes de version")) {
                try {
                    a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/notes/")))
                } catch (e: ActivityNotFoundException) {
                    // Without a server address no app can open the link.
                }
            },
            a.listRow(tr("Signaler un problème"), tr("Décrire ce qui s'est passé, avec le journal de l'appli")) {
                a.openPage(FeedbackPage(a))
            },
        ), 12)
        col.add(listGroup(a, a.listRow(tr("Quitter {app}"), tr("Ferme l'appli, coupe le GPS et la notification"),
            color = -42436) { a.askQuit() }), 12)
        // Any failure here, whether connection, timeout or invalid JSON, is caught by runCatching
        // and turns latest into null.
        Thread {
            val latest = runCatching {
                val conn = URL("$base/version.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                try {
                    JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                } finally {
                    conn.disconnect()
                }
            }.getOrNull()
            a.runOnUiThread {
                // If the row has no view tagged "value", the result is dropped.
                val label = row.findViewWithTag<TextView>("value") ?: return@runOnUiThread
                // A missing "code" reads as 0, so with installed 42 a file without a code shows À
                // jour, while code 43 shows the update link.
                val code = latest?.optLong("code") ?: 0L
                when {
                    latest == null -> label.text = ""
                    code > installed -> {
                        label.text = tr("Version %s disponible ›", code)
                        label.setTextColor(Ui.ACCENT)
                        // This replaces the seven-tap listener, so once an update is shown, taps
                        // on the row open the download instead of counting toward the unlock.
                        row.setOnClickListener {
                            a.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("$base/${latest.optString("apk").ifEmpty { "ellenor.apk" }}")))
                        }
                    }
                    else -> { label.text = tr("À jour"); label.setTextColor(Ui.GREEN) }
                }
            }
        }.start()
    }
}
