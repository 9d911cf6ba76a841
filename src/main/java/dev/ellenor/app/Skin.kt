package dev.ellenor.app

import dev.ellenor.app.ui.Ui

/**
 * A cockpit skin: a named palette. Premium skins are flagged with [premium].
 */
data class Skin(
    val id: String,
    val name: String,
    /** One-line pitch shown under the name in the picker. */
    val tagline: String,
    /** Small picker mark (emoji). */
    val icon: String?,
    val premium: Boolean,
    val palette: Ui.Palette,
)
