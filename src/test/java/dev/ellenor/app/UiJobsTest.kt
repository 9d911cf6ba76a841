/*
 * Drives the app's screen journeys under Robolectric, each test starting MainActivity through
 * Host.launch and then acting as a rider would: it taps views by their visible label, feeds GPS
 * fixes and advances the looper's clock with Host.idle. Each test then checks what the screen
 * lists, what Settings stored and what the ride service's controller or speech holds. Idles with
 * real = true follow the steps whose answers come from search or routing. Tests share no state,
 * since each one launches its own activity.
 */
package dev.ellenor.app

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import dev.ellenor.app.Host.screen
import dev.ellenor.app.ui.AppSettingsPage
import dev.ellenor.app.ui.BikeSettingsPage
import dev.ellenor.app.ui.MapTab
import dev.ellenor.app.ui.RemotePage
import dev.ellenor.app.ui.VoiceSettingsPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.util.ReflectionHelpers

/** Les travaux de l'écran, depuis MainActivity comme l'appli les lance. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    /**
     * Launching with onboarded = false shows the welcome page. "Plus tard" has to both mark
     * onboarding done and land on the map tab, whose four tab labels are then on screen.
     */
    @Test fun j1FirstRunWelcomesThenLaterRunsOpenTheMap() {
        val a = Host.launch(onboarded = false).get()
        assertTrue(screen(a).contains("Plus tard"))
        Host.tap(Host.top(a), "Plus tard")
        assertTrue(a.current is MapTab)
        assertTrue(Settings(a).onboarded)
        assertTrue(screen(a).containsAll(listOf("Carte", "Groupe", "Trajets", "Moto")))
    }

    @Test fun j1AnInterruptedGuidanceResumesByItselfAfterTheCountdown() {
        // A stored "resume" entry in the ellenor_ride preferences is a JSON list of named points,
        // here one Grenoble destination. It stands for a guidance that was cut off before this
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("ellenor_ride", 0).edit()
            .putString("resume", """[{"name":"Grenoble","lat":45.1885,"lon":5.7245}]""").commit()
        val a = Host.launch().get()
        Host.gps(a, 45.7640, 4.8357); Host.idle(1_000)
        assertTrue(screen(a).contains("Reprendre le guidage ?"))
        // The prompt appears after the first fix; 11 s of looper clock lets its countdown run out
        // without a tap, then 3 s of real time lets routing answer.
        Host.idle(11_000)
        Host.idle(3_000, real = true)
        assertEquals("Grenoble", (a.service!!.controller.route as OsrmRoute).destinationName)
    }

    @Test fun j2ChoosingTheBmwDashSavesItAndOpensItsSettingsOverTheMap() {
        val a = Host.launch(onboarded = false).get()
        // The connected-screen branch asks which brand before finishing onboarding. Picking BMW
        // saves the brand, sets onboarded and opens the bike settings, which back then closes onto
        // the map.
        Host.tap(Host.top(a), "J'ai un écran connecté")
        assertTrue(screen(a).contains("Quel écran ?"))
        Host.tap(Host.top(a), "BMW")
        assertEquals(DashBrand.BMW, Settings(a).brand)
        assertTrue(Settings(a).onboarded)
        assertTrue(a.current is BikeSettingsPage)
        a.onBackPressed(); Host.idle()
        assertTrue(a.current is MapTab)
    }

    @Test fun j3SettingsStoreOrientationAndTheLanguageTakesEffect() {
        val ctl = Host.launch()
        var a = ctl.get()
        Host.tap(Host.top(a), "Moto")
        Host.tap(Host.top(a), "Réglages")
        Host.tap(Host.top(a), "Paysage")
        // "Paysage" is stored as 2, and the activity turns it into SENSOR_LANDSCAPE at once.
        assertEquals(2, Settings(a).screenOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // Offline (no server address), the release notes have no page to open.
        Settings(a).serverUrl = ""
        // With activity checks on, a startActivity that no activity resolves throws, so the
        // release-notes tap must stay on AppSettingsPage without starting anything.
        shadowOf(a.application).checkActivities(true)
        Host.tap(Host.top(a), "Appli")
        Host.tap(Host.top(a), "Notes de version")
        assertTrue(a.current is AppSettingsPage)
        Host.tap(Host.top(a), "Langue")
        Host.tap(Host.top(a), "English")
        // The activity is read again from the controller so that the checks below see it after the
        // language switch.
        a = ctl.get()
        assertEquals("en", I18n.choice(a))
        assertTrue(screen(a).containsAll(listOf("Map", "Group", "Trips", "Bike")))
    }

    @Test fun j14SearchingADestinationPlansTheRouteAndGuides() {
        val a = Host.launch().get()
        Host.gps(a, 45.7640, 4.8357); Host.idle(1_000)
        Host.tap(Host.top(a), "Destination (adresse, ville, col…)")
        (Host.top(a).findFocus() as android.widget.EditText).setText("Grenoble")
        Host.tap(Host.top(a), "Chercher")
        Host.idle(2_000, real = true)
        Host.gps(a, 45.7640, 4.8357); Host.idle(1_000)
        // The result row carries the full place name, so the tap uses it while the planned route's
        // name only has to start with "Grenoble".
        Host.tap(Host.top(a), "Grenoble, Auvergne-Rhône-Alpes, France")
        Host.idle(3_000, real = true)
        val route = a.service!!.controller.route as OsrmRoute
        assertTrue(route.destinationName.startsWith("Grenoble"))
        assertTrue(screen(a).any { it.startsWith("Itinéraire envoyé") })
    }

    @Test fun j17TheCockpitOpensByItselfAboveTenKmhAndLocksWhileRiding() {
        val a = Host.launch().get()
        // 15 is over the ten km/h threshold in the test name; after 6 s of clock the cockpit has
        // opened and locked, so back neither unlocks it nor shows "Fermer".
        Host.gps(a, 45.7640, 4.8357, speed = 15f)
        Host.idle(6_000)
        assertTrue(a.cockpitLocked)
        a.onBackPressed(); Host.idle()
        assertTrue(a.cockpitLocked)
        assertTrue(screen(a).contains("Fermer").not())
    }

    @Test fun j17AReportCountsDownFromFourSeconds() {
        val a = Host.launch().get()
        Host.gps(a, 45.7640, 4.8357); Host.idle(1_000)
        a.openCockpit(); Host.idle()
        // Without a bike's screen the navigation comes first, then the report tiles.
        Host.tap(Host.top(a), "Écran suivant")
        // Drawing frames no longer moves the clock: the banner is read at the instant of the tap.
        ShadowChoreographer.setPaused(true)
        Host.tap(Host.top(a), "Danger")
        // The undo delay is four seconds, all of them left right after the tap.
        assertTrue(screen(a).toString(), screen(a).contains("Envoi dans 4 s"))
    }

    @Test fun j23ALearntRemoteKeyRunsItsActionOnTheMap() {
        val a = Host.launch().get()
        a.openPage(RemotePage(a)); Host.idle()
        // The remote page lists one row per action; the label's grandparent is taken as that row,
        // and its "Choisir" button puts ZOOM_IN in learning mode.
        val label = Host.find(Host.top(a)) { it is android.widget.TextView && it.text == RemoteAction.ZOOM_IN.label }!!
        val row = label.parent.parent as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.first { it is Button && it.text == "Choisir" }.performClick()
        val device = ShadowInputDevice.makeInputDeviceNamed("remote")
        ReflectionHelpers.setField(device, "mIsExternal", true)
        val root = (a.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        // Before the IME, then (when not consumed) to the focused view, as Android hands a key on.
        fun press(code: Int = KeyEvent.KEYCODE_BUTTON_A) {
            val t = SystemClock.uptimeMillis()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
                KeyEvent(t, t, action, code, 0).also { Shadow.extract<ShadowInputEvent>(it).setDevice(device) }
                    .let { root.dispatchKeyEventPreIme(it) || root.dispatchKeyEvent(it) }
        }
        // The first press is learnt rather than run: BUTTON_A is now mapped to ZOOM_IN.
        press()
        assertEquals(RemoteAction.ZOOM_IN, Remote.mapping(a)[KeyEvent.KEYCODE_BUTTON_A])
        a.closePage(); Host.idle()
        val map = (a.current as MapTab).map!!.map!!
        val zoom = map.cameraPosition.zoom
        // Once the page is closed the same key runs the action, zooming the map tab's camera by
        // exactly one level.
        press()
        assertEquals(zoom + 1, map.cameraPosition.zoom, 0.01)
        // The default left arrow (the cockpit's previous screen) pans the map tab's map westwards.
        val lon = map.cameraPosition.target!!.longitude
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(map.cameraPosition.target!!.longitude < lon)
    }

    @Test fun j24VoiceLevelsPerProfileAndTheVoiceTest() {
        val a = Host.launch().get()
        a.openPage(VoiceSettingsPage(a)); Host.idle()
        val s = a.service!!
        val first = Profile.entries.first()
        // Takes the first level that differs from the current one, so the tap has to change the
        // stored value. The CRITICAL level's button reads "Critiques", not its label.
        val pick = VoiceLevel.entries.first { it != s.settings.voice(first) }
        Host.tap(Host.top(a), if (pick == VoiceLevel.CRITICAL) "Critiques" else pick.label)
        assertEquals(pick, s.settings.voice(first))
        Host.tap(Host.top(a), "Tester la voix")
        // The voice test speaks a fixed sample phrase, read back from lastSpoken.
        assertEquals("Adhérence, 300 mètres", s.lastSpoken)
    }
}
