package dev.ellenor.app.module

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Handler
import android.os.Looper
import dev.ellenor.app.DashBrand
import dev.ellenor.app.RideService
import dev.ellenor.app.Settings
import dev.ellenor.app.link.CaptureWriter
import dev.ellenor.app.link.ElleNor
import dev.ellenor.app.link.Journal
import dev.ellenor.app.link.LinkState
import dev.ellenor.app.link.VideoStreamer
import dev.ellenor.app.tr
import dev.ellenor.protocol.JoystickCommand
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * Un écran de moto piloté par un module : le Wi-Fi de l'écran rejoint comme le fait le lien natif,
 * le module hébergé par [ModuleHost] avec la moto ainsi connue, l'état de la course à chaque tour,
 * les images qu'il demande, et ce qu'il rend au service (état du lien, commandes, données de la moto).
 */
class ModuleScreen(
    private val s: RideService,
    private val pkg: ModulePackage,
    private val granted: Set<ModuleManifest.Permission>,
) {
    val manifest: ModuleManifest get() = pkg.manifest
    /** Les données de la moto que le module a remontées. */
    @Volatile var bikeData: JSONObject? = null
        private set
    /** Le module demande les images du guidage. */
    val wantsFrames: Boolean get() = frames != null

    @Volatile private var host: ModuleHost? = null
    @Volatile private var frames: ModuleBroker.Command.Frames? = null
    @Volatile private var streamer: VideoStreamer? = null
    private var lastFrame = 0L
    private var callback: ConnectivityManager.NetworkCallback? = null
    private val cm get() = s.getSystemService(ConnectivityManager::class.java)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        if (manifest.screen?.wifi == true && s.settings.ssid.isNotBlank()) joinWifi() else run(null, null)
    }

    /** Redemande le Wi-Fi de l'écran ; null si ce module ne s'y relie pas. */
    fun retryWifi(): Unit? = if (manifest.screen?.wifi == true && s.settings.ssid.isNotBlank()) joinWifi() else null

    fun stop() {
        stopHost()
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        state(LinkState.OFFLINE, tr("Déconnecté"))
    }

    /** Donne au module l'état de la course, selon ses permissions. */
    fun tick() {
        host?.ride(s.ride(granted))
    }

    /** Une image du guidage : au module, au format et au rythme qu'il a demandés. */
    fun push(frame: Bitmap) {
        val f = frames ?: return
        val video = streamer
        if (video != null) {
            runCatching { video.push(frame) }.onFailure { Journal.log("module ${manifest.id} : vidéo : $it") }
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastFrame < 1000 / f.fps) return
        lastFrame = now
        val out = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888)
        val (l, t, r, b) = f.insets
        val fit = VideoStreamer.fit(frame.width, frame.height, f.width - l - r, f.height - t - b)
        Canvas(out).apply {
            drawColor(Color.BLACK)
            drawBitmap(frame, null, Rect(l + fit[0], t + fit[1], l + fit[2], t + fit[3]), paint)
        }
        val bytes = if (f.format == "jpeg") ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            else ByteBuffer.allocate(out.byteCount).also { out.copyPixelsToBuffer(it) }.array()
        host?.event(JSONObject().put("type", "frame").put("format", f.format)
            .put("width", f.width).put("height", f.height), bytes)
    }

    private fun joinWifi() {
        stopHost()
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        val ssid = s.settings.ssid
        val request = ElleNor.wifiRequest(ssid, s.settings.password, s.settings.wpa3)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Journal.log(ModuleDiagnostic.phone(s, network))
                run(network, cm.getLinkProperties(network))
            }
            override fun onLost(network: Network) {
                stopHost()
                state(LinkState.LOST, tr("Wi-Fi perdu, reprise automatique"))
            }
            override fun onUnavailable() {
                state(LinkState.OFFLINE, tr("Réseau introuvable (moto allumée ? SSID, mot de passe, WPA2/WPA3 ?)"))
            }
        }
        callback = cb
        state(LinkState.CONNECTING, tr("Connexion à %s", ssid))
        cm.requestNetwork(request, cb)
    }

    /** Lance le module avec la moto connue : le réseau de l'écran s'il y en a un, son Bluetooth. */
    private fun run(network: Network?, props: LinkProperties?) {
        stopHost()
        val local = props?.linkAddresses?.firstOrNull { it.address is Inet4Address }
        val bike = ModuleBroker.Bike(
            local?.let { ModuleBroker.Subnet(it.address as Inet4Address, it.prefixLength) },
            s.settings.moduleBluetooth.ifBlank { null },
            s.settings.ssid.ifBlank { null },
            props?.routes?.mapNotNull { it.gateway as? Inet4Address }?.firstOrNull { !it.isAnyLocalAddress },
        )
        if (network != null) CaptureWriter.start(s.settings.ssid)
        state(LinkState.CONNECTING, tr("Module « %s » lancé", manifest.name))
        host = ModuleHost(s, pkg, granted, bike, network, object : ModuleHost.Listener {
            override fun onLog(line: String) = Journal.log("module ${manifest.id} : $line")
            override fun onStopped(reason: String, failed: Boolean) {
                Journal.log("module ${manifest.id} arrêté : $reason")
                if (failed) state(LinkState.LOST, tr("Module arrêté : %s", reason))
            }
            // The service is used on the main thread.
            override fun onSay(text: String) { main.post { s.say(text) } }
            override fun onReport(type: String) { main.post { s.report(type) } }
            override fun onJoystick(command: JoystickCommand) = s.onJoystick(command)
            override fun onStatus(connected: Boolean, text: String) =
                state(if (connected) LinkState.CONNECTED else LinkState.CONNECTING, text)
            override fun onFrames(frames: ModuleBroker.Command.Frames?) = startFrames(frames, network, bike.gateway)
            override fun onBikeData(data: JSONObject) { bikeData = data }
        }).also { it.start() }
    }

    /** Le flux demandé : H.264 par l'encodeur du lien natif, remis au module ; sinon des images brutes. */
    private fun startFrames(f: ModuleBroker.Command.Frames?, network: Network?, screen: InetAddress?) {
        stopFrames()
        if (f?.format == "h264") streamer = runCatching {
            VideoStreamer(network, screen ?: InetAddress.getLoopbackAddress(), f.width, f.height, f.fps,
                if (f.bitrate > 0) f.bitrate else VideoStreamer.bitrateFor(f.width, f.height, f.fps),
                sink = { au, key, pts ->
                    host?.event(JSONObject().put("type", "frame").put("format", "h264").put("key", key).put("ptsUs", pts), au)
                }, insets = f.insets.toIntArray()).also { it.start() }
        }.onFailure { Journal.log("module ${manifest.id} : vidéo impossible : $it") }.getOrNull()
        frames = f
    }

    private fun stopFrames() {
        frames = null
        streamer?.let { runCatching { it.stop() } }
        streamer = null
    }

    private fun stopHost() {
        host?.stop()
        host = null
        stopFrames()
        CaptureWriter.stop()
    }

    private fun state(st: LinkState, text: String) = s.link.moduleState(st, text)

    companion object {
        const val TRIPPER = "dev.ellenor.tripper"

        /** Le pilote du Tripper : celui du catalogue s'il est installé, sinon celui livré (son manifeste, ses réglages). */
        fun tripper(ctx: Context): ModulePackage = ModuleCatalog.installed(ctx, TRIPPER)?.pkg
            ?: ModulePackage.fromFiles(ctx.assets.list("modules/tripper").orEmpty().associateWith { f ->
                ctx.assets.open("modules/tripper/$f").use { it.readBytes() }
            })

        /** Le module de l'Atelier, quand il pilote l'écran (mode développeur, lien relancé). */
        fun devPilot(ctx: Context, st: Settings): ModulePackage? =
            if (!st.moduleDev || !st.reLink) null
            else ModuleDev.load(ctx).getOrNull()?.takeIf { it.manifest.screen != null }

        /**
         * Le module qui pilote l'écran choisi : celui de l'Atelier en mode développeur, sinon le module
         * de l'écran, ou le pilote du Tripper installé ; null quand le lien natif pilote.
         */
        fun pilot(s: RideService): ModuleScreen? {
            val st = s.settings
            if (!st.reLink) return null
            devPilot(s, st)?.let { return ModuleScreen(s, it, it.manifest.permissions - ModuleManifest.Permission.POSITION) }
            val id = if (st.brand == DashBrand.MODULE) st.screenModule else if (!st.tripperBuiltIn) TRIPPER else return null
            return ModuleCatalog.installed(s, id)?.takeIf { it.pkg.manifest.screen != null }
                ?.let { ModuleScreen(s, it.pkg, it.granted) }
        }
    }
}
