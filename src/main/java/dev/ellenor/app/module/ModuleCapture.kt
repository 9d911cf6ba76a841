package dev.ellenor.app.module

import dev.ellenor.protocol.Capture
import dev.ellenor.protocol.Hex

/**
 * Lecture de la capture d'une session de module, telle que [dev.ellenor.app.link.CaptureWriter]
 * l'écrit : les lignes `# clé: valeur`, puis une ligne par paquet,
 * « temps_ms<TAB><|><TAB>liaison<TAB>hex » (< : reçu de l'écran, > : envoyé par le module).
 */
object ModuleCapture {
    /** Un paquet capturé ; `data` est nul quand ses octets sont illisibles. */
    data class P(val t: Long, val incoming: Boolean, val channel: String, val data: ByteArray?)

    fun parse(lines: Sequence<String>): Pair<Map<String, String>, List<P>> {
        val all = lines.toList()
        val packets = all.mapNotNull { line ->
            val f = line.trimEnd().split('\t')
            // The native link's lines name no channel (three fields): nothing in them can reach a module.
            if (f.size != 4 || (f[1] != "<" && f[1] != ">")) return@mapNotNull null
            val t = f[0].toLongOrNull() ?: return@mapNotNull null
            P(t, f[1] == "<", f[2], runCatching { Hex.decode(f[3]) }.getOrNull())
        }
        return Capture.meta(all.asSequence()) to packets
    }
}
