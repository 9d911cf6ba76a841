package dev.ellenor.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * A saved trace: its polyline [points] plus optional metadata and optional [anchors].
 */
data class SavedTrace(
    val id: String,
    val name: String,
    val points: List<GeoPoint>,
    val meters: Double,
    val createdAt: Long,
    // Optional metadata; values absent in the JSON stay unset.
    val from: String? = null,
    val fromCode: String? = null,
    val note: String? = null,
    val offroadMeters: Double? = null,
    val unverifiedMeters: Double? = null,
    /** Optional anchor points, stored alongside [points] in the same [lon, lat] form. */
    val anchors: List<GeoPoint>? = null,
    /** Optional duration in seconds, stored as "roadS". */
    val roadSeconds: Double? = null,
) {
    fun toJson(): JSONObject {
        // org.json's put with a null value removes the key, so unset metadata is omitted rather
        // than written as JSON null.
        val o = JSONObject()
            .put("id", id).put("name", name).put("meters", meters).put("createdAt", createdAt)
            .put("from", from).put("fromCode", fromCode).put("note", note)
            .put("offroadM", offroadMeters).put("unverifiedM", unverifiedMeters)
        // Points are written as [lon, lat]; fromJson reads index 1 before index 0, so the two must
        // change together.
        o.put("points", JSONArray(points.map { JSONArray().put(it.lon).put(it.lat) }))
        anchors?.let { a -> o.put("anchors", JSONArray(a.map { JSONArray().put(it.lon).put(it.lat) })) }
        roadSeconds?.let { o.put("roadS", it) }
        return o
    }

    companion object {
        fun fromJson(o: JSONObject): SavedTrace {
            // "points" and "id" are required and throw JSONException when absent; every other
            // field falls back to a default or null.
            val arr = o.getJSONArray("points")
            return SavedTrace(
                id = o.getString("id"),
                name = o.optString("name", tr("Trace")),
                points = (0 until arr.length()).map { i ->
                    val p = arr.getJSONArray(i); GeoPoint(p.getDouble(1), p.getDouble(0))
                },
                meters = o.optDouble("meters", 0.0),
                // "sentAt" as a fallback
                createdAt = o.optLong("createdAt", o.optLong("sentAt")),
                from = o.optString("from").ifEmpty { o.optString("fromName").ifEmpty { null } }
                    .let { if (it == "null") null else it },           // optString yields "null" for JSON null
                fromCode = o.optString("fromCode").ifEmpty { null }
                    .let { if (it == "null") null else it },
                note = o.optString("note").ifEmpty { null }.let { if (it == "null") null else it },
                offroadMeters = o.optDouble("offroadM").let { if (it.isNaN()) null else it },
                unverifiedMeters = o.optDouble("unverifiedM").let { if (it.isNaN()) null else it },
                anchors = o.optJSONArray("anchors")?.let { a ->
                    (0 until a.length()).map { i ->
                        val p = a.getJSONArray(i); GeoPoint(p.getDouble(1), p.getDouble(0))
                    }
                },
                roadSeconds = o.optDouble("roadS").let { if (it.isNaN()) null else it },
            )
        }

        /** Total length of the polyline as the sum of its segment distances. */
        fun lengthOf(points: List<GeoPoint>): Double =
            points.zipWithNext().sumOf { (a, b) -> Geo.distance(a, b) }

        /**
         * Iterative Douglas-Peucker: keeps the end points and every point whose distance
         * to the current segment exceeds [tolerance]; all other points are dropped.
         */
        fun simplify(points: List<GeoPoint>, tolerance: Double = 8.0): List<GeoPoint> {
            // Lists shorter than 3 points have nothing to drop and are returned as given.
            if (points.size < 3) return points
            val keep = BooleanArray(points.size).also { it[0] = true; it[points.size - 1] = true }
            val stack = ArrayDeque<Pair<Int, Int>>().apply { add(0 to points.size - 1) }
            while (stack.isNotEmpty()) {
                val (i0, i1) = stack.removeLast()
                // Starting maxDist at tolerance means only points strictly farther than tolerance
                // can split a segment; idx stays -1 when none does, and the segment's interior
                // points are dropped.
                var maxDist = tolerance; var idx = -1
                for (i in i0 + 1 until i1) {
                    val d = Geo.distanceToSegment(points[i], points[i0], points[i1])
                    if (d > maxDist) { maxDist = d; idx = i }
                }
                // Both halves share the split point as an endpoint, and the explicit stack
                // replaces recursion, so long traces cannot overflow the call stack.
                if (idx >= 0) { keep[idx] = true; stack.add(i0 to idx); stack.add(idx to i1) }
            }
            // filterIndexed keeps the original point order.
            return points.filterIndexed { i, _ -> keep[i] }
        }
    }
}
