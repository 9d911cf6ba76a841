package dev.ellenor.protocol

/** Everything the nav HUD can show about the current turn. */
data class NavigationInfo(
    /** Road/intersection text; ASCII-filtered and truncated to 19 chars
     * on encode. null/empty → no instruction TLV. */
    val instruction: String? = null,
    /** -1 — no maneuver icon sent. */
    val maneuver: Int = -1,
    val exit: Int = 0,
    val nextManeuver: DashDistance? = null,
    val remaining: DashDistance? = null,
    val etaHour: Int? = null,
    val etaMinute: Int? = null,
    val etaFormat: EtaFormat = EtaFormat.FORMAT_1,
    /** Third distance — its unit TLV is sent even when the value is 0
     * and the distance TLV is omitted. */
    val third: DashDistance? = null,
    val decimalComma: Boolean = true,
    val proximity: Int = -1,
)
