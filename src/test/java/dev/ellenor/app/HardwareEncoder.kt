package dev.ellenor.app

import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Le codeur H.264 matériel du téléphone. Robolectric joue MediaCodec (tampons d'entrée et de sortie,
 * réglages) mais pas sa surface d'entrée, native : celle-ci est ici un ImageReader, et chaque image
 * qu'on y poste entre dans le codec, qui en sort une unité Annex B (SPS et PPS avant chaque image clé,
 * une clé sur quatre).
 */
@Implements(MediaCodec::class)
class HardwareEncoder : ShadowMediaCodec() {
    @RealObject lateinit var real: MediaCodec

    @Implementation fun createInputSurface(): Surface {
        val input = ImageReader.newInstance(526, 300, PixelFormat.RGBA_8888, 2)
        input.setOnImageAvailableListener({ r ->
            r.acquireNextImage()?.use {
                val i = real.dequeueInputBuffer(0)
                if (i >= 0) real.queueInputBuffer(i, 0, 1, it.timestamp / 1000, 0)
            }
        }, Handler(HandlerThread("encoder-input").apply { isDaemon = true; start() }.looper))
        return input.surface
    }

    @Implementation fun getName() = "robolectric.avc.encoder"

    companion object {
        private val START = byteArrayOf(0, 0, 0, 1)
        // Baseline, 33×19 macroblocks cropped to 526×300, no VUI: SpsNormalizer rewrites it.
        private const val SPS = "6742C01EDA02109FAB40"

        /** Déclare le codeur "video/avc" (à refaire à chaque test : Robolectric l'oublie). */
        fun install() {
            var n = 0
            ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(16, 8192) { _, out ->
                val key = n++ % 4 == 0
                if (key) out.put(START).put(dev.ellenor.protocol.Hex.decode(SPS)).put(START).put(byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte()))
                // An IDR slice larger than one RTP payload, so it travels as FU-A fragments.
                out.put(START).put(ByteArray(if (key) 3000 else 600) { (it * 7 + n).toByte() }.apply { this[0] = if (key) 0x65 else 0x41 })
            })
        }
    }
}
