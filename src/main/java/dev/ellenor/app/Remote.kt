package dev.ellenor.app

import android.content.Context
import android.view.KeyEvent
import java.util.Locale

/** Touches physiques utilisables comme télécommande, reliées à des
 *  commandes. Appui simple = la touche ; appui long = [LONG] + touche. */
object Remote {

    /** Appui long du code encodé ainsi : keyCode + [LONG]. */
    const val LONG = 0x10000

    /** À partir de ce maintien, un appui est un appui long. */
    const val LONG_MS = 500L

    private const val PREFS = "ellenor_remote"

    /** Sans réglage : flèches, bouton central et Entrée. */
    private val DEFAULT = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to RemoteAction.ZOOM_IN,
        KeyEvent.KEYCODE_DPAD_DOWN to RemoteAction.ZOOM_OUT,
        KeyEvent.KEYCODE_DPAD_RIGHT to RemoteAction.NEXT_SCREEN,
        KeyEvent.KEYCODE_DPAD_LEFT to RemoteAction.PREV_SCREEN,
        KeyEvent.KEYCODE_DPAD_CENTER to RemoteAction.MODE,
        KeyEvent.KEYCODE_ENTER to RemoteAction.MODE,
    )

    /** Carte touche → commande. */
    fun mapping(ctx: Context): Map<Int, RemoteAction> {
        // Only a missing string falls back to DEFAULT. A saved empty string parses to an empty
        // map, which means no key is bound.
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("keys", null) ?: return DEFAULT
        return s.split(',').mapNotNull {
            val p = it.split('=')
            // Malformed pairs, non-numeric codes and action names absent from RemoteAction are
            // skipped silently.
            if (p.size != 2) return@mapNotNull null
            val key = p[0].toIntOrNull() ?: return@mapNotNull null
            val action = RemoteAction.entries.firstOrNull { a -> a.name == p[1] }
                ?: return@mapNotNull null
            key to action
        }.toMap()
    }

    private fun save(ctx: Context, m: Map<Int, RemoteAction>) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("keys", m.entries.joinToString(",") { (k, v) -> "$k=${v.name}" })
            .apply()

    /** Relie une touche (simple ou longue) à une commande ; une commande ne
     *  vit que sur une seule touche. */
    fun assign(ctx: Context, code: Int, action: RemoteAction) {
        // The action is removed from every key before the code is overwritten, so each key and
        // each action appear at most once.
        val stripped = mapping(ctx).filterValues { it != action }
        // After the first save, DEFAULT no longer applies.
        save(ctx, stripped - code + (code to action))
    }

    /** Retire la touche reliée à la commande. */
    fun clear(ctx: Context, action: RemoteAction) =
        save(ctx, mapping(ctx).filterValues { it != action })

    /**
     * Removing the string makes mapping return DEFAULT again.
     */
    fun reset(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("keys").apply()

    /** Libellé humain d'une touche, appui long compris. */
    fun label(code: Int): String =
        if (code >= LONG) tr("%s (appui long)", keyName(code - LONG)) else keyName(code)

    /**
     * Expects a plain code; label subtracts LONG first. Unlisted codes come from Android's
     * KEYCODE_ name, e.g. KEYCODE_BUTTON_A gives "Button a".
     */
    fun keyName(code: Int): String = when (code) {
        KeyEvent.KEYCODE_VOLUME_UP -> tr("Volume +")
        KeyEvent.KEYCODE_VOLUME_DOWN -> tr("Volume −")
        KeyEvent.KEYCODE_MEDIA_NEXT -> tr("Piste suivante")
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> tr("Piste précédente")
        KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "Lecture/pause"
        KeyEvent.KEYCODE_MEDIA_PLAY -> tr("Lecture")
        KeyEvent.KEYCODE_MEDIA_PAUSE -> tr("Pause")
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> tr("Entrée")
        KeyEvent.KEYCODE_DPAD_CENTER -> tr("Centre")
        KeyEvent.KEYCODE_DPAD_UP -> tr("Flèche haut")
        KeyEvent.KEYCODE_DPAD_DOWN -> tr("Flèche bas")
        KeyEvent.KEYCODE_DPAD_LEFT -> tr("Flèche gauche")
        KeyEvent.KEYCODE_DPAD_RIGHT -> tr("Flèche droite")
        KeyEvent.KEYCODE_PAGE_UP -> tr("Page haut")
        KeyEvent.KEYCODE_PAGE_DOWN -> tr("Page bas")
        KeyEvent.KEYCODE_SPACE -> tr("Espace")
        KeyEvent.KEYCODE_BACK -> tr("Retour")
        KeyEvent.KEYCODE_ESCAPE -> tr("Échap")
        else -> KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_")
            .replace('_', ' ')
            .lowercase(Locale.ROOT)
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
}
