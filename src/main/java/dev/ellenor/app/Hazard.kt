package dev.ellenor.app

/**
 * A reported hazard.
 * [reportedBy] is [ME] for the rider's own reports.
 */
data class Hazard(
    val id: Long,
    val type: HazardType,
    val point: GeoPoint,
    val bearing: Float,
    val reportedBy: String,
    val timeMillis: Long,
    val expiresAt: Long,
    val unconfirmedPasses: Int = 0,
    val remoteId: String? = null,
    val cell: String? = null,
    val source: String? = null,
    val confirmations: Int = 0,
) {
    val mine get() = reportedBy == ME

    companion object {
        const val ME = "moi"
        const val ANONYMOUS = "un motard"
    }

    /** Lines describing the hazard: who reported it, confirmations, expiry and type. */
    fun details(now: Long, at: (Long) -> String): List<String> {
        // Own reports read "toi"; otherwise the source is named when set, else the reporter.
        val who = if (mine) "toi" else source ?: reportedBy
        // Anonymous remote reports get "vers " before their time.
        val towards = remoteId != null && !mine && source == null && reportedBy == ANONYMOUS
        // Whole minutes, truncated; zero or negative once expired, so the minute form shows at
        // least 1. Above 120 minutes whole hours show: 150 minutes reads "dans 2 h".
        val left = (expiresAt - now) / 60000
        // Null lines are dropped, so zero confirmations adds no line.
        return listOfNotNull(
            tr("Signalé par %s, %s%s", who, if (towards) tr("vers ") else "", at(timeMillis)),
            confirmations.takeIf { it > 0 }?.let {
                tr("Confirmé par %s motard%s", it, if (it > 1) "s" else "")
            },
            source?.let { tr("Disparaît quand %s le retire", it) }
                ?: tr(
                    "Disparaît %s sans nouvelle confirmation",
                    if (left > 120) tr("dans %s h", left / 60) else tr("dans %s min", left.coerceAtLeast(1)),
                ),
            "« ${type.label} » : ${type.examples}",
        )
    }
}
