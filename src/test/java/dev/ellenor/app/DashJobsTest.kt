package dev.ellenor.app

import android.widget.EditText
import dev.ellenor.app.Host.screen
import dev.ellenor.app.link.Journal
import dev.ellenor.app.link.LinkState
import dev.ellenor.app.module.ModuleHost
import dev.ellenor.app.module.ModuleScreen
import dev.ellenor.app.ui.DiagnosticPage
import dev.ellenor.app.ui.JoystickPage
import dev.ellenor.protocol.JoystickCommand
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** L'écran Wi-Fi depuis MainActivity : appairage, image, mire, joystick, diagnostic et capture. */
@RunWith(RobolectricTestRunner::class)
class DashJobsTest {
    /** [Host.until], 10 s au plus, Android rejoignant chaque Wi-Fi que l'appli demande. */
    private fun until(what: () -> Boolean) = Host.until(10) { Host.wifi(); what() }

    /** Premier lancement : l'écran Royal Enfield choisi, son réseau saisi (un O tapé pour un 0), appairé. */
    private fun paired(): MainActivity {
        val a = Host.launch(onboarded = false).get()
        Host.tap(Host.top(a), "J'ai un écran connecté")
        Host.tap(Host.top(a), "Royal Enfield")
        var n = 0
        (Host.find(Host.top(a)) { it is EditText } as EditText).setText("k1go2b3c4d5")
        (Host.find(Host.top(a)) { it is EditText && n++ == 1 } as EditText).setText("motdepasse")
        Host.tap(Host.top(a), "Appairer")
        until { a.service!!.link.state == LinkState.CONNECTED && Host.dash.guidance == true }
        return a
    }

    @Test fun j4PairingJoinsTheDashWifiAndTheHandshakeConnects() {
        val a = paired()
        val dash = Host.dash
        // The dash decrypted the SSID and the session key the phone wrapped with its RSA key.
        assertEquals("RE_K1G02B3C4D5", dash.ssid)
        assertEquals(32, dash.sessionKey!!.size)
        assertEquals("ElleNor", dash.hostname)
        assertEquals(true, dash.projection)
        assertEquals("RE_K1G02B3C4D5", Settings(a).ssid)
        until { dash.heartbeats >= 2 }
        assertTrue(screen(a).contains("Connecté · Écran appairé"))
    }

    @Test fun j5DashImagesReachTheDashAndEachIsAcknowledged() {
        // The built-in driver's image settings, saved as its settings page saves them.
        val app = RuntimeEnvironment.getApplication()
        ModuleHost.saveSettings(app, ModuleScreen.tripper(app).manifest, JSONObject().put("fps", 10).put("bitrate", 1050))
        paired()
        val dash = Host.dash
        until { dash.images.size >= 5 && dash.decodedAcks >= 5 }
        assertTrue(Journal.recent().toString(), Journal.recent().any { it.endsWith(", 10 i/s, 1050 kbit/s") })
        // The first image is a key frame led by its parameter sets, the SPS rewritten with a VUI.
        val (first, key) = dash.images.first()
        assertTrue(key)
        assertEquals(listOf(0, 0, 0, 1, 0x67, 66), first.take(6).map { it.toInt() })
        assertFalse(dev.ellenor.protocol.Hex.encode(first).startsWith("000000016742C01EDA02109FAB40"))
        assertFalse(dash.images[1].second)
    }

    @Test fun j6TheTestPatternCodeTypedBackConfirmsTheImageAndSetsTheSafeZone() {
        val a = paired()
        Host.tap(Host.top(a), "Afficher la mire")
        val code = a.service!!.controller.state.testPattern!!.code
        val shown = Host.dash.images.size
        until { Host.dash.images.size > shown + 2 }
        (Host.find(Host.top(a)) { it is EditText && it.hint == "Code lu sur la moto" } as EditText).setText(code)
        Host.tap(Host.top(a), "Valider le code")
        assertTrue(screen(a).contains("✓ L'image arrive sur la moto."))
        Host.tap(Host.top(a), "3")
        assertEquals(3, Settings(a).safeZone)
        Host.tap(Host.top(a), "Terminer")
        assertEquals(null, a.service!!.controller.state.testPattern)
    }

    @Test fun j7JoystickCodesAreAcknowledgedAndActedOnOutsideDiscovery() {
        val a = paired()
        val s = a.service!!
        val arrow = s.controller.state.arrowMode
        Host.dash.joystick(JoystickCommand.RECENTER.code)
        until { JoystickCommand.RECENTER.code in Host.dash.joystickAcks && s.controller.state.arrowMode != arrow }
        // On the discovery page presses are listed, not acted on; unknown codes are not acknowledged.
        a.openPage(JoystickPage(a)); Host.idle()
        Host.dash.joystick(JoystickCommand.RECENTER.code)
        Host.dash.joystick(0x7F)
        until { screen(a).any { "? 0x7F  code inconnu" in it } && Host.dash.joystickAcks.size == 2 }
        assertEquals(listOf(0x15, 0x15), Host.dash.joystickAcks.toList())
        assertTrue(s.controller.state.arrowMode != arrow)
    }

    @Test fun j8DiagnosticSendsRawFramesAndTheCaptureReplays() {
        val a = paired()
        a.openPage(DiagnosticPage(a)); Host.idle()
        assertTrue(screen(a).any { it.startsWith("État : Connecté — Écran appairé") && "Poignée de main : faite" in it })
        Host.tap(Host.top(a), "Guidage OFF")
        until { Host.dash.guidance == false }
        Host.idle(1_000)
        assertTrue(screen(a).any { "→ guidage actif OFF (manuel)" in it })
        a.service!!.disconnect()
        Host.idle(500, real = true)
        val capture = File(a.getExternalFilesDir(null), "captures").listFiles()!!.single()
        val replay = Host.replay(capture.path)
        assertTrue(replay, "ssid : RE_K1G02B3C4D5" in replay && "poignée de main ACCEPTÉE" in replay)
        assertTrue(replay, "→ 08:00" in replay)
        // Focused on one TLV, only its value changes are listed.
        val focused = Host.replay(capture.path, "07:01")
        assertTrue(focused, "07:01 = 01 (1)" in focused && "→" !in focused)
    }
}
