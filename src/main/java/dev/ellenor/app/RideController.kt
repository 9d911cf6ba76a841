package dev.ellenor.app

/** Libellé du virage selon son angle en degrés. */
fun turnLabel(angle: Float): String = when {
    // Checked first because otherwise an angle of 170 would match "> 30".
    angle > 150 || angle < -150 -> tr("Demi-tour")
    angle > 30 -> "Tourne a droite"
    angle > 10 -> "Serre a droite"
    angle < -30 -> "Tourne a gauche"
    angle < -10 -> "Serre a gauche"
    else -> tr("Tout droit")
}
