/*
 * Skins holds the fixed set of cockpit skins, each pairing a translated name and tagline with a
 * Ui.Palette of colours. Lookups go through byId, which falls back to the classic skin, so a
 * stored id with no match still yields a usable palette.
 */
package dev.ellenor.app

import dev.ellenor.app.ui.Ui

object Skins {
    /**
     * Colours are 0xAARRGGBB literals; with the alpha byte set they exceed Int's range, so each
     * Long is converted with toInt.
     */
    val CLASSIC = Skin(
        id = "classique", name = tr("Classique"), tagline = tr("Sobre, par défaut"),
        icon = null, premium = false,
        palette = Ui.Palette(
            bg = 0xFF0D0F11.toInt(), card = 0xFF16191D.toInt(), cardHi = 0xFF2C3238.toInt(),
            divider = 0xFF22272C.toInt(), text = 0xFFF2F0EB.toInt(), muted = 0xFFA4ABB3.toInt(),
            accent = 0xFFFFB020.toInt(), accentSoft = 0xFFFFC861.toInt(), warnBorder = 0xFF5C4518.toInt(),
        ),
    )

    /**
     * byId matches against these ids, so on a duplicate only the earlier skin is reachable.
     */
    val all: List<Skin> = listOf(
        CLASSIC,
        Skin(
            id = "licorne", name = tr("Licorne"), tagline = tr("Tout en rose : moi je suis une licorne sur la carte"),
            icon = "🦄", premium = true,
            palette = Ui.Palette(
                bg = 0xFF1A0E1D.toInt(), card = 0xFF2A1730.toInt(), cardHi = 0xFF47284F.toInt(),
                divider = 0xFF38203F.toInt(), text = 0xFFFFF1FA.toInt(), muted = 0xFFD9AFD2.toInt(),
                accent = 0xFFFF6FC8.toInt(), accentSoft = 0xFFFFA8DE.toInt(), warnBorder = 0xFF6E2E5A.toInt(),
            ),
        ),
        Skin(
            id = "moto", name = tr("Piste"), tagline = tr("Noir carbone et vert piste"),
            icon = "\uD83C\uDFCD\uFE0F", premium = true,
            palette = Ui.Palette(
                bg = 0xFF0A0A0A.toInt(), card = 0xFF171717.toInt(), cardHi = 0xFF2F2F2F.toInt(),
                divider = 0xFF242424.toInt(), text = 0xFFF5F5F5.toInt(), muted = 0xFFA8A8A8.toInt(),
                accent = 0xFFB8F02C.toInt(), accentSoft = 0xFFD2F77A.toInt(), warnBorder = 0xFF4A5A1C.toInt(),
            ),
        ),
    )

    /**
     * For example, byId("moto") returns Piste, while byId(null) or byId("x") returns CLASSIC.
     */
    fun byId(id: String?): Skin = all.firstOrNull { it.id == id } ?: CLASSIC

    /** Every skin is unlocked. */
    fun unlocked(s: Skin): Boolean = true
}
