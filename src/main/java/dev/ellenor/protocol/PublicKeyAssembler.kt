package dev.ellenor.protocol

/**
 * Pairs a modulus part with an exponent part into one
 * `(modulusHex, exponentHex)` pair. The order of arrival doesn't
 * matter — either part can come first.
 */
class PublicKeyAssembler {
    private var modulus: String = ""
    private var exponent: String = ""

    /** Returns the completed pair once both parts have arrived. */
    fun offer(part: DashEvent.PublicKeyPart): Pair<String, String>? {
        // A second part of the same kind overwrites the earlier one rather than completing a pair.
        if (part.isModulus) modulus = part.hex else exponent = part.hex
        return if (modulus.isNotEmpty() && exponent.isNotEmpty()) {
            val pair = modulus to exponent
            // Both are cleared so the next pair starts fresh.
            modulus = ""
            exponent = ""
            pair
        } else {
            null
        }
    }
}
