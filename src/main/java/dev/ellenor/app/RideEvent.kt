/*
 * Defines the closed set of ride events, each a data class carrying its values or a data object
 * when it carries none, so a when over them can be exhaustive without an else branch.
 */
package dev.ellenor.app

sealed interface RideEvent {
    data class Maneuver(val words: String, val meters: Double) : RideEvent
    data class RainAhead(val minutes: Int) : RideEvent
    data class FriendStopped(val name: String, val minutes: Int) : RideEvent
    data class FriendGuide(val name: String, val meters: Double) : RideEvent
    data class FriendFar(val name: String, val meters: Double) : RideEvent
    /**
     * Unlike every other distance field here, meters is nullable, so a help event can arrive with
     * no distance at all.
     */
    data class FriendHelp(val name: String, val kind: String, val meters: Double?) : RideEvent
    data class HazardAhead(val type: HazardType, val meters: Double) : RideEvent
    data object DangerZone : RideEvent
    data class Reporting(val type: HazardType) : RideEvent
    data class StillThere(val type: HazardType) : RideEvent
    data object GpsLost : RideEvent
    data object Repeat : RideEvent
    data class ProfileChanged(val profile: Profile) : RideEvent
    data object RegroupSet : RideEvent
    data object StartReached : RideEvent
    data class HelpNews(val names: List<String>) : RideEvent
}
