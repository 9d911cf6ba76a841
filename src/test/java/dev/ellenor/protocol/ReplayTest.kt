package dev.ellenor.protocol

import dev.ellenor.app.Host.replay
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class ReplayTest {
    @Test fun captureIsReplayedIntoTimelineAndInventory() {
        val f = File.createTempFile("capture", ".txt")
        val frames = listOf(
            CapturedFrame(0, false, Frame.encode(listOf(Tlv.byte_(3, 2, 1)))),
            CapturedFrame(500, true, Frame.encode(listOf(Tlv(7, 1, byteArrayOf(1))))),
            CapturedFrame(1500, true, Frame.encode(listOf(Tlv(9, 0, byteArrayOf(0x7F)), Tlv.byte_(0x0A, 2, 5)))),
            CapturedFrame(2500, true, Frame.encode(listOf(Tlv.byte_(0x0A, 2, 6)))),
            CapturedFrame(3000, true, byteArrayOf(0, 40, 0, 3)),
        )
        f.writeText("# ssid: RE_TEST\n" + frames.joinToString("\n") { it.line() } + "\n")

        val out = replay(f.path)
        assertTrue(out, out.contains("5 trames (4 reçues, 1 envoyées), 3.0 s"))
        assertTrue(out, out.contains("ssid : RE_TEST"))
        assertTrue(out, out.contains("→ 03:02"))
        assertTrue(out, out.contains("poignée de main ACCEPTÉE"))
        assertTrue(out, out.contains("joystick brut 0x7F"))
        assertTrue(out, out.contains("0A:02 ×2, 2 valeurs, 1 changements : 05 (5)@    1.5s, 06 (6)@    2.5s"))
        assertTrue(out, out.contains("1 trames illisibles"))

        // Focused on one TLV, only its value changes are listed.
        val focused = replay(f.path, "0a:02")
        assertTrue(focused, focused.contains("   2.5s 0A:02 = 06 (6)"))
        assertTrue(focused, !focused.contains("→"))
    }
}
