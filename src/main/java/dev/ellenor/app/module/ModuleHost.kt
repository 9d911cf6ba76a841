package dev.ellenor.app.module

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Network
import dev.ellenor.app.link.CaptureWriter
import dev.ellenor.app.module.ModuleBroker.Command
import dev.ellenor.app.tr
import dev.ellenor.protocol.JoystickCommand
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * L'hôte d'un module : son bac à sable JavaScript, la file de ses événements, et l'exécution des
 * commandes que [ModuleBroker] a admises (liaisons, minuteries, voix, affichage…).
 *
 * Le module reçoit des lots d'événements `{type: …}` : `start` (ses réglages), `network` (le Wi-Fi
 * de la moto), `settings`, `ride`, `open` et `closed` (une liaison prête ou perdue), `packet`
 * (octets reçus dans `data`), `gatt` et `notify` (BLE), `timer`, `device` et `bond` (Bluetooth),
 * `display`, `tap` et `button` (cockpit), `frame` (une image H.264 dans `data`), puis `stop`.
 * Avec [virtual], aucune liaison ne touche la radio : chaque envoi est remis à cette fonction.
 */
class ModuleHost(
    val ctx: Context,
    private val pkg: ModulePackage,
    granted: Set<ModuleManifest.Permission>,
    private val bike: ModuleBroker.Bike,
    private val network: Network?,
    val listener: Listener,
    private val virtual: ((channel: String, data: ByteArray, host: String?, port: Int?) -> Unit)? = null,
    private val script: String? = null,
) {
    interface Listener {
        fun onLog(line: String)
        fun onStopped(reason: String, failed: Boolean)
        fun onVibrate(ms: Long) {}
        fun onSay(text: String) {}
        fun onReport(type: String) {}
        fun onJoystick(command: JoystickCommand) {}
        fun onUi(op: JSONObject) {}
        fun onStatus(connected: Boolean, text: String) {}
        /** Le flux d'images demandé ; null quand il s'arrête. */
        fun onFrames(frames: Command.Frames?) {}
        fun onBikeData(data: JSONObject) {}
    }

    /** Une liaison ouverte : des octets vers l'écran. */
    interface Link {
        fun send(c: Command.Send)
        fun close()
    }

    private class Ev(val o: JSONObject, val data: ByteArray? = null)

    private val id = pkg.manifest.id
    private val broker = ModuleBroker(pkg.manifest, granted, bike)
    private val queue = LinkedBlockingQueue<Ev>()
    private val lastRide = AtomicReference<JSONObject?>()
    private val links = ConcurrentHashMap<String, Link>()
    private val timers = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "module-timers").apply { isDaemon = true } }
    private var receiver: BtEventReceiver? = null

    @Volatile var running = false
        private set
    @Volatile private var failure: String? = null

    fun start() {
        running = true
        live += this
        thread(name = "module-$id") { work() }
    }

    /** Arrête le module : un dernier lot `stop`, dont seuls les envois passent, puis tout se ferme. */
    fun stop() {
        running = false
        queue.put(WAKE)
    }

    /** Un événement pour le module ; [data] lui arrive en Uint8Array (`data`). */
    fun event(o: JSONObject, data: ByteArray? = null) {
        if (running) queue.put(Ev(o, data))
    }

    /** L'état de la course : seul le plus récent attend son tour. */
    fun ride(o: JSONObject) {
        if (running && lastRide.getAndSet(o) == null) queue.put(RIDE)
    }

    /** Des octets reçus sur une liaison (rejeu d'une capture, ou lecture d'un socket). */
    fun inject(channel: String, data: ByteArray) {
        if (running) queue.put(Ev(JSONObject().put("type", "packet").put("channel", channel), data))
    }

    fun isOpen(channel: String): Boolean = links.containsKey(channel)

    /** Une liaison s'est rompue : le module l'apprend, son nom redevient libre. */
    fun lost(channel: String, e: IOException, op: String) {
        val link = links.remove(channel) ?: return
        runCatching { link.close() }
        synchronized(broker) { broker.closed(channel) }
        listener.onLog(tr("liaison %s perdue (%s) : %s", channel, op, e.message))
        event(JSONObject().put("type", "closed").put("channel", channel).put("error", e.message ?: op))
    }

    private fun work() {
        var sandbox: ModuleSandbox? = null
        try {
            if (!ModuleSandbox.supported()) throw IllegalStateException(tr("moteur JavaScript indisponible"))
            sandbox = ModuleSandbox.open(ctx, console = { listener.onLog(it) })
            sandbox.load(pkg.text(script ?: pkg.manifest.screen!!.main))
            val start = JSONObject().put("type", "start").put("api", ModuleManifest.API)
                .put("settings", pkg.manifest.settingValues(storedSettings(ctx, id)))
            val events = mutableListOf(Ev(start))
            bike.wifi?.let { w ->
                events += Ev(JSONObject().put("type", "network").put("ssid", bike.ssid ?: "")
                    .put("address", w.address.hostAddress).put("prefix", w.prefix).put("broadcast", w.broadcast)
                    .put("gateway", bike.gateway?.hostAddress ?: JSONObject.NULL))
            }
            batch(sandbox, events)
            while (running) {
                val first = queue.poll(1, TimeUnit.SECONDS) ?: continue
                val evs = mutableListOf(first)
                queue.drainTo(evs, MAX_BATCH - 1)
                batch(sandbox, evs.mapNotNull { if (it === RIDE) lastRide.getAndSet(null)?.let(::Ev) else it.takeIf { e -> e !== WAKE } })
            }
            // What is still queued goes with the stop: the module may answer it, with sends only.
            val left = mutableListOf<Ev>().also { queue.drainTo(it) }.filter { it !== RIDE && it !== WAKE }
            val (json, blobs) = pack(left + Ev(JSONObject().put("type", "stop")))
            synchronized(broker) { broker.handleStop(sandbox.dispatch(json, blobs, BATCH_MS)) }.forEach(::execute)
            drainBle()
        } catch (e: Exception) {
            // A module that loops or throws is stopped; the cause is its failure.
            failure = (if (e is java.util.concurrent.ExecutionException) e.cause else e)?.message ?: e.toString()
        } finally {
            running = false
            live -= this
            timers.values.forEach { it.cancel(false) }
            clock.shutdownNow()
            links.values.forEach { runCatching { it.close() } }
            links.clear()
            receiver?.let { runCatching { ctx.unregisterReceiver(it) } }
            runCatching { sandbox?.close() }
            val f = failure
            listener.onStopped(f ?: tr("arrêt demandé"), f != null)
        }
    }

    /** The events as JSON, each one's bytes as a numbered blob beside it. */
    private fun pack(evs: List<Ev>): Pair<String, List<ByteArray>> {
        val blobs = mutableListOf<ByteArray>()
        return JSONArray(evs.map { e -> e.o.apply { e.data?.let { put("bin", blobs.size); blobs += it } } }).toString() to blobs
    }

    private fun batch(sandbox: ModuleSandbox, evs: List<Ev>) {
        if (evs.isEmpty()) return
        val (json, blobs) = pack(evs)
        val reply = sandbox.dispatch(json, blobs, BATCH_MS)
        val result = synchronized(broker) { broker.handle(reply) }
        result.refused.forEach { listener.onLog("REFUSÉ $it") }
        result.commands.forEach(::execute)
    }

    @SuppressLint("MissingPermission")
    private fun execute(c: Command) {
        when (c) {
            is Command.OpenUdp -> open(c.channel) {
                val socket = DatagramSocket(null).apply {
                    try {
                        reuseAddress = true
                        broadcast = c.broadcast
                        bind(InetSocketAddress(c.localPort))
                        network?.bindSocket(this)
                    } catch (e: Exception) {
                        close()
                        throw e
                    }
                }
                read(c.channel) {
                    val buf = ByteArray(65536)
                    while (true) {
                        val p = DatagramPacket(buf, buf.size)
                        socket.receive(p)
                        received(c.channel, buf.copyOf(p.length), JSONObject().put("host", p.address.hostAddress).put("port", p.port))
                    }
                }
                object : Link {
                    override fun send(c: Command.Send) { socket.send(DatagramPacket(c.data, c.data.size, c.host, c.port)) }
                    override fun close() = socket.close()
                }
            }
            is Command.OpenTcp -> open(c.channel) {
                val socket = Socket()
                try { network?.bindSocket(socket) } catch (e: IOException) { socket.close(); throw e }
                socket.connect(InetSocketAddress(c.host, c.port), CONNECT_MS)
                stream(c.channel, socket.getInputStream(), socket.getOutputStream(), socket)
            }
            is Command.OpenTcpServer -> open(c.channel) {
                val socket = ServerSocket().use { server ->
                    server.reuseAddress = true
                    server.bind(InetSocketAddress(c.localPort))
                    server.soTimeout = c.acceptTimeoutMs.toInt()
                    // Only the bike's own network may connect, as the rider agreed.
                    generateSequence { server.accept() }.first { s ->
                        (bike.wifi?.contains(s.inetAddress) == true).also { if (!it) s.close() }
                    }
                }
                stream(c.channel, socket.getInputStream(), socket.getOutputStream(), socket)
            }
            is Command.OpenRfcomm -> open(c.channel) {
                val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
                    ?: throw IOException(tr("Bluetooth indisponible"))
                val socket: BluetoothSocket = when {
                    c.server -> (if (c.secure) adapter.listenUsingRfcommWithServiceRecord(pkg.manifest.name, c.uuid)
                        else adapter.listenUsingInsecureRfcommWithServiceRecord(pkg.manifest.name, c.uuid))
                        .let { server -> try { server.accept(SERVER_MS) } finally { server.close() } }
                    c.uuid != null -> adapter.getRemoteDevice(c.device).let {
                        if (c.secure) it.createRfcommSocketToServiceRecord(c.uuid) else it.createInsecureRfcommSocketToServiceRecord(c.uuid)
                    }.apply { try { connect() } catch (e: IOException) { close(); throw e } }
                    // A fixed channel number has no public call: the device's own method is reached by name.
                    else -> adapter.getRemoteDevice(c.device).let {
                        it.javaClass.getMethod(if (c.secure) "createRfcommSocket" else "createInsecureRfcommSocket", Int::class.java)
                            .invoke(it, c.rfcommChannel) as BluetoothSocket
                    }.apply { try { connect() } catch (e: IOException) { close(); throw e } }
                }
                stream(c.channel, socket.inputStream, socket.outputStream, socket)
            }
            is Command.OpenBle -> open(c.channel) {
                val link = BleLink(c.channel, c)
                val device = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(c.device)
                    ?: throw IOException(tr("Bluetooth indisponible"))
                link.gatt = device.connectGatt(ctx, false, BleGattCallback(this, link), BluetoothDevice.TRANSPORT_LE)
                if (!link.ready.await(CONNECT_MS.toLong(), TimeUnit.MILLISECONDS)) link.failure = IOException(tr("BLE : pas de réponse"))
                link.failure?.let { link.close(); throw it }
                link
            }
            is Command.Gatt -> when (val link = links[c.channel]) {
                is BleLink -> link.enqueue(c)
                is VirtualLink -> {
                    if (c.op == "write") link.send(Command.Send(c.channel, c.data))
                    event(gattEvent(c, BluetoothGatt.GATT_SUCCESS))
                }
                else -> listener.onLog(tr("liaison BLE %s pas encore prête", c.channel))
            }
            is Command.Send -> links[c.channel]?.let { link ->
                try {
                    link.send(c)
                    if (virtual == null) CaptureWriter.frame(false, c.data, c.channel)
                } catch (e: IOException) {
                    lost(c.channel, e, "send")
                }
            } ?: listener.onLog(tr("liaison %s pas encore prête : envoi perdu", c.channel))
            is Command.Close -> links.remove(c.channel)?.let { runCatching { it.close() } }
            Command.Pair, is Command.Inspect -> if (virtual == null) bluetooth(c)
            is Command.Timer -> {
                timers.remove(c.id)?.cancel(false)
                val fire = Runnable {
                    if (!c.repeat) { timers.remove(c.id); synchronized(broker) { broker.timerDone(c.id) } }
                    event(JSONObject().put("type", "timer").put("id", c.id))
                }
                timers[c.id] = if (c.repeat) clock.scheduleAtFixedRate(fire, c.ms, c.ms, TimeUnit.MILLISECONDS)
                    else clock.schedule(fire, c.ms, TimeUnit.MILLISECONDS)
            }
            is Command.CancelTimer -> timers.remove(c.id)?.cancel(false)
            is Command.Say -> listener.onSay(c.text)
            is Command.Log -> listener.onLog("${c.level} : ${c.text}")
            is Command.Report -> listener.onReport(c.type)
            is Command.Ui -> listener.onUi(c.op)
            is Command.Vibrate -> listener.onVibrate(c.ms)
            is Command.Joystick -> listener.onJoystick(c.command)
            is Command.Status -> listener.onStatus(c.connected, c.text)
            is Command.Frames -> listener.onFrames(c)
            Command.NoFrames -> listener.onFrames(null)
            is Command.BikeData -> listener.onBikeData(c.data)
        }
    }

    /**
     * Ouvre une liaison hors du fil du module ; le module reçoit `open`, ou `closed` avec l'erreur.
     * En mode virtuel, toute liaison est une [VirtualLink], prête aussitôt.
     */
    private fun open(channel: String, make: () -> Link) {
        val v = virtual
        if (v != null) {
            links[channel] = VirtualLink(v)
            event(JSONObject().put("type", "open").put("channel", channel))
            return
        }
        thread(name = "module-open-$channel") {
            try {
                val link = make()
                if (!running) return@thread link.close()
                links[channel] = link
                event(JSONObject().put("type", "open").put("channel", channel))
            } catch (e: Exception) {
                synchronized(broker) { broker.closed(channel) }
                listener.onLog(tr("liaison %s impossible : %s", channel, e.message))
                event(JSONObject().put("type", "closed").put("channel", channel).put("error", e.message ?: e.toString()))
            }
        }
    }

    /** Lit une liaison sur son propre fil, jusqu'à sa fermeture. */
    private fun read(channel: String, loop: () -> Unit) = thread(name = "module-read-$channel") {
        try {
            loop()
        } catch (e: IOException) {
            if (running) lost(channel, e, "read")
        }
    }

    private fun received(channel: String, data: ByteArray, from: JSONObject = JSONObject()) {
        CaptureWriter.frame(true, data, channel)
        if (running) queue.put(Ev(from.put("type", "packet").put("channel", channel), data))
    }

    /** TCP et RFCOMM : un flux d'octets, lu par morceaux. */
    private fun stream(channel: String, input: InputStream, output: OutputStream, closing: Closeable): Link {
        read(channel) {
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) throw IOException(tr("fermée par l'écran"))
                received(channel, buf.copyOf(n))
            }
        }
        return object : Link {
            override fun send(c: Command.Send) { output.write(c.data); output.flush() }
            override fun close() = closing.close()
        }
    }

    @SuppressLint("MissingPermission")
    private fun bluetooth(c: Command) {
        val address = bike.bluetooth ?: return
        if (receiver == null) {
            receiver = BtEventReceiver(address, this).also {
                ctx.registerReceiver(it, IntentFilter(BluetoothDevice.ACTION_UUID).apply {
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                })
            }
        }
        val device = ModuleBluetooth.device(ctx, address) ?: return listener.onLog(tr("Bluetooth indisponible"))
        if (c == Command.Pair) {
            if (!device.createBond()) listener.onLog(tr("appairage refusé par Android"))
        } else {
            event(ModuleBluetooth.describe(ctx, address))
            if ((c as Command.Inspect).sdp) device.fetchUuidsWithSdp()
        }
    }

    /** Laisse aux écritures BLE du lot d'arrêt le temps de partir. */
    private fun drainBle() {
        val until = System.currentTimeMillis() + 1000
        while (links.values.any { it is BleLink && it.busy } && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    private fun gattEvent(c: Command.Gatt, status: Int) = JSONObject().put("type", "gatt").put("channel", c.channel)
        .put("op", c.op).put("service", c.service.toString()).put("characteristic", c.characteristic.toString())
        .put("status", status)

    /** Une liaison BLE : ses opérations GATT passent une à une, chacune attend son rappel. */
    @SuppressLint("MissingPermission")
    inner class BleLink(val ch: String, val c: Command.OpenBle) : Link {
        var gatt: BluetoothGatt? = null
        @Volatile var up = false
        @Volatile var failure: IOException? = null
        val ready = CountDownLatch(1)
        @Volatile var mtuNow = 23
        private val ops = ArrayDeque<Command.Gatt>()
        private var current: Command.Gatt? = null
        val busy: Boolean @Synchronized get() = current != null

        @Synchronized fun enqueue(op: Command.Gatt) {
            ops.addLast(op)
            if (current == null) next()
        }

        @Synchronized private fun next() {
            val op = ops.removeFirstOrNull().also { current = it } ?: return
            val g = gatt ?: return
            val ch = g.getService(op.service)?.getCharacteristic(op.characteristic)
            // The value-setting forms are the ones Android 10 to 12 know.
            @Suppress("DEPRECATION")
            val started = ch != null && when (op.op) {
                "read" -> g.readCharacteristic(ch)
                "write" -> {
                    ch.writeType = if (op.response) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    ch.value = op.data
                    g.writeCharacteristic(ch)
                }
                else -> g.setCharacteristicNotification(ch, op.on) && ch.getDescriptor(CCCD)?.let {
                    it.value = if (op.on) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(it)
                } == true
            }
            // An operation Android refuses gets no callback: it is answered at once as failed.
            if (!started) done(BluetoothGatt.GATT_FAILURE, null)
        }

        /** Le rappel de l'opération en cours : le module reçoit son statut (et les octets lus). */
        @Synchronized fun done(status: Int, value: ByteArray?) {
            val op = current ?: return
            current = null
            queue.put(Ev(gattEvent(op, status), value?.takeIf { op.op == "read" }))
            next()
        }

        fun changed(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            received(ch, value, JSONObject().put("service", characteristic.service?.uuid?.toString())
                .put("characteristic", characteristic.uuid.toString()))
        }

        override fun send(c: Command.Send) {}

        override fun close() {
            up = false
            gatt?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
        }
    }

    companion object {
        /**
         * A batch has as long as a load of the module's code: a busy phone may run a path the first
         * time slowly, and a module that loops is still cut within it.
         */
        private const val BATCH_MS = 2000L
        private const val MAX_BATCH = 64
        private const val CONNECT_MS = 10_000
        private const val SERVER_MS = 60_000
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val RIDE = Ev(JSONObject())
        private val WAKE = Ev(JSONObject())
        /** Hosts running now, so a saved setting reaches its module at once. */
        private val live = CopyOnWriteArraySet<ModuleHost>()

        fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ellenor_modules", Context.MODE_PRIVATE)

        /** Les réglages enregistrés d'un module ; null s'il a ceux de son créateur. */
        fun storedSettings(ctx: Context, id: String): JSONObject? =
            prefs(ctx).getString(id, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

        /** Enregistre les réglages d'un module (null : ceux du créateur) ; il les reçoit aussitôt. */
        fun saveSettings(ctx: Context, m: ModuleManifest, values: JSONObject?) {
            val kept = values?.let { m.settingValues(it) }
            prefs(ctx).edit().apply { if (kept == null) remove(m.id) else putString(m.id, kept.toString()) }.apply()
            val now = m.settingValues(kept)
            live.filter { it.id == m.id }.forEach { it.event(JSONObject().put("type", "settings").put("settings", now)) }
        }
    }
}
