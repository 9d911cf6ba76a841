/*
 * Checks each batch of JSON actions a module returns and turns the accepted ones into Command
 * values for the host. The checks use the manifest's screen and cockpit declarations, the granted
 * permissions, the current bike snapshot, and per-second and per-action rate limits. handle parses
 * the batch and refreshes the one-second window, then passes each object to one; an
 * IllegalArgumentException thrown there becomes a refusal message instead of stopping the batch.
 * Open channels, listening ports, timer ids, last-use timestamps and window counters persist
 * across batches. The host must therefore call closed and timerDone to free channel names, ports
 * and timer slots.
 */
package dev.ellenor.app.module

import dev.ellenor.app.HOUR
import dev.ellenor.app.tr
import dev.ellenor.protocol.JoystickCommand
import org.json.JSONArray
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Vérifie les actions qu'un module renvoie et les traduit en commandes pour
 * l'hôte, dans les limites du manifeste, des permissions accordées et des
 * plafonds de débit.
 */
class ModuleBroker(
    private val manifest: ModuleManifest,
    private val granted: Set<ModuleManifest.Permission>,
    bike: Bike,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** La moto actuelle : elle peut changer entre deux lots d'actions. */
    @Volatile
    var bike = bike

    /**
     * Maps each open channel name to its kind, "udp", "tcp", "rfcomm" or "ble". A key's presence
     * is what marks a channel open, and its size is held to MAX_CHANNELS.
     */
    private val kinds = HashMap<String, String>()
    /** Ports d'écoute TCP par canal. */
    private val listening = HashMap<String, Int>()
    /**
     * Timer ids counted against MAX_TIMERS. An id is added by "timer", and removed by a cancel or
     * by timerDone.
     */
    private val timers = HashSet<String>()
    /**
     * Starting at Long.MIN_VALUE / 2 lets the first "say" pass without overflow: at now = 0 the
     * gap is about 4.6e18. With Long.MIN_VALUE, 0 minus it would wrap to a negative value and be
     * refused.
     */
    private var lastSay = Long.MIN_VALUE / 2
    /**
     * Same start value and reason as lastSay, for the 10-second report limit.
     */
    private var lastReport = Long.MIN_VALUE / 2

    // Fenêtre d'une seconde pour les plafonds de débit et de journal.
    private var winStart = 0L
    /**
     * Packets counted in the current window. "send" and "bleWrite" share this counter and
     * winBytes.
     */
    private var winPackets = 0
    /**
     * Logs counted in the current window; once past MAX_LOGS_PER_S, further logs are dropped
     * without a refusal.
     */
    private var winLogs = 0
    private var winBytes = 0L

    /**
     * Start values keep the first "command" and "bikeData" clear of the 0.5 s limits, for the same
     * reason as lastSay.
     */
    private var lastCommand = Long.MIN_VALUE / 2
    private var lastBikeData = Long.MIN_VALUE / 2

    // Écritures GATT déjà gardées dans le lot d'arrêt en cours.
    private var stopWrites = 0

    // Appairage et inspection Bluetooth : une fois toutes les deux secondes.
    private var lastBt = Long.MIN_VALUE / 2

    /** Un canal vient de se fermer. */
    fun closed(channel: String) {
        // Frees the name and any listening port so a later "open" can reuse them; timers are left
        // untouched.
        kinds.remove(channel)
        listening.remove(channel)
    }

    /** Lot d'arrêt : ne garde que les envois et au plus [MAX_STOP_WRITES] écritures GATT. */
    fun handleStop(actionsJson: String): List<Command> {
        // Resets the counter before filtering, so the cap of four writes applies to this stop
        // batch alone.
        stopWrites = 0
        // The whole batch still goes through handle, so state changes from dropped actions, such
        // as recorded channels or timers, remain; refusals are discarded.
        return handle(actionsJson).commands
            .filter {
                // The && short-circuit increments only for writes. Six writes plus a read keep
                // writes one to four, drop the read, and drop writes five and six because
                // ++stopWrites gives 5 and 6.
                when (it) {
                    is Command.Send -> true
                    is Command.Gatt -> it.op == "write" && ++stopWrites <= MAX_STOP_WRITES
                    else -> false
                }
            }
    }

    /** Une minuterie s'est déclenchée : elle libère sa place. */
    fun timerDone(id: String) { timers.remove(id) }

    /**
     * Snapshot of the chosen bike. wifi is needed for UDP, TCP listening and any host check;
     * bluetooth names the device for RFCOMM, BLE, pair and inspect. ssid and gateway are not read
     * in this class.
     */
    data class Bike(
        val wifi: Subnet? = null,
        val bluetooth: String? = null,
        val ssid: String? = null,
        val gateway: Inet4Address? = null,
    )

    data class Subnet(val address: Inet4Address, val prefix: Int) {
        /**
         * Prefix 24 gives -1 shl 8, which is 0xFFFFFF00. Prefix 0 needs its own case: Kotlin masks
         * the shift distance to five bits, so -1 shl 32 stays -1, an all-ones mask, not zero.
         */
        private val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))

        /**
         * Folds the address bytes big-endian into an Int. The "and 0xff" stops negative bytes from
         * sign-extending.
         */
        private fun int(a: InetAddress): Int =
            a.address.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }

        fun contains(a: InetAddress): Boolean =
            a is Inet4Address && (int(a) and mask) == (int(address) and mask)

        /** Adresse de diffusion du sous-réseau, en chiffres pointés. */
        val broadcast: String get() {
            val b = int(address) or mask.inv()
            // Extracts the octets from the most significant down; ushr keeps the shifted value
            // free of sign bits.
            return (0..3).joinToString(".") { ((b ushr (24 - it * 8)) and 0xff).toString() }
        }
    }

    sealed interface Command {
        /**
         * localPort 0 is accepted without the declared-port check.
         */
        data class OpenUdp(val channel: String, val localPort: Int, val broadcast: Boolean) : Command
        data class OpenTcp(val channel: String, val host: InetAddress, val port: Int) : Command
        data class OpenTcpServer(val channel: String, val localPort: Int, val acceptTimeoutMs: Long) : Command
        /** Par numéro de canal (`uuid` nul) ou par UUID de service. */
        data class OpenRfcomm(val channel: String, val device: String, val uuid: UUID?, val rfcommChannel: Int = 0, val secure: Boolean = true, val server: Boolean = false) : Command
        data object Pair : Command
        data class Inspect(val sdp: Boolean) : Command
        data class OpenBle(val channel: String, val device: String, val mtu: Int, val priority: String) : Command
        /** `op` : `read` (`data` vide), `write` (octets) ou `notify` (`on`). */
        data class Gatt(val channel: String, val op: String, val service: UUID,
            val characteristic: UUID, val data: ByteArray = ByteArray(0),
            val response: Boolean = true, val on: Boolean = true) : Command
        /** Octets sur une liaison ouverte ; `host` et `port` pour UDP seulement. */
        data class Send(val channel: String, val data: ByteArray, val host: InetAddress? = null, val port: Int = 0) : Command
        data class Close(val channel: String) : Command
        data class Timer(val id: String, val ms: Long, val repeat: Boolean) : Command
        data class CancelTimer(val id: String) : Command
        data class Say(val text: String) : Command
        data class Log(val level: String, val text: String) : Command
        data class Report(val type: String) : Command
        /** Une commande du joystick, passée au guidage. */
        data class Joystick(val command: JoystickCommand) : Command
        /** L'opération du DOM, déjà vérifiée. */
        data class Ui(val op: JSONObject) : Command
        /** Flux d'images, déjà dans les limites déclarées. */
        data class Frames(val width: Int, val height: Int, val fps: Int, val format: String,
                          val bitrate: Int = 0, val insets: List<Int> = listOf(0, 0, 0, 0)) : Command

        /** Le flux s'arrête. */
        data object NoFrames : Command
        data class Status(val connected: Boolean, val text: String) : Command
        data class Vibrate(val ms: Long) : Command
        /** Données de la moto, déjà vérifiées. */
        data class BikeData(val data: JSONObject) : Command
    }

    /**
     * Accepted commands in action order, with one message per refused action.
     */
    data class Result(val commands: List<Command>, val refused: List<String>)

    /** Vérifie un lot d'actions JSON ; chaque refus garde son motif. */
    fun handle(actionsJson: String): Result {
        /**
         * Both lists collect in order across the loop; one action's refusal does not affect the
         * others.
         */
        val out = mutableListOf<Command>()
        val refused = mutableListOf<String>()
        /**
         * A body that is not a JSON array refuses the whole batch with one message and changes no
         * state.
         */
        val actions = runCatching { JSONArray(actionsJson) }.getOrElse {
            return Result(emptyList(), listOf(tr("réponse du module illisible (tableau JSON attendu)")))
        }
        /**
         * More than 512 actions refuses the batch before any action is examined.
         */
        if (actions.length() > MAX_ACTIONS) {
            return Result(emptyList(), listOf(tr("trop d'actions dans un lot (%s > %s)", actions.length(), MAX_ACTIONS)))
        }
        /**
         * One timestamp serves every rate check in the batch, so a second "say" in the same batch
         * sees a gap of 0 and is refused.
         */
        val now = clock()
        /**
         * The window restarts at the batch time once 1000 ms have passed. With winStart at 0, a
         * batch at 999 keeps counting, while one at 1000 resets all three counters.
         */
        if (now - winStart >= 1000) { winStart = now; winPackets = 0; winBytes = 0; winLogs = 0 }

        for (i in 0 until actions.length()) {
            val a = actions.optJSONObject(i)
            // A non-object entry is refused by its index and the loop continues.
            if (a == null) { refused += tr("action %s : objet attendu", i); continue }
            try {
                // A null result, from a log over the cap, adds nothing.
                one(a, now)?.let { out += it }
            } catch (e: IllegalArgumentException) {
                // The refusal is prefixed with the action type, or "?" without one. Only
                // IllegalArgumentException is caught here.
                refused += "${a.optString("type", "?")} : ${e.message}"
            }
        }
        return Result(out, refused)
    }

    /**
     * Validates one action by its "type" and returns its command, returns null, or throws
     * IllegalArgumentException with the refusal text.
     */
    private fun one(a: JSONObject, now: Long): Command? {
        val type = a.optString("type")
        // Sans « screen », les actions d'écran sont refusées et le reste voit un écran vide.
        val screen = manifest.screen ?: run {
            if (type in SCREEN_ONLY)
                throw IllegalArgumentException(tr("« %s » : réservé aux modules qui déclarent « screen »", type))
            ModuleManifest.Screen.NONE
        }
        return when (type) {
            "open" -> {
                val channel = channel(a)
                // Duplicate names and the channel cap are checked before the kind, and no branch
                // records the channel until all its checks pass.
                if (channel in kinds) throw IllegalArgumentException(tr("liaison « %s » déjà ouverte", channel))
                if (kinds.size >= MAX_CHANNELS) throw IllegalArgumentException(tr("%s liaisons au plus", MAX_CHANNELS))

                when (a.optString("kind")) {
                    "udp" -> {
                        // Only the presence of a chosen Wi-Fi is required here; the subnet itself
                        // is not used for UDP opens.
                        bike.wifi ?: throw IllegalArgumentException(tr("aucun Wi-Fi de moto choisi"))
                        val port = a.optInt("localPort", 0)
                        // Any port other than 0 must be declared in screen.udpPorts.
                        if (port != 0 && port !in screen.udpPorts)
                            throw IllegalArgumentException(tr("port local %s non déclaré (screen.wifi.udp)", port))
                        val broadcast = a.optBoolean("broadcast", false)
                        // The channel is recorded through also, only once the command exists.
                        Command.OpenUdp(channel, port, broadcast).also { kinds[channel] = "udp" }
                    }
                    "tcp" -> if (a.optBoolean("server", false)) {
                        // Listening needs contract version 2 or higher in the manifest.
                        if (manifest.api < 2)
                            throw IllegalArgumentException(tr("« server » : contrat 2 (« api »: 2 au manifeste)"))
                        bike.wifi ?: throw IllegalArgumentException(tr("Wi-Fi de la moto pas encore rejoint (attends l'événement « network »)"))
                        // A listener takes only localPort; giving host or port refuses the action.
                        if (a.has("host") || a.has("port"))
                            throw IllegalArgumentException(tr("écoute : « localPort » seulement, ni « host » ni « port »"))
                        val port = a.optInt("localPort", -1)
                        if (port !in screen.tcpPorts)
                            throw IllegalArgumentException(tr("port local %s non déclaré (screen.wifi.tcp)", port))
                        // One listener per port across all channels. A port is freed by "close" or
                        // closed.
                        if (port in listening.values)
                            throw IllegalArgumentException(tr("port %s déjà en écoute", port))
                        val timeout = a.optLong("acceptTimeoutMs", 60_000L)
                        // Defaults to 60 000 ms when absent.
                        if (timeout !in 1_000L..600_000L) throw IllegalArgumentException(tr("« acceptTimeoutMs » : de 1 000 à 600 000 ms"))
                        // The port is recorded with the channel so close and closed can release
                        // it.
                        listening[channel] = port
                        Command.OpenTcpServer(channel, port, timeout).also { kinds[channel] = "tcp" }
                    } else {
                        // host refuses the action if no Wi-Fi is chosen or the address lies
                        // outside the bike's subnet.
                        val host = host(a)
                        val port = a.optInt("port", -1)
                        if (port !in screen.tcpPorts)
                            throw IllegalArgumentException(tr("port TCP %s non déclaré (screen.wifi.tcp)", port))
                        Command.OpenTcp(channel, host, port).also { kinds[channel] = "tcp" }
                    }
                    "rfcomm" -> {
                        // Both RFCOMM branches need a chosen Bluetooth device.
                        val device = bike.bluetooth ?: throw IllegalArgumentException(tr("aucun appareil Bluetooth de moto choisi"))
                        val secure = a.optBoolean("secure", true)
                        val server = a.optBoolean("server", false)
                        // Deux façons d'ouvrir, jamais les deux : par numéro de canal
                        // déclaré, ou par UUID de service déclaré.
                        (if (a.has("rfcommChannel")) {
                            // The rfcommChannel key chooses this branch even if "uuid" is also
                            // present; a listening socket is only allowed in the UUID branch.
                            val number = a.optInt("rfcommChannel", -1)
                            if (number !in screen.rfcommChannels)
                                throw IllegalArgumentException(tr("canal RFCOMM %s non déclaré (screen.bluetooth.channels)", number))
                            if (server)
                                throw IllegalArgumentException(tr("« server » : seulement avec un uuid (le téléphone annonce ce service)"))
                            Command.OpenRfcomm(channel, device, null, rfcommChannel = number, secure = secure)
                        } else {
                            // A missing or malformed "uuid" yields null and a refusal.
                            val uuid = runCatching { UUID.fromString(a.optString("uuid")) }.getOrNull()
                            if (uuid == null) throw IllegalArgumentException(tr("uuid invalide (ou rfcommChannel)"))
                            if (uuid !in screen.rfcomm)
                                throw IllegalArgumentException(tr("UUID %s non déclaré (screen.bluetooth.rfcomm)", uuid))
                            // The channel kind is recorded from the "kind" text, which is "rfcomm"
                            // here.
                            Command.OpenRfcomm(channel, device, uuid, secure = secure, server = server)
                        }).also { kinds[channel] = a.optString("kind") }
                    }
                    "ble" -> {
                        val device = bike.bluetooth ?: throw IllegalArgumentException(tr("aucun appareil Bluetooth de moto choisi"))
                        // At least one BLE service must be declared; each characteristic is
                        // checked later by bleRead, bleWrite and bleNotify.
                        if (screen.ble.isEmpty())
                            throw IllegalArgumentException(tr("aucun service BLE déclaré (screen.bluetooth.ble)"))
                        val mtu = a.optInt("mtu", 0)
                        // 0 means no MTU request and skips the 23 to 517 range.
                        if (mtu != 0 && mtu !in 23..517) throw IllegalArgumentException(tr("« mtu » : de 23 à 517"))
                        val priority = a.optString("priority", "balanced")
                        if (priority !in setOf("low", "balanced", "high")) throw IllegalArgumentException(tr("« priority » : low, balanced ou high"))
                        Command.OpenBle(channel, device, mtu, priority).also { kinds[channel] = "ble" }
                    }
                    else -> throw IllegalArgumentException(tr("type de liaison inconnu : « %s » (udp, tcp, rfcomm, ble)", a.optString("kind")))
                }
            }

            "send" -> {
                val channel = channel(a)
                // Only a channel recorded in kinds can send.
                val kind = kinds[channel] ?: throw IllegalArgumentException(tr("liaison « %s » non ouverte", channel))
                if (kind == "ble") throw IllegalArgumentException(tr("liaison BLE : bleWrite, pas send"))
                val bytes = bytes(a.opt("data"))
                // Payloads run from 1 to MAX_PACKET bytes.
                if (bytes.size !in 1..MAX_PACKET) throw IllegalArgumentException(tr("taille %s hors limites (1 à %s octets)", bytes.size, MAX_PACKET))
                // The rate check runs before counting, so refused sends cost nothing. For example,
                // 3 999 000 counted bytes plus 1 500 exceeds 4 000 000 and is refused. For UDP the
                // bytes are counted before the host and port checks, so a UDP send refused there
                // still uses window budget.
                if (winBytes + bytes.size > MAX_BYTES_PER_S || winPackets >= MAX_PACKETS_PER_S)
                    // The message shows the byte cap in megabytes, 4 here.
                    throw IllegalArgumentException(tr("débit dépassé (%s envois, %s Mo par seconde)", MAX_PACKETS_PER_S, MAX_BYTES_PER_S / 1_000_000))
                winBytes += bytes.size
                winPackets++
                if (kind == "udp") {
                    // Un canal UDP n'a pas d'homologue : chaque envoi nomme son hôte et son port.
                    val host = host(a)
                    // Each UDP send must target a declared port; "localPort" on open is checked
                    // separately.
                    val port = a.optInt("port", -1)
                    if (port !in screen.udpPorts)
                        throw IllegalArgumentException(tr("port UDP %s non déclaré (screen.wifi.udp)", port))
                    Command.Send(channel, bytes, host, port)
                } else Command.Send(channel, bytes)
            }

            "close" -> {
                val channel = channel(a)
                (kinds.remove(channel) ?: throw IllegalArgumentException(tr("liaison « %s » non ouverte", channel)))
                // Also releases a listening port, if this was a TCP listener.
                listening.remove(channel)
                Command.Close(channel)
            }

            "pair", "inspect" -> {
                // Needs both a screen.bluetooth declaration and a chosen device.
                if (!screen.bluetooth || bike.bluetooth == null)
                    throw IllegalArgumentException(tr("« %s » : aucun appareil Bluetooth de moto choisi (ou screen.bluetooth non déclaré)", type))
                // "pair" and "inspect" share one two-second limit through lastBt.
                if (now - lastBt < 2_000) throw IllegalArgumentException(tr("« pair » et « inspect » : un toutes les 2 s au plus"))
                lastBt = now
                if (type == "pair") Command.Pair else Command.Inspect(a.optBoolean("sdp", false))
            }

            "frames" -> {
                // A stop request is accepted even without screen.frames.
                if (a.optBoolean("stop")) return Command.NoFrames
                val frames = screen.frames
                    ?: throw IllegalArgumentException(tr("images non déclarées (screen.frames)"))
                val width = a.optInt("width")
                val height = a.optInt("height")
                val fps = a.optInt("fps")
                val format = a.optString("format")
                // Width and height must each be at least 16 and no larger than the declared
                // maximum.
                if (width !in 16..frames.maxWidth || height !in 16..frames.maxHeight)
                    throw IllegalArgumentException(tr("taille %s×%s hors de screen.frames (%s×%s au plus)", width, height, frames.maxWidth, frames.maxHeight))
                if (fps !in 1..frames.maxFps)
                    throw IllegalArgumentException(tr("%s images/s hors de screen.frames (%s au plus)", fps, frames.maxFps))
                if (format !in frames.formats)
                    throw IllegalArgumentException(tr("format « %s » non déclaré (%s)", format, frames.formats.joinToString()))
                val bitrate = a.optInt("bitrate", 0)
                // 0 means no bitrate given and skips the range.
                if (bitrate != 0 && bitrate !in 100_000..8_000_000)
                    throw IllegalArgumentException(tr("« bitrate » : de 100 000 à 8 000 000 bit/s"))
                // Insets are read in the order left, top, right, bottom; missing keys count as 0.
                val insets = a.optJSONObject("insets")?.let { o ->
                    listOf("left", "top", "right", "bottom").map { o.optInt(it, 0) }
                } ?: listOf(0, 0, 0, 0)
                // A 320-wide frame with left 200 and right 110 leaves 10 pixels, under 16, so it
                // is refused.
                if (insets.any { it < 0 } || width - insets[0] - insets[2] < 16 || height - insets[1] - insets[3] < 16)
                    throw IllegalArgumentException(tr("« insets » : marges positives, zone utile de 16 × 16 au moins"))
                Command.Frames(width, height, fps, format, bitrate, insets)
            }

            "joystick" -> {
                // valueOf needs the exact enum constant name; anything else becomes a refusal.
                val command = runCatching { JoystickCommand.valueOf(a.optString("command")) }.getOrNull()
                    ?: throw IllegalArgumentException(tr("commande inconnue : « %s »", a.optString("command")))
                Command.Joystick(command)
            }

            "status" -> Command.Status(a.optBoolean("connected"), a.optString("text").take(80))

            "timer" -> {
                // Timer ids follow the same naming rule as channels.
                val id = name(a.optString("id"), "id")
                // A cancel removes the id even if it was unknown and still emits CancelTimer.
                if (a.optBoolean("cancel")) { timers -= id; Command.CancelTimer(id) }
                else {
                    val ms = a.optLong("ms", -1)
                    // Delays run from MIN_TIMER_MS up to HOUR.
                    if (ms !in MIN_TIMER_MS..HOUR) throw IllegalArgumentException(tr("délai entre %s ms et 1 h", MIN_TIMER_MS))
                    // Re-arming an id that is already held does not count against the cap.
                    if (id !in timers && timers.size >= MAX_TIMERS) throw IllegalArgumentException(tr("%s minuteries au plus", MAX_TIMERS))
                    timers += id
                    Command.Timer(id, ms, a.optBoolean("repeat", false))
                }
            }

            "say" -> {
                // Permission first, then the 3-second limit; a refused say leaves lastSay
                // unchanged.
                if (ModuleManifest.Permission.VOICE !in granted) throw IllegalArgumentException(tr("permission « voice » non accordée"))
                if (now - lastSay < 3_000) throw IllegalArgumentException(tr("une annonce toutes les 3 s au plus"))
                lastSay = now
                Command.Say(a.optString("text").take(140))
            }

            "log" -> {
                // The counter rises for every log, and those past MAX_LOGS_PER_S in the window
                // return null.
                if (++winLogs > MAX_LOGS_PER_S) return null // au-delà du plafond : ignoré sans refus
                Command.Log(a.optString("level", "info").take(8), a.optString("text").take(MAX_LOG))
            }

            "report" -> {
                // Permission, hazard name, then the 10-second limit; only an accepted report moves
                // lastReport.
                if (ModuleManifest.Permission.REPORT !in granted) throw IllegalArgumentException(tr("permission « report » non accordée"))
                val hazard = a.optString("hazard")
                if (hazard !in HAZARDS) throw IllegalArgumentException(tr("« hazard » : parmi %s", HAZARDS.joinToString()))
                if (now - lastReport < 10_000) throw IllegalArgumentException(tr("un signalement toutes les 10 s au plus"))
                lastReport = now
                Command.Report(hazard)
            }

            "bleRead", "bleWrite", "bleNotify" -> {
                val channel = channel(a)
                // The channel must have been opened with kind "ble".
                if (kinds[channel] != "ble") throw IllegalArgumentException(tr("liaison BLE « %s » non ouverte", channel))
                // Service and characteristic must both parse as UUIDs, and the characteristic must
                // be listed under that service.
                val service = runCatching { UUID.fromString(a.optString("service")) }.getOrNull()
                    ?: throw IllegalArgumentException(tr("« service » : UUID"))
                val characteristic = runCatching { UUID.fromString(a.optString("characteristic")) }.getOrNull()
                    ?: throw IllegalArgumentException(tr("« characteristic » : UUID"))
                // Seules les caractéristiques déclarées pour ce service au manifeste.
                if (characteristic !in screen.ble[service].orEmpty())
                    throw IllegalArgumentException(tr("caractéristique %s du service %s non déclarée (screen.bluetooth.ble)", characteristic, service))

                // Reads and notify toggles carry no payload and skip the rate window; writes count
                // against it.
                when (type) {
                    "bleRead" -> Command.Gatt(channel, "read", service, characteristic)
                    "bleNotify" -> Command.Gatt(channel, "notify", service, characteristic, on = a.optBoolean("on", true))
                    else -> {
                        val data = bytes(a.opt("data"))
                        // BLE writes are limited to 1 to 512 bytes, apart from MAX_PACKET.
                        if (data.size !in 1..512) throw IllegalArgumentException(tr("écriture BLE : 1 à 512 octets"))
                        // Writes share the window with "send", so both draw from the same packet
                        // and byte budget.
                        if (winBytes + data.size > MAX_BYTES_PER_S || winPackets >= MAX_PACKETS_PER_S)
                            throw IllegalArgumentException(tr("débit dépassé"))
                        winBytes += data.size
                        winPackets++
                        Command.Gatt(channel, "write", service, characteristic, data,
                            response = a.optBoolean("response", true))
                    }
                }
            }

            "command" -> {
                // Only names listed in COMMANDS map to a joystick command.
                val command = COMMANDS[a.optString("name")]
                    ?: throw IllegalArgumentException(tr("« name » : parmi %s", COMMANDS.keys.joinToString()))
                // One "command" per 0.5 s; refused ones leave lastCommand unchanged.
                if (now - lastCommand < 500) throw IllegalArgumentException(tr("une commande toutes les 0,5 s au plus"))
                lastCommand = now
                Command.Joystick(command)
            }

            "vibrate" -> {
                // Only cockpit modules may vibrate.
                if (manifest.cockpit == null) throw IllegalArgumentException(tr("« vibrate » : réservé aux cockpits"))
                // Defaults to 40 ms and is clamped: 5 becomes 10, and 5000 becomes 1000.
                Command.Vibrate(a.optLong("ms", 40).coerceIn(10, 1000))
            }

            "bikeData" -> {
                // Checks manifest.screen directly, because "bikeData" is not in SCREEN_ONLY.
                if (manifest.screen == null) throw IllegalArgumentException(tr("« bikeData » : réservé aux pilotes d'écran"))
                // A refused bikeData, by limit or by content, leaves lastBikeData unchanged only
                // in the first case; the time is recorded before the content is checked.
                if (now - lastBikeData < 500) throw IllegalArgumentException(tr("données de la moto : deux fois par seconde au plus"))
                lastBikeData = now
                Command.BikeData(bikeData(a))
            }

            "ui" -> {
                // Only cockpit modules may change the UI.
                if (manifest.cockpit == null) throw IllegalArgumentException(tr("« ui » : réservé aux modules qui déclarent « cockpit »"))
                val op = a.optString("op")
                if (op !in UI_OPS) throw IllegalArgumentException(tr("« ui.op » : parmi %s", UI_OPS.joinToString()))
                val o = JSONObject().put("op", op)
                // Every op except "html" needs an element id.
                if (op != "html") o.put("id", name(a.optString("id"), "id"))
                (a.optString("display", "").takeIf { it.isNotEmpty() })?.let {
                    // An empty or missing display is left out; any other value must be phone or
                    // bike.
                    if (it != "phone" && it != "bike") throw IllegalArgumentException(tr("« display » : phone ou bike"))
                    o.put("display", it)
                }
                when (op) {
                    "html" -> a.optString("html").let {
                        // HTML is capped at MAX_HTML characters but otherwise passed as given.
                        if (it.length > MAX_HTML) throw IllegalArgumentException(tr("« html » : %s caractères au plus", MAX_HTML))
                        o.put("html", it)
                    }
                    "text" -> o.put("text", a.optString("text").take(MAX_LOG))
                    "class" -> o.put("name", name(a.optString("name"), "name"))
                        .put("on", a.optBoolean("on", true))
                    "style" -> o.put("prop", a.optString("prop").also {
                        // A property name is 1 to 40 characters, made only of letters and hyphens.
                        if (it.length !in 1..40 || !it.all { c -> c.isLetter() || c == '-' })
                            throw IllegalArgumentException(tr("« prop » : nom de propriété CSS"))
                    }).put("value", a.optString("value").take(200))
                }
                // The op object holds only fields this method copied and checked.
                Command.Ui(o)
            }

            else -> throw IllegalArgumentException(tr("action inconnue : « %s »", type))
        }
    }

    /**
     * Builds a new object with only the recognised keys; one bad value refuses the whole action.
     */
    private fun bikeData(o: JSONObject): JSONObject {
        val out = JSONObject()
        fun num(key: String, range: ClosedFloatingPointRange<Double>) {
            if (!o.has(key)) return
            // A non-numeric value reads as NaN and is refused.
            val v = o.optDouble(key)
            if (v.isNaN() || v !in range) throw IllegalArgumentException(tr("« %s » : nombre entre %s et %s", key, range.start, range.endInclusive))
            out.put(key, v)
        }
        num("fuelPct", 0.0..100.0)
        num("rangeKm", 0.0..2000.0)
        num("tyreFrontBar", 0.0..10.0)
        num("tyreRearBar", 0.0..10.0)
        num("engineTempC", -40.0..200.0)
        num("airTempC", -50.0..70.0)
        num("odometerKm", 0.0..2_000_000.0)
        num("batteryV", 0.0..30.0)
        // Gear must be "N" or a digit from 1 to 9.
        if (o.has("gear")) {
            val g = o.optString("gear")
            if (g !in GEARS) throw IllegalArgumentException(tr("« gear » : N ou 1 à 9"))
            out.put("gear", g)
        }
        // Keeps at most 8 warnings, each cut to 40 characters.
        o.optJSONArray("warnings")?.let { w ->
            minOf(w.length(), 8).let { n ->
                val kept = (0 until n).map { w.optString(it).take(40) }
                out.put("warnings", JSONArray(kept))
            }
        }
        // At least one recognised key must be present.
        if (out.length() <= 0) throw IllegalArgumentException(tr("aucune donnée reconnue (fuelPct, rangeKm, gear, tyreFrontBar, tyreRearBar, engineTempC, airTempC, odometerKm, batteryV, warnings)"))
        return out
    }

    /** Un nom de canal, de minuterie ou d'élément : 1 à 32 lettres, chiffres, - ou _. */
    private fun channel(a: JSONObject): String = name(a.optString("channel"), "channel")
    /**
     * isLetterOrDigit accepts non-ASCII letters and digits too.
     */
    private fun name(v: String, what: String): String {
        if (v.length !in 1..32 || !v.all { it.isLetterOrDigit() || it == '-' || it == '_' })
            throw IllegalArgumentException(tr("« %s » : 1 à 32 lettres, chiffres, - ou _", what))
        return v
    }

    /**
     * Returns the address only if it is dotted IPv4 within the bike's subnet.
     */
    private fun host(a: JSONObject): InetAddress {
        val wifi = bike.wifi ?: throw IllegalArgumentException(tr("aucun Wi-Fi de moto choisi"))
        val text = a.optString("host")
        // IPv4 en chiffres pointés, sans résolution de nom : l'adresse est
        // comparée au réseau de la moto.
        if (!IPV4.matches(text)) throw IllegalArgumentException(tr("« host » : adresse IPv4 en chiffres (ex. 192.168.1.1)"))
        // The regex guarantees four octets from 0 to 255. toByte turns 200 into -56, which
        // Subnet.int masks back to 200; getByAddress does no lookup.
        val address = InetAddress.getByAddress(text.split('.').map { it.toInt().toByte() }.toByteArray())
        // The message names the subnet as address and prefix.
        if (!wifi.contains(address)) throw IllegalArgumentException(tr("%s hors du réseau de la moto (%s/%s)", text, wifi.address.hostAddress, wifi.prefix))
        return address
    }

    /** Octets d'une action : un objet `{ "b64": … }` en Base64. */
    private fun bytes(value: Any?): ByteArray {
        // Anything other than an object refuses the action.
        val b64 = (value as? JSONObject)?.optString("b64")
            ?: throw IllegalArgumentException(tr("« data » : Uint8Array attendu"))
        // A Base64 decoding failure is rethrown with a readable message.
        return runCatching { Base64.getDecoder().decode(b64) }
            .getOrElse { throw IllegalArgumentException(tr("« data » illisible")) }
    }

    companion object {
        /**
         * Caps on batch size, open channels and timer count used by handle and one.
         */
        const val MAX_ACTIONS = 512
        const val MAX_CHANNELS = 8
        const val MIN_TIMER_MS = 10L
        const val MAX_TIMERS = 16
        const val MAX_PACKET = 65_507
        const val MAX_LOG = 2_000
        const val MAX_HTML = 64_000
        /** Écritures GATT gardées au plus dans un lot d'arrêt. */
        const val MAX_STOP_WRITES = 4
        /**
         * Per-window caps shared by "send" and "bleWrite", with logs counted separately.
         */
        const val MAX_PACKETS_PER_S = 3_000
        const val MAX_BYTES_PER_S = 4_000_000L
        const val MAX_LOGS_PER_S = 200

        /**
         * The only hazard names "report" accepts.
         */
        val HAZARDS = setOf("DANGER", "GRAVEL", "ROADWORKS", "CLOSED")
        /** Noms de commandes qu'un module peut demander, et leur commande joystick. */
        val COMMANDS = buildMap {
            put("zoomIn", JoystickCommand.ZOOM_IN)
            put("zoomOut", JoystickCommand.ZOOM_OUT)
            put("arrowMode", JoystickCommand.RECENTER)
            put("startGuidance", JoystickCommand.START_NAVIGATION)
            put("stopGuidance", JoystickCommand.STOP_NAVIGATION)
            put("nextProfile", JoystickCommand.START_MUSIC)
            put("nextFriend", JoystickCommand.NAVIGATION_NOTIFICATION)
        }
        /**
         * The only ops "ui" accepts.
         */
        val UI_OPS = setOf("html", "text", "class", "style")
        /** Actions réservées aux modules qui déclarent « screen ». */
        private val SCREEN_ONLY = setOf("open", "send", "close", "frames", "joystick", "status",
            "pair", "inspect", "bleRead", "bleWrite", "bleNotify")
        /**
         * "N" plus "1" to "9", as strings.
         */
        val GEARS = (listOf("N") + (1..9).map { it.toString() }).toSet()
        /**
         * Each octet matches 0 to 255; leading zeros such as 010 are allowed and read as decimal
         * by toInt.
         */
        private val IPV4 = Regex("""^(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}$""")
    }
}
