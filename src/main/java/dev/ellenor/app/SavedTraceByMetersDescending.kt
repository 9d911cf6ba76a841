/*
 * Sorts saved traces by their meters value, largest first.
 */
package dev.ellenor.app

class SavedTraceByMetersDescending : Comparator<SavedTrace> {
    /**
     * Comparing b to a reverses the natural order into descending.
     */
    override fun compare(a: SavedTrace, b: SavedTrace) = b.meters.compareTo(a.meters)
}
