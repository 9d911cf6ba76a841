/*
 * Access-ordered map that drops its least recently used entry beyond 24.
 */
package dev.ellenor.app

internal class GridCache : LinkedHashMap<Long, FloatArray?>(32, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, FloatArray?>) = size > 24
}
