package dev.ellenor.app.module

import android.content.Context

import dev.ellenor.app.tr

import java.io.File

import kotlin.Result

/**
 * Chargement d'un module depuis le stockage de l'app, sans l'installer.
 *
 * Le dossier `modules-dev/` (stockage externe de l'app, sinon interne) accepte
 * trois formes :
 *
 *   • un dossier sous `modules-dev/` qui contient un `manifest.json` :
 *       modules-dev/monscan/manifest.json
 *       modules-dev/monscan/module.lua
 *
 *   • directement la racine de `modules-dev/`, avec `manifest.json` à plat :
 *       modules-dev/manifest.json
 *       modules-dev/module.lua
 *
 *   • un fichier `.dlx` :
 *       modules-dev/essai.dlx
 *
 * Quand plusieurs versions coexistent (dossiers + fichiers `.dlx`), c'est celle
 * **modifiée le plus récemment** qui gagne.
 */
object ModuleDev {

    /** Dossier où déposer les modules de développement. */
    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "modules-dev").apply { mkdirs() }

    /**
     * Charge le module en dev le plus récemment modifié. Renvoie un échec si rien
     * de valide n'est trouvé.
     */
    fun load(ctx: Context): Result<ModulePackage> = runCatching {
        val root = dir(ctx)
        val candidates = buildList {
            root.listFiles()?.forEach { f ->
                if ((f.isDirectory && File(f, "manifest.json").isFile) || f.name.endsWith(".dlx")) add(f)
            }
            // La racine elle-même porte parfois le manifest à plat.
            if (File(root, "manifest.json").isFile) add(root)
        }
        // A root candidate covers every file below it, so its time is never lower than another
        // candidate's. maxByOrNull keeps the first maximum, so on a tie an entry listed earlier
        // beats the root.
        val source = candidates.maxByOrNull { lastChange(it) }
            ?: throw IllegalArgumentException(tr("aucun module dans %s", root.absolutePath))

        if (source.isFile) {
            ModulePackage.read(source.readBytes())
        } else {
            // Plafonds : 200 fichiers et 8 Mo au total.
            // Les autres candidats (dossiers de module, fichiers .dlx) ne font pas partie du module à plat.
            val others = candidates - source
            val files = source.walkTopDown().onEnter { it !in others }.filter { it.isFile && it !in others }.take(201).toList()
            if (files.size > 200)
                throw IllegalArgumentException(tr("%s fichiers au plus", 200))
            // 8_388_608 is 8 × 1024 × 1024 bytes. Sizes are summed before any file is read.
            if (files.sumOf { it.length() } > 8_388_608L)
                throw IllegalArgumentException(tr("module trop gros (8 Mo au plus)"))
            // Keys are paths relative to the module folder with '/' separators, e.g.
            // "lib/util.lua".
            ModulePackage.fromFiles(files.associate { it.relativeTo(source).invariantSeparatorsPath to it.readBytes() })
        }
    }

    /** Instant de la plus récente modification dans le dossier des modules en dev. */
    fun changedAt(ctx: Context): Long = lastChange(dir(ctx))

    /** Plus récente modification dans [f] : le fichier lui-même, ou le contenu d'un
     *  dossier, ou 0 s'il n'y a rien. */
    private fun lastChange(f: File): Long =
        if (f.isFile) f.lastModified()
        else f.walkTopDown().map { it.lastModified() }.maxOrNull() ?: 0L
}
