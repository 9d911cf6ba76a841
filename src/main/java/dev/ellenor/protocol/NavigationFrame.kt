package dev.ellenor.protocol

/**
 * Encodes a navigation-update frame (TLV group 0x05).
 *
 * Fields are skipped when empty (distance ≤ 0, empty instruction, eta
 * missing, maneuver or proximity -1), and the instruction is reduced to
 * printable ASCII.
 */
object NavigationFrame {
    const val GROUP = 5

    /** TLVs for one update, in frame order (01 -> 0c). */
    fun tlvs(n: NavigationInfo): List<Tlv> = buildList {
        // 01 — sanitized ASCII instruction text, NUL-terminated.
        n.instruction
            ?.takeIf { it.isNotEmpty() }
            ?.filter { it.code in 0x20..0x7e }
            ?.take(19)
            ?.let { add(Tlv(GROUP, 0x01, (it.toByteArray(Charsets.US_ASCII) + 0.toByte()))) }

        // 02 — maneuver icon; -1 = no icon sent.
        if (n.maneuver != -1) add(Tlv.byte_(GROUP, 0x02, n.maneuver))

        // 03 — exit number, always present (0 = none).
        add(Tlv.byte_(GROUP, 0x03, n.exit))

        // 04 — next maneuver distance, u16, skipped when invalid.
        n.nextManeuver?.takeIf { it.value > 0 }?.let { add(Tlv.u16(GROUP, 0x04, it.value)) }
        // 05 — destination distance, u16, skipped when invalid.
        n.remaining?.takeIf { it.value > 0 }?.let { add(Tlv.u16(GROUP, 0x05, it.value)) }
        // 06 / 07 — distance unit codes, omitted when their distance is absent.
        n.nextManeuver?.let { add(Tlv.byte_(GROUP, 0x06, it.unit.code)) }
        // Unlike 04/05, each unit code goes out whenever its distance is non-null, even when a
        // value ≤ 0 dropped the distance TLV.
        n.remaining?.let { add(Tlv.byte_(GROUP, 0x07, it.unit.code)) }

        // 08 — ETA as zero-padded "HHMM" ASCII, followed by its format (54).
        val hh = n.etaHour
        val mm = n.etaMinute
        // Both halves are needed; with only one set, neither 08 nor 54 is sent.
        if (hh != null && mm != null) {
            // Hour 7, minute 5 gives "0705", four bytes with no NUL, unlike 01. Values outside
            // 0..99 would lengthen it.
            add(Tlv(GROUP, 0x08, "%02d%02d".format(hh, mm).toByteArray(Charsets.US_ASCII)))
            add(Tlv.byte_(GROUP, 0x54, n.etaFormat.code))
        }

        // 09 / 46 — third distance + unit; the distance is omitted when
        // it is zero, the unit is still sent.
        n.third?.let {
            if (it.value > 0) add(Tlv.u16(GROUP, 0x09, it.value))
            add(Tlv.byte_(GROUP, 0x46, it.unit.code))
        }

        // 0a — decimal separator flag, always present.
        add(Tlv.bool(GROUP, 0x0a, n.decimalComma))
        // 0c — forward-proximity warning, omitted when -1 (none).
        if (n.proximity != -1) add(Tlv.byte_(GROUP, 0x0c, n.proximity))
    }

    fun encode(n: NavigationInfo, seq: Int = 0) = Frame.encode(tlvs(n), seq)
}
