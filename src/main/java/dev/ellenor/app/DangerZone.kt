/*
 * Ties a radar point to a circular zone given by center and radiusM.
 */
package dev.ellenor.app

data class DangerZone(val id: String, val radar: GeoPoint, val center: GeoPoint, val radiusM: Double)
