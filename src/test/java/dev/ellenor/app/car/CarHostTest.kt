/*
 * Runs one journey from the car's head unit, with CarHost playing the host beside the phone app.
 * It searches and picks a destination, starts guidance and a trip, then closes the car mid-ride. A
 * second CarHost then offers and takes the resume, and stopping from the car ends guidance. The
 * instrumented package makes the app read Robolectric's clock, which the countdowns and fixes
 * depend on.
 */
package dev.ellenor.app.car

import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.validation.HostValidator
import dev.ellenor.app.Target
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["dev.ellenor.app"])
class CarHostTest {
    private fun info(h: CarHost) = (h.shown() as NavigationTemplate).navigationInfo

    /** J41: search from the head unit, guidance and trip, interruption and resume, stop from the car. */
    @Test fun guidesFromTheHeadUnit() {
        var h = CarHost()
        // The service's validator accepts every host, as CarHost sets the debuggable flag.
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, h.service.createHostValidator())
        assertEquals("En attente de la position", (info(h) as MessageInfo).title.toString())
        h.surface(1920, 1080, 320)
        h.ride(45.99, 4.72, 2)

        h.press("Où va-t-on ?")
        assertEquals("Aucun favori ni destination récente. Touche « Rechercher ».",
            (h.shown() as ListTemplate).singleList!!.noItemsMessage.toString())
        h.press("Rechercher")
        h.search("Lyon")
        assertTrue((h.shown() as SearchTemplate).isLoading)
        h.waitFor { !(h.shown() as SearchTemplate).isLoading }
        h.press("Lyon")
        // Picking the row pops back to the root screen, so one screen is left on the stack.
        assertEquals(1, h.screens.stackSize)
        h.waitFor { h.ride.controller.route != null }
        h.ride(45.99, 4.72, 2)
        assertTrue(info(h) is RoutingInfo)
        assertEquals(1, h.nav.navigationStartedCount)
        assertEquals("Lyon", h.nav.tripsSent.last().destinations[0].name.toString())

        // The phone restarts mid-ride: the new session offers to resume.
        val ride = h.ride
        h.close()
        // Closing the car ends navigation once and leaves the ride with no frame listener.
        assertEquals(1, h.nav.navigationEndedCount)
        assertTrue(ride.frameListeners.isEmpty())
        h = CarHost()
        assertEquals("Guidage vers Lyon interrompu", (info(h) as MessageInfo).text.toString())
        // The "(15)" in the title is the resume countdown, pressed before it ends.
        h.press("Reprendre (15)")
        h.waitFor { h.ride.controller.route != null }
        h.ride(45.99, 4.72, 2)
        assertEquals(Target.Route, h.ride.carState().target)
        assertTrue(info(h) is RoutingInfo)

        h.nav.navigationManagerCallback!!.onStopNavigation()
        h.ride(45.99, 4.72, 1)
        assertNull(h.ride.carState().target)
        // The counts belong to the second CarHost's car context, so the stop from the car is its
        // single end.
        assertEquals(1, h.nav.navigationEndedCount)
        h.press("Où va-t-on ?")
        // The finished destination now heads the list as a recent one.
        assertEquals("Lyon", ((h.shown() as ListTemplate).singleList!!.items[0] as Row).title.toString())
    }
}
