// Stand-in for the Wi-Fi dash (a device): speaks its UDP protocol on loopback with the project's protocol/ classes.
package standin

import dev.ellenor.protocol.DashDecoder
import dev.ellenor.protocol.Frame
import dev.ellenor.protocol.Tlv
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.util.Collections
import javax.crypto.Cipher
import kotlin.concurrent.thread

/**
 * L'écran Wi-Fi, sur 127.0.0.1 : il reçoit les trames du téléphone sur [port], répond sur le port de
 * réception du téléphone ([phonePort]) à l'adresse d'où elles viennent, donne sa clé publique RSA,
 * déchiffre la poignée de main (SSID + clé de session) et l'accepte, retient le nom, les battements, la
 * projection et le guidage, réassemble la vidéo RTP reçue sur [videoPort] et acquitte chaque image, et
 * envoie les codes joystick de [joystick].
 */
class Dash private constructor(private val phonePort: Int) {
    private val control = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val video = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val port: Int get() = control.localPort
    val videoPort: Int get() = video.localPort

    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    @Volatile private var phone: InetAddress? = null
    @Volatile private var running = true
    private var seq = 0

    @Volatile var ssid: String? = null; private set
    @Volatile var sessionKey: ByteArray? = null; private set
    @Volatile var hostname: String? = null; private set
    @Volatile var heartbeats = 0; private set
    @Volatile var projection: Boolean? = null; private set
    @Volatile var guidance: Boolean? = null; private set
    /** Images vidéo réassemblées, en Annex B (codes de départ de 4 octets), avec leur nature (IDR ou non). */
    val images: MutableList<Pair<ByteArray, Boolean>> = Collections.synchronizedList(ArrayList())
    /** Acquittements d'image reçus du téléphone : 06:11 (IDR) et 06:12 (P). */
    @Volatile var decodedAcks = 0; private set
    /** Codes joystick que le téléphone a acquittés (06:80). */
    val joystickAcks: MutableList<Int> = Collections.synchronizedList(ArrayList())

    init {
        thread(isDaemon = true, name = "dash-standin-control") { controlLoop() }
        thread(isDaemon = true, name = "dash-standin-video") { videoLoop() }
    }

    /** Presse le joystick : envoie 09:00 = [code] au téléphone. */
    fun joystick(code: Int) = send(listOf(Tlv.byte_(0x09, 0x00, code)))

    fun stop() {
        running = false
        control.close()
        video.close()
    }

    private fun send(tlvs: List<Tlv>) {
        val to = phone ?: return
        val frame = synchronized(this) { Frame.encode(tlvs, seq++ and 0xFF) }
        runCatching { control.send(DatagramPacket(frame, frame.size, to, phonePort)) }
    }

    private fun controlLoop() {
        val buf = ByteArray(65536)
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            try { control.receive(pkt) } catch (_: SocketException) { break }
            val frame = buf.copyOf(pkt.length)
            phone = pkt.address
            // Unreadable frames (the official init declares a shorter length than it has) are
            // ignored, as a dash skips what it cannot parse.
            val tlvs = runCatching { Frame.decode(frame) }.getOrNull() ?: continue
            tlvs.filterNot(DashDecoder::isMagic).forEach(::take)
        }
    }

    private fun take(t: Tlv) {
        val v = t.value
        when (t.key) {
            "08:04" -> {
                val pub = rsa.public as RSAPublicKey
                send(listOf(Tlv(0x07, 0x00, unsigned(pub.modulus.toByteArray())),
                    Tlv(0x07, 0x03, unsigned(pub.publicExponent.toByteArray()))))
            }
            "08:00" -> {
                val plain = runCatching {
                    Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, rsa.private) }.doFinal(v)
                }.getOrNull()
                // The clear text is the UTF-8 SSID followed by the 32-byte AES session key.
                val ok = plain != null && plain.size > 32
                if (ok) {
                    ssid = String(plain!!, 0, plain.size - 32, Charsets.UTF_8)
                    sessionKey = plain.copyOfRange(plain.size - 32, plain.size)
                }
                send(listOf(Tlv.byte_(0x07, 0x01, if (ok) 0x01 else 0x00)))
            }
            "06:0B" -> hostname = String(v, Charsets.UTF_8).trimEnd('\u0000')
            "06:10" -> heartbeats++
            "05:56" -> projection = v.firstOrNull() == Tlv.TRUE.toByte()
            "06:05" -> guidance = v.firstOrNull() == Tlv.TRUE.toByte()
            "06:11", "06:12" -> decodedAcks++
            "06:80" -> joystickAcks += v[0].toInt() and 0xFF
        }
    }

    private fun unsigned(b: ByteArray) = if (b.size > 1 && b[0] == 0.toByte()) b.copyOfRange(1, b.size) else b

    /** RTP (PT 96) : NAL seules ou fragments FU-A, image complète au bit marqueur. */
    private fun videoLoop() {
        val buf = ByteArray(65536)
        val image = ByteArrayOutputStream()
        var key = false
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            try { video.receive(pkt) } catch (_: SocketException) { break }
            val n = pkt.length
            if (n < 13 || (buf[1].toInt() and 0x7F) != 96) continue
            val at = 12 + 4 * (buf[0].toInt() and 0x0F)
            val nalType = buf[at].toInt() and 0x1F
            if (nalType == 28) {
                val header = buf[at + 1].toInt()
                val type = header and 0x1F
                // The start fragment rebuilds the NAL header from the indicator's F/NRI bits and the type.
                if (header and 0x80 != 0) {
                    image.write(START); image.write((buf[at].toInt() and 0xE0) or type)
                }
                image.write(buf, at + 2, n - at - 2)
                if (type == 5) key = true
            } else {
                image.write(START); image.write(buf, at, n - at)
                if (nalType == 5) key = true
            }
            if (buf[1].toInt() and 0x80 != 0) {
                images += image.toByteArray() to key
                send(listOf(Tlv.byte_(0x09, if (key) 0x06 else 0x04, Tlv.TRUE)))
                image.reset(); key = false
            }
        }
    }

    companion object {
        private val START = byteArrayOf(0, 0, 0, 1)

        /** Ouvre l'écran sur deux ports libres de 127.0.0.1 ; il répond au téléphone sur [phonePort]. */
        fun start(phonePort: Int = 2002) = Dash(phonePort)
    }
}
