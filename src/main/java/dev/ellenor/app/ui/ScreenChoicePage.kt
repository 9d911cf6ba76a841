package dev.ellenor.app.ui

import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.BT_PERMISSIONS
import dev.ellenor.app.DashBrand
import dev.ellenor.app.MainActivity
import dev.ellenor.app.module.ModuleCatalog
import dev.ellenor.app.tr

class ScreenChoicePage(a: MainActivity) : Page(a) {

    override fun build(col: LinearLayout) {
        // With no s the page builds nothing at all.
        val s = s ?: return

        // Step header: step number then the page title.
        header(col, "",
            text(a, tr("Étape 2 sur 3"), 15f, Ui.MUTED))
        val view = title(a, tr("Quel écran ?"))
        // setPadding replaces all four sides, so the title gets no top or side padding, only a 4
        // dp gap below.
        view.setPadding(0, 0, 0, a.dp(4))
        col.add(view, 4)
        col.add(text(a, tr("Celui du tableau de bord de ta moto."), 16f, Ui.MUTED), 18)

        // Marks onboarding as done once a screen is chosen.
        val done = { s.settings.onboarded = true; Unit }
        // Installed modules that provide a screen, except the bundled Tripper one.
        val moduleScreens = ModuleCatalog.installed(a).map { it.pkg.manifest }
            .filter { it.screen != null && it.id != "dev.ellenor.tripper" }
        // Row order is fixed: the two brands, then installed modules, then the way to more. Only
        // the Royal Enfield row leaves onboarding unmarked, handing on to pairing.
        val rows = ArrayList<View>()
        // First the supported dashes.
        rows += listRow(a, tr("Royal Enfield"), tr("Tripper Dash, relié en Wi-Fi"), onClick = {
                s.chooseScreen(DashBrand.ROYAL_ENFIELD)
                a.openPage(PairingPage(a, welcome = true))
            })
        // BMW: linked over Bluetooth.
        rows += listRow(a, "BMW", tr("Tableau de bord TFT, relié en Bluetooth"), onClick = {
                s.chooseScreen(DashBrand.BMW)
                done()
                a.askPermissions(BT_PERMISSIONS)
                a.openOverMap(BikeSettingsPage(a))
            })
        // Then the installed screen modules, then the way in for more.
        rows += moduleScreens
            .map { manifest ->
                listRow(a, manifest.tabName, tr("Module « %s », déjà installé", manifest.name), onClick = {
                        // A real installed module, not the dev stand-in.
                        s.settings.moduleDev = false
                        s.chooseScreen(DashBrand.MODULE, manifest.id)
                        done()
                        a.askPermissions()
                        a.openOverMap(BikeSettingsPage(a))
                    })
            }
        // Always shown, even with no modules installed; it opens the module list set to pick a
        // screen.
        rows += listRow(a, tr("Autre écran"), tr("Kove… : relié par un module de la communauté"), onClick = {
                a.openPage(ModulesPage(a, welcome = true, screens = true))
            })
        col.add(listGroup(a, *rows.toTypedArray()), 0)
    }
}
