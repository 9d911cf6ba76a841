package dev.ellenor.protocol

import kotlin.math.min

/**
 * Enveloppe de trame : en-tête + séquence de TLV.
 *
 * ```
 * [len u16][count u16][réservé 4 octets][ tlv tlv ... ]
 * tlv : [group u8][id u8][length u16][valeur]
 * ```
 */
object Frame {

    private val MAGIC = byteArrayOf('K'.code.toByte(), '1'.code.toByte(), 'G'.code.toByte(), ' '.code.toByte())

    /** Taille d'entête (len u16 + count u16 + 4 octets réservés). */
    const val HEADER_SIZE = 8
    /** Position de l'octet de séquence dans une trame encodée. */
    const val SEQ_OFFSET = 16

    /** TLV « magic » émise au début de chaque trame : `4B 31 47 20` ("K1G ") + octet de séquence. */
    fun magicTlv(seq: Int = 0) = Tlv(group = 2, id = 1, MAGIC + seq.toByte())

    /** Encode une trame complète et attribue [seq] à la TLV magic. */
    fun encode(tlvs: List<Tlv>, seq: Int = 0): ByteArray {
        // The magic TLV always comes first, so its sequence byte lands at SEQ_OFFSET: 8 header
        // bytes, 4 TLV head bytes and 4 magic bytes make 16.
        val all = listOf(magicTlv(seq)) + tlvs
        var body = 0
        for (t in all) body += t.encodedSize()
        val total = HEADER_SIZE + body
        // Only the total is checked. The u16 count cannot overflow, because each TLV takes at
        // least 4 bytes.
        require(total <= 0xFFFF) { "trame trop longue" }

        val out = ByteArray(total)
        // Both fields are big-endian. Bytes 4..7 stay zero as the reserved field.
        out[0] = (total ushr 8).toByte()
        out[1] = total.toByte()
        out[2] = (all.size ushr 8).toByte()
        out[3] = all.size.toByte()
        var i = HEADER_SIZE
        for (t in all) i = t.writeTo(out, i)
        return out
    }

    /** Pose l'octet de séquence dans une copie d'une trame déjà encodée. */
    fun withSeq(frame: ByteArray, seq: Int): ByteArray {
        // The copy leaves the caller's frame unchanged. A frame of 16 bytes or fewer is returned
        // without a sequence byte.
        val copy = frame.copyOf()
        if (copy.size > SEQ_OFFSET) copy[SEQ_OFFSET] = seq.toByte()
        return copy
    }

    /** Décode une trame en TLV ; lève [ParseException] si elle est tronquée. */
    @Throws(ParseException::class)
    fun decode(bytes: ByteArray): List<Tlv> {
        if (bytes.size < HEADER_SIZE) throw ParseException("trame plus courte que l'en-tête")
        val declared = u16(bytes, 0)
        val count = u16(bytes, 2)
        // A declared length larger than the buffer is clamped to the real size. Bytes past the
        // declared length are ignored.
        val end = min(declared, bytes.size)

        val result = ArrayList<Tlv>(count)
        var i = HEADER_SIZE
        // Exactly count TLVs are read. Fewer in the frame throws, and any bytes after them are
        // ignored.
        repeat(count) {
            if (i + 4 > end) throw ParseException("TLV tronqué à l'octet $i")
            val group = bytes[i].toInt() and 0xFF
            val id = bytes[i + 1].toInt() and 0xFF
            val length = u16(bytes, i + 2)
            i += 4
            if (i + length > end) throw ParseException("valeur tronquée à l'octet ${i - 4}")
            result.add(Tlv(group, id, bytes.copyOfRange(i, i + length)))
            i += length
        }
        return result
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    class ParseException(msg: String) : Exception(msg)
}
