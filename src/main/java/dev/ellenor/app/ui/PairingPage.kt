/*
 * Pairs the app with the motorcycle display's RE_ Wi-Fi network and then checks the picture with a
 * test pattern. Unless startAtTest is set, build adds permission warnings, a scan button whose
 * results prefill the network field, the name and password fields, a WPA3 toggle, and a pair
 * button. That button writes these values into s.settings before calling s.connect(). The test
 * section is always built: s.startTestPattern returns a code, kept in code and compared with what
 * the user types. Both Terminer and onClose stop the pattern.
 */
package dev.ellenor.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.R
import dev.ellenor.app.tr

/**
 * Appairage avec l'écran de la moto (nom du réseau Wi-Fi, mot de passe, WPA3) puis test de
 * l'image par une mire.
 *
 * [startAtTest] ne montre que la partie mire de test.
 * [welcome] affiche "Étape 3 sur 3" et, à la fin, revient au premier onglet au lieu de
 * fermer la page.
 */
class PairingPage(
    a: MainActivity,
    private val welcome: Boolean = false,
    private val startAtTest: Boolean = false,
) : Page(a) {

    /**
     * Code from the last startTestPattern call. It stays null until the pattern is shown and goes
     * back to null after Masquer, so validating then asks the user to show the pattern first.
     */
    private var code: String? = null

    @SuppressLint("MissingPermission")
    override fun build(col: LinearLayout) {
        // Returns early when s is null and leaves the column empty; the non-null local s is
        // captured by every click handler below.
        val s = s ?: return
        if (startAtTest) {
            header(col, tr("Zone visible"))
        } else {
            header(col, "", a.text(if (welcome) tr("Étape 3 sur 3") else "", 15f, Ui.MUTED))
            col.add(a.title(tr("Relier l'écran de la moto")).apply { setPadding(0, 0, 0, a.dp(4)) }, 4)
            col.add(a.text(tr("Moto allumée, contact mis. Le réseau Wi-Fi de l'écran commence par RE_."), 16f, Ui.MUTED), 18)
            // NEARBY_WIFI_DEVICES is added only on API 33 and later, where that permission exists.
            val perms = listOf(Manifest.permission.ACCESS_FINE_LOCATION).let {
                if (Build.VERSION.SDK_INT >= 33) it + Manifest.permission.NEARBY_WIFI_DEVICES else it
            }
            // Checked once while building. The warning and the scan button's extra permission
            // request use this snapshot, not the state at click time.
            val missing = perms.any { a.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (missing) {
                col.add(a.warning(tr("Autorisations nécessaires"),
                    tr("Position et Wi-Fi à proximité, pour trouver la moto")) {
                    a.askPermissions(perms)
                }, 14)
            }

            val ssidField = EditText(a).apply {
                // The field holds only the part after RE_. The prefix is drawn as a fixed grey
                // label beside it and added back when pairing.
                setText(s.settings.ssid.removePrefix("RE_"))
                typeface = Ui.condensed(a, false)
                textSize = 22f
                letterSpacing = 0.06f
                setTextColor(Ui.TEXT)
                background = null
                isSingleLine = true
                setPadding(0, 0, 0, 0)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
            val counter = a.text("", 14f, Ui.MUTED)
            // Only afterTextChanged does work: each edit recounts the characters for the counter.
            val watcher = object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) { paintCounter(ssidField, counter) }
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            ssidField.addTextChangedListener(watcher)
            // Paints once at build so the counter already fits the saved network name before any
            // edit.
            paintCounter(ssidField, counter)

            val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            val scanButton = Button(a).apply {
                text = tr("Chercher les réseaux RE_ autour de moi")
                isAllCaps = false
                textSize = 17f
                typeface = Ui.font(a, 600)
                setTextColor(Ui.ACCENT)
                background = rounded(0, a.dp(16).toFloat(), (a.resources.displayMetrics.density * 1.5f).toInt(), Ui.ACCENT)
                stateListAnimator = null
                setMinHeight(a.dp(56))
                val icon = a.getDrawable(R.drawable.ic_wifi)?.mutate()?.apply { setTint(Ui.ACCENT) }
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                compoundDrawablePadding = a.dp(10)
                setPadding(a.dp(18), 0, a.dp(18), 0)
                setOnClickListener {
                    // The permission request does not block: the scan starts right away whether or
                    // not it is granted.
                    if (missing) a.askPermissions()
                    scan(results, ssidField)
                }
            }
            col.add(scanButton, 10)
            col.add(results, 14)

            col.add(a.text(tr("Nom du réseau"), 15f, bold = true), 8)
            col.add(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                setGravity(Gravity.CENTER_VERTICAL)
                background = rounded(Ui.CARD, a.dp(14).toFloat(), a.dp(1), Ui.BORDER)
                setPadding(a.dp(16), 0, a.dp(16), 0)
                minimumHeight = a.dp(58)
                addView(a.big("RE_", 22f, 0xFF7D858E.toInt()).apply {
                    typeface = Ui.condensed(a, false)
                    letterSpacing = 0.06f
                })
                addView(ssidField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(counter)
            }, 14)

            col.add(a.text(tr("Mot de passe"), 15f, bold = true), 8)
            val password = EditText(a).apply {
                setText(s.settings.password); typeface = Ui.font(a); textSize = 20f; setTextColor(Ui.TEXT); background = null
                isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            col.add(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; setGravity(Gravity.CENTER_VERTICAL)
                background = rounded(Ui.CARD, a.dp(14).toFloat(), a.dp(1), Ui.BORDER)
                setPadding(a.dp(16), 0, a.dp(4), 0)
                minimumHeight = a.dp(58)
                addView(password, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(a.text(tr("Afficher"), 14f, Ui.MUTED).apply {
                    setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12))
                    setOnClickListener {
                        // Masks the variation bits to tell whether the password is visible. The
                        // toggle rewrites the whole inputType, so TYPE_CLASS_TEXT has to be set
                        // again with the new variation.
                        val shown = password.inputType and InputType.TYPE_MASK_VARIATION ==
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        password.inputType = InputType.TYPE_CLASS_TEXT or
                            if (shown) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        // Sets the font again after the inputType change, since a password
                        // variation can switch it. Then puts the cursor back at the end of the
                        // text.
                        password.typeface = Ui.font(a)
                        password.setSelection(password.text.length)
                        text = if (shown) tr("Afficher") else tr("Masquer")
                    }
                })
            }, 6)
            col.add(a.text(tr("Un O tapé à la place d'un 0 est corrigé tout seul. WPA3 pris en charge."), 14f, Ui.MUTED), 6)

            // Local copy changed by the toggle; it reaches settings only when Appairer is pressed.
            var wpa3 = s.settings.wpa3
            col.add(a.listGroup(
                a.toggleRow("WPA3", tr("Décocher pour WPA2 si la connexion échoue"), wpa3) { wpa3 = it }
            ), 18)

            col.add(a.button(tr("Appairer"), primary = true) {
                // Trims, uppercases, turns every O into 0, strips a typed RE_ and adds exactly one
                // prefix. Example: " re_abcdo123456 " becomes "RE_ABCD0123456", which has 11
                // characters after RE_ and so passes the check below.
                val ssid = "RE_" + ssidField.text.toString().trim().uppercase().replace('O', '0').removePrefix("RE_")
                // A mismatch only shows a toast; the settings are still saved and the connection
                // is still attempted.
                if (!Regex("RE_.{11}").matches(ssid)) {
                    toast(a, tr("Le réseau doit ressembler à RE_ + 11 caractères (lu : %s). Connexion tentée quand même.", ssid))
                }
                s.settings.ssid = ssid
                s.settings.password = password.text.toString()
                s.settings.wpa3 = wpa3
                // Pairing also turns autoConnect on and noDash off, asks for permissions again and
                // starts s.connect() at once.
                s.settings.autoConnect = true
                s.settings.noDash = false
                a.askPermissions()
                s.connect()
            }, 8)
            val status = a.text("", 15f, Ui.MUTED)
            // The lambda supplies the status text: a hint while no network name is saved,
            // otherwise the link state label and link detail.
            live(status) {
                if (s.settings.ssid.isBlank())
                    tr("Android demandera l'autorisation de se connecter ; tes données mobiles restent actives.")
                else s.link.state.label + " · " + s.linkDetail
            }
            col.add(status, 6)
        }

        col.add(a.section(if (startAtTest) tr("Mire de test") else tr("Test de l'image")), 0)
        col.add(a.text(tr("La moto affiche une mire avec un code à 4 chiffres. Saisis le code lu sur la moto, puis le plus grand cadre vu en entier."), 15f, Ui.MUTED), 8)
        val codeField = a.edit(tr("Code lu sur la moto"))
        val result = a.text("", 15f)
        col.add(a.row(
            a.button(tr("Afficher la mire")) { code = s.startTestPattern(); result.text = tr("Mire affichée.") },
            a.button(tr("Masquer")) { s.stopTestPattern(); code = null },
        ), 6)
        col.add(codeField, 6)
        col.add(a.button(tr("Valider le code")) {
            // Compares the trimmed entry with the stored code as strings. A null code means the
            // pattern was not shown from this page, or was hidden since.
            result.text = if (code == null) tr("Affiche d'abord la mire.")
                else if (codeField.text.toString().trim() == code) tr("✓ L'image arrive sur la moto.")
                else tr("✗ Code différent : l'image n'arrive pas, ou pas à jour (voir Diagnostic).")
        }, 6)
        col.add(result, 10)
        col.add(a.text(tr("Plus grand cadre numéroté vu en entier"), 15f), 6)
        // Selecting a frame number from 1 to 4 writes it straight into safeZone; no confirmation
        // is needed.
        col.add(a.segmented(listOf(1 to "1", 2 to "2", 3 to "3", 4 to "4"), s.settings.safeZone, false, true) { s.settings.safeZone = it }, 18)
        col.add(a.button(tr("Terminer"), primary = true) {
            // Stops the pattern and marks onboarding as done before leaving the page.
            s.stopTestPattern(); s.settings.onboarded = true
            if (welcome) a.showTab(0) else a.closePage()
        })
    }

    /**
     * Counts the way the pair button normalizes, trimming and mapping O to 0, so the counter
     * follows the 11-character rule. The color changes only at exactly 11; "ABCD012345" shows
     * 10/11 in the muted color.
     */
    private fun paintCounter(field: EditText, counter: TextView) {
        val n = field.text.toString().trim().replace('O', '0').length
        counter.text = "$n/11"
        counter.setTextColor(if (n == 11) -0xC92C67 else Ui.MUTED)
    }

    @SuppressLint("MissingPermission")
    private fun scan(box: LinearLayout, field: EditText) {
        val wm = a.getSystemService(WifiManager::class.java)
        box.removeAllViews(); box.add(a.text(tr("Recherche…"), 15f, Ui.MUTED), 0)
        // A failed or refused scan request is ignored. Results are read on the main thread after a
        // fixed 3-second delay, whatever the scan did.
        runCatching { wm.startScan() }
        Handler(Looper.getMainLooper()).postDelayed({
            box.removeAllViews()
            // Quotes around an SSID are trimmed before filtering. Several entries with the same
            // name are merged, keeping the strongest level, then sorted strongest first. Example:
            // RE_X at -70 and -58 plus RE_Y at -62 give RE_X (-58), then RE_Y (-62).
            val networks = (runCatching { wm.scanResults }.getOrNull() ?: emptyList())
                .filter { it.SSID.trim(*charArrayOf('"')).startsWith("RE_") }
                .groupBy { it.SSID.trim(*charArrayOf('"')) }.mapValues { (_, v) -> v.maxOf { it.level } }
                .entries.sortedByDescending { it.value }
            if (networks.isEmpty()) {
                box.add(a.text(tr("Aucun réseau RE_ trouvé (moto allumée ? menu de connexion ouvert ?). Saisie manuelle ci-dessous."), 15f, Ui.MUTED), 0)
                return@postDelayed
            }
            val group = a.listGroup()
            val rows = mutableListOf<Pair<String, LinearLayout>>()
            for ((ssid, level) in networks) {
                // Levels are in dBm. Above -65 is strong, above -80 is medium, anything lower is
                // weak; -72 shows Moyen.
                val strong = level > -65
                val r = LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL; setGravity(Gravity.CENTER_VERTICAL)
                    minimumHeight = a.dp(60); setPadding(a.dp(16), 0, a.dp(16), 0)
                    // The radio dot and name get tags so paint can find them later without keeping
                    // references.
                    addView(View(a).apply { tag = "radio" }, LinearLayout.LayoutParams(a.dp(20), a.dp(20)).apply { rightMargin = a.dp(12) })
                    addView(a.big(ssid, 20f).apply { tag = "name"; typeface = Ui.condensed(a, false); letterSpacing = 0.05f }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(a.text(if (strong) tr("Signal fort") else if (level > -80) tr("Moyen") else tr("Faible"), 14f, if (strong) -0xC92C67 else Ui.MUTED))
                }
                // Tapping a row copies its name without the prefix into the field and repaints the
                // selection.
                r.setOnClickListener { field.setText(ssid.removePrefix("RE_")); paint(rows, ssid) }
                rows.add(ssid to r); group.addRow(r)
            }
            box.add(group, 0)
            // The strongest network is preselected and written into the field, replacing whatever
            // was typed before.
            field.setText(networks[0].key.removePrefix("RE_")); paint(rows, networks[0].key)
        }, 3000)
    }

    /**
     * Repaints every row so only the selected one looks chosen. That row gets a filled background,
     * a thicker accent ring and the main text color; the others get a thin grey ring and muted
     * text.
     */
    private fun paint(rows: List<Pair<String, LinearLayout>>, selected: String) {
        for ((ssid, r) in rows) {
            val sel = ssid == selected
            r.background = if (sel) rounded(0xFF1F2328.toInt(), 0f) else null
            r.findViewWithTag<View>("radio").background = rounded(0, a.dp(10).toFloat(), a.dp(if (sel) 6 else 2), if (sel) Ui.ACCENT else Ui.GREY)
            (r.findViewWithTag<TextView>("name")).setTextColor(if (sel) Ui.TEXT else Ui.MUTED)
        }
    }

    /**
     * Stops the test pattern whenever the page closes, even if it was never shown; nothing happens
     * when s is null.
     */
    override fun onClose() { s?.stopTestPattern() }
}
