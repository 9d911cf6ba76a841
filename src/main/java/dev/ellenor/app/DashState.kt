/*
 * Holds an immutable snapshot of dashboard state, with a default for every field, and turns the
 * current Guidance into a readable maneuver label. maneuverWords tries the step's junction and
 * exit data first, then a roundabout exit, and finally classifies turnAngle. Every label passes
 * through tr.
 */
package dev.ellenor.app

data class DashState(
    val profile: Profile = Profile.ROAD,
    val fix: Fix? = null,
    val gpsLost: Boolean = false,
    val approxPosition: Boolean = false,
    val mapBearing: Float = 0f,
    val zoom: Double = 15.0,
    val arrowMode: Boolean = false,
    val night: Boolean = false,
    val target: Target? = Target.Route,
    val route: List<GeoPoint> = emptyList(),
    val guidance: Guidance? = null,
    val freeSpeedLimit: Int? = null,
    val rainIn: Int? = null,
    val friendByRoad: Boolean = false,
    val friends: List<Friend> = emptyList(),
    val regroup: GeoPoint? = null,
    val hazards: List<Hazard> = emptyList(),
    val alert: Alert? = null,
    val reporting: HazardType? = null,
    val recording: Boolean = false,
    val recordedMeters: Double = 0.0,
    val dayKm: Boolean = false,
    val startPoint: GeoPoint? = null,
    val flash: Flash? = null,
    val testPattern: TestPattern? = null,
    val contest: String? = null,
    val contestOff: Double? = null,
    val slopeAhead: String? = null,
    val sweeperGap: String? = null,
    val heartbeat: Boolean = false,

    // Tick clock; 0 = no tick yet.
    val nowMillis: Long = 0L,
)

/**
 * One hour in milliseconds: 60 × 60,000 = 3,600,000.
 */
const val HOUR = 60 * 60_000L

/** Index de sortie si l'instruction courante est un rond-point / rotary, sinon null. */
val Guidance.roundaboutExit: Int?
    get() = step?.takeIf { it.type == "roundabout" || it.type == "rotary" }?.exit

/** Libellé d'instruction lisible. */
fun Guidance.maneuverWords(): String {
    // Step-based labels win; a null step, or one matching neither case, falls through to the
    // roundabout and angle checks.
    step?.let { s ->
        val target = if (s.isExit && s.towards.isNotEmpty()) tr(" direction %s", s.towards) else ""
        if (s.junction.isNotEmpty()) return tr("Sortie %s%s", s.junction, target)
        if (s.isExit && s.label.startsWith("Sortie")) {
            // The side is taken only from the label suffix, so any ending other than "gauche"
            // yields the right-hand exit.
            val side = if (s.label.endsWith("gauche")) tr("Sortie à gauche") else tr("Sortie à droite")
            return side + target
        }
    }
    roundaboutExit?.let {
        // An exit of zero or less gives the plain roundabout label, with no ordinal.
        return if (it > 0) tr("Rond-point, %s sortie", I18n.ordinal(it)) else tr("Rond-point")
    }
    val ang = turnAngle
    return when {
        // The ±150 check comes first, so 170 gives a U-turn rather than a sharp right. Positive
        // angles mean right: 45 gives "À droite", 20 gives "Serre à droite", and -5 gives straight
        // on.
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
