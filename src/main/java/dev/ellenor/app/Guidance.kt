package dev.ellenor.app

/**
 * Donnée de guidage :
 *
 * - [turnAngle] : angle relatif de la prochaine manœuvre.
 * - [metersToManeuver] : distance avant la prochaine manœuvre (mètres).
 * - [metersRemaining] : distance restante jusqu'à la destination (mètres).
 * - [thenAngle] : angle relatif de la manœuvre d'après. Null si inconnu.
 * - [instruction] : texte court de la manœuvre.
 * - [offTrackMeters] : écart au tracé chargé. Null si inconnu.
 * - [speedLimit] : limitation de vitesse. Null si inconnue.
 * - [secondsRemaining] : durée restante jusqu'à la destination. Null si
 *   inconnue.
 * - [step] : prochaine manœuvre structurée. Null si inconnue.
 * - [stepIndex] : index 0-basé de la prochaine manœuvre.
 * - [stepCount] : nombre total de manœuvres.
 */
data class Guidance(
    val turnAngle: Float,
    val metersToManeuver: Double,
    val metersRemaining: Double,
    val thenAngle: Float? = null,
    val instruction: String = "",
    val offTrackMeters: Double? = null,
    val speedLimit: Int? = null,
    val secondsRemaining: Double? = null,
    val step: OsrmRoute.Step? = null,
    val stepIndex: Int = 0,
    val stepCount: Int = 0,
)

/** [Guidance.maneuverWords] sous forme d'appel simple. */
fun maneuverWords(g: Guidance): String = g.maneuverWords()
