package dev.ellenor.app.ui

import android.graphics.Typeface
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.link.CaptureWriter
import dev.ellenor.app.link.Journal
import dev.ellenor.app.module.ModuleDev
import dev.ellenor.app.module.ModuleManifest
import dev.ellenor.app.module.ModuleReplay
import dev.ellenor.app.module.ModuleScreen
import dev.ellenor.app.tr

/** Le nom du module de l'Atelier quand c'est lui qui pilote l'écran ; null sinon. */
fun activePilot(a: MainActivity, s: RideService): String? =
    ModuleScreen.devPilot(a, s.settings)?.manifest?.let { "${it.name} ${it.version}" }

/**
 * L'atelier des modules : le module déposé par USB dans le dossier de développement, rechargé dès
 * qu'il change, le journal en direct, et le rejeu des captures dans ce module.
 */
class AtelierPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        val s = s ?: return
        header(col, tr("Atelier des modules"))
        col.add(a.text(tr("Dépose ton module (dossier ou .dlx) dans %s : le plus récent sert de pilote d'écran et de cockpit.",
            ModuleDev.dir(a).absolutePath), 13f, Ui.MUTED), 10)
        col.add(a.listGroup(a.toggleRow(tr("Mode développeur des modules"),
            tr("Le module de l'Atelier remplace le pilote choisi"), s.settings.moduleDev) {
            s.settings.moduleDev = it
            if (s.settings.reLink) s.connect()
            a.rebuild()
        }), 10)

        val loaded = ModuleDev.load(a)
        val pkg = loaded.getOrNull()
        col.add(a.card(a.text(pkg?.manifest?.let { tr("%s %s de %s", it.name, it.version, it.author) }
            ?: tr("Aucun module valable : %s", loaded.exceptionOrNull()?.message), 15f)), 10)
        // A module changed on the device is loaded again at once, while it drives the screen.
        var seen = ModuleDev.changedAt(a)
        onRefresh {
            val now = ModuleDev.changedAt(a)
            if (now != seen) {
                seen = now
                Journal.log(tr("Atelier : module modifié, rechargé"))
                if (activePilot(a, s) != null) s.connect()
                a.rebuild()
            }
        }

        col.add(a.section(tr("Captures")), 0)
        val captures = CaptureWriter.dir?.listFiles { f -> f.name.endsWith(".txt") }.orEmpty().sortedByDescending { it.name }
        if (captures.isEmpty()) col.add(a.text(tr("Aucune capture."), 14f, Ui.MUTED), 10)
        else col.add(a.listGroup(*captures.take(10).map { f ->
            a.listRow(f.name, tr("Rejouer dans le module")) {
                if (pkg == null) return@listRow toast(a, tr("Aucun module à essayer"))
                toast(a, tr("Rejeu de %s…", f.name))
                // The replay waits on the module in real time, off the main thread.
                Thread {
                    val report = runCatching {
                        ModuleReplay.run(a, pkg, pkg.manifest.permissions - ModuleManifest.Permission.POSITION,
                            f.readLines().asSequence())
                    }
                    a.runOnUiThread {
                        Dlg(a).setTitle(tr("Rejeu de %s", f.name))
                            .setMessage(report.fold({ r -> r.summary() + "\n\n" + r.log.takeLast(20).joinToString("\n") },
                                { tr("Rejeu impossible : %s", it.message) }))
                            .setPositiveButton("OK", null).show()
                    }
                }.start()
            }
        }.toTypedArray()), 10)

        col.add(a.section(tr("Journal en direct")), 0)
        val log = a.text("", 11f, Ui.MUTED).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) }
        live(log) { Journal.recent(40).reversed().joinToString("\n") }
        col.add(log)
    }
}
