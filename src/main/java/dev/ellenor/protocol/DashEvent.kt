package dev.ellenor.protocol

/** Événements remontés par le tableau de bord. */
sealed interface DashEvent {
    /**
     * Raised only for codes that JoystickCommand.fromCode recognises. Any other code becomes
     * JoystickRaw.
     */
    data class Joystick(val command: JoystickCommand) : DashEvent
    /** Code joystick non reconnu : on n'en invente pas, on le remonte brut. */
    data class JoystickRaw(val code: Int, val tlv: Tlv) : DashEvent
    /** Carte décodée par le tableau ; [keyFrame] vaut true si l'accusé porte l'id 6. */
    data class FrameDecoded(val keyFrame: Boolean) : DashEvent
    data class HandshakeResult(val accepted: Boolean) : DashEvent
    /** Une partie (module ou publicExponent) de la clé publique du tableau. */
    data class PublicKeyPart(val isModulus: Boolean, val hex: String) : DashEvent
    /**
     * Keeps the whole TLV, so groups and ids without a mapping can still be inspected.
     */
    data class Unknown(val tlv: Tlv) : DashEvent
}
