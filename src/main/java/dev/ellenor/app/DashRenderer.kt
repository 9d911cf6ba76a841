package dev.ellenor.app

/** Libellé du secteur de 45° contenant l'angle [deg]. */
fun cardinal(deg: Int): String =
    listOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")
        .get(((deg + 22) % 360) / 45)

/** Distance en texte : valeur puis unité en minuscules. */
fun formatDistance(m: Double): String {
    val (value, unit) = DashRenderer.splitDistance(m)
    return "$value ${unit.lowercase()}"
}

/** [formatDistance] sur la distance elle-même. */
@JvmName("formatDistanceOf")
fun Double.formatDistance(): String = formatDistance(this)
