/*
 * Holds a ride's code, admin token, route, timing and ended/started flags, with a check for
 * whether it is running.
 */
package dev.ellenor.app

data class CreatedRide(
  val code: String,
  val name: String,
  val adminToken: String,
  val createdAt: Long,
  val endsAt: Long,
  val route: List<GeoPoint>,
  val ended: Boolean = false,
  val meters: Double = 0.0,
  val startAt: Long? = null,
  val started: Boolean = true
) {
  /**
   * True only when the ride is not ended and now is strictly before endsAt; the default now is the
   * current system time.
   */
  fun running(now: Long = System.currentTimeMillis()) = !ended && now < endsAt
}
