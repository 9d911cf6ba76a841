package dev.ellenor.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager

import com.zeroc.Ice.Communicator
import com.zeroc.Ice.InitializationData
import com.zeroc.Ice.Util

import dev.ellenor.app.bmw.ice.NavigationView_VehiclePrx
import dev.ellenor.app.bmw.ice.RoutingState
import dev.ellenor.app.link.Journal

import java.util.OptionalInt
import java.util.concurrent.Executors

/**
 * Le TFT des motos BMW (ConnectedRide), piloté par Ice en Bluetooth.
 *
 * Tout ce qui touche Ice et le Bluetooth se passe dans un fil dédié.
 */
class BmwTft(private val ctx: Context) {

    companion object {
        /** service Ice annoncé par la moto */
        const val ICE_UUID = "c707050e-efae-1449-3913-c191e5bb32dc"
        /** délai après lequel le même message est renvoyé */
        private const val SEND_MS = 1000L
        /** délai entre deux tentatives de connexion */
        private const val RETRY_MS = 15_000L
        /** services Bluetooth qui identifient une moto BMW */
        val BMW_UUIDS = setOf(ICE_UUID,
            "dc32bbe5-91c1-1339-4914-aeef0e0507c7",
            "a96f9e76-ab2e-869c-40e3-1da0c086a07a")

        fun isBmw(name: String?) =
            name != null && (name.startsWith("BMW Motorrad") || name.startsWith("ICC"))
    }

    private var comm: Communicator? = null
    @Volatile private var nav: NavigationView_VehiclePrx? = null
    @Volatile private var busy = false
    private var lastKey: Any? = null
    private var lastSent = 0L
    private var lastTry = 0L
    private var guiding = false      // la route est-elle ouverte sur l'écran ?
    private val exec = Executors.newSingleThreadExecutor { Thread(it, "bmw-tft") }
    @Volatile var status: String = tr("Pas encore connecté")
        private set
    val connected get() = nav != null

    private fun say(s: String) { if (status != s) { status = s; Journal.log("TFT BMW : $s") } }

    /** se connecte si besoin, sinon envoie le message quand il change, ou de nouveau après SEND_MS */
    fun update(state: DashState, destination: String?, now: Long) {
        // A queued or running task blocks every call, so the dedicated thread never holds more
        // than one task.
        if (busy) return
        val n = nav
        if (n == null) {
            // Attempts are throttled. A try at 0 ms allows the next one at 15 000 ms at the
            // earliest.
            if (now - lastTry < RETRY_MS) return
            lastTry = now
            work { connect() }
            return
        }
        val msg = BmwMessages.of(state, destination)
        // A null message has a null key. The first null after a real message therefore passes and
        // clears the guidance.
        if (msg?.key != lastKey || now - lastSent >= SEND_MS) {
            lastKey = msg?.key
            lastSent = now
            work { push(n, msg) }
        }
    }

    /** ferme la session depuis le fil dédié */
    fun stop() = work { close(tr("Arrêté")) }

    private fun work(f: () -> Unit) {
        // Set before submitting, so the next call sees the task even if the thread has not started
        // it yet.
        busy = true
        exec.execute {
            try { f() }
            catch (e: Exception) {
                // Any failure, including a failed connection, ends the session and puts the
                // exception in the status.
                close(tr("Coupé : %s %s", e.javaClass.simpleName, e.message
                    ?: e.cause?.message ?: "").trim())
            }
            finally { busy = false }
        }
    }

    @SuppressLint("MissingPermission")
    private fun connect() {
        if (BT_PERMISSIONS.any { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            say(tr("Autorise les appareils à proximité (Bluetooth)")); return
        }
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) { say(tr("Bluetooth désactivé")); return }
        // Les appareils BMW appairés, ceux qui annoncent un service connu d'abord.
        fun known(d: BluetoothDevice) = d.uuids?.any {
            it.uuid.toString().lowercase() in BMW_UUIDS } == true
        val candidates = adapter.bondedDevices.filter { isBmw(it.name) || known(it) }
            .sortedByDescending { known(it) }
        if (candidates.isEmpty()) { say(tr("Aucune moto BMW appairée en Bluetooth")); return }
        // La première qui répond gagne.
        var last: Exception? = null
        for (d in candidates) {
            try { connect(d); return }
            catch (e: Exception) {
                last = e
                Journal.log("TFT BMW : échec sur ${d.name} ${d.address} " +
                    "(services ${d.uuids?.joinToString { it.uuid.toString() }}) : $e, cause ${e.cause}")
                // fermer la connexion morte
                comm?.let { comm = null; runCatching { it.destroy() } }
            }
        }
        // The list is not empty and every failure sets last, so this rethrows the last error for
        // work to report.
        throw last!!
    }

    private fun connect(bike: BluetoothDevice) {
        say(tr("Connexion à %s…", bike.name))
        val com = Util.initialize(InitializationData().apply {
            properties = Util.createProperties().apply {
                setProperty("Ice.Plugin.IceBT", "com.zeroc.IceBT.PluginFactory")
                setProperty("Ice.Default.InvocationTimeout", "5000")
                // pas de contrôle d'inactivité côté client
                setProperty("Ice.Connection.Client.EnableIdleCheck", "0")
                setProperty("Ice.Connection.Client.InactivityTimeout", "0")
            }
        })
        comm = com
        nav = openSession(com, "ConnectedRide/SessionFactory:bt -a \"${bike.address}\" -u $ICE_UUID") {
            // A late close from an older communicator must not end a newer session.
            if (comm === com) work { close(tr("Connexion fermée par la moto")) }
        }
        // Both are reset so the next message is sent in full: routing state, destination, maneuver
        // and limit.
        lastKey = null
        guiding = false
        say(tr("Connecté à %s", bike.name))
    }

    private fun push(n: NavigationView_VehiclePrx, msg: BmwMessages?) {
        if (msg == null) {
            // Plus de message : on retire le guidage s'il était affiché.
            if (guiding) { n.setRoutingState(RoutingState.NoDestination); guiding = false }
            return
        }
        // L'état de guidage ne s'envoie qu'à l'ouverture et à l'arrivée, la destination
        // qu'à l'ouverture.
        if (!guiding || msg.arrived)
            n.setRoutingState(if (msg.arrived) RoutingState.DestinationReached
                              else RoutingState.RouteGuidanceIsActive)
        if (!guiding) msg.destination?.let { n.setDestinationInformation(it) }
        guiding = true
        n.setManeuver(msg.maneuver)
        // With no limit, an empty value is sent so the screen drops the previous one.
        msg.speedLimit?.let { n.setSpeedLimit(it) } ?: n.setSpeedLimit(OptionalInt.empty())
    }

    private fun close(why: String) {
        // Cleared first so update sees the link as down and schedules a new connection.
        nav = null
        comm?.let { comm = null; runCatching { it.destroy() } }
        say(why)
    }
}
