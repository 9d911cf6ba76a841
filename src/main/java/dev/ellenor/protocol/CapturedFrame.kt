/*
 * Holds one captured frame; line() writes it in the tab-separated form that Capture.parse reads
 * back.
 */
package dev.ellenor.protocol

/** Une trame capturée : horodatage en ms, sens et octets. */
data class CapturedFrame(val t: Long, val incoming: Boolean, val bytes: ByteArray) {
    fun line(): String = "$t\t${if (incoming) '<' else '>'}\t${Hex.encode(bytes)}"
}
