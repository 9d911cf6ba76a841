/*
 * Converts bytes to uppercase hex and back; decode ignores whitespace and rejects odd lengths.
 */
package dev.ellenor.protocol

/** Conversion entre octets et hexadécimal. */
object Hex {
    private const val DIGITS = "0123456789ABCDEF"

    fun encode(b: ByteArray): String = buildString(b.size * 2) {
        for (x in b) {
            // The sign-extended Int is masked to each nibble, so byte -1 still yields FF.
            val v = x.toInt()
            append(DIGITS[(v ushr 4) and 0xF])
            append(DIGITS[v and 0xF])
        }
    }

    fun decode(s: String): ByteArray {
        val t = s.filterNot(Char::isWhitespace)
        require(t.length % 2 == 0) { "longueur hexadécimale impaire" }
        return ByteArray(t.length / 2) { t.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
