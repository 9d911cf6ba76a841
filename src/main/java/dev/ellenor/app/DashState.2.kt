package dev.ellenor.app

const val HOUR = 60 * 60_000L

/** Index de sortie si l'instruction courante est un rond-point / rotary, sinon null. */
val Guidance.roundaboutExit: Int?
    get() = step?.takeIf { it.type == "roundabout" || it.type == "rotary" }?.exit

/** Libellé d'instruction lisible. */
fun Guidance.maneuverWords(): String {
    step?.let { s ->
        val target = if (s.isExit && s.towards.isNotEmpty()) tr(" direction %s", s.towards) else ""
        if (s.junction.isNotEmpty()) return tr("Sortie %s%s", s.junction, target)
        if (s.isExit && s.label.startsWith("Sortie")) {
            // Any label not ending in "gauche" reads as right.
            val side = if (s.label.endsWith("gauche")) tr("Sortie à gauche") else tr("Sortie à droite")
            return side + target
        }
    }
    roundaboutExit?.let {
        // Exit zero or below gets no ordinal.
        return if (it > 0) tr("Rond-point, %s sortie", I18n.ordinal(it)) else tr("Rond-point")
    }
    val ang = turnAngle
    // Order matters: past ±150 is a U-turn before the ±120 sharp-turn checks; positive means
    // right, within ±10 is straight.
    return when {
        ang > 150 || ang < -150 -> tr("Demi-tour")
        ang >= 120 -> tr("Virage serré à droite")
        ang <= -120 -> tr("Virage serré à gauche")
        ang > 30 -> tr("À droite")
        ang > 10 -> tr("Serre à droite")
        ang < -30 -> tr("À gauche")
        ang < -10 -> tr("Serre à gauche")
        else -> tr("Tout droit")
    }
}
