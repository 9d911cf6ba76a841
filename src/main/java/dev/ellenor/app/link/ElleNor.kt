/*
 * Keeps a UDP link to the dash display over a dedicated Wi-Fi network. It requests that network,
 * opens a send socket and a receive socket bound to it, then repeats key requests until the
 * display's public key parts arrive and it accepts an RSA-encrypted session key. Control passes
 * from the network callback to openSockets on its own thread, and retries run on the main handler.
 * A dash-rx thread decodes incoming frames into events for handle. Every outgoing frame goes
 * through send, whose single-thread executor keeps frames and pauses in order. disconnect sends
 * the closing projection frames before it closes the sockets and unregisters the network callback.
 */
package dev.ellenor.app.link

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import dev.ellenor.app.Settings
import dev.ellenor.app.tr
import dev.ellenor.protocol.DashCrypto
import dev.ellenor.protocol.DashDecoder
import dev.ellenor.protocol.DashEvent
import dev.ellenor.protocol.Frame
import dev.ellenor.protocol.Hex
import dev.ellenor.protocol.Init
import dev.ellenor.protocol.JoystickCommand
import dev.ellenor.protocol.NavigationFrame
import dev.ellenor.protocol.NavigationInfo
import dev.ellenor.protocol.PublicKeyAssembler
import dev.ellenor.protocol.Session
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Le lien avec l'écran Dash.
 *
 * Cycle de vie :
 *   1. connexion au réseau (WPA2 ou WPA3 selon le réglage)
 *   2. ouverture des sockets (2000 vers l'écran, 2002 depuis l'écran)
 *   3. demandes de clé répétées, avec [Session.initialBurst] un essai sur trois
 *   4. réception des clés publiques → clé de session chiffrée RSA
 *   5. nom du téléphone + battement de cœur, puis ouverture de la projection
 *   6. acquittement automatique de la télécommande
 *   7. à la fermeture : [Session.projectionEnd], puis déconnexion propre
 *
 * Les trames de plus de 16 octets passent par [Frame.withSeq] : l'octet de compteur est remis à jour.
 */
class ElleNor(
    context: Context,
    private val listener: Listener,
) {
    /**
     * Callbacks arrive on whichever thread raised them: the network callback, dash-open, dash-rx
     * or the main looper. Implementations must not assume the UI thread.
     */
    interface Listener {
        fun onState(state: LinkState, detail: String)
        fun onJoystick(command: JoystickCommand)
        fun onNetwork(network: Network, dashAddress: InetAddress)
        fun onPaired()
        fun onRawJoystick(code: Int) {}
        /** Le Wi-Fi de l'écran a disparu. */
        fun onNetworkGone() {}
    }

    companion object {
        const val DASH_IP = "192.168.1.1"
        const val SEND_PORT = 2000
        const val RECEIVE_PORT = 2002
        /** La demande du Wi-Fi de l'écran : ce réseau-là, sans Internet. */
        fun wifiRequest(ssid: String, passphrase: String, wpa3: Boolean): NetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(WifiNetworkSpecifier.Builder().setSsid(ssid).apply {
                // Only one passphrase kind is set, so the request matches only a network using
                // that security mode.
                if (wpa3) setWpa3Passphrase(passphrase) else setWpa2Passphrase(passphrase)
            }.build())
            .build()
        /**
         * With the check in requestKey, tries 1 to 7 are each followed by a 2.5 s wait, and from
         * try 8 onward the wait is 30 s.
         */
        private const val FAST_RETRIES = 8
        private const val FAST_RETRY_MS = 2_500L
        private const val SLOW_RETRY_MS = 30_000L
    }

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val settings = Settings(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker runs sends and pauses strictly in submission order. The sequence counter is
     * only touched on this thread.
     */
    private val tx = Executors.newSingleThreadExecutor { r -> Thread(r, "dash-tx") }

    /**
     * Non-null while a network request is registered. disconnect uses this to decide whether to
     * report OFFLINE.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var sendSocket: DatagramSocket? = null
    /** true : envoi direct vers l'IP de l'écran, sinon broadcast. */
    @Volatile private var direct = false
    /**
     * Set only when a handshake is accepted, and copied into direct each time the sockets are
     * reopened.
     */
    private var preferDirect = false   // sticky : retenu entre deux reconnexions
    private var directAddr: InetAddress? = null
    @Volatile private var receiveSocket: DatagramSocket? = null
    @Volatile private var running = false
    @Volatile var handshakeDone = false
        private set

    /**
     * Replaced in openSockets, so each socket session starts a fresh handshake.
     */
    private var crypto = DashCrypto()
    private var keys = PublicKeyAssembler()
    /**
     * Resolved in openSockets from the interface, or from the settings when the interface has
     * none.
     */
    private var broadcast: InetAddress? = null
    @Volatile var state: LinkState = LinkState.OFFLINE
        private set
    // compteurs d'activité, lus par le moniteur
    @Volatile var framesIn = 0
        private set
    @Volatile var framesOut = 0
        private set
    /** Le téléphone tient encore un AUTRE réseau dans les mêmes adresses que l'écran (ex : freebox). */
    @Volatile var otherWifiClash = false
        private set

    /** Permet de publier un état interne. */
    fun moduleState(s: LinkState, detail: String) = setState(s, detail)

    /**
     * Records the state, logs it and forwards it to the listener on the calling thread.
     */
    private fun setState(s: LinkState, detail: String) {
        state = s
        Journal.log("ÉTAT ${s.label} — $detail")
        listener.onState(s, detail)
    }

    /**
     * Calling disconnect first unregisters any earlier request and closes an open projection. ssid
     * is kept for the RSA handshake and the capture file.
     */
    fun connect(ssid: String, passphrase: String, wpa3: Boolean = true) {
        disconnect()
        this.ssid = ssid
        val request = wifiRequest(ssid, passphrase, wpa3)

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                setState(LinkState.CONNECTING, tr("Wi-Fi de l'écran connecté"))
                // Opening the sockets runs on a separate thread, not on the callback thread.
                thread(name = "dash-open") { openSockets(network) }
            }
            override fun onLost(network: Network) {
                // The callback stays registered, so when the network returns, onAvailable fires
                // again and reopens the sockets.
                closeSockets()
                setState(LinkState.LOST, tr("Wi-Fi perdu, reprise automatique"))
                listener.onNetworkGone()
            }
            override fun onUnavailable() {
                setState(LinkState.OFFLINE, tr("Réseau introuvable (moto allumée ? SSID, mot de passe, WPA2/WPA3 ?)"))
            }
        }
        setState(LinkState.CONNECTING, tr("Connexion à %s (%s)", ssid, if (wpa3) "WPA3" else "WPA2"))
        cm.requestNetwork(request, callback!!)
    }

    /** Le téléphone tient-il encore le réseau d'un autre Wi-Fi portant la MÊME adresse que l'écran ? */
    private fun clashWith(dash: Network, local: InetAddress): Boolean {
        val others = cm.activeNetwork ?: return false
        if (others == dash) return false
        val caps = cm.getNetworkCapabilities(others) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        val mine = local.address
        return cm.getLinkProperties(others)?.linkAddresses.orEmpty().any {
            val b = it.address.address
            it.address is Inet4Address && it.prefixLength <= 24 &&
                b[0] == mine[0] && b[1] == mine[1] && b[2] == mine[2]
        }
    }

    private fun openSockets(network: Network) {
        try {
            val props = cm.getLinkProperties(network)
            // The first IPv4 link address is used, and IPv6 entries are skipped.
            val localAddr = props?.linkAddresses
                ?.map { it.address }?.firstOrNull { it is Inet4Address }
            if (props == null || localAddr == null) {
                setState(LinkState.LOST, tr("Pas d'adresse IPv4 sur le réseau de l'écran"))
                return
            }
            // L'adresse de diffusion est celle de l'interface, telle qu'Android la connaît.
            broadcast = NetworkInterface.getByInetAddress(localAddr)?.interfaceAddresses
                ?.mapNotNull { it.broadcast }?.lastOrNull()
                ?: InetAddress.getByName(settings.dashBroadcast)
            // dhcpServerAddress exists only from API 30, so older systems log "?".
            val dhcpServer = if (Build.VERSION.SDK_INT >= 30) props.dhcpServerAddress else "?"
            val gateways = props.routes.mapNotNull { it.gateway }.distinct()
            Journal.log("Réseau : IP locale $localAddr, broadcast $broadcast, serveur DHCP $dhcpServer, passerelles $gateways")
            otherWifiClash = clashWith(network, localAddr)
            if (otherWifiClash)
                Journal.log("ATTENTION : le téléphone reste aussi sur un autre Wi-Fi qui utilise les mêmes adresses que l'écran ($localAddr)")

            // reuseAddress is set before bind so a port released by an earlier session can be
            // bound again. On any failure the socket is closed before rethrowing, so the port is
            // not left held.
            sendSocket = DatagramSocket(null).apply { try {
                reuseAddress = true
                bind(InetSocketAddress(SEND_PORT))
                network.bindSocket(this)
                // Inside apply this is the socket's own broadcast option, not the broadcast
                // address field.
                broadcast = true
            } catch (e: Exception) { close(); throw e } }
            receiveSocket = DatagramSocket(null).apply { try {
                reuseAddress = true
                bind(InetSocketAddress(settings.dashReplyPort))
                network.bindSocket(this)
                // The one-second timeout wakes receive regularly so receiveLoop can see running
                // turn false.
                soTimeout = 1000
            } catch (e: Exception) { close(); throw e } }

            // running must be true before dash-rx starts, or the loop would exit at once.
            running = true
            crypto = DashCrypto()
            keys = PublicKeyAssembler()
            handshakeDone = false
            keyRequests = 0
            CaptureWriter.start(ssid)
            thread(name = "dash-rx") { receiveLoop() }
            main.removeCallbacks(heartbeat)
            heartbeatTicks = 0
            directAddr = InetAddress.getByName(settings.dashIp)
            // The first try uses the path that last succeeded, and later tries alternate from
            // there.
            direct = preferDirect
            listener.onNetwork(network, InetAddress.getByName(settings.dashIp))
            requestKey()
        } catch (e: Exception) {
            Journal.log("ERREUR ouverture des sockets : $e")
            setState(LinkState.LOST, tr("Erreur réseau : %s", e.message))
        }
    }

    private var keyRequests = 0
    /**
     * Does nothing once the link stops or the handshake completes, so a late post is harmless.
     */
    private val retryKey = Runnable {
        if (running && !handshakeDone) requestKey()
    }

    /**
     * Example with direct false at start: try 1 is broadcast, try 2 direct, try 3 broadcast with
     * the full burst, and try 4 direct. The burst goes out on tries 3, 6, 9 and so on.
     */
    private fun requestKey() {
        keyRequests++
        if (keyRequests > 1) direct = !direct   // on alterne direct et broadcast à chaque essai
        lastKeyDirect = direct
        setState(LinkState.CONNECTING, tr("Demande de clé à l'écran (essai %s, %s)", keyRequests, if (direct) tr("envoi direct") else "broadcast"))
        // un essai sur trois envoie la rafale entière, pas juste la demande de clé
        if (keyRequests % 3 == 0) {
            val now = Calendar.getInstance()
            Session.initialBurst(
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND)
            ).forEachIndexed { i, f ->
                send(f, if (i == 0) tr("demande de clé (avec rafale)") else null)
                // The pause is queued on the tx thread, so it spaces the burst frames 20 ms apart
                // without blocking the caller.
                pause(20)
            }
        } else {
            send(Init.keyRequest(), tr("demande de clé"))
        }
        // Removing the pending retry first leaves at most one retry scheduled.
        main.removeCallbacks(retryKey)
        // essais rapprochés d'abord, puis réveil lent
        main.postDelayed(retryKey, if (keyRequests < FAST_RETRIES) FAST_RETRY_MS else SLOW_RETRY_MS)
    }

    private var lastKeyDirect = false

    private fun receiveLoop() {
        // The buffer is reused across receives, so each datagram is copied out at its own length
        // before decoding.
        val buf = ByteArray(65536)
        while (running) {
            // Stops the loop once closeSockets has cleared the socket.
            val sock = receiveSocket ?: break
            try {
                val pkt = DatagramPacket(buf, buf.size)
                sock.receive(pkt)
                val frame = buf.copyOf(pkt.length)
                framesIn++
                CaptureWriter.frame(incoming = true, bytes = frame)
                Journal.log("← ${pkt.address?.hostAddress}:${pkt.port} ${Hex.encode(frame)}")
                for (event in DashDecoder.decode(frame)) handle(event)
            } catch (_: SocketTimeoutException) {
                // normal
            } catch (e: Exception) {
                // Errors after shutdown, such as a receive interrupted by closing the socket, are
                // not logged.
                if (running) Journal.log("trame illisible : $e")
            }
        }
    }

    private fun handle(event: DashEvent) {
        when (event) {
            is DashEvent.PublicKeyPart -> {
                Journal.log("clé publique : ${if (event.isModulus) "module" else "exposant"} (${event.hex.length / 2} octets)")
                // offer yields the modulus and exponent pair only once both have arrived; until
                // then the event is just stored.
                val both = keys.offer(event) ?: return
                // On failure nothing is sent here, and the still-scheduled retryKey keeps
                // requesting a key.
                runCatching { crypto.handshakeFrame(ssid, both.first, both.second) }
                    .onSuccess {
                        CaptureWriter.note("session-key: ${Hex.encode(crypto.sessionKey)}")
                        send(it, tr("clé de session chiffrée RSA"))
                        setState(LinkState.CONNECTING, tr("Clé de session envoyée"))
                    }
                    .onFailure { Journal.log("ERREUR chiffrement RSA : $it") }
            }
            is DashEvent.HandshakeResult -> {
                handshakeDone = event.accepted
                if (event.accepted) {
                    main.removeCallbacks(retryKey)
                    // The accepted path becomes the send path now and the preferred path for later
                    // reconnections.
                    direct = lastKeyDirect  // cette voie a marché
                    preferDirect = lastKeyDirect
                    Journal.log("voie d'envoi retenue : ${if (direct) tr("directe vers %s", settings.dashIp) else "broadcast"}")
                    setState(LinkState.CONNECTED, tr("Écran appairé"))
                    send(Session.hostnameAnnounce(), tr("nom du téléphone"))
                    // Removing any running heartbeat before posting keeps a single heartbeat chain
                    // and restarts its tick count at zero.
                    main.removeCallbacks(heartbeat)
                    heartbeatTicks = 0
                    main.post(heartbeat)
                    // Each projection frame is followed by a 60 ms pause queued on the tx thread.
                    Session.projectionStart().forEach {
                        send(it, tr("ouverture de la projection"))
                        pause(60)
                    }
                    listener.onPaired()
                } else {
                    Journal.log("poignée de main refusée")
                    // A rejected handshake discards the collected key parts and asks again at
                    // once, without waiting for the retry delay.
                    keys = PublicKeyAssembler()
                    requestKey()
                }
            }
            is DashEvent.Joystick -> {
                Journal.log("joystick : ${event.command.label}")
                listener.onRawJoystick(event.command.code)
                // The acknowledgement is queued before the listener handles the command.
                send(Init.joystickAck(event.command.code), tr("acquittement joystick"))
                listener.onJoystick(event.command)
            }
            is DashEvent.JoystickRaw -> {
                Journal.log("joystick brut 0x%02X ${event.tlv}".format(event.code))
                listener.onRawJoystick(event.code)
            }
            is DashEvent.FrameDecoded -> {
                // Key frames and other frames each get their own reply, and nothing is logged.
                send(if (event.keyFrame) Session.frameDecodedIdr() else Session.frameDecodedP(), null)
            }
            is DashEvent.Unknown -> Journal.log("TLV non interprété ${event.tlv}")
        }
    }

    fun sendNavigation(info: NavigationInfo) = send(NavigationFrame.encode(info), null)

    private var heartbeatTicks = 0
    /**
     * Runs on the main looper every second until running is false. Time sync goes out at ticks 0,
     * 30, 60 and so on, so the first beat also sends the time.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (!running) return
            send(Session.heartbeat(), null)
            // l'heure est resynchronisée tous les 30 battements
            if (heartbeatTicks % 30 == 0) {
                val now = Calendar.getInstance()
                send(
                    Session.timeSync(
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        now.get(Calendar.SECOND)
                    ),
                    null
                )
            }
            heartbeatTicks++
            main.postDelayed(this, 1_000)
        }
    }

    fun sendProjection(on: Boolean) =
        send(Init.projection(on), if (on) null else tr("projection arrêtée"))

    fun sendGuidanceActive(on: Boolean) = send(Init.guidanceActive(on), "guidage actif = $on")

    fun sendRaw(frame: ByteArray, why: String) = send(frame, why)

    /**
     * Written only on the tx thread. It wraps from 255 back to 0, and it advances for every frame,
     * even those too short to carry it.
     */
    private var seq = 0
    private var ssid = ""

    /**
     * Frames are dropped silently if there is no socket or no target address. The target is chosen
     * when the frame is queued, not when it is sent.
     */
    private fun send(frame: ByteArray, why: String?) {
        val sock = sendSocket ?: return
        val target = (if (direct) directAddr else broadcast) ?: return
        tx.execute {
            try {
                seq = (seq + 1) and 0xFF
                // Frames of 16 bytes or fewer go out unchanged. For example, with seq at 255 the
                // next long frame carries 0.
                val out = if (frame.size > 16) Frame.withSeq(frame, seq) else frame
                sock.send(DatagramPacket(out, out.size, target, settings.dashPort))
                framesOut++
                CaptureWriter.frame(incoming = false, bytes = out)
                if (why != null) Journal.log("→ $why : ${Hex.encode(out)}")
            } catch (e: Exception) {
                Journal.log("envoi impossible ($why) : $e")
            }
        }
    }

    /**
     * Sleeps on the tx thread, delaying only the frames queued after it.
     */
    private fun pause(ms: Long) = tx.execute { Thread.sleep(ms) }

    /**
     * running turns false before the receive socket is closed, so the exception that ends the
     * pending receive goes unlogged.
     */
    private fun closeSockets() {
        main.removeCallbacks(heartbeat)
        running = false
        handshakeDone = false
        otherWifiClash = false
        main.removeCallbacks(retryKey)
        sendSocket?.close()
        receiveSocket?.close()
        CaptureWriter.stop()
        sendSocket = null
        receiveSocket = null
    }

    fun disconnect() {
        // Propreté : ferme la projection avant de partir
        if (handshakeDone) {
            Session.projectionEnd().forEach { send(it, tr("fermeture de la projection")) }
            // laisse le temps d'émettre (envoi asynchrone)
            runCatching { tx.submit {}.get(300, TimeUnit.MILLISECONDS) }
        }
        closeSockets()
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        // OFFLINE is reported only when a network request was actually registered.
        if (callback != null) setState(LinkState.OFFLINE, tr("Déconnecté"))
        callback = null
    }
}
