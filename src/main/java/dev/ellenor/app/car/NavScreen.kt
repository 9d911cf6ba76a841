/*
 * Renders the head unit's navigation template from the ride service's car state and decides when
 * the host should redraw it. The session calls update on every frame. update builds a key from
 * what the panel would show and calls invalidate only when that key has changed and at least 1000
 * ms have passed since the last invalidation. The host then calls onGetTemplate, which reads the
 * service again rather than reusing the state given to update. A pending resume offer with its
 * countdown takes over the whole panel. Otherwise the panel shows guidance, a startup message or a
 * waiting-for-position message, along with a places button and zoom buttons.
 */
package dev.ellenor.app.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.core.graphics.drawable.IconCompat
import dev.ellenor.app.DashState
import dev.ellenor.app.R
import dev.ellenor.app.tr

/**
 * The head unit's map screen. [update] invalidates the template only when the
 * shown content changes, and at most once a second.
 */
class NavScreen(ctx: CarContext, private val session: DashCarSession) : Screen(ctx) {

    private var shownKey = ""
    private var shownAt = 0L

    fun update(rs: DashState) {
        val g = rs.guidance
        val key = when {
            // a live offer owns the panel
            session.resumeLeft != null -> "reprise ${session.resumeLeft}"
            // The remaining distance is bucketed into 100 m steps, so small changes cause no
            // redraw. For example, 1 350 m and 1 301 m both give 13, while 1 299 m gives 12 and
            // changes the key.
            rs.target != null && g != null -> "${rs.target} ${g.stepIndex} " +
                "${CarGuidance.distance(g.metersToManeuver).displayDistance} ${(g.metersRemaining / 100.0).toInt()}"
            else -> "libre ${rs.target}"
        }
        val now = System.currentTimeMillis()
        // A change that arrives within the one-second window is not stored. Because shownKey still
        // differs from the new key, a later frame invalidates once the window has passed.
        if (key != shownKey && now - shownAt >= 1000) {
            shownKey = key; shownAt = now; invalidate()
        }
    }

    private fun icon(res: Int) =
        CarIcon.Builder(IconCompat.createWithResource(carContext, res)).build()

    override fun onGetTemplate(): Template {
        val s = session.service
        // This state is fetched fresh and can be newer than the state that produced the key in
        // update.
        val rs = s?.carState()
        val g = rs?.guidance
        val nav = NavigationTemplate.Builder()

        val strip = ActionStrip.Builder()
        val offer = s?.resumable
        val left = session.resumeLeft
        // An offer is shown only once the service has one and the session has computed its
        // countdown. The early return leaves out the places and zoom buttons while the offer is
        // up.
        if (offer != null && left != null) {
            nav.setNavigationInfo(
                MessageInfo.Builder(tr("Reprendre ?"))
                    .setText(tr("Guidage vers %s interrompu", offer.first.substringBefore(','))).build()
            )
            nav.setActionStrip(
                ActionStrip.Builder()
                    .addAction(Action.Builder().setTitle(tr("Reprendre (%s)", left)).setOnClickListener { session.answerResume(true) }.build())
                    .addAction(Action.Builder().setTitle(tr("Non")).setOnClickListener { session.answerResume(false) }.build())
                    .build()
            )
            return nav.build()
        }
        when {
            s == null -> nav.setNavigationInfo(MessageInfo.Builder(tr("{app} démarre…")).build())
            rs?.target != null && g != null -> {
                nav.setNavigationInfo(
                    RoutingInfo.Builder()
                        .setCurrentStep(CarGuidance.step(g, session.renderer()), CarGuidance.distance(g.metersToManeuver))
                        .build()
                )
                nav.setDestinationTravelEstimate(CarGuidance.estimate(g, rs))
            }
            (rs?.fix) == null -> nav.setNavigationInfo(MessageInfo.Builder(tr("En attente de la position")).build())
        }
        strip.addAction(
            Action.Builder().setTitle(tr("Où va-t-on ?")).setOnClickListener {
                screenManager.push(PlacesScreen(carContext, session))
            }.build()
        )
        nav.setActionStrip(strip.build())
        // zoom buttons on the map
        nav.setMapActionStrip(
            ActionStrip.Builder()
                .addAction(
                    Action.Builder().setIcon(icon(R.drawable.ic_plus))
                        .setOnClickListener { session.zoom(1.0) }.build()
                )
                .addAction(
                    Action.Builder().setIcon(icon(R.drawable.ic_minus))
                        .setOnClickListener { session.zoom(-1.0) }.build()
                )
                .build()
        )
        return nav.build()
    }
}
