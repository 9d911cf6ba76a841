// Example: the Android Auto host's part (androidx.car.app:app-testing) driving DashCarService's session.
package dev.ellenor.app.car

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import dev.ellenor.app.Host
import dev.ellenor.app.RideService
import org.robolectric.Robolectric

/**
 * The head unit, played by app-testing, beside the phone app that [Host] starts (stand-ins, RideService,
 * MainActivity): the car service's session bound to the same RideService, the templates read as the
 * host gets them, actions and rows pressed. The app must read Robolectric's clock (instrumentedPackages
 * dev.ellenor.app). With -Dshow, each screen read is printed.
 */
class CarHost {
    private val phone = Host.launch()
    val car: TestCarContext = TestCarContext.createCarContext(phone.get().application)
    val service: DashCarService = Robolectric.buildService(DashCarService::class.java).create().get()
    private val session = service.onCreateSession() as DashCarSession
    private val done = object : OnDoneCallback {}

    init {
        // A debug build on the desktop head unit: any host is trusted.
        service.applicationInfo.flags = service.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The controller attaches the car context and creates the root screen. It moves only the
        // session's public lifecycle: the car context's, which the screens follow, is the host's.
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.CREATED)
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        Host.idle()
        apps.invalidate()   // the host asks for the first template
    }

    val ride: RideService get() = session.service!!
    val nav: TestNavigationManager get() = car.getCarService(TestNavigationManager::class.java)
    val screens: TestScreenManager get() = car.getCarService(TestScreenManager::class.java)
    private val apps get() = car.getCarService(TestAppManager::class.java)

    /** The surface the head unit lends for the map, and the part of it left clear. */
    fun surface(w: Int, h: Int, dpi: Int) {
        apps.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), w, h, dpi))
        apps.surfaceCallback!!.onVisibleAreaChanged(Rect(w / 3, 0, w, h))
    }

    /** The phone's GPS at ([lat], [lon]) for [seconds] seconds of the looper's clock. */
    fun ride(lat: Double, lon: Double, seconds: Int) = repeat(seconds) { Host.gps(phone.get(), lat, lon); Host.idle(1_000) }

    /** The last template the host got (it asks again on each invalidate), printed with -Dshow. */
    fun shown(): Template = apps.templatesReturned.last().second.also {
        if (System.getProperty("show") != null && it !== printed) println(describe(it))
        printed = it
    }
    private var printed: Template? = null

    /** Presses the action or row titled [title] on the screen shown. */
    fun press(title: String) {
        val t = shown()
        val actions: List<Action> = when (t) {
            is NavigationTemplate -> t.actionStrip!!.actions
            is ListTemplate -> t.header!!.endHeaderActions
            else -> emptyList()
        }
        val rows = ((t as? ListTemplate)?.singleList ?: (t as? SearchTemplate)?.itemList)?.items.orEmpty()
        (actions.firstOrNull { "${it.title}" == title }?.onClickDelegate
            ?: rows.filterIsInstance<Row>().first { "${it.title}" == title }.onClickDelegate)!!.sendClick(done)
        Host.idle()
    }

    /** Types [query] on the search screen and submits it. */
    fun search(query: String) {
        (shown() as SearchTemplate).searchCallbackDelegate.sendSearchSubmitted(query, done)
        Host.idle()
    }

    /** Runs what the main looper holds until [ready], while workers (search, routing) answer. */
    fun waitFor(ready: () -> Boolean) = Host.until(10, ready)

    /** The car is switched off: the surface goes, the session ends, then the phone app and its ride stop. */
    fun close() {
        val ride = ride
        apps.surfaceCallback?.onSurfaceDestroyed(SurfaceContainer(null, 0, 0, 0))
        car.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        phone.destroy()
        ride.onDestroy()
    }

    companion object {
        /** One line per template: what the head unit shows. */
        fun describe(t: Template): String = when (t) {
            is NavigationTemplate -> "nav: " + when (val i = t.navigationInfo) {
                is MessageInfo -> "${i.title} ${i.text ?: ""}"
                is RoutingInfo -> "${i.currentStep!!.cue} [${i.currentStep!!.maneuver!!.type}] ${i.currentDistance!!.displayDistance}"
                else -> "-"
            } + " | " + t.actionStrip!!.actions.joinToString { "${it.title}" } + " | map ${t.mapActionStrip?.actions?.size ?: 0}"
            is ListTemplate -> "list: ${t.header!!.title} | " + rows(t.singleList!!.items) + (t.singleList!!.noItemsMessage ?: "")
            is SearchTemplate -> "search: ${t.initialSearchText} " + if (t.isLoading) "…" else rows(t.itemList!!.items)
            else -> "$t"
        }

        private fun rows(items: List<Any>) =
            items.filterIsInstance<Row>().joinToString("; ") { r -> "${r.title} (${r.texts.joinToString()})" }
    }
}
