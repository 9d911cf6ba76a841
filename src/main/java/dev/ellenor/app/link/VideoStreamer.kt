/*
 * Encodes bitmaps drawn onto a MediaCodec input surface as H.264, then sends each encoded frame
 * either as RTP over UDP to dest:port or, when a sink is given, to that callback as one Annex B
 * buffer. start() must run before push(): it configures the encoder and launches a drain thread
 * that splits the output into NAL units, keeps the latest SPS (rewritten by SpsNormalizer when it
 * can) and PPS, drops SEI and delimiters, and puts the parameter sets in front of every IDR frame.
 * In RTP mode the same thread keeps 10-second statistics that drive adjustBitrate and can copy the
 * stream to a file. stop() ends the loop and releases the codec, surface, socket and recording.
 */
package dev.ellenor.app.link

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import dev.ellenor.app.tr
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.Buffer
import java.security.SecureRandom
import kotlin.concurrent.thread

/** Découpe un buffer d'encodeur (plusieurs NAL préfixés 00 00 (00) 01) en NAL bruts. */
fun splitAnnexB(data: ByteArray): List<ByteArray> {
    // Each pair holds where a start code begins, which is where the previous NAL ends, and where
    // the NAL after it begins.
    val starts = mutableListOf<Pair<Int, Int>>() // (offset du start code, offset NAL)
    var i = 0
    // The 4-byte form is tested only when a fourth byte exists. For example, 00 00 00 01 67 … 00
    // 00 01 68 … gives the pairs (0,4) and (n,n+3).
    while (i + 3 <= data.size) {
        if (data[i] == 0.toByte() && data[i + 1] == 0.toByte()) {
            when {
                data[i + 2] == 1.toByte() -> { starts += i to i + 3; i += 3 }
                i + 4 <= data.size && data[i + 2] == 0.toByte() && data[i + 3] == 1.toByte() ->
                    { starts += i to i + 4; i += 4 }
                else -> i++
            }
        } else i++
    }
    // Input with no start code is returned whole as a single NAL.
    if (starts.isEmpty()) return if (data.isEmpty()) emptyList() else listOf(data)
    // A NAL ends at the next start code or at the end of the data; empty NALs from adjacent start
    // codes are dropped.
    return starts.mapIndexed { idx, (_, nalStart) ->
        val nalEnd = if (idx + 1 < starts.size) starts[idx + 1].first else data.size
        data.copyOfRange(nalStart, nalEnd)
    }.filter { it.isNotEmpty() }
}

/**
 * Only RTP mode (sink == null) opens a UDP socket. If binding it to network fails, the socket is
 * closed and the IOException leaves the constructor. insets are the left, top, right and bottom
 * margins inside width×height.
 */
class VideoStreamer @Throws(IOException::class) constructor(
    private val network: Network?, private val dest: InetAddress,
    private val width: Int = 526, private val height: Int = 300,
    private val fps: Int = 4, private val bitrate: Int = DEFAULT_BITRATE,
    private val sink: ((nal: ByteArray, keyFrame: Boolean, ptsUs: Long) -> Unit)? = null,
    private val insets: IntArray = IntArray(4),
    private val port: Int = PORT,
) {
    companion object {
        const val TAG = "DashVideo"
        const val PORT = 5000
        const val PAYLOAD_TYPE = 96
        const val MAX_PAYLOAD = 1380

        /**
         * 102400 bit/s, which start() logs as 100 kbit/s because it divides by 1024.
         */
        const val DEFAULT_BITRATE = 100 * 1024

        const val MAX_BITRATE = 8_000_000

        const val MAX_BOOST = 5

        /** Letterboxes a srcW×srcH image into dstW×dstH; returns left, top, right, bottom. */
        fun fit(srcW: Int, srcH: Int, dstW: Int, dstH: Int): IntArray {
            // The smaller ratio keeps the whole image inside. For 800×600 into 526×300, s =
            // min(0.6575, 0.5) = 0.5, giving 400×300 and [63, 0, 463, 300].
            val s = minOf(dstW.toDouble() / srcW, dstH.toDouble() / srcH)
            val w = Math.round(srcW * s).toInt(); val h = Math.round(srcH * s).toInt()
            val l = (dstW - w) / 2; val top = (dstH - h) / 2
            return intArrayOf(l, top, l + w, top + h)
        }

        /**
         * Gives 13 % of the pixel rate, computed in Long, then clamped. For 526×300 at 4 fps the
         * result is 82056, raised to 102400.
         */
        fun bitrateFor(width: Int, height: Int, fps: Int): Int =
            (width.toLong() * height * fps * 13 / 100).coerceIn(DEFAULT_BITRATE.toLong(), MAX_BITRATE.toLong()).toInt()
    }

    /**
     * Both are set only by start(). stop() wraps its use of them in runCatching.
     */
    private lateinit var surface: Surface
    private lateinit var codec: MediaCodec
    private val socket: DatagramSocket? =
        if (sink == null) DatagramSocket().also { try { network?.bindSocket(it) } catch (e: IOException) { it.close(); throw e } } else null
    /**
     * Random per instance and written into every RTP header.
     */
    private val ssrc = SecureRandom().nextInt()
    @Volatile private var running = false
    @Volatile var packets = 0L; private set
    @Volatile var bytes = 0L; private set
    @Volatile var keyFrames = 0; private set
    @Volatile var lastError: String? = null; private set
    @Volatile var sendErrors = 0; private set
    /**
     * Elapsed-realtime value of the first output buffer; 0 means none has been seen yet.
     */
    private var t0 = 0L
    /**
     * Incremented before each packet, so the first packet carries 1.
     */
    private var seq = 0
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    private var winStart = 0L
    private var winFrames = 0; private var winIdr = 0
    private var winMax = 0; private var winBytes = 0
    var encoderName = ""; private set
    private var seiSeen = false
    /**
     * Counts encoder timestamp steps that fall outside 1 µs to 2 s.
     */
    private var tsJumps = 0
    private var lastTs = -1L
    private var multiSeen = false

    private var record: OutputStream? = null
    private var recordUntil = 0L
    /**
     * Failures to open the file are ignored. Writing happens only in RTP mode and stops at the
     * first frame after the 90 s deadline.
     */
    fun recordTo(f: File) {
        kotlin.runCatching {
            record = f.outputStream().buffered()
            recordUntil = System.currentTimeMillis() + 90_000L
            Journal.log("vidéo : enregistrement du flux dans ${f.name}")
        }
    }

    @Throws(IOException::class)
    fun start() {
        // A surface colour format means frames come in through createInputSurface, not through
        // input buffers. An i-frame-interval of 1 asks for a key frame every second.
        val format = MediaFormat.createVideoFormat("video/avc", width, height).apply {
            setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            setInteger("frame-rate", fps)
            setInteger("bitrate", bitrate)
            setInteger("i-frame-interval", 1)
            setInteger("profile", 1) // AVC Baseline
            if (Build.VERSION.SDK_INT >= 31) {
                setInteger("video-qp-i-min", 30)
                setInteger("video-qp-p-min", 28)
            }
            setInteger("bitrate-mode", 1) // VBR
            setInteger("color-range", 2) // limited
            setInteger("color-standard", 4) // BT.601 NTSC
            setInteger("color-transfer", 3) // SDR video
        }
        codec = MediaCodec.createEncoderByType("video/avc")
        encoderName = codec.name
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        Journal.log("vidéo : encodeur $encoderName, ${width}×$height, $fps i/s, ${bitrate / 1024} kbit/s")
        // MediaCodec requires the input surface to be created after configure and before start.
        surface = codec.createInputSurface()
        codec.start()
        // Set before the thread starts so that drain's loop does not exit at once.
        running = true
        thread(name = "dash-video-out") { drain() }
    }

    /**
     * The rate last requested from the encoder; it starts at the configured bitrate.
     */
    private var asked = bitrate
    /**
     * real is the measured rate in bit/s. Below 70 % of bitrate, asked is scaled by bitrate/real
     * and capped at min(5×bitrate, MAX_BITRATE): with asked = bitrate = 102400 and real = 51200 it
     * becomes 204800. Above 130 % it is scaled down but never below bitrate. asked changes even if
     * setParameters fails; the log line is written only on success.
     */
    private fun adjustBitrate(real: Long) {
        if (real <= 0) return
        val newRate = when {
            real < bitrate * 0.7 -> (asked.toLong() * bitrate / real).toInt()
                .coerceAtMost((bitrate.toLong() * MAX_BOOST).coerceAtMost(MAX_BITRATE.toLong()).toInt())
            real > bitrate * 1.3 -> (asked.toLong() * bitrate / real).toInt()
                .coerceAtLeast(bitrate)
            else -> return
        }
        if (newRate == asked) return
        asked = newRate
        kotlin.runCatching { codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newRate) }) }
            .onSuccess { Journal.log("vidéo : ${real / 1000} kbit/s envoyés, débit demandé porté à ${newRate / 1000} kbit/s") }
    }

    fun requestKeyFrame() {
        if (!running) return
        kotlin.runCatching {
            codec.setParameters(Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            })
        }
    }

    private val scalePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Three cases: a bitmap of full size is drawn at the origin; one of the exact usable size is
     * drawn at the insets on black; anything else is letterboxed into the usable area with
     * filtering. The finally block posts the canvas even if drawing throws.
     */
    fun push(frame: Bitmap) {
        if (!running) return
        val canvas: Canvas = surface.lockHardwareCanvas()
        try {
            val left = insets[0]; val top = insets[1]
            val usableW = width - left - insets[2]; val usableH = height - top - insets[3]
            when {
                frame.width == width && frame.height == height ->
                    canvas.drawBitmap(frame, 0f, 0f, null)
                frame.width == usableW && frame.height == usableH -> {
                    canvas.drawColor(Color.BLACK)
                    canvas.drawBitmap(frame, left.toFloat(), top.toFloat(), null)
                }
                else -> {
                    canvas.drawColor(Color.BLACK)
                    val r = fit(frame.width, frame.height, usableW, usableH)
                    val destRect = Rect(left + r[0], top + r[1], left + r[2], top + r[3])
                    canvas.drawBitmap(frame, null, destRect, scalePaint)
                }
            }
        } finally { surface.unlockCanvasAndPost(canvas) }
    }

    private fun drain() {
        val info = MediaCodec.BufferInfo()
        while (running) {
            // The 100 ms timeout lets the loop re-check running. An IllegalStateException, such as
            // after stop(), ends the thread.
            val idx = try { codec.dequeueOutputBuffer(info, 100_000) }
            catch (_: IllegalStateException) { break }
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Journal.log("vidéo : format de sortie ${codec.outputFormat}")
                continue
            }
            // Other negative codes, such as no buffer ready yet, are skipped.
            if (idx < 0) continue
            val data = try {
                val buf = codec.getOutputBuffer(idx) ?: continue
                // The bytes are copied so that the buffer goes back to the codec right away.
                ByteArray(info.size).also { d ->
                    (buf as Buffer).position(info.offset); buf.get(d)
                    codec.releaseOutputBuffer(idx, false)
                }
            } catch (_: IllegalStateException) { break }

            val now = SystemClock.elapsedRealtime()
            if (t0 == 0L) { t0 = now; winStart = now }

            // RTP timestamps use a 90 kHz clock
            val pts = (now - t0) * 90
            val pacedPtsUs = (now - t0) * 1000
            // The encoder's own timestamps are used only for the tsJumps count.
            if (lastTs >= 0) {
                val delta = info.presentationTimeUs - lastTs
                if (delta !in 1..2_000_000) tsJumps++
            }
            lastTs = info.presentationTimeUs

            val slices = ArrayList<ByteArray>()
            var isIdr = false
            for (nal in splitAnnexB(data)) {
                if (nal.isEmpty()) continue
                // The low 5 bits are nal_unit_type: 7 SPS, 8 PPS, 5 IDR slice, 6 SEI, 9 access
                // unit delimiter. Every other type is sent as a slice.
                when (nal[0].toInt() and 0x1F) {
                    7 -> {
                        val norm = SpsNormalizer.normalize(nal)
                        // Only the first SPS is logged; bytes 1 and 3 are profile_idc and
                        // level_idc.
                        if (sps == null) {
                            val hex = nal.joinToString("") { "%02X".format(it) }
                            val prof = nal.getOrNull(1)?.toInt()?.and(0xFF)
                            val level = nal.getOrNull(3)?.toInt()?.and(0xFF)
                            val fix = when {
                                norm == null -> tr(", forme imprévue : envoyé tel quel")
                                norm.contentEquals(nal) -> tr(", conforme")
                                else -> tr(" → réécrit %s", norm.joinToString("") { "%02X".format(it) })
                            }
                            Journal.log("vidéo : SPS $hex (profil $prof, niveau $level)$fix")
                        }
                        // The raw SPS is kept when normalize returns null.
                        sps = norm ?: nal
                    }
                    8 -> { if (pps == null) Journal.log("vidéo : PPS ${nal.joinToString("") { "%02X".format(it) }}"); pps = nal }
                    5 -> { isIdr = true; slices.add(nal) }
                    6, 9 -> if (!seiSeen) {
                        seiSeen = true
                        Journal.log("vidéo : SEI ou délimiteur écartés (type ${nal[0].toInt() and 0x1F})")
                    }
                    else -> slices.add(nal)
                }
            }
            // A buffer holding only parameter sets or dropped units sends nothing; the stored
            // SPS/PPS go out with the next IDR.
            if (slices.isEmpty()) continue
            if (slices.size > 1 && !multiSeen) {
                multiSeen = true
                Journal.log("vidéo : ${slices.size} tranches par image")
            }
            // Sink mode builds one Annex B buffer per frame with 4-byte start codes and ignores
            // exceptions from the sink. Statistics, bitrate adjustment and recording happen only
            // in the RTP branch.
            if (sink != null) {
                val sc = byteArrayOf(0, 0, 0, 1)
                val out = ByteArrayOutputStream()
                if (isIdr) {
                    keyFrames++
                    sps?.let { out.write(sc); out.write(it) }
                    pps?.let { out.write(sc); out.write(it) }
                }
                for (nal in slices) { out.write(sc); out.write(nal) }
                kotlin.runCatching { sink.invoke(out.toByteArray(), isIdr, pacedPtsUs) }
            } else {

            if (isIdr) {
                keyFrames++
                if (keyFrames == 1) {
                    val taille = slices.sumOf { it.size }
                    val manque = (if (sps == null) tr(" SANS SPS") else "") +
                        (if (pps == null) tr(" SANS PPS") else "")
                    Journal.log("vidéo : première image clé ($taille o)$manque")
                }
                // SPS and PPS share the frame's timestamp with the marker cleared; only the last
                // packet of the last slice sets it.
                sps?.let { sendNal(it, pts, false) }
                pps?.let { sendNal(it, pts, false) }
            }
            slices.forEachIndexed { i, nal -> sendNal(nal, pts, i == slices.size - 1) }

            record?.let {
                runCatching {
                    val sc = byteArrayOf(0, 0, 0, 1)
                    if (isIdr) { sps?.let { s -> it.write(sc); it.write(s) }; pps?.let { p -> it.write(sc); it.write(p) } }
                    for (n in slices) { it.write(sc); it.write(n) }
                    if (System.currentTimeMillis() > recordUntil) {
                        it.close(); record = null; Journal.log("vidéo : enregistrement terminé")
                    }
                }
            }

            val size = slices.sumOf { it.size }
            winFrames++; winBytes += size
            if (isIdr) winIdr++
            if (size > winMax) winMax = size
            // Window lines are logged only in the first two minutes. The rate is bits per second:
            // 51200 bytes over 10000 ms gives 40960.
            if (now - winStart >= 10_000) {
                if (now - t0 <= 120_000) Journal.log(
                    "vidéo 10 s : $winFrames images, $winIdr clés, ${winBytes / 1024} Ko, max $winMax o, sauts d'horloge encodeur $tsJumps")
                adjustBitrate(winBytes * 8000L / (now - winStart))
                winStart = now; winFrames = 0; winIdr = 0; winMax = 0; winBytes = 0
            }
            }
        }
    }

    /**
     * A NAL of up to 1380 bytes goes out as one packet; a larger one is split into FU-A fragments.
     */
    private fun sendNal(nal: ByteArray, ts: Long, marker: Boolean) {
        if (nal.size <= MAX_PAYLOAD) {
            sendRtp(nal, 0, nal.size, ts, marker, null)
        } else {
            // Oversized NAL units are split into FU-A fragments (type 28)
            val nalType = nal[0].toInt() and 0x1F
            // The FU indicator keeps the F and NRI bits with type 28. The header byte itself is
            // skipped (offset starts at 1) and its type goes into each FU header. A 3000-byte NAL
            // sends 2999 bytes as 1378, 1378 and 243, with the start bit on the first and the end
            // bit on the last.
            val fuHeaderChunk = (nal[0].toInt() and 0xE0) or 28
            var offset = 1
            while (offset < nal.size) {
                val chunk = minOf(MAX_PAYLOAD - 2, nal.size - offset)
                val isStart = offset == 1
                val isEnd = offset + chunk >= nal.size
                val fuIndicator = fuHeaderChunk.toByte()
                val fuHeader = ((if (isStart) 0x80 else 0) or
                                (if (isEnd) 0x40 else 0) or nalType).toByte()
                sendRtp(nal, offset, chunk, ts, marker && isEnd, byteArrayOf(fuIndicator, fuHeader))
                offset += chunk
            }
        }
    }

    /**
     * Builds a 12-byte RTP header: version 2 with no padding, extension or CSRC, then marker and
     * payload type, then big-endian seq, the low 32 bits of ts, and ssrc. seq wraps at 65536.
     */
    private fun sendRtp(src: ByteArray, off: Int, len: Int, ts: Long,
                        marker: Boolean, prefix: ByteArray?) {
        val headerLen = 12 + (prefix?.size ?: 0)
        val pkt = ByteArray(headerLen + len)
        pkt[0] = 0x80.toByte()
        pkt[1] = ((if (marker) 0x80 else 0) or PAYLOAD_TYPE).toByte()
        seq = (seq + 1) and 0xFFFF
        pkt[2] = (seq ushr 8).toByte(); pkt[3] = seq.toByte()
        for (i in 0 until 4) pkt[4 + i] = (ts ushr (24 - 8 * i)).toByte()
        for (i in 0 until 4) pkt[8 + i] = (ssrc ushr (24 - 8 * i)).toByte()
        prefix?.copyInto(pkt, 12)
        src.copyInto(pkt, headerLen, off, off + len)
        // packets and bytes count only successful sends. A failure is logged to Journal the first
        // time and whenever its message changes.
        try {
            socket?.send(DatagramPacket(pkt, pkt.size, dest, port))
            packets++; bytes += pkt.size
        } catch (e: Exception) {
            Log.w(TAG, "RTP : ${e.message}")
            if (sendErrors++ == 0 || e.message != lastError)
                Journal.log("vidéo : ERREUR d'envoi RTP : ${e.message}")
            lastError = e.message
        }
    }

    /**
     * Clearing running first, then stopping the codec, makes drain exit, either on its next check
     * or on the IllegalStateException.
     */
    fun stop() {
        running = false
        kotlin.runCatching { codec.stop(); codec.release() }
        kotlin.runCatching { surface.release() }
        socket?.close()
        kotlin.runCatching { record?.close() }
        record = null
    }
}
