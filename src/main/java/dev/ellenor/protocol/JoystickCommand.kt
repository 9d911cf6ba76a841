/*
 * Joystick command codes are mapped to enum entries with French display labels, and the companion
 * resolves a received numeric code back to its entry.
 */
package dev.ellenor.protocol

/**
 * The joystick command codes with their display labels.
 */
enum class JoystickCommand(val code: Int, val label: String) {
    VOLUME_UP(0x03, "volume +"),
    VOLUME_DOWN(0x04, "volume −"),
    MUTE(0x08, "couper le son"),
    START_NAVIGATION(0x0B, "démarrer la navigation"),
    STOP_NAVIGATION(0x12, "arrêter la navigation"),
    ZOOM_IN(0x13, "zoom avant"),
    ZOOM_OUT(0x14, "zoom arrière"),
    RECENTER(0x15, "recentrer"),
    ANSWER_CALL(0x17, "décrocher"),
    START_MUSIC(0x18, "lancer la musique"),
    NAVIGATION_NOTIFICATION(0x19, "notification de navigation"),
    REMOVE_WAYPOINT(0x20, "supprimer l'étape"),
    ROADSIDE_ASSISTANCE(0x21, "assistance routière"),
    ;

    companion object {
        /**
         * Scans entries in order and returns null for any unlisted code, so fromCode(0x05) gives
         * null while fromCode(0x15) gives RECENTER.
         */
        fun fromCode(code: Int): JoystickCommand? = entries.firstOrNull { it.code == code }
    }
}
