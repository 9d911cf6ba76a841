package dev.ellenor.app

/** A named group of friend codes. */
data class FriendGroup(
    val name: String,
    val codes: List<String>,
)
