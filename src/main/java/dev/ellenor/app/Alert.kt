package dev.ellenor.app

/** L'alerte affichée : un danger devant, la question « toujours là ? », ou une zone de danger. */
sealed interface Alert {
    data class HazardAhead(val hazard: Hazard, val meters: Double) : Alert
    data class StillThere(val hazard: Hazard, val secondsLeft: Double) : Alert
    data object DangerZone : Alert
}
