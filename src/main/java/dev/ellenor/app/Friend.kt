package dev.ellenor.app

/** A friend on the track: name, position, colour, the time of the position
 *  and optional stop time, role, id and skin. */
data class Friend(
    val name: String,
    val point: GeoPoint,
    val colorArgb: Int,
    val timeMillis: Long,
    val stoppedSince: Long? = null,
    val role: String? = null,
    val id: String? = null,
    val skin: String? = null,
)
