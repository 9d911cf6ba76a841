package dev.ellenor.protocol

import java.io.File

/**
 * Rejoue une capture et en sort un inventaire : pour chaque TLV (groupe:id), combien de fois il
 * apparaît, quelles valeurs différentes il prend et quand.
 *
 * Usage : replay <capture> [groupe:id]
 * Avec groupe:id, seuls les changements de valeur de ce TLV sont affichés.
 */
fun main(args: Array<String>) {
    val path = args.firstOrNull() ?: error("usage : replay <capture> [groupe:id]")
    // Upper-cased because tag() formats keys with %02X, so "0a:02" still matches "0A:02".
    val focus = args.getOrNull(1)?.uppercase()

    val lines = File(path).readLines()
    val frames = Capture.parse(lines.asSequence())
    val meta = Capture.meta(lines.asSequence())

    // Duration is the last frame's timestamp, and 0 s when the capture has no frames.
    val dur = frames.lastOrNull()?.t ?: 0L
    println("Capture ${File(path).name} : ${frames.size} trames " +
        "(${frames.count { it.incoming }} reçues, ${frames.count { !it.incoming }} envoyées), " +
        "${"%.1f".format(dur / 1000.0)} s")
    meta.forEach { (k, v) -> println("  $k : $v") }

    // Sorted by key so the inventory prints in group:id order.
    val inbox = sortedMapOf<String, Seen>()
    var bad = 0
    // Assemble les fragments de clé publique reçus.
    val pubKey = PublicKeyAssembler()

    println("\nChronologie :")
    frames.forEach loop@{ f ->
        val tlvs = runCatching { Frame.decode(f.bytes) }.getOrElse {
            bad++
            println("  ${stamp(f.t)} trame illisible : $it")
            return@loop
        }
        if (!f.incoming) {
            // Trames envoyées : seules les clés TLV sont affichées.
            val sent = tlvs.filterNot { DashDecoder.isMagic(it) }.joinToString(" ") { tag(it) }
            // In focused mode sent frames are not printed at all.
            if (focus == null) println("  ${stamp(f.t)} → $sent")
            return@loop
        }
        for (tlv in tlvs) {
            if (DashDecoder.isMagic(tlv)) continue
            val key = tag(tlv)
            val hex = Hex.encode(tlv.value)
            val s = inbox.getOrPut(key) { Seen() }
            s.count++
            if (hex != s.last) {
                // The first value seen is not a change: values A, A, B, A give 2 changes.
                if (s.last != null) s.changes++
                s.last = hex
                // En mode focalisé, seuls les changements de valeur sont affichés.
                if (focus == key) println("  ${stamp(f.t)} $key = $hex (${num(tlv.value)})")
            }
            // Au plus 50 valeurs distinctes retenues, chacune avec l'instant de sa première apparition.
            if (hex !in s.values && s.values.size < 50) s.values[hex] = f.t

            // Decoded events are printed only in unfocused mode.
            if (focus == null) {
                when (val ev = DashDecoder.decodeTlv(tlv)) {
                    is DashEvent.PublicKeyPart -> {
                        // Two hex digits per byte, so 256 hex digits is a 128-byte modulus.
                        val taille = if (ev.isModulus) "module ${ev.hex.length / 2} o" else "exposant ${ev.hex}"
                        println("  ${stamp(f.t)} ← clé publique : $taille")
                        // offer gives a result only once the key is complete; four bits per hex
                        // digit, so 512 digits is 2048 bits.
                        pubKey.offer(ev)?.let { (m, _) ->
                            println("  ${stamp(f.t)}   clé complète (module ${m.length shl 2} bits)")
                        }
                    }
                    is DashEvent.HandshakeResult ->
                        println("  ${stamp(f.t)} ← poignée de main ${if (ev.accepted) "ACCEPTÉE" else "refusée"}")
                    is DashEvent.Joystick -> println("  ${stamp(f.t)} ← joystick ${ev.command}")
                    is DashEvent.JoystickRaw -> println("  ${stamp(f.t)} ← joystick brut 0x%02X".format(ev.code))
                    else -> {}
                }
            }
        }
    }

    println("\nInventaire des TLV reçus (valeur = hex, entre parenthèses en entier) :")
    for ((key, s) in inbox) {
        if (focus != null && key != focus) continue
        // Only the first 8 distinct values are listed, in first-seen order since values is a
        // LinkedHashMap.
        val vals = s.values.entries.take(8).joinToString(", ") { (v, t) ->
            val n = decimalSuffixOfHex(v)
            "$v$n@${stamp(t)}"
        }
        // "+" marks that the 50-value cap was reached, so the true count may be higher.
        println("  $key ×${s.count}, ${s.values.size}${if (s.values.size >= 50) "+" else ""} " +
            "valeurs, ${s.changes} changements : $vals")
    }
    if (bad > 0) println("\n$bad trames illisibles")
}

/**
 * last stays null until the first value arrives, which is why that value is not counted as a
 * change.
 */
private class Seen(var count: Int = 0, val values: LinkedHashMap<String, Long> = linkedMapOf(), var changes: Int = 0) {
    var last: String? = null
}

private fun tag(t: Tlv): String = "%02X:%02X".format(t.group, t.id)

private fun stamp(ms: Long): String = "%7.1fs".format(ms / 1000.0)

/**
 * Reads up to 8 bytes as a big-endian unsigned number: 01 2C gives 300. With 8 bytes and the top
 * bit set, the result is negative. An empty value gives "-".
 */
private fun num(b: ByteArray): String = when (b.size) {
    in 1..8 -> b.fold(0L) { acc, x -> (acc shl 8) or (x.toLong() and 0xFF) }.toString()
    else -> "-"
}

/**
 * 16 hex digits fit a ULong. Converting to Long prints values above 7FFFFFFFFFFFFFFF as negative.
 */
private fun decimalSuffixOfHex(hex: String): String {
    // N'ajoute le décimal que pour les valeurs de 2 à 16 chiffres hexadécimaux.
    return if (hex.length in 2..16) " (${hex.toULong(16).toLong()})" else ""
}
