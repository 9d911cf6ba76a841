/*
 * Turns capture text into a list of CapturedFrame and pulls key-value metadata out of its comment
 * lines.
 */
package dev.ellenor.protocol

/** Lecture des captures : une ligne par trame, "temps_ms<TAB><|><TAB>hex", ou lignes de journal. */
object Capture {
    fun parse(lines: Sequence<String>): List<CapturedFrame> {
        val out = ArrayList<CapturedFrame>()
        var baseMs: Long? = null
        lines.forEach { lineRaw ->
            val line = lineRaw.trimEnd()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val tabs = line.split('\t')
            // The tab form keeps its timestamp as written and needs exactly three fields with a <
            // or > marker; a non-numeric time throws from toLong.
            if (tabs.size == 3 && (tabs[1] == "<" || tabs[1] == ">")) {
                out += CapturedFrame(tabs[0].toLong(), tabs[1] == "<", Hex.decode(tabs[2]))
                return@forEach
            }
            val m = JOURNAL_LINE.find(line) ?: return@forEach
            val (h, mi, se, ms, dir, hex) = m.destructured
            // This is the time of day in ms: 00:01:02.345 gives (1*60+2)*1000+345 = 62345. Only
            // journal lines set baseMs, so the first of them becomes 0.
            val t = ((h.toLong() * 60 + mi.toLong()) * 60 + se.toLong()) * 1000 + ms.toLong()
            if (baseMs == null) baseMs = t
            out += CapturedFrame(t - baseMs!!, dir == "←", Hex.decode(hex))
        }
        return out
    }

    fun meta(lines: Sequence<String>): Map<String, String> = lines
        .filter { it.startsWith("# ") && ':' in it }
        .associate {
            val body = it.removePrefix("# ")
            // It splits at the first colon, so "# a: b:c" yields a to "b:c"; a repeated key keeps
            // its last value.
            body.substringBefore(':').trim() to body.substringAfter(':').trim()
        }

    // Ligne de journal : "HH:MM:SS.mmm ← … HEX" (ou →), temps rendu relatif à la première.
    private val JOURNAL_LINE = Regex(
        """^(\d\d):(\d\d):(\d\d)\.(\d{3})\s+(←|→)\s.*?([0-9A-F]{16,})\s*$"""
    )
}
