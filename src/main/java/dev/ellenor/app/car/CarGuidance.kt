package dev.ellenor.app.car

import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat

import dev.ellenor.app.DashRenderer
import dev.ellenor.app.DashState
import dev.ellenor.app.Guidance
import dev.ellenor.app.maneuverWords
import dev.ellenor.app.roundaboutExit
import dev.ellenor.app.tr

import java.util.TimeZone

import kotlin.math.roundToInt

/** Construction du modèle de guidage affiché par Android Auto : manœuvre, icône,
 *  route, distances et estimation d'arrivée. */
object CarGuidance {

    fun maneuverType(g: Guidance, arriving: Boolean): Int = when {
        arriving -> Maneuver.TYPE_DESTINATION
        // giratoire : 34 avec numéro de sortie, 45 sans
        g.roundaboutExit != null -> if ((g.roundaboutExit ?: 0) > 0)
            34
        else 45
        // Roundabouts are tested first, so an exit inside a roundabout keeps the roundabout type.
        // Left when the angle is negative or the label ends in "gauche", right otherwise.
        g.step?.isExit == true -> if (g.turnAngle < 0 || g.step.label.endsWith("gauche"))
            Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT else Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT
        else -> {
            val a = g.turnAngle
            when {
                // Tested before the sharp turns, so both 160 and -160 give 11. For example 45
                // gives a normal right, 20 a slight right, and anything from -10 to 10 goes
                // straight.
                kotlin.math.abs(a) > 150f -> 11 // demi-tour
                a >= 120f -> Maneuver.TYPE_TURN_SHARP_RIGHT
                a <= -120f -> Maneuver.TYPE_TURN_SHARP_LEFT
                a > 30f -> Maneuver.TYPE_TURN_NORMAL_RIGHT
                a > 10f -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
                a < -30f -> Maneuver.TYPE_TURN_NORMAL_LEFT
                a < -10f -> Maneuver.TYPE_TURN_SLIGHT_LEFT
                else -> Maneuver.TYPE_STRAIGHT
            }
        }
    }

    /**
     * Rounding steps keep each unit from showing the next unit's value. 994 m gives 990 m, 995 m
     * would give 1000 m, so it switches to 1.0 km. 9949 m gives 9.9 km and 9950 m gives 10 km.
     */
    fun distance(m: Double): Distance = when {
        m < 995.0 -> Distance.create(((m / 10.0).roundToInt() * 10).toDouble(), Distance.UNIT_METERS)
        m < 9950.0 -> Distance.create((m / 100.0).roundToInt() / 10.0, Distance.UNIT_KILOMETERS_P1)
        else -> Distance.create((m / 1000.0).roundToInt().toDouble(), Distance.UNIT_KILOMETERS)
    }

    /**
     * True only on the last step with under 30 m left after the maneuver. With no steps, never
     * true.
     */
    private fun arriving(g: Guidance) =
        g.stepCount > 0 && g.stepIndex >= g.stepCount - 1 && g.metersRemaining - g.metersToManeuver < 30

    /** Bloc « prochaine manœuvre » éventuellement dans un [NavigationTemplate]. */
    fun step(g: Guidance, renderer: DashRenderer): Step {
        val arriving = arriving(g)
        val type = maneuverType(g, arriving)
        val icon = CarIcon.Builder(
            IconCompat.createWithBitmap(renderer.maneuverBitmap(if (arriving) 0f else g.turnAngle, 128, -1))).build()
        val mb = Maneuver.Builder(type).setIcon(icon)
        // Type 34 is chosen only when roundaboutExit is non-null and above zero and the car is not
        // arriving.
        if (type == 34) {
            mb.setRoundaboutExitNumber(g.roundaboutExit!!)
        }
        val road = g.step?.roadLabel ?: ""
        // Le titre dit la manœuvre puis la route, pas l'instruction brute du routeur.
        val title = (if (arriving) tr("Arrivée") else maneuverWords(g)) +
            if (road.isNotEmpty()) " · $road" else ""
        val builder = Step.Builder(title).setManeuver(mb.build())
        if (road.isNotEmpty()) builder.setRoad(road)
        return builder.build()
    }

    /** Durée et heure d'arrivée : celles du routeur si elles sont connues, sinon la
     *  distance restante à la vitesse actuelle.

     *  À l'arrêt ou au ralenti, la vitesse retenue ne descend pas sous un plancher :
     *  la durée ne s'envole pas parce qu'on est arrêté dans un bouchon. */
    fun estimate(g: Guidance, s: DashState): TravelEstimate {
        val speed = maxOf(s.fix?.speed ?: 0f, 8f)   // jamais sous ~30 km/h
        // With no router time, 12 000 m while stopped uses the 8 m/s floor and gives 1500 s.
        val eta = g.secondsRemaining?.toLong() ?: (g.metersRemaining / speed).toLong()
        return TravelEstimate.Builder(distance(g.metersRemaining),
            DateTimeWithZone.create(s.nowMillis + eta * 1000L, TimeZone.getDefault()))
            .setRemainingTimeSeconds(eta)
            .build()
    }

    /** Destination, arrivée et prochaine manœuvre : l'auto garde tout. */
    fun trip(s: DashState, destination: String?, renderer: DashRenderer): Trip {
        // Callers must only call this while guidance is set, or it throws.
        val g = s.guidance!!
        val arrival = estimate(g, s)
        val b = Trip.Builder()
            .addStep(step(g, renderer), TravelEstimate.Builder(distance(g.metersToManeuver),
                arrival.arrivalTimeAtDestination!!)
                .build())
            .addDestination(Destination.Builder()
                .setName(destination?.substringBefore(',') ?: tr("Arrivée")).build(), arrival)
        return b.build()
    }
}
