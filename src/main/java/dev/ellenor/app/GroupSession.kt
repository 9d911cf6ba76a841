package dev.ellenor.app

/** Session de groupe côté terminal. */
data class GroupSession(
    val code: String,
    val name: String,
    val memberId: String,
    val token: String,
    /** Présent = je suis l'organisateur de ce groupe. */
    val adminToken: String? = null,
    /** Mode fantôme. */
    val ghost: Boolean = false,
    /** Page publique à partager. */
    val watchUrl: String? = null,
) {
    /** Vrai dès qu'une clé d'administration est présente. */
    val organizer: Boolean get() = adminToken != null
}
