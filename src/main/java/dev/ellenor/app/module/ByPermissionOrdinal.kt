package dev.ellenor.app.module

/** Trie les permissions dans l'ordre de leur déclaration. */
internal class ByPermissionOrdinal : java.util.Comparator<ModuleManifest.Permission> {
    /**
     * The order follows the declaration order of the constants, so reordering them changes the
     * sort.
     */
    override fun compare(a: ModuleManifest.Permission, b: ModuleManifest.Permission) = a.ordinal.compareTo(b.ordinal)
}
