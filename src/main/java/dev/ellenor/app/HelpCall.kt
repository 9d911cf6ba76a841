package dev.ellenor.app

/** An emergency call: its kind, when and where it went out. */
data class HelpCall(
    val kind: String,
    val at: Long,
    val point: dev.ellenor.app.GeoPoint?,
)
