/*
 * Maps each hazard type to its drawable and its display colour. Both `when` expressions are
 * exhaustive over HazardType, so a new type needs a branch in each.
 */
@file:JvmName("CockpitKt")

package dev.ellenor.app.ui

import dev.ellenor.app.HazardType
import dev.ellenor.app.R

fun hazardIcon(t: HazardType): Int = when (t) {
    HazardType.DANGER -> R.drawable.ic_danger
    HazardType.GRAVEL -> R.drawable.ic_drop
    HazardType.ROADWORKS -> R.drawable.ic_cone
    HazardType.CLOSED -> R.drawable.ic_barrier
}

fun hazardColor(t: HazardType): Int = when (t) {
    HazardType.DANGER -> Ui.RED
    HazardType.ROADWORKS -> Ui.YELLOW
    HazardType.GRAVEL -> Ui.BLUE
    HazardType.CLOSED -> Ui.PURPLE
}
