/*
 * Stores SavedTrace objects as JSON files named by their id in one directory and reads them back.
 * create builds a trace through draft and writes it at once, while draft leaves saving to the
 * caller.
 */
package dev.ellenor.app

import java.io.File
import org.json.JSONObject

/** Saved traces, one JSON file per trace. */
class TraceStore(private val dir: File) {
    /**
     * Creates the directory and any missing parents before any read or write.
     */
    init { dir.mkdirs() }

    /** Newest first. */
    fun all(): List<SavedTrace> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { SavedTrace.fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.createdAt }

    fun save(t: SavedTrace) = File(dir, "${t.id}.json").writeText(t.toJson().toString())

    fun delete(id: String) { File(dir, "$id.json").delete() }

    fun has(id: String) = File(dir, "$id.json").exists()

    /**
     * Returns null when the file is absent or its text does not parse as a trace, since any
     * exception is swallowed.
     */
    fun get(id: String): SavedTrace? = runCatching {
        SavedTrace.fromJson(JSONObject(File(dir, "$id.json").readText()))
    }.getOrNull()

    fun create(name: String, points: List<GeoPoint>, note: String? = null,
               offroadMeters: Double? = null, unverifiedMeters: Double? = null,
               anchors: List<GeoPoint>? = null,
               roadSeconds: Double? = null): SavedTrace {
        val t = draft(name, points, note, offroadMeters, unverifiedMeters, anchors, roadSeconds)
        save(t)
        return t
    }

    /** A trace that has NOT hit disk; the caller decides when to save it. */
    fun draft(name: String, points: List<GeoPoint>, note: String? = null,
              offroadMeters: Double? = null, unverifiedMeters: Double? = null,
              anchors: List<GeoPoint>? = null,
              roadSeconds: Double? = null): SavedTrace {
        // The id is "t" followed by the current epoch milliseconds in base 36.
        val id = "t" + System.currentTimeMillis().toString(36)
        // The stored points are simplified, but the length is measured on the full input list.
        return SavedTrace(id, name, SavedTrace.simplify(points),
            SavedTrace.lengthOf(points), System.currentTimeMillis(),
            note = note, offroadMeters = offroadMeters,
            unverifiedMeters = unverifiedMeters, anchors = anchors,
            roadSeconds = roadSeconds)
    }
}
