/*
 * Distance units with their wire codes; fromCode gives null for unmatched codes.
 */
package dev.ellenor.protocol

enum class DistanceUnit(val code: Int) {
    KM_TENTHS(0x10), MILE_TENTHS(0x20), METERS(0x30), FEET(0x50);

    companion object { fun fromCode(code: Int): DistanceUnit? = entries.firstOrNull { it.code == code } }
}
