package dev.ellenor.app

/**
 * Le petit extracteur : un id de 11 caractères dans un lien YouTube
 * (youtu.be, watch, shorts, live, embed).
 */
object YouTube {
    /**
     * The lookahead rejects longer tokens, so only exactly 11 characters match.
     */
    private val ID = Regex("""(?:youtu\.be/|youtube\.com/(?:watch\?(?:[^#\s]*&)?v=|shorts/|live/|embed/))([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""")

    /** L'id trouvé dans le texte, ou null. */
    fun idFrom(text: String?): String? =
        text?.let { ID.find(it)?.groupValues?.get(1) }

    fun url(id: String) = "https://youtu.be/$id"
}
