package dev.ellenor.app

import com.obritro.Ice.InitializationData
import com.obritro.Ice.Util
import dev.ellenor.app.bmw.ice.DestinationInformation
import dev.ellenor.app.bmw.ice.GpsFixType
import dev.ellenor.app.bmw.ice.GpsPosition
import dev.ellenor.app.bmw.ice.GuidingStep
import dev.ellenor.app.bmw.ice.ManeuverData
import dev.ellenor.app.bmw.ice.ManeuverType
import dev.ellenor.app.bmw.ice.RoutePosition
import dev.ellenor.app.bmw.ice.RoutingState
import dev.ellenor.app.bmw.ice.Time
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Bike
import java.util.OptionalInt

@RunWith(RobolectricTestRunner::class)
class BmwTftTest {
    @Test fun sessionOverTcpReachesTheBike() {
        val bike = Bike("tcp -h 127.0.0.1 -p 0")
        val com = Util.initialize(InitializationData().apply {
            properties = Util.createProperties().apply { setProperty("Ice.Default.InvocationTimeout", "5000") }
        })
        val nav = openSession(com, bike.proxy) {}
        nav.setRoutingState(RoutingState.RouteGuidanceIsActive)
        nav.setDestinationInformation(DestinationInformation("Lyon", ""))
        nav.setManeuver(ManeuverData(4, 2, ManeuverType.QuiteRight, "Route de Lyon", "", "", "", 300,
            BmwPosition(GpsPosition(4.83f, 45.76f, 0f, GpsFixType.Fix2D), "", "", RoutePosition(1200, 300, Time())),
            GuidingStep.ApproximationPhase))
        nav.setSpeedLimit(OptionalInt.empty())
        nav.setSpeedLimit(90)
        com.destroy()
        bike.destroy()
        assertTrue(bike.hmiDescription!!.contains("name=\"ElleNor\""))
        assertEquals(listOf(RoutingState.RouteGuidanceIsActive), bike.routingStates)
        assertEquals("Lyon", bike.destinations.single().destinationName)
        assertEquals(1200, (bike.maneuvers.single().positionStatus as Bike.Position).route!!.distanceToDestination)
        assertEquals(listOf(OptionalInt.empty(), OptionalInt.of(90)), bike.speedLimits)
    }
}
