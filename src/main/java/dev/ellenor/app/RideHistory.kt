/*
 * Keeps the rides in memory, loaded once from a JSON file when the object is built, and rewrites
 * the whole file after every change. Each mutator replaces `all` with a new list and then calls
 * save, so the newest added ride comes first. A missing or malformed file loads as an empty list.
 */
package dev.ellenor.app

import android.content.Context
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONArray
import org.json.JSONObject

/** Rides this phone created (each holds the admin token to end it), kept as a
 *  JSON list in app-private storage. */
class RideHistory(
    private val file: File
) {
    var all: List<CreatedRide> = load()
        private set

    fun add(r: CreatedRide) {
        // Any entry with the same code is dropped before prepending, so re-adding a code moves it
        // to the front without a duplicate.
        all = listOf(r) + all.filter { it.code != r.code }
        save()
    }

    fun update(code: String, f: (CreatedRide) -> CreatedRide) {
        // An unknown code leaves the list unchanged, but the file is still rewritten.
        all = all.map { if (it.code == code) f(it) else it }
        save()
    }
    fun markStarted(code: String, endsAt: Long) = update(code) { it.copy(endsAt = endsAt, started = true) }
    fun markEnded(code: String) = update(code) { it.copy(ended = true) }
    fun remove(code: String) { all = all.filter { it.code != code }; save() }

    private fun save() {
        val arr = JSONArray()
        all.forEach {
            val o = JSONObject()
                .put("code", it.code).put("name", it.name).put("admin", it.adminToken)
                .put("createdAt", it.createdAt).put("endsAt", it.endsAt)
                .put("ended", it.ended).put("meters", it.meters)
                .put("started", it.started)
            it.startAt?.let { t -> o.put("startAt", t) }
            // Each route point is stored as a [lon, lat] pair, longitude first.
            o.put("route", JSONArray(it.route.map { p -> JSONArray().put(p.lon).put(p.lat) }))
            arr.put(o)
        }
        val tmp = File(file.path + ".tmp")
        tmp.writeText(arr.toString())
        // Write to a temp file first, then swap it in.
        tmp.renameTo(file)
    }

    private fun load(): List<CreatedRide> = runCatching {
        val arr = JSONArray(file.readText())
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Missing optional fields fall back: startAt becomes null, started defaults to true
            // and meters to 0.0. A missing code or admin token throws, which makes the whole load
            // return an empty list.
            CreatedRide(
                o.getString("code"), o.optString("name", tr("Sortie")),
                o.getString("admin"), o.optLong("createdAt"), o.optLong("endsAt"),
                GroupManager.parseRoute(o.optJSONArray("route")),
                o.optBoolean("ended"), o.optDouble("meters", 0.0),
                if (o.has("startAt")) o.optLong("startAt") else null,
                o.optBoolean("started", true)
            )
        }
    }.getOrDefault(emptyList())

    companion object {
        fun of(c: Context) = RideHistory(File(c.filesDir, "rides-created.json"))
    }
}
