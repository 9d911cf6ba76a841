/*
 * Builds, for one guidance state, the maneuver, destination and speed limit to send to the BMW
 * TFT, along with a comparison key. `of` reads the guidance and target from `DashState`, then uses
 * `type` to pick the maneuver kind and `phase` to pick the guiding step from the distance left.
 */
package dev.ellenor.app

import dev.ellenor.app.bmw.ice.DestinationInformation
import dev.ellenor.app.bmw.ice.GpsFixType
import dev.ellenor.app.bmw.ice.GpsPosition
import dev.ellenor.app.bmw.ice.GuidingStep
import dev.ellenor.app.bmw.ice.ManeuverData
import dev.ellenor.app.bmw.ice.ManeuverType
import dev.ellenor.app.bmw.ice.RoutePosition
import dev.ellenor.app.bmw.ice.Time
import kotlin.math.abs

/**
 * Les données de guidage pour le TFT BMW à une position donnée. La clé rassemble ce qui
 * change au fil du guidage, pour savoir si l'image a changé.
 */
class BmwMessages(
    val maneuver: ManeuverData,
    val destination: DestinationInformation?,
    val speedLimit: Int?,
    val arrived: Boolean,
    val key: Any
) {
    companion object {
        /** Rien tant qu'il n'y a ni guidage ni cible. */
        fun of(state: DashState, destinationName: String?): BmwMessages? {
            val g = state.guidance ?: return null
            state.target ?: return null
            val step = g.step
            // Arrival needs both the "Arrivee" instruction and less than 30 m remaining.
            val arrived = g.instruction == "Arrivee" && g.metersRemaining < 30.0
            val type = type(step, g)
            // With no step, the instruction passed through `tr` is the road text; with a step that
            // has no road, the text is empty.
            val road = step?.road?.ifBlank { "" } ?: if (step == null) tr(g.instruction) else ""
            val ref = step?.ref ?: ""
            val steps = g.stepCount.coerceAtLeast(1)
            val meters = g.metersToManeuver.toInt().coerceAtLeast(0)
            // A missing time counts as zero; 3725 s becomes 1 h, 2 min, 5 s below.
            val seconds = (g.secondsRemaining ?: 0.0).toInt().coerceAtLeast(0)
            val position = RoutePosition(
                g.metersRemaining.toInt().coerceAtLeast(0),
                meters,
                Time((seconds / 3600).toShort(), (seconds / 60 % 60).toByte(), (seconds % 60).toByte())
            )
            // Le fix du trajet, pas le GPS brut.
            val gps = state.fix?.let {
                // Longitude comes before latitude, a missing altitude becomes 0, and any fix is
                // reported as 2D.
                GpsPosition(it.point.lon.toFloat(), it.point.lat.toFloat(), (it.altitude ?: 0.0).toFloat(), GpsFixType.Fix2D)
            } ?: GpsPosition(0f, 0f, 0f, GpsFixType.NoFix)
            // The step count is at least 1, and the one-based current step is capped at that
            // count.
            val maneuver = ManeuverData(
                steps,
                (g.stepIndex + 1).coerceAtMost(steps),
                type,
                road,
                ref,
                "",
                step?.towards ?: "",
                meters,
                BmwPosition(gps, "", "", position),
                phase(g.metersToManeuver)
            )
            val destination = destinationName?.takeIf(String::isNotBlank)?.let { DestinationInformation(it, "") }
            // The route's own limit wins over the free limit from the dash state.
            val limit = g.speedLimit ?: state.freeSpeedLimit
            // Dividing the distance by 10 makes the key change only every 10 m: 1234 m and 1239 m
            // both give 123.
            val key = listOf(type, road, ref, maneuver.exitText, meters / 10, maneuver.guidingStep, limit, arrived, g.stepIndex)
            return BmwMessages(maneuver, destination, limit, arrived, key)
        }

        fun type(step: OsrmRoute.Step?, g: Guidance): ManeuverType = when (step?.type) {
            "rotary", "roundabout" -> ManeuverType.valueOf(1000 + 1000 + step!!.exit).takeIf { step.exit in 1..12 } ?: ManeuverType.RoundaboutGeneric
            "arrive", "waypoint" -> ManeuverType.End
            else -> {
                if (step == null && g.instruction == "Arrivee") ManeuverType.End
                else {
                    // A positive angle means right; -45° gives QuiteLeft, and 170° gives
                    // UTurnRight.
                    val right = g.turnAngle > 0
                    val angle = abs(g.turnAngle)
                    when {
                        angle <= 10f -> ManeuverType.GoStraight
                        angle <= 30f -> if (right) ManeuverType.LightRight else ManeuverType.LightLeft
                        angle <= 120f -> if (right) ManeuverType.QuiteRight else ManeuverType.QuiteLeft
                        angle <= 150f -> if (right) ManeuverType.HeavyRight else ManeuverType.HeavyLeft
                        else -> if (right) ManeuverType.UTurnRight else ManeuverType.UTurnLeft
                    }
                }
            }
        }

        /**
         * Bounds are exclusive: 1000 m is still ApproximationPhase and 100 m is TurningPhase.
         */
        fun phase(meters: Double) = when {
            meters > 1000 -> GuidingStep.ComingRoadPhase
            meters > 100 -> GuidingStep.ApproximationPhase
            else -> GuidingStep.TurningPhase
        }
    }
}
