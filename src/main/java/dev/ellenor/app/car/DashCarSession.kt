package dev.ellenor.app.car

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.car.app.AppManager
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import dev.ellenor.app.DashRenderer
import dev.ellenor.app.OsrmRoute
import dev.ellenor.app.RideService
import dev.ellenor.app.Target
import dev.ellenor.app.link.Journal
import dev.ellenor.app.tr

/**
 * One Android Auto session: binds to [RideService] and renders the state it
 * produces on the head unit, refreshing [NavScreen] on every frame.
 */
class DashCarSession : Session(), ServiceConnection {

    var service: RideService? = null
        private set
    private val map by lazy { CarMap(carContext) }
    private var screen: NavScreen? = null
    private var navigating = false
    /** First frame that saw a resume offer — the countdown runs on frame clocks. */
    private var resumeAskedAt = 0L
    /** Seconds left on that offer, for the screen title ("reprendre ?"). */
    var resumeLeft: Int? = null
        private set
    /** Time (ms) of the last trip update pushed to the head unit. */
    private var tripAt = 0L

    private fun nav(): NavigationManager = carContext.getCarService(NavigationManager::class.java)

    /**
     * Kept as one lambda instance so the same reference added to frameListeners can later be
     * removed from it; a fresh lambda would not match and would stay registered.
     */
    private val onFrame: () -> Unit = { frame() }

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The listener is dropped before the service is released, so no frame runs against
                // a session that is being torn down.
                service?.frameListeners?.remove(onFrame)
                // best-effort cleanup only
                if (navigating) runCatching { nav().navigationEnded() }
                map.close()
                // unbindService throws if the binding was never registered, so a failed or missing
                // bind does not abort destroy.
                runCatching { carContext.unbindService(this@DashCarSession) }
                service = null
            }
        })
    }

    override fun onCreateScreen(intent: Intent): Screen {
        Journal.log("Android Auto : écran de voiture ouvert")
        // The service may not be running yet, so the session starts it before binding.
        runCatching { RideService.start(carContext) }.onFailure {
            Journal.log("Android Auto : service non démarré (${it.message})")
        }
        carContext.bindService(
            Intent(carContext, RideService::class.java), this, Context.BIND_AUTO_CREATE
        )
        // draw the head unit's surface ourselves
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(map)
        nav().setNavigationManagerCallback(object : NavigationManagerCallback {
            // the head unit's stop button clears the guidance
            override fun onStopNavigation() {
                service?.controller?.stopGuidance()
                frame()
            }
        })
        return NavScreen(carContext, this).also { screen = it }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        (binder as? RideService.LocalBinder)?.service?.let {
            service = it
            it.frameListeners.add(onFrame)
            frame()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) { service = null }

    fun renderer(): DashRenderer = map.renderer

    fun zoom(delta: Double) { Journal.log("Android Auto : zoom $delta"); map.zoomBy(delta); frame() }

    /** The head unit's offer: reprendre (re-route from here) or non (drop it). */
    fun answerResume(accept: Boolean) {
        // The countdown is cleared first so the redraw below no longer shows the offer.
        resumeLeft = null
        service?.resumeGuidance(accept) { if (it != null) Journal.log("Android Auto : reprise impossible ($it)") }
        frame()
    }

    private fun frame() {
        val s = service ?: return
        // A pending resume offer is accepted automatically once its 15 s
        // countdown, ticked off the frame clock, runs out.
        val resumable = s.resumable
        if (resumable != null) {
            // Zero means no offer is being timed. It is reset when the offer goes away, so each
            // new offer gets a full 15 s.
            if (resumeAskedAt == 0L) resumeAskedAt = System.currentTimeMillis()
            // Whole seconds, truncated: 4.2 s after the offer was first seen gives 15 - 4 = 11.
            val left = 15 - ((System.currentTimeMillis() - resumeAskedAt) / 1000).toInt()
            // answerResume redraws the frame itself, so this frame stops here.
            if (left <= 0) { answerResume(true); return }
            resumeLeft = left
        } else {
            resumeLeft = null
            resumeAskedAt = 0L
        }

        val rs = s.carState()
        map.draw(rs)

        val guiding = rs.target != null && rs.guidance != null
        // The head unit is told only on a change between guiding and not guiding, never on every
        // frame.
        if (guiding != navigating) {
            navigating = guiding
            runCatching { if (guiding) nav().navigationStarted() else nav().navigationEnded() }
                .onFailure {
                    Journal.log("Android Auto : navigation ${if (guiding) tr("démarrée") else "finie"} refusée (${it.message})")
                }
        }
        // trip info is pushed at most once a second, and only while following a route
        val now = System.currentTimeMillis()
        // tripAt starts at 0, so the first guided frame on a route pushes trip info at once.
        if (guiding && rs.target == Target.Route && now - tripAt >= 1000) {
            tripAt = now
            runCatching {
                nav().updateTrip(CarGuidance.trip(rs, (s.controller.route as? OsrmRoute)?.destinationName, map.renderer))
            }
        }
        screen?.update(rs)
    }
}
