/*
 * Orders waypoints by Geo.distance from one fixed point, smallest distance first.
 */
package dev.ellenor.app

internal class NearestWaypointComparator(private val here: GeoPoint) : Comparator<ContestManager.Waypoint> {
    override fun compare(a: ContestManager.Waypoint, b: ContestManager.Waypoint) =
        compareValues(Geo.distance(here, a.point), Geo.distance(here, b.point))
}
