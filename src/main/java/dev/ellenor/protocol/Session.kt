package dev.ellenor.protocol

/**
 * Trames que l'appli envoie une fois à la connexion, et trames de session (heartbeat,
 * acquittements de décodage, projection).
 */
object Session {
    /** Nom d'appareil annoncé à la montre (06:0B). */
    const val HOSTNAME = "ElleNor"

    /** Réglages 0x44, envoyés tels quels en fin de burst initial. */
    private const val SETTINGS_0044 =
        "0044000A00000000020100054B3147200006080001FF060300015506040001A2060F0001AA" +
        "0601000101054C000113052D00020000051B0001190521000132054D000132"

    /** Heartbeat 0x49, envoyé tel quel hormis l'octet de température (06:10). */
    private const val HEARTBEAT_0049 =
        "0049000B00000000020100054B3147200006080001050610000141060300015506040001A2" +
        "060F0001AA0601000101054C000113052D00020000051B0001190521000132054D000132"

    /** Fin du burst initial : un TLV par trame, dans cet ordre. */
    private val BURST_TAIL = listOf(
        listOf(Tlv.byte_(0x05, 0x57, Tlv.TRUE)),
        listOf(Tlv.byte_(0x05, 0x56, Tlv.FALSE)),
        listOf(Tlv.byte_(0x06, 0x05, Tlv.FALSE)),
        listOf(Tlv.byte_(0x05, 0x17, Tlv.FALSE)),
        listOf(Tlv(0x0A, 0x02, Hex.decode("AA55000000000000"))),
    )

    /** 06:0B — annonce du nom d'appareil. */
    fun hostnameAnnounce(name: String = HOSTNAME): ByteArray {
        // Nom tronqué à 200 octets.
        val bounded = if (name.toByteArray().size > 200) name.toByteArray().copyOf(200) else name.toByteArray()
        // chaîne nulle-terminée
        return Frame.encode(listOf(Tlv(0x06, 0x0B, bounded + 0)))
    }

    /** 06:06 — synchronise l'horloge de la montre sur l'heure de l'appli (3 octets : h, m, s). */
    fun timeSync(hour: Int, minute: Int, second: Int): ByteArray =
        Frame.encode(listOf(Tlv(0x06, 0x06, byteArrayOf(hour.toByte(), minute.toByte(), second.toByte()))))

    /** Burst initial, en commençant par la demande de clé publique. */
    fun initialBurst(hour: Int, minute: Int, second: Int, name: String = HOSTNAME): List<ByteArray> = buildList {
        // 1) Demande de clé publique.
        add(Init.keyRequest())
        // 2) 06:0B : annonce du nom d'appareil.
        add(hostnameAnnounce(name))
        // 3) Synchronise l'horloge de la montre sur l'heure courante.
        add(timeSync(hour, minute, second))
        // 4) Queue fixe du burst, puis les réglages 0x44 tels quels.
        addAll(BURST_TAIL.map(Frame::encode))
        // The settings are already a full frame, so they are added as decoded, without
        // Frame.encode.
        add(Hex.decode(SETTINGS_0044))
    }

    /** Heartbeat : trame 0x49 fixe, dont seule la température varie. */
    fun heartbeat(tempC: Int = 25): ByteArray {
        // The temperature byte is the value after the 4-byte header "06100001" (group, id, length
        // 1). For example, 25 °C + 40 = 65 = 0x41, the byte already in the constant. Results are
        // kept to one byte.
        val f = Hex.decode(HEARTBEAT_0049)
        // 06:10 — température en °C, décalée de +40
        f[HEARTBEAT_0049.indexOf("06100001") / 2 + 4] = ((tempC + 40) and 0xFF).toByte()
        return f
    }

    /** 06:11 — trame IDR décodée. */
    fun frameDecodedIdr(): ByteArray = Frame.encode(listOf(Tlv.byte_(0x06, 0x11, Tlv.TRUE)))

    /** 06:12 — trame P décodée. */
    fun frameDecodedP(): ByteArray = Frame.encode(listOf(Tlv.byte_(0x06, 0x12, Tlv.TRUE)))

    /** Démarre la projection et active l'affichage du guidage. */
    fun projectionStart(): List<ByteArray> = listOf(Init.projection(true), Init.guidanceActive(true))

    /**
     * Reverses projectionStart in the same order.
     */
    fun projectionEnd(): List<ByteArray> = listOf(Init.projection(false), Init.guidanceActive(false))
}
