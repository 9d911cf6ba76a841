/*
 * Builds the settings page for the motorcycle dashboard. It starts with a selector over a fixed
 * list of screens (none, Royal Enfield, BMW) plus each installed module that declares a screen,
 * except the Tripper module. Each choice is a string key: an enum name, or "m:" followed by the
 * module id. Picking a different key saves it through `chooseScreen`, may open pairing or ask for
 * Bluetooth permissions, then rebuilds the page. Below the selector come blocks for the chosen
 * screen, which read and write the service's settings directly, and then an Android Auto help
 * dialog.
 */
package dev.ellenor.app.ui

import android.os.PowerManager
import android.widget.LinearLayout
import dev.ellenor.app.BT_PERMISSIONS
import dev.ellenor.app.DashBrand
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.module.ModuleCatalog
import dev.ellenor.app.module.ModuleManifest
import dev.ellenor.app.module.ModuleScreen
import dev.ellenor.app.tr

/** L'écran de la moto : choix, statut, réglages et diagnostic. */
class BikeSettingsPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        // When the page has no service, it returns before drawing anything, not even the header.
        val s = s ?: return
        header(col, tr("Écran de la moto"))

        val brand = s.settings.brand
        // Les modules installés qui pilotent un écran, hors le module Tripper.
        val entries = ModuleCatalog.installed(a)
            .map { it.pkg.manifest }
            .filter { it.screen != null && it.id != "dev.ellenor.tripper" }
        // Une clé par écran : le nom de la marque, ou "m:" + l'id du module ;
        // l'auteur s'ajoute au libellé quand deux noms se confondent.
        val choices = mutableListOf<Pair<String, String>>(
            DashBrand.NONE.name to tr("Aucun"),
            DashBrand.ROYAL_ENFIELD.name to tr("Royal Enfield"),
            DashBrand.BMW.name to "BMW",
        )
        for (m in entries) {
            val key = "m:" + m.id
            // The comparison ignores case and runs against every label added so far, the fixed
            // ones included. A module whose tab name is "bmw" becomes "bmw · author", while the
            // first module with a given name keeps its plain label.
            val label = if (choices.any { it.second.equals(m.tabName, true) })
                "${m.tabName} · ${m.author}"
            else m.tabName
            choices.add(key to label)
        }
        // For a module screen the key is built from the saved module id even when that module is
        // no longer installed, and then no choice is marked as current.
        val current = if (brand === DashBrand.MODULE) "m:" + s.settings.screenModule
        else brand.name
        val select = { key: String ->
            if (key != current) {
                // Keys without the "m:" prefix only come from the fixed enum names in the list, so
                // `valueOf` gets a valid name.
                val newBrand = if (key.startsWith("m:")) DashBrand.MODULE
                    else DashBrand.valueOf(key)
                // The module id stays empty for every brand except MODULE.
                val moduleId = key.removePrefix("m:")
                    .takeIf { newBrand === DashBrand.MODULE }.orEmpty()
                // The choice is saved before the follow-up actions below, so an opened pairing
                // page or permission request already sees the new screen.
                s.chooseScreen(newBrand, moduleId)
                when (newBrand) {
                    // Choosing Royal Enfield with no Wi-Fi name saved goes straight to pairing.
                    DashBrand.ROYAL_ENFIELD -> if (s.settings.ssid.isBlank())
                        a.openPage(PairingPage(a))
                    DashBrand.BMW -> a.askPermissions(BT_PERMISSIONS)
                    else -> {}
                }
                // The rebuild also runs after a page has been opened or permissions requested.
                a.rebuild()
            }
        }
        // Three entries are fixed, so the segmented control appears only while at most one screen
        // module is installed.
        if (choices.size <= 4) {
            add(col, a.segmented(choices, current) { select(it) }, 6)
        } else {
            // Au-delà de quatre choix, une liste plutôt qu'un sélecteur segmenté.
            add(col, listGroup(a, *choices.map { (key, label) ->
                a.listRow(label, value = if (key == current) "✓" else null, color = Ui.ACCENT) {
                    // Tapping the row that is already current does nothing, because `select`
                    // ignores the current key.
                    select(key)
                }
            }.toTypedArray()), 6)
        }
        // `chosen` is non-null only when the brand is MODULE and the saved id matches an installed
        // screen module.
        val chosen = entries.firstOrNull { it.id == s.settings.screenModule }
            .takeIf { brand === DashBrand.MODULE }
        // Without a chosen module, the brand's own `detail` text is shown.
        add(col, a.text(
            chosen?.let {
                tr("Écran piloté par le module « %s » de %s", it.name, it.author)
            } ?: brand.detail, 14f, Ui.MUTED,
        ), 10)
        add(col, listGroup(a, a.listRow(
            tr("Ton écran n'est pas là ?"),
            tr("Cherche son pilote parmi les modules"),
        ) { a.openPage(ModulesPage(a, true)) }), 12)
        // En mode développeur des modules, le pilote de l'Atelier quand il est actif.
        if (s.settings.moduleDev && s.settings.reLink) {
            // The row appears only when `activePilot` returns a value, and that value is shown as
            // the row's detail.
            activePilot(a, s)?.let { pilot ->
                add(col, listGroup(a, a.listRow(
                    tr("Pilote de l'écran"),
                    tr("Le module de l'Atelier, à la place du pilote choisi"), pilot,
                ) { a.openPage(AtelierPage(a)) }), 12)
            }
        }

        when (brand) {
            DashBrand.ROYAL_ENFIELD -> {
                add(col, listGroup(a,
                    a.listRow(tr("Écran appairé"), value = s.settings.ssid
                        .ifBlank { tr("Aucun") }),
                    a.listRow(
                        tr(
                        if (s.settings.ssid.isBlank()) "Appairer la moto" else "Changer de moto",
                        )
                    ) { a.openPage(PairingPage(a)) },
                    a.toggleRow(tr("Reconnexion automatique"),
                        checked = s.settings.autoConnect) { s.settings.autoConnect = it },
                    a.listRow(tr("Diagnostic et journal")) {
                        a.openPage(DiagnosticPage(a))
                    },
                ), 0)

                add(col, section(a, tr("Écran")), 0)
                // The frame-rate row is dropped by `listOfNotNull` whenever another pilot is
                // active or the built-in driver is switched on.
                add(col, listGroup(a,
                    a.toggleRow(tr("Écran rond (Himalayan 450)"),
                        tr("Adapte la mise en page au cadran rond"),
                        s.settings.roundDash) { s.settings.roundDash = it },
                    // 0 : zone pas encore calibrée.
                    a.listRow(tr("Zone visible de l'écran"),
                        if (s.settings.safeZone == 0) tr("Non calibrée") else tr("Cadre %s", s.settings.safeZone),
                    ) { a.openPage(PairingPage(a, startAtTest = true)) },
                    *listOfNotNull(
                        // Réglages du pilote intégré, seulement quand c'est lui qui pilote l'écran.
                        if (activePilot(a, s) == null && !s.settings.tripperBuiltIn)
                        a.listRow(
                        tr("Fluidité et netteté de l'image"),
                        tr("Images par seconde, débit vidéo"),
                    ) { a.openPage(ModuleSettingsPage(
                        a, ModuleScreen.tripper(a).manifest)) }
                        else null,
                        a.toggleRow(tr("Ancien pilote de l'écran"),
                            tr("En secours, si l'image ne s'affiche plus : le pilote d'avant, sans réglages"),
                        s.settings.tripperBuiltIn) {
                            // Switching driver reconnects at once, and the rebuild shows or hides
                            // the frame-rate row to match.
                            s.settings.tripperBuiltIn = it
                            s.connect()
                            a.rebuild()
                        },
                    ).toTypedArray(),
                ), 0)
            }
            DashBrand.BMW -> {
                // `s.bmw.status` is read once per build, so the status shown changes only when the
                // page is rebuilt.
                add(col, listGroup(a,
                    a.listRow(tr("État"), value = s.bmw.status),
                    a.listRow(tr("Diagnostic et journal")) {
                        a.openPage(DiagnosticPage(a))
                    },
                ), 6)
                // The three translated sentences are joined into one paragraph, each piece ending
                // with its own space.
                add(col, a.text(
                    tr("La moto doit être appairée en Bluetooth avec le téléphone (« ICC6.5in »), comme pour l'appli BMW. ") +
                        tr("Ferme l'appli BMW (ou retire-lui « Appareils à proximité ») : une seule appli à la fois. ") +
                        tr("Musique et appels passent par le Bluetooth de la moto, comme d'habitude."),
                    14f, Ui.MUTED,
                ), 0)
            }
            DashBrand.NONE -> {}
            // A module brand whose module is missing from `entries` gets no extra block.
            DashBrand.MODULE -> chosen?.let { moduleScreen(col, s, it) }
        }

        add(col, section(a, tr("Écran Android Auto")), 0)
        add(col, a.text(
            tr("{app} s'affiche sur les écrans Android Auto (écrans sans fil de guidon, voitures) : carte, guidage, favoris et recherche."),
            14f, Ui.MUTED,
        ), 6)
        add(col, listGroup(a, a.listRow(
            tr("Comment l'activer ?"),
            tr("Un réglage à faire une fois pendant l'alpha"),
        ) {
            // The dialog's only button has no listener, so it just closes the dialog.
            Dlg(a)
                .setTitle(tr("Activer {app} dans Android Auto"))
                .setMessage(
                    tr("Pendant l'alpha, l'appli ne vient pas du Play Store : Android Auto ne la montre qu'après ce réglage, à faire une fois.\n\n") +
                        tr("1. Paramètres du téléphone › Appareils connectés › Préférences de connexion › Android Auto.\n") +
                        tr("2. Touche 10 fois « Version » (mode développeur).\n") +
                        tr("3. Menu ⋮ › Paramètres pour développeurs › coche « Sources inconnues ».")
                )
                .setPositiveButton("OK", null)
                .show()
        }), 0)
    }

    /** Ce qui est propre au pilotage des écrans par un module. */
    private fun moduleScreen(col: LinearLayout, s: RideService, m: ModuleManifest) {
        // `entries` keeps only manifests that have a screen, so this return guards a case the
        // caller's filter already excludes.
        val screen = m.screen ?: return
        val link = ScreenLink(a)

        if (screen.detect.qr != null) {
            // Lists each saved link that is not empty and joins them with " · ". For example, a
            // Wi-Fi name "DASH" with no Bluetooth address gives "Wi-Fi DASH".
            val linked = listOf(
                s.settings.ssid.takeIf { it.isNotEmpty() }?.let { "Wi-Fi $it" },
                s.settings.moduleBluetooth.takeIf { it.isNotEmpty() }
                    ?.let { tr("Bluetooth %s", it) },
            ).filterNotNull().joinToString(" · ")
            // The button's second argument is true only while neither a Wi-Fi name nor a Bluetooth
            // address is saved.
            add(col, a.button(
                tr("Scanner le QR code de l'écran"), linked.isEmpty(),
            ) { link.scanQr(m) { a.rebuild() } }, 6)
        }
        if (screen.bluetooth) {
            add(col, a.button(tr("Choisir l'écran Bluetooth")) {
                // The picked address is saved before reconnecting, so `connect` uses the new
                // device.
                link.pickBluetooth(screen.detect) { addr ->
                    s.settings.moduleBluetooth = addr
                    s.connect()
                    a.rebuild()
                }
            }, 6)
        }
        // Retrying Wi-Fi is offered only for Wi-Fi screens that already have a saved network name.
        if (screen.wifi && s.settings.ssid.isNotBlank()) {
            add(col, a.button(tr("Relancer le Wi-Fi de l'écran")) {
                // Reuses the running module screen when there is one, and otherwise starts a full
                // connection.
                s.moduleScreen?.retryWifi() ?: s.connect()
            }, 6)
        }
        // The warning shows only while Android applies battery optimization to the app, and
        // tapping it asks for an exemption.
        if (!(a.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(a.packageName))
        ) {
            add(col, warning(
                a,
                tr("Optimisation de batterie active"),
                tr("Écran du téléphone éteint, Android peut couper la liaison avec " +
                    "l'écran de la moto. Touche pour la désactiver pour {app}."),
            ) { requestBatteryExemption(a) }, 6)
        }
        // Builds the same link summary as above, showing "Pas encore" when nothing is linked yet.
        add(col, listGroup(a,
            a.listRow(
                tr("Écran relié"),
                value = listOf(
                    s.settings.ssid.takeIf { it.isNotEmpty() }?.let { "Wi-Fi $it" },
                    s.settings.moduleBluetooth.takeIf { it.isNotEmpty() }
                        ?.let { tr("Bluetooth %s", it) },
                ).filterNotNull().joinToString(" · ").ifEmpty { tr("Pas encore") },
            ),
            a.toggleRow(tr("Reconnexion automatique"),
                checked = s.settings.autoConnect) { s.settings.autoConnect = it },
            *if (m.settings.isEmpty()) emptyArray() else arrayOf(a.listRow(
                tr("Réglages du module"),
                tr("Proposés par %s", m.author),
            ) { a.openPage(ModuleSettingsPage(a, m)) }),
            a.listRow(tr("Diagnostic et journal")) {
                // The module settings row above appears only when the manifest declares settings.
                a.openPage(DiagnosticPage(a))
            },
            a.listRow(
                tr("Le module"),
                tr("%s %s : avis des motards, désinstaller", m.name, m.version),
            ) { a.openPage(ModulesPage(a)) },
        ), 0)
    }
}
