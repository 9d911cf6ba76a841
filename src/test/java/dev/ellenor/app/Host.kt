package dev.ellenor.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.android.internal.telephony.ISms
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowServiceManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.UUID
import libcore.content.type.MimeMap

/**
 * Le rôle d'Android pour les tests et la commande de démarrage : les serveurs de remplacement en
 * boucle locale, le service de la sortie créé et lié, MainActivity lancée, et l'écran lu et touché
 * par ses textes.
 */
object Host {
    /** Le serveur de l'appli lancé par [launch] (ses méthodes d'opérateur, son journal). */
    lateinit var server: standin.AppServer; private set

    /** Un « BMW Motorrad R 1250 GS » appairé à [adapter] ; son socket RFCOMM mène à une moto de remplacement. */
    fun bondBike(adapter: BluetoothAdapter): standin.Bike {
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("BMW Motorrad R 1250 GS") }
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString(BmwTft.ICE_UUID)))
        return standin.Bike().apply { serve(socket.outputStreamSink, socket.inputStreamFeeder) }
    }

    /** Lance l'appli, les serveurs pointés sur ceux de remplacement ; [onboarded] saute l'accueil. */
    fun launch(onboarded: Boolean = true): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        server = standin.AppServer.start()
        standin.PublicWeb.start()
        // Android's own MIME table knows GPX files; the host's has no entry for them.
        val mime = MimeMap.getDefault().buildUpon().addMimeMapping("application/gpx+xml", "gpx").build()
        MimeMap.setDefaultSupplier { mime }
        val phonePort = DatagramSocket(0).use { it.localPort }
        if (this::dash.isInitialized) dash.stop()
        dash = standin.Dash.start(phonePort)
        HardwareEncoder.install()
        Settings(app).apply {
            serverUrl = server.url; this.onboarded = onboarded
            dashIp = "127.0.0.1"; dashBroadcast = "127.0.0.1"; dashPort = dash.port; dashReplyPort = phonePort; dashVideoPort = dash.videoPort
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return show(Robolectric.buildService(RideService::class.java).create().get())
    }

    /** Lance MainActivity, liée à [service]. */
    fun show(service: RideService): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RideService::class.java), service.onBind(Intent(app, RideService::class.java)))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Le service SMS du téléphone, que Robolectric n'enregistre pas. */
    fun sms() = ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
        override fun getPreferredSmsSubscription() = 1
        override fun asBinder() = android.os.Binder()
    })

    /** L'écran Wi-Fi de remplacement du dernier lancement. */
    lateinit var dash: standin.Dash

    /** Android rejoint le Wi-Fi que l'appli demande (requestNetwork) : un réseau sur cette machine. */
    fun wifi() {
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        for (cb in cm.networkCallbacks - joined) {
            joined += cb
            val net = ShadowNetwork.newInstance(100 + joined.size)
            cm.setLinkProperties(net, LinkProperties().apply {
                addLinkAddress(LinkAddress("127.0.0.1/8"))
                // Its gateway is this machine too (a module reaches the screen there).
                addRoute(RouteInfo(null as IpPrefix?, InetAddress.getLoopbackAddress(), null))
            })
            cb.onAvailable(net)
        }
    }
    private val joined = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /**
     * Fait tourner la boucle principale [ms] de son horloge ; [real] laisse aussi ce temps aux
     * fils du réseau.
     */
    fun idle(ms: Long = 0, real: Boolean = false) {
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        for (step in 0 until ms / 100) {
            if (real) Thread.sleep(100)
            main.idleFor(Duration.ofMillis(100))
        }
    }

    /** Position du GPS du téléphone, à l'arrêt sauf [speed] (m/s) vers [bearing]. */
    fun gps(ctx: Context, lat: Double, lon: Double, speed: Float = 0f, bearing: Float = 0f) {
        // The service listens on the application's LocationManager; each fix is a new one for its 1 s filter.
        shadowOf(ctx.applicationContext.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = lat; longitude = lon; this.speed = speed; this.bearing = bearing; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() })
    }

    /** Fait tourner la boucle principale en temps réel jusqu'à [done], pour les fils de l'appli ; [seconds] au plus. */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        repeat(seconds * 10) { if (done()) return; idle(100, real = true) }
        assertTrue("not reached in $seconds s", done())
    }

    /** La fenêtre du dessus : une liste déroulante ouverte, sinon la dernière boîte de dialogue ouverte, sinon l'activité. */
    fun top(a: MainActivity): View =
        ShadowListPopupWindow.getLatestListPopupWindow()?.takeIf { it.isShowing }?.listView?.rootView
            ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: a.window.decorView

    /** Les textes visibles de la fenêtre, dans l'ordre de l'arbre. */
    fun texts(v: View): List<String> = buildList {
        fun walk(x: View) {
            if (!x.isShown) return
            if (x is TextView) (x.text?.toString()?.takeIf { it.isNotBlank() } ?: (x as? EditText)?.hint?.let { "[$it]" })
                ?.let { add(it) }
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
    }

    /** Les textes visibles de la fenêtre du dessus. */
    fun screen(a: MainActivity): List<String> = texts(top(a))

    /** Touche la vue qui montre [text] (ou son parent cliquable) ; faux si aucune. */
    fun tap(root: View, text: String): Boolean {
        val found = find(root) { it.contentDescription?.toString() == text ||
            it is TextView && (it.text?.toString() == text || (it is EditText && it.hint?.toString() == text)) }
            ?: find(root) { it is TextView && it.text?.toString()?.contains(text) == true } ?: return false
        if (found is EditText) { found.requestFocus(); return true }
        // A label inside an input field's box (its fixed prefix) gives that field the focus.
        val box = found.parent as? ViewGroup
        (0 until (box?.childCount ?: 0)).map { box!!.getChildAt(it) }.firstOrNull { it is EditText && !found.isClickable }
            ?.let { it.requestFocus(); return true }
        var v: View = found
        while (v.parent !is AdapterView<*> && !v.isClickable && v.parent is View) v = v.parent as View
        // A drop-down's face opens it; a list's item (a dialog's, an open drop-down's) is clicked through its list.
        val list = v.parent as? AdapterView<*>
        if (list is Spinner) list.performClick() else list?.performItemClick(v, list.getPositionForView(v), 0) ?: v.performClick()
        idle()
        return true
    }

    fun find(v: View, test: (View) -> Boolean): View? {
        if (!v.isShown) return null
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Ce que l'outil de rejeu (dev.ellenor.protocol.main) écrit pour [args]. */
    fun replay(vararg args: String): String {
        val buf = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(buf, true, "UTF-8"))
        try { dev.ellenor.protocol.main(arrayOf(*args)) } finally { System.setOut(old) }
        return buf.toString("UTF-8")
    }
}

/**
 * Robolectric's ContextImpl with a display, as an activity's context has on a phone (Robolectric
 * gives activities a context that has none).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowDisplayContext : ShadowContextImpl() {
    @Implementation protected fun getDisplay(): Display = ShadowDisplay.getDefaultDisplay()
}
