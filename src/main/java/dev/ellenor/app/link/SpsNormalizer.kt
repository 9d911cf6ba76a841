package dev.ellenor.app.link

import java.io.ByteArrayOutputStream

/**
 * Réécrit un SPS H.264 Baseline en y ajoutant une VUI avec bitstream_restriction :
 * num_reorder_frames = 0 (aucune réordonnance, donc pas de B-frame) et
 * max_dec_frame_buffering = max(1, num_ref_frames). Best-effort : retourne null
 * si le SPS sort du périmètre prévu ou ne peut pas être lu.
 */
object SpsNormalizer {

    /**
     * Any read past the end of a truncated SPS throws inside runCatching, so the caller gets null
     * rather than an exception.
     */
    fun normalize(nal: ByteArray): ByteArray? = runCatching {
        // Parsing runs on the RBSP, so emulation-prevention bytes must be removed first or every
        // bit offset after them shifts.
        val r = BitReader(unescape(nal.copyOfRange(1, nal.size))) // saute l'octet NAL
        val profileIdc = r.u(8); r.u(8); r.u(8)                   // constraint flags + level
        // Only Baseline is accepted because other profiles may carry fields this parser never
        // reads.
        if (profileIdc != 66) return null                         // hors-périmètre Baseline
        val spsId = r.ue()
        val log2MaxFrameNum = r.ue()
        val pocType = r.ue()
        val log2MaxPocLsb = if (pocType == 0) r.ue() else if (pocType == 2) -1 else return null
        val numRef = r.ue()
        val gapsAllowed = r.u(1)
        val wmb = r.ue(); val hmb = r.ue()
        if (r.u(1) != 1) return null                              // frame_mbs_only obligatoire
        val direct8x8 = r.u(1)
        val crop = r.u(1)
        // Reading stops after cropping, so any VUI in the input is discarded and replaced by the
        // one written below.
        val cropV = if (crop == 1) IntArray(4) { r.ue() } else null

        val w = BitWriter()
        // Constraint flags and level are written as fixed bytes, not copied from the input.
        w.u(8, 103); w.u(8, 66); w.u(8, 128); w.u(8, 10) // NAL 67(SPS) + 42 80 0A
        w.ue(spsId); w.ue(log2MaxFrameNum); w.ue(pocType)
        if (pocType == 0) w.ue(log2MaxPocLsb)
        w.ue(numRef); w.u(1, gapsAllowed)
        w.ue(wmb); w.ue(hmb)
        w.u(1, 1)                       // frame_mbs_only = 1
        w.u(1, direct8x8); w.u(1, crop)
        if (cropV != null) for (v in cropV) w.ue(v)
        w.u(1, 1)                       // vui_present
        // The eight flags are aspect ratio, overscan, video signal, chroma loc, timing, NAL HRD,
        // VCL HRD and pic_struct; with both HRD flags at 0, no low_delay flag follows.
        repeat(8) { w.u(1, 0) }         // VUI : tout absent
        w.u(1, 1); w.u(1, 1)            // bitstream_restriction_flag + motion_vectors_over_pic_boundaries
        w.ue(2)                         // max_bytes_per_pic_denom
        w.ue(1)                         // max_bits_per_mb_denom
        w.ue(9)                         // log2_max_mv_length_h  ┐ grands vecteurs
        w.ue(8)                         // log2_max_mv_length_v  ┘ autorisés
        w.ue(0)                         // num_reorder_frames = 0 ⇒ aucun B
        // A zero numRef becomes a buffering of 1.
        w.ue(numRef.coerceAtLeast(1))   // max_dec_frame_buffering
        val rbsp = w.finish()
        escape(rbsp)
    }.getOrNull()

    private fun unescape(b: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(); var zeros = 0
        for (v in b) {
            if (zeros >= 2 && v == 3.toByte()) { zeros = 0; continue }
            o.write(v.toInt())
            zeros = if (v == 0.toByte()) zeros + 1 else 0
        }
        return o.toByteArray()
    }

    private fun escape(b: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(); var zeros = 0
        for (i in b.indices) {
            val v = b[i].toInt() and 0xFF
            // Inserts 03 when two zeros precede a byte of 0 to 3, for example 00 00 01 becomes 00
            // 00 03 01.
            if (i > 0 && zeros >= 2 && v <= 3) { o.write(3); zeros = 0 }
            o.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return o.toByteArray()
    }

    private class BitReader(private val b: ByteArray) {
        var pos = 0
        fun bit(): Int = (((b[pos / 8].toInt() shr (7 - pos % 8)) and 1)).also { pos++ }
        fun u(n: Int): Int { var v = 0; repeat(n) { v = (v shl 1) or bit() }; return v }
        /**
         * Exp-Golomb: bits 00111 give z=2, then 3 + 3 = 6. Past 30 leading zeros, the shift
         * overflows Int.
         */
        fun ue(): Int { var z = 0; while (bit() == 0) z++; return ((1 shl z) - 1) + u(z) }
    }

    private class BitWriter {
        private val bits = ArrayList<Int>()
        fun u(n: Int, v: Int) { for (i in n - 1 downTo 0) bits.add((v shr i) and 1) }
        /**
         * v=2 gives m=3 (binary 11) and z=1, so the bits are 011.
         */
        fun ue(v: Int) { val m = v + 1; val z = 31 - m.countLeadingZeroBits(); u(z, 0); u(z + 1, m) }
        fun finish(): ByteArray {
            // Stop bit, then zero padding to a byte boundary.
            bits.add(1) // trailing bits = 1 puis zéros jusqu'à l'octet
            while (bits.size % 8 != 0) bits.add(0)
            return ByteArray(bits.size / 8) { bi ->
                var v = 0
                for (j in 0 until 8) v = (v shl 1) or bits[bi * 8 + j]
                v.toByte()
            }
        }
    }
}
