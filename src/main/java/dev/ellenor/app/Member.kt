package dev.ellenor.app

/** Un membre d'une sortie de groupe, tel que le suivi le décrit. */
data class Member(
    val id: String,
    val name: String,
    val color: Int,
    val ghost: Boolean,
    val friendCode: String?,
    val point: GeoPoint?,
    val at: Long?,
    val stoppedSince: Long?,
    val role: String?,
    val offline: Boolean? = null,
    val skin: String? = null,
    val help: HelpCall? = null,
)
