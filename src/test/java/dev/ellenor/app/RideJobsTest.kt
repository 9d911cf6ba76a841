package dev.ellenor.app

import android.Manifest
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import android.widget.EditText
import dev.ellenor.app.ui.FuelPage
import dev.ellenor.protocol.JoystickCommand
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.AppServer
import standin.PublicPlaces
import standin.PublicWeb
import standin.Sky
import java.time.Duration

/**
 * Les jobs de la sortie à travers RideService, tel que l'appli le crée : le GPS du téléphone nourri
 * par le test, le serveur de l'appli et les services publics de remplacement en boucle locale.
 * L'horloge de l'appli est celle de Robolectric, que le test avance seconde par seconde.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["dev.ellenor.app"])
class RideJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: AppServer
    private lateinit var s: RideService
    /**
     * A spoken line is appended once per change of lastSpoken, so the same line spoken twice in a
     * row is kept only once.
     */
    private val said = ArrayList<String>()
    /**
     * The last position fed to the service; ride() and the direction helpers start from it.
     */
    private var at = GeoPoint(45.7640, 4.8357)

    @Before fun start() {
        // Robolectric's SystemClock starts at the real current time, the same base that j42 reads
        // from System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        server = AppServer.start()
        PublicWeb.start()
        // Set before the service exists, so that the service is built against this server.
        Settings(app).serverUrl = server.url
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)
        s = Robolectric.buildService(RideService::class.java).create().get()
    }

    @After fun stop() = server.stop()

    /** [seconds] secondes de boucle, le GPS à [p] à [speed] m/s vers [bearing]. */
    private fun gps(p: GeoPoint, speed: Float = 0f, bearing: Float = 0f, seconds: Int = 1) = repeat(seconds) {
        at = p
        Host.gps(app, p.lat, p.lon, speed, bearing)
        tick(1)
    }

    private fun tick(seconds: Int) = repeat(seconds) {
        // Runs the looper's tasks that fall due within the next second and moves its clock on by
        // one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        s.lastSpoken.takeIf { it.isNotEmpty() && said.lastOrNull() != it }?.let { said += it }
    }

    /** Roule tout droit de la position courante vers [to], à [speed] m/s, jusqu'à [stopAt] m de lui. */
    private fun ride(to: GeoPoint, speed: Float = 20f, stopAt: Double = 10.0) {
        // Moves in steps of at most speed metres, one per simulated second, and cuts the last step
        // short so the ride ends stopAt from the target. For example, from 1000 m at 20 m/s with
        // stopAt 10, 49 steps cover 980 m and a 10 m step ends it.
        while (Geo.distance(at, to) > stopAt) {
            val d = minOf(speed.toDouble(), Geo.distance(at, to) - stopAt)
            // The fraction d / distance places the next point d metres along the straight line to
            // the target.
            gps(Geo.interpolate(at, to, d / Geo.distance(at, to)), speed, Geo.bearing(at, to))
        }
    }

    /** Laisse les fils du réseau travailler jusqu'à [done] ; [ticking] : la boucle tourne aussi. */
    private fun until(ticking: Boolean = false, done: () -> Boolean) {
        // Tries at most 300 rounds with a 50 ms sleep each, then fails the test. That is about 15
        // s of real time, or 300 app seconds when ticking.
        repeat(300) { if (ticking) tick(1) else shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
        throw AssertionError("délai dépassé")
    }

    /**
     * Uses 111 320 m per degree of latitude. east() divides by cos(lat) because longitude degrees
     * shrink, giving about 77 700 m per degree at this latitude.
     */
    private fun north(p: GeoPoint, m: Double) = GeoPoint(p.lat + m / 111_320.0, p.lon)
    private fun east(p: GeoPoint, m: Double) = GeoPoint(p.lat, p.lon + m / (111_320.0 * Math.cos(Math.toRadians(p.lat))))
    /**
     * Reads the server's hazards around the current position, as client "test".
     */
    private fun hazards(): JSONArray = JSONArray(Cloud({ server.url }, "test").call("GET", "/hazards?lat=${at.lat}&lon=${at.lon}"))

    @Test fun j15GuidanceAnnouncesTurnsReroutesAndArrives() {
        // North then east, so the route turns right at the corner.
        val corner = north(at, 1500.0)
        val end = east(corner, 1200.0)
        gps(at, seconds = 2)
        // "?" marks that no answer has come yet, since the callback's null means success.
        var err: String? = "?"
        s.planRoute(Place("Arrivée", end)) { err = it }
        until { err != "?" }
        assertNull(err)
        err = "?"
        s.addStop(Place("Coin", corner)) { err = it }
        until { err != "?" }
        assertNull(err)
        val route = s.controller.route as OsrmRoute
        assertEquals(listOf(Place("Coin", corner)), route.stops)
        // Stops 150 m short of the corner, where the turn announcement is expected.
        ride(north(corner, -150.0))
        assertTrue(said.toString(), said.any { it.startsWith("Dans") && it.contains("droite") })
        // 150 m off the line for more than 5 s: a new route from here.
        gps(east(at, 150.0), 10f, 90f, seconds = 7)
        assertTrue(said.contains("Recalcul de l'itinéraire"))
        // Reference inequality: waits for the reroute to replace the route object.
        until { s.controller.route !== route }
        ride(corner); ride(end)
        tick(2)
        assertTrue(said.contains("Vous êtes arrivé"))
        // Arrival clears the route.
        assertNull(s.controller.route)
    }

    @Test fun j18HazardsReportedAlertedAndVoted() {
        gps(at, 10f, 0f, seconds = 2)
        // While moving, this button reports a hazard, which reaches the server as type DANGER.
        s.onCommand(JoystickCommand.REMOVE_WAYPOINT)
        gps(at, 10f, 0f, seconds = 5)
        // A remoteId shows that the server accepted the report.
        until { s.controller.myHazards().singleOrNull()?.remoteId != null }
        assertEquals("DANGER", hazards().getJSONObject(0).getString("type"))
        // Someone else reports gravel 600 m ahead.
        val gravel = north(at, 600.0)
        Cloud({ server.url }, "autre").call("POST", "/hazards",
            JSONObject().put("type", "GRAVEL").put("lat", gravel.lat).put("lon", gravel.lon))
        s.syncHazardsNow()
        // The rider's own hazard plus the gravel.
        until { s.controller.state.hazards.size == 2 }
        // Ends 300 m before the gravel, where HazardAhead and a grip warning are expected.
        ride(gravel, 15f, 300.0)
        assertTrue(s.controller.state.alert is Alert.HazardAhead)
        assertTrue(said.last().startsWith("Adhérence"))
        ride(north(gravel, 60.0), 15f)
        // Once 60 m past the gravel, the service asks whether it is still there.
        until(ticking = true) { s.controller.state.alert is Alert.StillThere }
        assertTrue(said.last().endsWith("toujours là ?"))
        // The same button now answers, and the server counts one confirmation.
        s.onCommand(JoystickCommand.REMOVE_WAYPOINT)
        until { (0 until hazards().length()).any { hazards().getJSONObject(it).optInt("confirmations") == 1 } }
    }

    @Test fun j19SpeedCameraZoneAlertOnApproach() {
        // Waits for the speed-camera zones to load.
        until { s.controller.zones.isNotEmpty() }
        val radar = PublicPlaces.radars.first { it.type != "urbain" }
        val camera = GeoPoint(radar.at.lat, radar.at.lon)
        // Starts 900 m south of the camera, where no alert is expected yet.
        gps(north(camera, -900.0), 20f)
        assertNull(s.controller.state.alert)
        // Inside 300 m, the danger zone alert and its voice line are expected.
        ride(camera, 20f, 300.0)
        assertEquals(Alert.DangerZone, s.controller.state.alert)
        assertEquals("Zone de danger", said.last())
    }

    @Test fun j21ReturnToStartAlongTheTrail() {
        val start = at
        gps(start, 5f, seconds = 2)
        // This button is expected to switch the profile to OFFROAD.
        s.onCommand(JoystickCommand.START_MUSIC)
        assertEquals(Profile.OFFROAD, s.controller.state.profile)
        // The trail goes 300 m north, then 200 m east.
        ride(north(start, 300.0), 8f)
        ride(east(at, 200.0), 8f)
        // This button sets the target to the starting point.
        s.onCommand(JoystickCommand.START_NAVIGATION)
        assertEquals(Target.Start, s.controller.state.target)
        assertEquals("Retour au depart", s.controller.tick().guidance?.instruction)
        ride(north(start, 300.0), 8f)
        // Comes back along the trail to within 5 m of the start.
        ride(start, 8f, 5.0)
        tick(1)
        assertTrue(said.contains("Point de départ atteint"))
        assertNull(s.controller.state.target)
    }

    // The start's phone screen and text, on which the fuel page is shorter than the screen.
    @Config(qualifiers = "+w411dp-h891dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun j22FuelRangeAlertsAndFill() {
        s.fuel.tankLiters = 3.0   // 79 km full
        s.fuel.kmSinceFill = 18.0
        gps(at, 30f, 90f, seconds = 2)
        // Three 1 km steps east at 30 m/s, starting from 18 km since the fill.
        repeat(3) { gps(east(at, 1000.0), 30f, 90f) }
        assertTrue(said.last().startsWith("Autonomie faible"))
        // With 48 km since the fill, the next steps turn the warning into the reserve one.
        s.fuel.kmSinceFill = 48.0
        repeat(3) { gps(east(at, 1000.0), 30f, 90f) }
        assertTrue(said.last().startsWith("Réserve"))
        // The fill is typed into the fuel page's field, the page on this service.
        Settings(app).onboarded = true
        val a = Host.show(s).get()
        a.openPage(FuelPage(a)); Host.idle(1_000)
        // Tapping the field focuses it, so the focused view is its EditText.
        Host.tap(Host.top(a), "Litres")
        (Host.top(a).findFocus() as EditText).setText("2")
        Host.tap(Host.top(a), "J'ai ces litres")
        // 2 of the 3 litres give 79 × 2 / 3 ≈ 52.7 km of range, and the saved gauge restarts at 0
        // km.
        assertEquals(79.0 * 2 / 3, s.fuel.rangeKm, 0.1)
        assertEquals(0.0, FuelGauge.load(app).kmSinceFill, 0.0)
    }

    @Test fun j25CrashCountdownSmsAndCrashOk() {
        Host.sms()
        val a = Host.show(s).get()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // An accelerometer is added so the service has one to listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        s.crash.contacts = listOf(EmergencyContact("Léa", "+33600000001"))
        s.crash.enabled = true
        // Five readings a second, 200 ms of looper time apart.
        fun accel(x: Float, z: Float, seconds: Int) = repeat(seconds * 5) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(x, 0f, z)).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        gps(at, 15f, 0f, seconds = 3)
        accel(0f, 9.81f, 6)                     // upright, riding
        gps(at, 0f)
        // A spike of 45 m/s², about 4.6 g, right after stopping.
        accel(0f, 45f, 1)                       // the hit
        // Twelve seconds at rest, with gravity on the x axis.
        repeat(12) { gps(at); accel(9.81f, 0f, 1) }     // lying still on its side
        assertTrue(s.crash.counting)
        assertEquals("Chute détectée. Alerte dans une minute", said.first { it.startsWith("Chute") })
        // The countdown screen over MainActivity's pages.
        assertNotNull(Host.find(a.window.decorView) { it is CountdownRing })
        assertTrue(Host.screen(a).contains("Je vais bien"))
        // « Je vais bien » from the notification reaches the service.
        val ok = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(CrashGuard.NOTIF_ID).actions[0].actionIntent
        // Delivers the action's saved intent the way the system would start the service.
        s.onStartCommand(shadowOf(ok).savedIntent, 0, 2)
        assertFalse(s.crash.counting)
        // A handlebar button cancels it too.
        s.crash.start(false)
        s.onJoystick(JoystickCommand.VOLUME_UP)
        tick(1)
        assertFalse(s.crash.counting)
        s.crash.start(false)
        // 62 s outlasts the one-minute countdown, so the SMS goes to the contact.
        tick(62)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+33600000001", sms.destinationAddress)
        // The message carries a link on the app server.
        assertTrue(sms.parts.joinToString(""), sms.parts.joinToString("").contains(server.url + "/a?p="))
    }

    @Test fun j25CrashDetectionListensFromTheStartWhenEnabled() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        s.crash.enabled = true
        // The service is created again, as after a restart: detection stays on.
        s.onDestroy()
        s = Robolectric.buildService(RideService::class.java).create().get()
        assertTrue(sensors.hasListener(s.crash))
    }

    @Test fun j26LiveShareSendsPositions() {
        var err: String? = "?"
        // The callback's null means the share started.
        s.live.start("Léa", 2) { err = it }
        until { err != "?" }
        assertNull(err)
        val url = s.live.url!!
        gps(at, 10f, seconds = 2)
        until { s.live.lastOk > 0 }
        // Another client reads the shared URL's path and expects the last position, within 1e-3
        // degrees.
        val seen = JSONObject(Cloud({ server.url }, "proche").call("GET", url.removePrefix(server.url)))
        assertEquals(at.lat, seen.getDouble("lat"), 1e-3)
    }

    @Test fun j27DemoModeDrivesTheRide() {
        s.simulate = true
        tick(20)
        val st = s.controller.state
        assertEquals(DEMO_ROAD_LOOP, st.route)
        // The simulated position must lie within 3 km of a point of the loop.
        assertTrue(DEMO_ROAD_LOOP.any { Geo.distance(it, st.fix!!.point) < 3_000 })
        assertEquals(2, st.friends.size)
        assertEquals(2, st.hazards.size)
        assertNotNull(st.guidance)
        s.simulate = false
        // Turning demo mode off clears the route.
        assertTrue(s.controller.state.route.isEmpty())
    }

    @Test fun j42RainAheadOnTheRouteAndAtRideEnd() {
        // A start hour and a route north from Lyon where rain starts 10 to 45 min ahead.
        val end = north(at, 60_000.0)
        val now = System.currentTimeMillis()
        val hour = (1..150).first { h ->
            val t = now + h * 3_600_000L
            // Samples the 60 km at 80 km/h, which is 60 000 m / 22.2 m/s = 2700 s of travel, and
            // keeps the first 8 samples.
            val pts = Weather.samples(listOf(at, end), 60_000.0, 60_000 / (80 / 3.6), t).take(8)
            Weather.rainAhead(pts.map { Sky.forecast(it.point.lat, it.point.lon, it.t).let { o ->
                Weather.At(it.along, it.t, o.getDouble("temp"), o.getDouble("rain"), o.getInt("prob"), o.getDouble("gust"), o.getInt("code")) } }, t) in 15..40
        }
        // The clock jumps to that hour so the app's forecasts match the search above.
        SystemClock.setCurrentTimeMillis(now + hour * 3_600_000L)
        gps(at, 20f, seconds = 2)
        var err: String? = "?"
        s.planRoute(Place("Nord", end)) { err = it }
        until { err != "?" }
        // The route card on the map tab shows the forecast along it; a tap gives each point.
        Settings(app).onboarded = true
        val ctl = Host.show(s)
        val a = ctl.get()
        // The route card's rain line names either a single km or a km range.
        until(ticking = true) { Host.screen(a).any { it.matches(Regex("Pluie probable (au km \\d+|du km \\d+ au km \\d+), vers .+")) } }
        Host.tap(Host.top(a), "Pluie probable")
        val detail = Host.screen(a)
        assertTrue(detail.toString(), "Météo du trajet" in detail && detail.any { it.startsWith("km 0 · ") })
        // The activity is torn down, so the rest runs on the service alone.
        ctl.pause().stop().destroy()
        gps(north(at, 20.0), 20f)
        until(ticking = true) { s.carState().rainIn != null }
        tick(1)
        assertTrue(said.toString(), said.any { it.startsWith("Pluie dans") })
        // The ride ends: the trip, its rain and the bike's chain.
        ride(north(at, 3_000.0), 25f)
        s.clearRoute()
        // 31 minutes of one-second ticks after the route is cleared, after which rideEnd is
        // expected.
        tick(31 * 60)
        val trip = s.rideEnd!!
        val rain = s.tripRain(trip)
        assertNotNull(rain)
        s.closeTrip(trip, s.garage.currentId, rain!!, false)
        // The trip's distance in km goes onto the current bike's chain count, which starts at 0
        // here.
        assertEquals(trip.meters / 1000.0, s.garage.current.chainKm, 0.01)
        // Closing the trip clears rideEnd.
        assertNull(s.rideEnd)
    }
}
