/*
 * Builds the modules page in two modes: a general list of installed modules with their actions, or
 * a screen-driver chooser (screens) that can be step 3 of onboarding (welcome). In both modes a
 * remote catalog is fetched on a worker thread. Installed modules and catalog listings are matched
 * against the bike and Wi-Fi SSID through ModuleCatalog.recognized. Network work (fetch, download,
 * report) runs on plain threads, and the results are posted back with runOnUiThread before any
 * view or dialog is touched. After an install, an uninstall or a revocation the page calls
 * a.rebuild(), except when a newly installed screen is chosen at once through useScreen.
 */
package dev.ellenor.app.ui

import android.text.InputType
import android.widget.LinearLayout
import dev.ellenor.app.DashBrand
import dev.ellenor.app.MainActivity
import dev.ellenor.app.module.ModuleCatalog
import dev.ellenor.app.module.ModulePackage
import dev.ellenor.app.tr

/**
 * Both flags default to false. welcome only changes what happens inside the screens branch of
 * build and in useScreen, which is reached only from screens mode.
 */
class ModulesPage(
    a: MainActivity,
    private val screens: Boolean = false,
    private val welcome: Boolean = false,
) : Page(a) {

    /** Relie l'écran au module choisi puis ouvre les réglages de la moto ; à l'onboarding, termine l'assistant. */
    private fun useScreen(id: String) {
        // When s is null the whole method does nothing, which is the same guard used by build,
        // report and install.
        val service = s ?: return
        // moduleDev is cleared before chooseScreen here and in the link button of build, so both
        // ways of binding a module leave the same settings.
        service.settings.moduleDev = false
        service.chooseScreen(DashBrand.MODULE, id)
        // During onboarding the wizard is closed and permissions are requested. Bike settings then
        // open with openOverMap instead of openPage, and the return stops openPage from running as
        // well.
        if (welcome) {
            service.settings.onboarded = true
            a.askPermissions()
            a.openOverMap(BikeSettingsPage(a))
            return
        }
        a.openPage(BikeSettingsPage(a))
    }

    override fun build(col: LinearLayout) {
        val service = s ?: return
        if (screens) {
            // The header title is empty in this mode; the muted line shows the step only when
            // welcome is set and is empty otherwise.
            header(col, "", a.text(if (welcome) tr("Étape 3 sur 3") else "", 15f, Ui.MUTED))
            col.add(a.title(tr("Le pilote de ton écran")).apply { setPadding(0, 0, 0, a.dp(4)) }, 4)
            col.add(a.text(tr("Ton écran se relie avec un module écrit par un motard de la communauté et relu par {app}. ") +
                    tr("Installe celui de ta moto, puis scanne le QR code affiché par l'écran."), 16f, Ui.MUTED), 14)
        } else {
            header(col, tr("Modules"))
            col.add(a.text(tr("Des écrans de moto et des cockpits créés par d'autres motards. Chacun est relu par {app} avant d'arriver ici, ") +
                    tr("tourne isolé du reste du téléphone, sans internet, et ne voit que ce que tu acceptes."), 13f, Ui.MUTED), 10)
        }

        if (!screens) col.add(a.section(tr("Installés")), 0)
        // installed, ssid and myBike are read once per build; the catalog callback compares
        // listings against these values from build time.
        val installed = ModuleCatalog.installed(a)
        val ssid = service.settings.ssid
        val myBike = ModuleCatalog.myBike(a)
        // The empty message appears only in general mode, because screens mode never lists
        // installed modules.
        if (installed.isEmpty() && !screens) {
            col.add(a.text(tr("Aucun module installé."), 14f, Ui.MUTED), 10)
        }
        // En mode écran, la liste des modules installés n'est pas affichée.
        for (module in if (screens) emptyList() else installed) {
            val manifest = module.pkg.manifest
            col.add(a.text("${manifest.name} ${manifest.version}", 16f, bold = true), 0)
            col.add(a.text(
                manifest.author + (if (manifest.description.isNotEmpty()) " — ${manifest.description}" else "") + "\n" +
                    if (module.granted.isEmpty()) tr("Aucun accès à tes données")
                    else tr("Accès : ") + module.granted.joinToString { it.label },
                12f, Ui.MUTED), 4)
            // Signale si la détection du module reconnaît cette moto.
            manifest.screen?.detect?.let { ModuleCatalog.recognized(it, myBike, ssid) }?.let {
                col.add(a.text(tr("✓ Fait pour ta moto (%s)", it), 13f, Ui.ACCENT), 0)
            }
            if (manifest.screen != null) {
                // Déjà relié si le pilote de l'écran est un module et que c'est celui-ci.
                val linked = service.settings.brand == DashBrand.MODULE &&
                    service.settings.screenModule == manifest.id
                val linkLabel =
                    if (linked) tr("Relier l'écran (onglet « %s »)", manifest.tabName) else tr("Piloter l'écran de ma moto")
                // When already linked, the click does not rebind and only opens bike settings.
                col.add(a.button(linkLabel, !linked) {
                    if (!linked) {
                        service.settings.moduleDev = false
                        service.chooseScreen(DashBrand.MODULE, manifest.id)
                    }
                    a.openPage(BikeSettingsPage(a))
                }, 6)
            }
            if (manifest.settings.isNotEmpty()) {
                col.add(a.button(tr("Réglages du module")) {
                    a.openPage(ModuleSettingsPage(a, manifest))
                }, 6)
            }
            if (manifest.cockpit != null) col.add(a.text(tr("Cockpit : active-le dans Moto › Cockpit au guidon."), 12f, Ui.MUTED), 0)
            if (manifest.screen != null) {
                col.add(a.text(tr("Après un trajet, dis aux autres motards s'il marche sur ta moto :"), 12f, Ui.MUTED), 0)
                col.add(a.row(
                    a.button(tr("Ça marche")) { report(manifest.id, manifest.version, true) },
                    a.button(tr("Ça ne marche pas")) { report(manifest.id, manifest.version, false) },
                ), 0)
            }
            // Before the module is removed, the screen choice is reset to NONE if this module is
            // the chosen driver.
            col.add(a.button(tr("Désinstaller")) {
                Dlg(a).setTitle(tr("Désinstaller %s ?", manifest.name))
                    .setPositiveButton(tr("Désinstaller")) { _, _ ->
                        if (service.settings.screenModule == manifest.id) service.chooseScreen(DashBrand.NONE)
                        ModuleCatalog.uninstall(a, manifest.id)
                        a.rebuild()
                    }
                    .setNegativeButton(tr("Annuler"), null).show()
            }, 12)
        }

        // Le catalogue se charge sur un autre fil, puis remplit son propre conteneur.
        col.add(a.section(tr("Catalogue")), 0)
        // The catalog gets its own container so the worker callback can clear and refill it
        // without touching the installed section above.
        val catalog = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.add(catalog)
        // With a blank server address, no thread is started and the page ends here.
        if (service.settings.serverUrl.isBlank()) {
            catalog.add(a.text(tr("Indique d'abord l'adresse du serveur {app}."), 14f, Ui.MUTED))
            return
        }
        catalog.add(a.text(tr("Chargement du catalogue…"), 14f, Ui.MUTED))
        // runCatching catches any exception from fetch, so a network or parse error reaches
        // onFailure instead of the thread.
        Thread {
            val result = runCatching { ModuleCatalog.fetch(service.cloud) }
            a.runOnUiThread {
                // Clears the loading text before the result, or the error, is shown.
                catalog.removeAllViews()
                result.onSuccess { fetched ->
                    val removed = ModuleCatalog.applyRevocations(a, fetched.revoked)
                    if (removed.isNotEmpty()) {
                        android.widget.Toast.makeText(a, tr("Retiré du catalogue, désinstallé : %s", removed.joinToString()),
                            android.widget.Toast.LENGTH_LONG).show()
                        a.rebuild()
                        return@onSuccess
                    }
                    if (fetched.modules.isEmpty()) catalog.add(a.text(tr("Le catalogue est encore vide."), 14f, Ui.MUTED))
                    // Each listing is mapped to its recognized label or null. Sorting on
                    // matches[it] != null puts true first, so listings made for this bike come
                    // first, and the stable sort keeps catalog order inside each group.
                    val matches = fetched.modules.associateWith { ModuleCatalog.recognized(it.detect, myBike, ssid) }
                    // Sur l'écran, ce catalogue sert à choisir le pilote : un module qui n'offre pas
                    // d'écran n'y est pas montré. On écarte aussi Tripper.
                    for (m in fetched.modules
                        .filter { !screens || (it.kinds.contains("screen") && it.id != "dev.ellenor.tripper") }
                        .sortedByDescending { matches[it] != null }) {
                        // Installed and catalog modules are paired by manifest id.
                        val have = installed.find { it.pkg.manifest.id == m.id }
                        // Any difference in version strings offers an update. For example,
                        // installed 1.2 against catalog 1.1 still shows "Mettre à jour (1.1)".
                        val action = when {
                            have == null -> tr("Installer")
                            have.pkg.manifest.version != m.version -> tr("Mettre à jour (%s)", m.version)
                            else -> null
                        }
                        catalog.add(a.text("${m.name} ${m.version}", 16f, bold = true), 0)
                        matches[m]?.let {
                            catalog.add(a.text(tr("✓ Fait pour ta moto (%s)", it), 13f, Ui.ACCENT), 0)
                        }
                        // Experimental listings get a warning; the others list validatedFor,
                        // joined with commas.
                        catalog.add(
                            if (m.experimental) a.text(tr("Expérimental : pas encore confirmé par des motards"), 13f, Ui.MUTED)
                            else a.text(tr("✓ Marche, selon les motards : %s", m.validatedFor.joinToString(", ")), 13f, Ui.ACCENT), 0)
                        // Kinds are joined with " + ", with "screen" translated and any other kind
                        // shown as cockpit; size is divided by 1024 for kilobytes.
                        catalog.add(a.text(
                            tr("%s · %s · %s Ko", m.author, m.kinds.joinToString(" + ") { if (it == "screen") tr("écran de moto") else "cockpit" }, m.size / 1024) +
                                if (m.description.isNotEmpty()) "\n${m.description}" else "",
                            12f, Ui.MUTED), 4)
                        // With an action, an install or update button is shown. Otherwise an
                        // up-to-date module gets a label in general mode, or a button that binds
                        // it directly in screens mode.
                        if (action != null) catalog.add(a.button(action, have == null) { install(m, have) }, 12)
                        else if (!screens) catalog.add(a.text(tr("À jour"), 12f, Ui.MUTED), 12)
                        else catalog.add(a.button(tr("Choisir cet écran"), true) { useScreen(m.id) }, 12)
                    }
                }.onFailure {
                    // The failure shows the exception message inside the catalog container.
                    catalog.add(a.text(tr("Catalogue injoignable : %s", it.message), 14f, Ui.MUTED))
                }
            }
        }.start()
    }

    /** Envoie l'avis du motard sur un module d'écran, avec la moto et la version de l'écran saisies dans le formulaire. */
    private fun report(id: String, version: String, works: Boolean) {
        val service = s ?: return
        // bikeForReports is indexed 0 to 3 as brand, model, year and screen version, the same
        // order in which answers are built and saved.
        val profile = service.settings.bikeForReports
        val brand = a.edit(tr("Marque (ex. : Kove)"), profile[0], true)
        val model = a.edit(tr("Modèle (ex. : 800X Rally)"), profile[1], true)
        // Year uses a numeric keyboard, although the text is still parsed again when sent.
        val year = a.edit(tr("Année"), profile[2], false).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val version_ = a.edit(tr("Version de l'écran, si tu la connais"), profile[3], false)
        val form = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            listOf(brand, model, year, version_).forEach { addView(it) }
        }
        Dlg(a)
            .setTitle(if (works) tr("Ça marche") else tr("Ça ne marche pas"))
            .setView(a.padded(form))
            .setMessage(tr("Seuls ta moto et la version de l'écran sont envoyés. Ils s'affichent dans la liste publique des motos compatibles."))
            .setPositiveButton(tr("Envoyer")) { _, _ ->
                val answers = listOf(brand, model, year, version_).map { it.text.toString().trim() }
                // The trimmed answers are saved before sending, so the next form is prefilled even
                // if the report fails.
                service.settings.bikeForReports = answers
                Thread {
                    val result = runCatching {
                        // toIntOrNull turns "2021" into 2021, and an empty or non-numeric year
                        // into null.
                        ModuleCatalog.report(service.cloud, id, version, works, answers[0], answers[1], answers[2].toIntOrNull(), answers[3])
                    }
                    a.runOnUiThread {
                        // fold picks the thanks text on success, or an error text with the
                        // exception message.
                        val message = result.fold(
                            { tr("Merci, c'est noté") },
                            { tr("Avis non envoyé : %s", it.message) },
                        )
                        android.widget.Toast.makeText(a, message, android.widget.Toast.LENGTH_LONG).show()
                    }
                }.start()
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }

    /**
     * current is the installed copy, or null for a fresh install; it chooses both the consent rule
     * and the dialog wording.
     */
    private fun install(listing: ModuleCatalog.Listing, current: ModuleCatalog.Installed?) {
        val service = s ?: return
        android.widget.Toast.makeText(a, tr("Téléchargement de %s…", listing.name), android.widget.Toast.LENGTH_SHORT).show()
        Thread {
            // The download runs off the UI thread; reading and installing the package happen
            // afterwards on the UI thread.
            val downloaded = runCatching { ModuleCatalog.download(service.cloud, listing) }
            a.runOnUiThread {
                downloaded.fold({
                    // An exception from read is not caught here, unlike the download and install
                    // steps.
                    val pkg = ModulePackage.read(it)
                    // Le paquet téléchargé doit déclarer les mêmes permissions que celui qui a été relu.
                    if (pkg.manifest.permissions != listing.permissions) {
                        android.widget.Toast.makeText(a, tr("%s : paquet différent de celui relu par {app}, refusé", listing.name),
                            android.widget.Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // L'installation n'a lieu qu'après l'accord du motard, quand un accord est demandé.
                    val installNow = {
                        val result = runCatching { ModuleCatalog.install(a, it, listing.signature, pkg.manifest.permissions) }
                            .onSuccess {
                                // The install gets the listing's signature and the manifest's
                                // permissions. Success and failure each give their own toast.
                                android.widget.Toast.makeText(a, tr("%s %s installé", listing.name, listing.version), android.widget.Toast.LENGTH_SHORT).show()
                            }
                            .onFailure {
                                android.widget.Toast.makeText(a, "${listing.name} : ${it.message}",
                                    android.widget.Toast.LENGTH_LONG).show()
                            }
                        if (result.isSuccess && screens && pkg.manifest.screen != null) {
                            // Un écran installé depuis la page des écrans est choisi aussitôt.
                            useScreen(pkg.manifest.id)
                        } else a.rebuild()
                    }
                    // When needsConsent says no consent is needed for this listing and installed
                    // copy, the install runs without a dialog.
                    if (!ModuleCatalog.needsConsent(listing, current)) {
                        installNow()
                        return@runOnUiThread
                    }
                    // With no consent lines, a single line saying there is no data access is shown
                    // instead.
                    val lines = pkg.manifest.consentLines().ifEmpty { listOf(tr("Aucun accès à tes données")) }
                    // The title and the positive button read Install when current is null, or
                    // Update otherwise; experimental listings get an extra warning paragraph.
                    Dlg(a)
                        .setTitle((if (current == null) tr("Installer") else tr("Mettre à jour")) + " ${pkg.manifest.name} ?")
                        .setMessage(tr("De %s. Relu par {app}. Ce module pourra :\n\n", pkg.manifest.author) +
                            lines.joinToString("\n") { "• $it" } +
                            tr("\n\nRien d'autre : ni internet, ni tes contacts, ni tes trajets, ni tes photos.") +
                            (if (listing.experimental) tr("\n\nExpérimental : aucun motard n'a encore confirmé qu'il marche. Il peut ne pas se connecter à ta moto.") else ""))
                        .setPositiveButton(if (current == null) tr("Installer") else tr("Accepter et mettre à jour")) { _, _ -> installNow() }
                        .setNegativeButton(tr("Annuler"), null).show()
                }, {
                    // A download failure shows only a toast, so the page is not rebuilt.
                    android.widget.Toast.makeText(a, "${listing.name} : ${it.message}",
                        android.widget.Toast.LENGTH_LONG).show()
                })
            }
        }.start()
    }
}
