package dev.ellenor.protocol

/**
 * Un TLV (Type-Length-Value) : la brique unitaire de la messagerie.
 *
 * Sérialisé : `[groupe: 1][id: 1][taille: 2 BE][valeur: N]`.
 */
data class Tlv(
    val group: Int,
    val id: Int,
    val value: ByteArray,
) {
    init {
        // Group and id are each written as a single byte.
        require(group in 0..0xFF && id in 0..0xFF) { "groupe/id hors octet" }
        // The length field is 2 bytes, so 65535 is the maximum.
        require(value.size <= 0xFFFF) { "valeur trop longue" }
    }

    /** Taille sérialisée : 4 octets d'en-tête + la valeur. */
    fun encodedSize(): Int = 4 + value.size

    /** Sérialise ce TLV à partir de [offset] ; renvoie la position suivante. */
    fun writeTo(out: ByteArray, offset: Int): Int {
        out[offset] = group.toByte()
        out[offset + 1] = id.toByte()
        // Big-endian length: 300 bytes is written as 0x01, 0x2C.
        out[offset + 2] = (value.size ushr 8).toByte()
        out[offset + 3] = value.size.toByte()
        // out must hold offset + encodedSize() bytes, or copyInto throws.
        value.copyInto(out, offset + 4)
        return offset + encodedSize()
    }

    val key: String get() = "%02X:%02X".format(group, id)

    /**
     * Overridden because the data-class default would compare the arrays by reference, not by
     * content.
     */
    override fun equals(other: Any?): Boolean =
        other is Tlv && other.group == group && other.id == id && other.value.contentEquals(value)

    override fun hashCode(): Int = (group * 31 + id) * 31 + value.contentHashCode()

    override fun toString(): String = "Tlv($key, ${Hex.encode(value)})"

    companion object {
        /** Valeur d'un seul octet. */
        fun byte_(group: Int, id: Int, v: Int) = Tlv(group, id, byteArrayOf(v.toByte()))

        /** Valeur 16 bits big-endian. */
        fun u16(group: Int, id: Int, v: Int) =
            Tlv(group, id, byteArrayOf((v ushr 8).toByte(), v.toByte()))

        /** Booléens : octet 0x55 (vrai) / 0xAA (faux). */
        const val TRUE = 0x55
        /**
         * Booleans are encoded as 0x55 and 0xAA, not as 1 and 0.
         */
        const val FALSE = 0xAA

        fun bool(group: Int, id: Int, v: Boolean) = byte_(group, id, if (v) TRUE else FALSE)
    }
}
