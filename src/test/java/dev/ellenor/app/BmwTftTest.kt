package dev.ellenor.app

import android.bluetooth.BluetoothManager
import dev.ellenor.app.bmw.ice.RoutingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.Bike
import java.util.OptionalInt

/**
 * J9 : RideService pilote le TFT BMW tant que l'écran choisi est BMW ; la moto de remplacement
 * répond sur le socket RFCOMM que les ombres Bluetooth de Robolectric donnent à l'appareil appairé.
 * L'horloge de l'appli est celle de Robolectric, pour passer les 15 s entre deux tentatives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["dev.ellenor.app"])
class BmwTftTest {
    /** Une seconde de boucle par tour, le GPS immobile, jusqu'à [done]. */
    private fun until(a: MainActivity, done: () -> Boolean) {
        repeat(200) { Host.gps(a, 45.7640, 4.8357); Host.idle(1_000); if (done()) return; Thread.sleep(50) }
        throw AssertionError("délai dépassé")
    }

    @Test fun j9GuidanceReachesTheBondedBikeAndNoBikeIsSaid() {
        val app = RuntimeEnvironment.getApplication()
        Settings(app).brand = DashBrand.BMW
        shadowOf(app).grantPermissions(*BT_PERMISSIONS.toTypedArray())
        val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter.also { shadowOf(it).setEnabled(true) }
        val a = Host.launch().get()
        val s = a.service!!
        until(a) { s.bmw.status != "Pas encore connecté" }
        Host.tap(Host.top(a), "Moto")
        Host.tap(Host.top(a), "Écran de la moto")
        assertTrue(Host.screen(a).contains("Aucune moto BMW appairée en Bluetooth"))

        // The bike is bonded; its RFCOMM socket's streams lead to the stand-in.
        val bike = Host.bondBike(bluetooth)
        var err: String? = "?"
        s.planRoute(Place("Villefranche", GeoPoint(45.9890, 4.7190))) { err = it }
        until(a) { bike.speedLimits.isNotEmpty() }
        assertNull(err)
        assertEquals("Connecté à BMW Motorrad R 1250 GS", s.bmw.status)
        assertTrue(bike.hmiDescription!!.contains("name=\"ElleNor\""))
        assertEquals(RoutingState.RouteGuidanceIsActive, bike.routingStates.first())
        assertEquals("Villefranche", bike.destinations.single().destinationName)
        val route = (bike.maneuvers.first().positionStatus as Bike.Position).route!!
        assertEquals((s.controller.route as OsrmRoute).totalMeters, route.distanceToDestination.toDouble(), 50.0)
        assertEquals(OptionalInt.of(80), bike.speedLimits.first())
        bike.destroy()
    }
}
