/*
 * Drives screen modules through the running app, which Host launches. The tests cover four cases:
 * a catalog package whose signature the app refuses, a development module talking UDP to a screen
 * socket on loopback, the built-in chrono page inside the cockpit WebView, and the atelier
 * replaying a capture into a dev module. echo() gives a module's files with its ports filled in,
 * and zip() packs them for the catalog or the dev folder. Background work is awaited with until,
 * which polls a condition, before the screen or toasts are checked.
 */
package dev.ellenor.app

import android.webkit.WebView
import dev.ellenor.app.Host.screen
import dev.ellenor.app.Host.until
import dev.ellenor.app.link.CaptureWriter
import dev.ellenor.app.link.LinkState
import dev.ellenor.app.module.ModuleCatalog
import dev.ellenor.app.module.ModuleDev
import dev.ellenor.app.ui.AtelierPage
import dev.ellenor.app.ui.CockpitSettingsPage
import dev.ellenor.app.ui.ModuleSettingsPage
import dev.ellenor.app.ui.ModulesPage
import dev.ellenor.app.ui.activePilot
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Les modules, depuis MainActivity et le service comme l'appli les lance. */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    /** A screen module on UDP: hello to the screen once open, echo of what it hears, its "night" setting sent on change. */
    private fun echo(phone: Int = 4000, screen: Int = 4001) = mapOf(
        "manifest.json" to """{"api": 2, "id": "test.echo", "name": "Echo", "version": "1.0.0", "author": "Test",
            "screen": {"main": "main.js", "wifi": {"udp": [$phone, $screen]}},
            "settings": [{"id": "night", "label": "Nuit", "type": "toggle", "default": false}]}""",
        "main.js" to """
            let gw = null;
            const send = t => ({ type: 'send', channel: 'dash', host: gw, port: $screen, data: Uint8Array.from(t, c => c.charCodeAt(0)) });
            globalThis.ellenorModule = { onEvent(events) {
              const out = [];
              for (const e of events) {
                if (e.type === 'network') gw = e.gateway;
                if (e.type === 'start') out.push({ type: 'open', channel: 'dash', kind: 'udp', localPort: $phone });
                if (e.type === 'open') out.push(send('hello'));
                if (e.type === 'packet') out.push(send(String.fromCharCode(...e.data)), { type: 'status', connected: true, text: 'Écran relié' });
                if (e.type === 'settings') out.push(send('night=' + e.settings.night));
              }
              return out;
            } };""",
    ).mapValues { it.value.toByteArray() }

    /** A zip the package reader takes: stored entries, sizes in the local headers. */
    private fun zip(files: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            for ((name, b) in files) {
                // For a STORED entry, ZipOutputStream needs the size, compressed size and CRC set
                // before putNextEntry, or it throws. With them known up front, it writes them in
                // the local header instead of a data descriptor after the data.
                z.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED; size = b.size.toLong(); compressedSize = size
                    crc = CRC32().apply { update(b) }.value
                })
                // The bytes go in uncompressed, and closing the entry checks their count and CRC
                // against the values set above.
                z.write(b)
            }
        }
    }.toByteArray()

    @Test fun j10TheCatalogListsModulesAndRefusesOneItsServerCannotSign() {
        val a = Host.launch().get()
        // The package is offered with a Base64 signature of 64 bytes, each set to 1. The expected
        // toast and the empty installed list show that the catalog rejects it at install.
        Host.server.addModule(zip(echo()), Base64.getEncoder().encodeToString(ByteArray(64) { 1 }))
        a.openPage(ModulesPage(a))
        // The list shows the manifest's name and version, so the catalog entry has been read.
        until { "Echo 1.0.0" in screen(a) }
        Host.tap(Host.top(a), "Installer")
        until { ShadowToast.getTextOfLatestToast()?.contains("refusé") == true }
        assertEquals("Echo : signature du catalogue invalide : module refusé", ShadowToast.getTextOfLatestToast())
        assertTrue(ModuleCatalog.installed(a).isEmpty())
    }

    @Test fun j11ADevModuleDrivesTheScreenOnItsWifiAndGetsItsSettingsAtOnce() {
        val a = Host.launch().get()
        val s = a.service!!
        // This socket plays the screen. The 30 s timeout makes receive fail instead of hanging the
        // test when no datagram comes.
        val dash = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 30_000 }
        // Port 0 picks a free port, which is released at once so the module's 'open' can bind it
        // as its localPort.
        val phone = DatagramSocket(0).use { it.localPort }
        val dir = File(ModuleDev.dir(a), "echo").apply { mkdirs() }
        // The files go unpacked into a folder of the dev directory, with the manifest naming both
        // ports.
        echo(phone, dash.localPort).forEach { (name, b) -> File(dir, name).writeBytes(b) }
        s.settings.apply { brand = DashBrand.ROYAL_ENFIELD; ssid = "RE_ESSAI"; moduleDev = true }
        s.connect()
        assertEquals("Echo 1.0.0", activePilot(a, s))
        // Android joins the screen's Wi-Fi: here, a network on this machine.
        Host.wifi()
        // Blocks until the module sends one datagram to the screen socket, and reads up to 100
        // bytes of it.
        fun heard() = DatagramPacket(ByteArray(100), 100).also { dash.receive(it) }
        val hello = heard()
        assertEquals("hello", String(hello.data, 0, hello.length))
        // Answers to the sender's address, which is the module's socket. The module echoes the
        // packet back and sends a status with connected true.
        dash.send(DatagramPacket("OK".toByteArray(), 2, hello.socketAddress))
        until { s.link.state == LinkState.CONNECTED }
        assertEquals("OK", heard().let { String(it.data, 0, it.length) })
        a.openPage(ModuleSettingsPage(a, s.moduleScreen!!.manifest))
        // The toggle goes from its false default to true, so the module gets a 'settings' event
        // and sends the new value at once.
        Host.tap(Host.top(a), "Nuit")
        assertEquals("night=true", heard().let { String(it.data, 0, it.length) })
    }

    @Test fun j12TheBuiltInChronoEnabledInTheSettingsRunsInTheCockpit() {
        val a = Host.launch().get()
        a.openPage(CockpitSettingsPage(a))
        Host.tap(Host.top(a), "Chrono 1.0.0")
        Host.tap(Host.top(a), "Ouvrir le cockpit")
        // The module's page comes after the built-in ones.
        Host.tap(Host.top(a), "Écran précédent")
        val web = Host.find(Host.top(a)) { it is WebView } as WebView
        // The page loads (the WebView's part): the runtime and the module's page go in.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // The backslashes are needed because the page's markup reaches the WebView inside a quoted
        // JavaScript string.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("id=\\\"chrono\\\""))
        // Calls the ElleNorUi bridge's tap by reflection with "go", as a tap in the page would.
        // The module's next render should then contain "Arrêt".
        shadowOf(web).getJavascriptInterface("ElleNorUi").let { it.javaClass.getMethod("tap", String::class.java).invoke(it, "go") }
        until { "Arrêt" in shadowOf(web).lastEvaluatedJavascript }
    }

    @Test fun j13TheAtelierReplaysACaptureIntoTheDevModule() {
        val a = Host.launch().get()
        // Packed with the default ports 4000 and 4001, and saved as a .dlx file in the dev
        // directory.
        zip(echo()).let { File(ModuleDev.dir(a), "echo.dlx").writeBytes(it) }
        // After the ssid header, each line holds time, direction, channel and hex payload: two '<'
        // packets and one '>' packet here.
        File(CaptureWriter.dir!!.apply { mkdirs() }, "capture-essai.txt").writeText(
            "# ssid: RE_ESSAI\n0\t<\tdash\t6869\n40\t>\tdash\t6869\n80\t<\tdash\t4F4B\n")
        a.openPage(AtelierPage(a))
        assertTrue("Echo 1.0.0 de Test" in screen(a))
        Host.tap(Host.top(a), "capture-essai.txt")
        until { screen(a).any { it.startsWith("2 paquets") } }
        // The two '<' lines are the screen packets replayed, and the single '>' line is the
        // capture's own dash count of 1.
        assertTrue(screen(a).any { it.startsWith("2 paquets de l'écran rejoués. Envoyés par le module : dash 3 (capture : dash 1). Module resté en marche.") })
    }
}
