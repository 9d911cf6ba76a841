package dev.ellenor.protocol

/** Trames de configuration et d'initialisation. */
object Init {

    /** Trame d'init officielle complète : la magic + 11 TLV du groupe 0x0E. */
    const val OFFICIAL_INIT =
        "0043000C000000000201" +
        "0005" + "4B31472000" +
        "0E010001000E020001000E030001000E040001" +
        "000E050001000E060001000E070001000E08000100" +
        "0E090001000E0A0001000E0B000100"

    /** Demande de clé publique. */
    fun keyRequest() = Frame.encode(listOf(Tlv.byte_(0x08, 0x04, 0x01)))

    /** Trame envoyée après l'appairage. */
    fun postPairing(): ByteArray = Hex.decode(OFFICIAL_INIT)

    /** Active ou coupe la projection de la carte. */
    fun projection(on: Boolean) = Frame.encode(listOf(Tlv.bool(0x05, 0x56, on)))

    /** Active ou coupe le guidage. */
    fun guidanceActive(on: Boolean) = Frame.encode(listOf(Tlv.bool(0x06, 0x05, on)))

    /** Accusé de réception joystick, valeur = code reçu. */
    fun joystickAck(code: Int) = Frame.encode(listOf(Tlv.byte_(0x06, 0x80, code)))
}
