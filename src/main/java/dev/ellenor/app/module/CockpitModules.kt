package dev.ellenor.app.module

import android.content.Context
import android.content.SharedPreferences
import dev.ellenor.app.tr

/**
 * Registre des modules-cartes de l'écran cockpit, leur état actif et leurs
 * accords de permissions. Les modules intégrés (chrono) sont livrés avec
 * l'app ; un module de dev (USB) n'est proposé qu'en mode dev et ne reçoit
 * jamais la permission POSITION.
 */
object CockpitModules {
    data class Entry(
        val pkg: ModulePackage,
        val granted: Set<ModuleManifest.Permission>,
        val source: String,
    )

    private val BUILTIN = listOf("chrono")

    fun available(ctx: Context, devMode: Boolean): List<Entry> {
        /**
         * A built-in that fails to load is skipped silently.
         */
        val builtins = BUILTIN.mapNotNull { id ->
            runCatching {
                val files = ctx.assets.list("modules/$id").orEmpty().associateWith { f ->
                    ctx.assets.open("modules/$id/$f").use { it.readBytes() }
                }
                val pkg = ModulePackage.fromFiles(files)
                // Built-ins are granted every permission their manifest declares.
                Entry(pkg, pkg.manifest.permissions, tr("livré avec {app}"))
            }.getOrNull()
        }
        // Modules du catalogue : ceux qui déclarent un `cockpit` uniquement.
        val catalogue = ModuleCatalog.installed(ctx)
            .filter { it.pkg.manifest.cockpit != null }
            .map { Entry(it.pkg, it.granted, "catalogue, ${it.pkg.manifest.author}") }
        val dev = if (devMode) ModuleDev.load(ctx).getOrNull()
            ?.takeIf { it.manifest.cockpit != null }
            ?.let { Entry(it, it.manifest.permissions - ModuleManifest.Permission.POSITION, tr("module de dev (USB)")) }
        else null
        /**
         * The order is built-ins, then catalogue modules, then the dev module.
         */
        return builtins + catalogue + dev.let { listOfNotNull(it) }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ellenor_cockpit", Context.MODE_PRIVATE)

    /** IDs des modules activés. */
    fun enabled(ctx: Context): Set<String> = prefs(ctx).getStringSet("modules", emptySet()) ?: emptySet()

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        val cur = enabled(ctx)
        // `+` and `-` build a new set, so the set read from prefs is never mutated. Each change
        // also clears the "web" key.
        prefs(ctx).edit().putStringSet("modules", if (on) cur + id else cur - id).remove("web").apply()
    }
}
