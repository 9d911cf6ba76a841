package dev.ellenor.app

import android.content.Context
import java.util.Locale
import org.json.JSONObject

object I18n {
    private const val PREFS = "ellenor_lang"

    /** Selectable languages: code to display name. */
    val LANGS = listOf("fr" to "Français", "en" to "English")

    /** The language in use. */
    @Volatile var lang = "fr"
        /**
         * Set only through use(), after the table.
         */
        private set

    /** French text to what to show; empty when the language is French. */
    @Volatile private var table: Map<String, String> = emptyMap()

    /** Uses the saved choice, or else French on French devices and English elsewhere. */
    fun init(ctx: Context) {
        use(choice(ctx) ?: if (Locale.getDefault().language == "fr") "fr" else "en")
    }

    /** What the rider chose, or null when they have not chosen. */
    fun choice(ctx: Context): String? = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("lang", null)

    /**
     * commit() writes before returning and reports success; null removes the choice, so init falls
     * back to the device language.
     */
    fun choose(ctx: Context, l: String?) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString("lang", l).commit()

    fun use(l: String) {
        // Table is swapped before lang, so a thread that sees the new lang also sees its table.
        table = if (l == "fr") emptyMap() else load(l)
        lang = l
    }

    fun load(l: String): Map<String, String> {
        // A missing file gives an empty table, so every text stays French.
        val src = I18n::class.java.getResourceAsStream("/i18n/$l.json") ?: return emptyMap()
        return src.use { stream ->
            JSONObject(stream.reader().readText()).let { j -> j.keys().asSequence().associateWith { j.getString(it) } }
        }
    }

    /** Ordinal ("3rd") in the current language. */
    fun ordinal(n: Int) = if (lang == "fr") {
        if (n == 1) "1re" else "${n}e"
    } else {
        // 11 to 13 take "th" despite their last digit: 112 gives "112th", 122 gives "122nd".
        val mod100 = n % 100
        val suffix = when {
            mod100 in 11..13 -> "th"
            n % 10 == 1 -> "st"
            n % 10 == 2 -> "nd"
            n % 10 == 3 -> "rd"
            else -> "th"
        }
        "$n$suffix"
    }

    /** Translation for the text as written in the code (French), whatever the language. */
    fun of(fr: String): String = table[fr] ?: fr

    val locale: Locale get() = if (lang == "fr") Locale.FRANCE else Locale.US
}

/** Translates [fr] into the current language, then formats it with [args]. */
fun tr(fr: String, vararg args: Any?): String {
    // Replaced after translation, so translated texts may use {app} too.
    val s = I18n.of(fr).replace("{app}", "ADN Nav")
    // Without args the text skips format, so a lone % is shown as written.
    return if (args.isEmpty()) s else String.format(I18n.locale, s, *args)
}

/** [tr] sur le texte lui-même : `"%s km".tr(n)`. */
@JvmName("trText")
fun String.tr(vararg args: Any?): String = dev.ellenor.app.tr(this, *args)
