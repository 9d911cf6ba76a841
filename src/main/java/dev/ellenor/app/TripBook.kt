package dev.ellenor.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The owner's own trip state: optional trip names, per-trip publish record + uploaded set + cover,
 *  trip splits/joins, video matches, hand-added clips and the staged attach target — all kept in
 *  one JSON file that is rewritten on every save. */
class TripBook(private val file: File) {
    class Meta {
        /** Optional trip name. */
        var title: String? = null
        /** The trip's chosen cover; null when none was picked. */
        var cover: String? = null
        /** Per-trip publish record: `pubId`, `pubToken`, `pubUrl` and `pubAt`. */
        var pubId: String? = null
        var pubToken: String? = null
        var pubUrl: String? = null
        var pubAt: Long = 0
        var withPhotos: Boolean = true
        var showHere: Boolean = false

        /** Keys of the items already uploaded for this trip. */
        val uploaded = mutableSetOf<String>()
    }

    /** A YouTube clip added to a day by hand: the video id, the day's key, its time and an optional
     *  display title. */
    class Extra(
        val yt: String,
        val day: String,
        var t: Long,
        var title: String? = null

    )

    val trips = mutableMapOf<String, Meta>()
    /** Caption text by key. */
    val captions = mutableMapOf<String, String>()
    /** Keys of the places where trips were split. */
    val splits = mutableSetOf<String>()
    /** Keys of the trips that were joined. */
    val joins = mutableSetOf<String>()
    /** Staged key → YouTube video id, filled in by [attach]. */
    val videos = mutableMapOf<String, String>()
    /** Hand-added clips — see [Extra]. */
    val extras = mutableListOf<Extra>()
    /** The staged target for [attach]; cleared once it has been attached. */
    var pending: String? = null
    /**
     * Milliseconds when the target was staged. The 12h window is 12 × 3,600,000 = 43,200,000 ms.
     */
    var pendingAt = 0L

    /** The staged target while it is fresh — stale after 12h. */
    fun pendingVideo(now: Long = System.currentTimeMillis()): String? =
        pending?.takeIf { now - pendingAt < 12 * HOUR }

    /** Links the staged target to the YouTube video `ytId` and returns the staged key. Null when nothing fresh
     *  is staged or the video is already in use elsewhere. */
    @Synchronized fun attach(ytId: String, now: Long = System.currentTimeMillis()): String? {
        val vid = pendingVideo(now) ?: return null
        // A video already linked to another key can't be attached again.
        if (videos.any { it.value == ytId && it.key != vid }) return null
        // Nor can one that was already added by hand.
        if (extras.any { it.yt == ytId }) return null
        // Any video already linked to this key is replaced.
        videos[vid] = ytId
        // Clearing the staged target means a second call returns null until something new is
        // staged.
        pending = null
        save()
        return vid
    }

    /**
     * This creates and keeps an empty Meta on first lookup, but it is written to the file only on
     * the next save.
     */
    fun meta(trip: Trips.Trip) = trips.getOrPut(trip.key) { Meta() }

    @Synchronized fun save() {
        val tripsJson = JSONObject()
        // Null strings are stored as "" and read back as null, so an empty title or cover does not
        // survive a reload as "".
        for ((k, m) in trips) tripsJson.put(k, JSONObject()
            .put("title", m.title ?: "").put("cover", m.cover ?: "").put("pubId", m.pubId ?: "").put("pubToken", m.pubToken ?: "")
            .put("pubUrl", m.pubUrl ?: "").put("pubAt", m.pubAt)
            .put("withPhotos", m.withPhotos).put("showHere", m.showHere)
            .put("uploaded", JSONArray(m.uploaded.toList())))
        // A failed write is dropped silently; the in-memory state still holds the change, and the
        // file keeps its previous contents.
        runCatching { file.writeText(JSONObject()
            .put("trips", tripsJson)
            .put("captions", JSONObject(captions))
            .put("splits", JSONArray(splits.toList()))
            .put("joins", JSONArray(joins.toList()))
            .put("videos", JSONObject(videos))
            .put("pending", pending ?: "").put("pendingAt", pendingAt)
            .put("extras", JSONArray(extras.map { JSONObject().put("yt", it.yt).put("day", it.day).put("t", it.t).put("title", it.title ?: "") }))
            .toString()) }
    }

    /**
     * Any parse error ends loading at that point. Sections already read are kept and the rest stay
     * empty, so a bad entry in "trips" also loses captions, splits, videos and extras.
     */
    init { runCatching {
        if (file.exists()) {
            val o = JSONObject(file.readText())
            o.optJSONObject("trips")?.let { j ->
                for (k in j.keys()) {
                    val v = j.getJSONObject(k)
                    val m = Meta().apply {
                        title = v.optString("title").takeIf { it.isNotEmpty() }
                        cover = v.optString("cover").takeIf { it.isNotEmpty() }
                        pubId = v.optString("pubId").takeIf { it.isNotEmpty() }
                        pubToken = v.optString("pubToken").takeIf { it.isNotEmpty() }
                        pubUrl = v.optString("pubUrl").takeIf { it.isNotEmpty() }
                        pubAt = v.optLong("pubAt")
                        // The default of true matches Meta, so files written before this field
                        // existed keep photos on.
                        withPhotos = v.optBoolean("withPhotos", true)
                        showHere = v.optBoolean("showHere")
                    }
                    v.optJSONArray("uploaded")?.let { a -> for (i in 0 until a.length()) m.uploaded.add(a.getString(i)) }
                    trips[k] = m
                }
            }
            o.optJSONObject("captions")?.let { j -> for (k in j.keys()) captions[k] = j.getString(k) }
            o.optJSONArray("splits")?.let { a -> for (i in 0 until a.length()) splits.add(a.getString(i)) }
            o.optJSONArray("joins")?.let { a -> for (i in 0 until a.length()) joins.add(a.getString(i)) }
            o.optJSONObject("videos")?.let { j -> for (k in j.keys()) videos[k] = j.getString(k) }
            // Staged attach target + the hand-added clips.
            pending = o.optString("pending").takeIf { it.isNotEmpty() }
            pendingAt = o.optLong("pendingAt")
            // "yt", "day" and "t" are required. If one is missing, loading stops there and later
            // clips are not read.
            o.optJSONArray("extras")?.let { a -> for (i in 0 until a.length()) { val v = a.getJSONObject(i); extras.add(Extra(v.getString("yt"), v.getString("day"), v.getLong("t"), v.optString("title").takeIf { it.isNotEmpty() })) } }
        } } }
}
