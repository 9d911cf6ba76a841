// Stand-in for the BMW Motorrad TFT (a device): serves ConnectedRide's vehicle side on the own Ice runtime and records what it gets.
package standin

import com.zeroc.Ice.Current
import com.zeroc.Ice.Identity
import com.zeroc.Ice.InputStream
import com.zeroc.Ice.OptionalFormat
import com.zeroc.Ice.Util
import dev.ellenor.app.bmw.ice.DateTimeFormats
import dev.ellenor.app.bmw.ice.DestinationInformation
import dev.ellenor.app.bmw.ice.GuidingStep
import dev.ellenor.app.bmw.ice.Language
import dev.ellenor.app.bmw.ice.Locale
import dev.ellenor.app.bmw.ice.ManeuverData
import dev.ellenor.app.bmw.ice.NavigationView_AppPrx
import dev.ellenor.app.bmw.ice.NavigationView_Vehicle
import dev.ellenor.app.bmw.ice.PositionStatus
import dev.ellenor.app.bmw.ice.RemoteHMI_VehiclePrx
import dev.ellenor.app.bmw.ice.RoutePosition
import dev.ellenor.app.bmw.ice.RoutingState
import dev.ellenor.app.bmw.ice.SessionFactory_Vehicle
import dev.ellenor.app.bmw.ice.TrafficStatus
import dev.ellenor.app.bmw.ice.Units
import java.io.InputStream as Input
import java.io.OutputStream as Output
import java.util.OptionalInt
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The bike: `ConnectedRide/SessionFactory` opens a session for the app, calling the app back
 * (its HMI description, the bike's locale) before it answers with `ConnectedRide/NavigationView`,
 * whose calls it records, over the streams of a Bluetooth socket ([serve]).
 */
class Bike {
    val locale = Locale(Language.fr_FR, Units.Metric, DateTimeFormats.H24)
    val routingStates = CopyOnWriteArrayList<RoutingState>()
    val destinations = CopyOnWriteArrayList<DestinationInformation>()
    val maneuvers = CopyOnWriteArrayList<ManeuverData>()
    val speedLimits = CopyOnWriteArrayList<OptionalInt>()
    @Volatile var hmiDescription: String? = null

    private val communicator = Util.initialize().apply {
        // The route travels as tagged member 1 of the position, which the generated class skips.
        addValueFactory({ Position() }, PositionStatus.ice_staticId())
    }
    private val adapter = communicator.createObjectAdapter("")

    init {
        adapter.add(Factory(), Identity("SessionFactory", "ConnectedRide"))
        adapter.add(Navigation(), NAVIGATION)
    }

    fun serve(input: Input, output: Output) = adapter.serve(input, output, null)

    fun destroy() = communicator.destroy()

    /** A position that also reads the route, tagged member 1. */
    class Position : PositionStatus() {
        var route: RoutePosition? = null

        override fun _iceReadImpl(istr: InputStream) {
            istr.startSlice()
            gpsPosition = dev.ellenor.app.bmw.ice.GpsPosition.ice_read(istr)
            roadName = istr.readString()
            roadLabel = istr.readString()
            if (istr.readOptional(1, OptionalFormat.Class))
                istr.readValue({ route = it }, RoutePosition::class.java)
            istr.endSlice()
        }
    }

    private inner class Factory : SessionFactory_Vehicle {
        override fun createHMISession(remoteHMI_App: Identity, appName: String, icon: ByteArray, current: Current): SessionFactory_Vehicle.CreateHMISessionResult {
            // The app's servant answers on the same link, while this call waits for its reply.
            val app = NavigationView_AppPrx.uncheckedCast(current.con.createProxy(remoteHMI_App))
            hmiDescription = String(app.hmiDescription)
            app.setLocale(locale)
            return SessionFactory_Vehicle.CreateHMISessionResult(
                RemoteHMI_VehiclePrx.uncheckedCast(current.con.createProxy(NAVIGATION)), locale)
        }
    }

    private inner class Navigation : NavigationView_Vehicle {
        override fun setManeuver(maneuver: ManeuverData, current: Current) {
            maneuvers += maneuver
        }

        override fun setGuidingStep(step: GuidingStep, current: Current) {
        }

        override fun setRoutingState(state: RoutingState, current: Current) {
            routingStates += state
        }

        override fun setDestinationInformation(destinationInformation: DestinationInformation, current: Current) {
            destinations += destinationInformation
        }

        override fun setPositionStatus(positionStatus: PositionStatus, current: Current) {
        }

        override fun setSpeedLimit(speedLimit: OptionalInt, current: Current) {
            speedLimits += speedLimit
        }

        override fun setTrafficStatus(trafficStatus: TrafficStatus, current: Current) {
        }
    }

    companion object {
        val NAVIGATION = Identity("NavigationView", "ConnectedRide")
    }
}
