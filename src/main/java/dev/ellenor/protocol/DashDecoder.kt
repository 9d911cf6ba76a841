/*
 * Turns a received frame into dashboard events: Frame.decode splits it into TLVs, magic TLVs are
 * dropped, and the rest are mapped by group and id, falling back to Unknown so nothing is
 * discarded.
 */
package dev.ellenor.protocol

/** Décodage des trames du tableau de bord en [DashEvent]. */
object DashDecoder {

    @Throws(Frame.ParseException::class)
    fun decode(frame: ByteArray): List<DashEvent> =
        Frame.decode(frame).filterNot(::isMagic).map(::decodeTlv)

    /**
     * Accepts group 1 or 2 and checks only the first three magic bytes, so a trailing sequence
     * byte never affects the match.
     */
    fun isMagic(t: Tlv): Boolean =
        t.id == 1 &&
            (t.group == 1 || t.group == 2) &&
            t.value.size >= 3 &&
            t.value[0] == 0x4B.toByte() && t.value[1] == 0x31.toByte() && t.value[2] == 0x47.toByte()

    fun decodeTlv(t: Tlv): DashEvent = when (t.group) {
        7 -> when (t.id) {
            0 -> DashEvent.PublicKeyPart(true, Hex.encode(t.value))
            3 -> DashEvent.PublicKeyPart(false, Hex.encode(t.value))
            1 -> DashEvent.HandshakeResult(t.value.size == 1 && t.value[0] == 0x01.toByte())
            else -> DashEvent.Unknown(t)
        }
        9 -> when {
            (t.id == 6 || t.id == 4) && t.value.size == 1 && t.value[0] == 0x55.toByte() ->
                DashEvent.FrameDecoded(keyFrame = t.id == 6)
            t.id == 0 && t.value.isNotEmpty() -> {
                // Masking keeps the code in 0..255, so byte 0xF0 gives 240, not -16.
                val code = t.value[0].toInt() and 0xFF
                JoystickCommand.fromCode(code)?.let { DashEvent.Joystick(it) }
                    ?: DashEvent.JoystickRaw(code, t)
            }
            else -> DashEvent.Unknown(t)
        }
        else -> DashEvent.Unknown(t)
    }
}
