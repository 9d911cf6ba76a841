package dev.ellenor.app

/** A flash screen: its text, check style, options and the selected option index. */
data class Flash(
    val text: String,
    val check: Boolean,
    val options: List<String> = emptyList(),
    val selected: Int = 0,
)
