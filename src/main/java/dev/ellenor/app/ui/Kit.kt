package dev.ellenor.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

/*
 * Le kit de l'UI : les vues de base des pages, dans le style des couleurs de Ui.
 * Les pages l'appellent sous deux formes, a.text(…) et text(a, …) : chaque vue appelée des deux
 * façons a donc une extension de Context et sa forme statique (@JvmName, même signature sur la JVM).
 */

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf") fun dp(c: Context, v: Int) = c.dp(v)

/** Fond arrondi, avec un liseré quand [stroke] > 0. */
fun rounded(color: Int, r: Float, stroke: Int = 0, strokeColor: Int = 0) = GradientDrawable().apply {
    setColor(color); cornerRadius = r
    if (stroke > 0) setStroke(stroke, strokeColor)
}
fun rounded(color: Int, r: Int, stroke: Int = 0, strokeColor: Int = 0) =
    rounded(color, r.toFloat(), stroke, strokeColor)

/** Ajoute [v] à la colonne, suivi d'un écart ; les pages le nomment gap, top, bottom ou pad. */
fun LinearLayout.add(v: View, gap: Int = 10, top: Int = gap, bottom: Int = top, pad: Int = bottom) =
    addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WRAP)
        .apply { bottomMargin = context.dp(pad) })
@JvmName("addTo") fun add(col: LinearLayout, v: View, gap: Int = 10, top: Int = gap, bottom: Int = top,
    pad: Int = bottom) = col.add(v, pad)

fun Context.text(s: CharSequence, size: Float, color: Int = Ui.TEXT, bold: Boolean = false) =
    TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        typeface = Ui.font(context, if (bold) 600 else 400)
    }
@JvmName("textOf") fun text(c: Context, s: CharSequence, size: Float, color: Int = Ui.TEXT,
    bold: Boolean = false) = c.text(s, size, color, bold)

/** Chiffres et titres courts, en police étroite. */
fun Context.big(s: String, size: Float, color: Int = Ui.TEXT) = TextView(this).apply {
    text = s; textSize = size; setTextColor(color); typeface = Ui.condensed(context)
}
@JvmName("bigOf") fun big(c: Context, s: String, size: Float, color: Int = Ui.TEXT) = c.big(s, size, color)

fun Context.title(s: String) = big(s, 30f).apply { setPadding(0, dp(8), 0, dp(8)) }
@JvmName("titleOf") fun title(c: Context, s: String) = c.title(s)

/** Titre de section, toujours ajouté sans écart : son retrait est dedans. */
fun Context.section(s: String) = text(s.uppercase(), 13f, Ui.MUTED, true).apply {
    letterSpacing = 0.08f; setPadding(dp(4), dp(18), 0, dp(8))
}
@JvmName("sectionOf") fun section(c: Context, s: String) = c.section(s)

// A Space measures to its minimum height under wrap_content; a bare View would take all the room it is offered.
fun Context.space(h: Int) = Space(this).apply { minimumHeight = dp(h) }
@JvmName("spaceOf") fun space(c: Context, h: Int) = c.space(h)

fun Context.icon(res: Int, tint: Int = Ui.TEXT, sizeDp: Int = 24) = ImageView(this).apply {
    setImageResource(res); setColorFilter(tint)
    layoutParams = ViewGroup.LayoutParams(dp(sizeDp), dp(sizeDp))
}
@JvmName("iconOf") fun icon(c: Context, res: Int, tint: Int = Ui.TEXT, sizeDp: Int = 24) = c.icon(res, tint, sizeDp)

/** Bouton plein (accent) ou discret ; accent est l'autre nom de primary. */
fun Context.button(label: String, primary: Boolean = false, enabled: Boolean = true,
                   accent: Boolean = primary, onClick: () -> Unit) = Button(this).apply {
    text = label; textSize = 16f; isAllCaps = false; typeface = Ui.font(context, 600)
    setTextColor(if (accent) Ui.BG else Ui.TEXT)
    background = rounded(if (accent) Ui.ACCENT else Ui.CARD_HI, dp(12))
    minHeight = dp(48); minimumHeight = dp(48); setPadding(dp(14), 0, dp(14), 0)
    isEnabled = enabled; alpha = if (enabled) 1f else 0.4f
    setOnClickListener { onClick() }
}
@JvmName("buttonOf") fun button(c: Context, label: String, primary: Boolean = false, enabled: Boolean = true,
    accent: Boolean = primary, onClick: () -> Unit) = c.button(label, primary, enabled, accent, onClick)

/** Une rangée de liste : titre, sous-titre, valeur (tag "value") et chevron si elle s'ouvre. */
fun Context.listRow(title: String, sub: String? = null, value: String? = null, color: Int? = null,
                    onClick: (() -> Unit)? = null) = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(56)
    setPadding(dp(16), dp(10), dp(16), dp(10))
    addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Without a value, the colour tints the title (a red "Quitter").
        addView(text(title, 16f, if (value == null) color ?: Ui.TEXT else Ui.TEXT))
        if (!sub.isNullOrEmpty()) addView(text(sub, 13f, Ui.MUTED))
    }, LinearLayout.LayoutParams(0, WRAP, 1f))
    if (value != null) addView(text(value, 15f, color ?: Ui.MUTED).apply {
        tag = "value"; setPadding(dp(10), 0, 0, 0)
    })
    if (onClick != null) {
        addView(text("›", 22f, Ui.MUTED).apply { setPadding(dp(10), 0, 0, 0) })
        setOnClickListener { onClick() }
    }
}
@JvmName("listRowOf") fun listRow(c: Context, title: String, sub: String? = null, value: String? = null,
    color: Int? = null, onClick: (() -> Unit)? = null) = c.listRow(title, sub, value, color, onClick)

/** Une carte de rangées séparées par un filet. */
fun Context.listGroup(vararg rows: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(Ui.CARD, dp(16)); clipToOutline = true
    rows.forEach { addRow(it) }
}
@JvmName("listGroupOf") fun listGroup(c: Context, vararg rows: View) = c.listGroup(*rows)

fun LinearLayout.addRow(v: View) {
    if (childCount > 0) addView(View(context).apply { setBackgroundColor(Ui.DIVIDER) },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
    addView(v)
}
@JvmName("addRowTo") fun addRow(g: LinearLayout, v: View) = g.addRow(v)

/** Une rangée à case : la case est le dernier enfant. */
fun Context.toggleRow(title: String, sub: String? = null, checked: Boolean,
                      onChange: (Boolean) -> Unit) = listRow(title, sub).apply {
    val box = CheckBox(context).apply {
        isChecked = checked
        buttonTintList = android.content.res.ColorStateList.valueOf(Ui.ACCENT)
        setOnCheckedChangeListener { _, on -> onChange(on) }
    }
    addView(box)
    setOnClickListener { box.toggle() }
}
@JvmName("toggleRowOf") fun toggleRow(c: Context, title: String, sub: String? = null, checked: Boolean,
    onChange: (Boolean) -> Unit) = c.toggleRow(title, sub, checked, onChange)

fun Context.check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = CheckBox(this).apply {
    text = label; textSize = 16f; setTextColor(Ui.TEXT); typeface = Ui.font(context)
    isChecked = checked
    buttonTintList = android.content.res.ColorStateList.valueOf(Ui.ACCENT)
    setOnCheckedChangeListener { _, on -> onChange(on) }
}
@JvmName("checkOf") fun check(c: Context, label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    c.check(label, checked, onChange)

/** Choix exclusif en segments ; [big] met les libellés en grands chiffres. */
fun <T> Context.segmented(items: List<Pair<T, String>>, selected: T, compact: Boolean = false,
                          big: Boolean = false, onPick: (T) -> Unit) = LinearLayout(this).apply {
    background = rounded(Ui.CARD, dp(10))
    setPadding(dp(3), dp(3), dp(3), dp(3))
    val cells = items.map { (value, label) ->
        TextView(context).apply {
            text = label; gravity = Gravity.CENTER; maxLines = 2
            textSize = if (big) 22f else if (compact) 13f else 15f
            typeface = if (big) Ui.condensed(context) else Ui.font(context, 600)
            minHeight = dp(if (compact) 36 else 44)
            setPadding(dp(4), 0, dp(4), 0)
        } to value
    }
    fun paint(sel: T) = cells.forEach { (v, value) ->
        v.background = if (value == sel) rounded(Ui.ACCENT, dp(8)) else null
        v.setTextColor(if (value == sel) Ui.BG else Ui.TEXT)
    }
    cells.forEach { (v, value) ->
        addView(v, LinearLayout.LayoutParams(0, WRAP, 1f))
        v.setOnClickListener { paint(value); onPick(value) }
    }
    paint(selected)
}
@JvmName("segmentedOf") fun <T> segmented(c: Context, items: List<Pair<T, String>>, selected: T,
    compact: Boolean = false, big: Boolean = false, onPick: (T) -> Unit) =
    c.segmented(items, selected, compact, big, onPick)

/**
 * Rangée horizontale ; chaque enfant reçoit des LinearLayout.LayoutParams. [equal] partage la
 * largeur à parts égales, [center] centre verticalement.
 */
fun Context.row(vararg views: View, equal: Boolean = true, center: Boolean = true) = LinearLayout(this).apply {
    if (center) gravity = Gravity.CENTER_VERTICAL
    views.forEachIndexed { i, v ->
        val lp = v.layoutParams
        addView(v, LinearLayout.LayoutParams(if (equal) 0 else lp?.width ?: WRAP, lp?.height ?: WRAP,
            if (equal) 1f else 0f).apply { if (i > 0 && equal) leftMargin = dp(8) })
    }
}
/** Les vues d'un tableau, sans étalement. */
fun Context.row(views: Array<View>, equal: Boolean) = row(*views, equal = equal)
@JvmName("rowOf") fun row(c: Context, vararg views: View, equal: Boolean = true, center: Boolean = true) =
    c.row(*views, equal = equal, center = center)

fun Context.card(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(Ui.CARD, dp(16))
    setPadding(dp(16), dp(14), dp(16), dp(14))
    views.forEach { addView(it) }
}
@JvmName("cardOf") fun card(c: Context, vararg views: View) = c.card(*views)

/** Avertissement cerné d'accent ; un appui lance [onClick]. */
fun Context.warning(title: String, text: String, onClick: (() -> Unit)? = null) =
    card(this.text(title, 16f, Ui.ACCENT, true), this.text(text, 14f, Ui.TEXT)).apply {
        background = rounded(Ui.WARN_BG, dp(16), dp(1), Ui.WARN_BORDER)
        onClick?.let { f -> setOnClickListener { f() } }
    }
@JvmName("warningOf") fun warning(c: Context, title: String, text: String, onClick: (() -> Unit)? = null) =
    c.warning(title, text, onClick)

/** Grille de boutons, deux par ligne. */
fun Context.grid(items: List<Pair<String, () -> Unit>>) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    items.chunked(2).forEach { pair ->
        val cells = pair.map { (label, f) -> button(label) { f() } as View }.toMutableList()
        if (cells.size == 1) cells += View(context)
        add(row(*cells.toTypedArray()), 8)
    }
}

fun Context.edit(hint: String, value: String = "", capWords: Boolean = false, big: Boolean = false) =
    EditText(this).apply {
        this.hint = hint; setText(value)
        textSize = if (big) 22f else 17f; typeface = Ui.font(context)
        setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
        inputType = InputType.TYPE_CLASS_TEXT or
            if (capWords) InputType.TYPE_TEXT_FLAG_CAP_WORDS else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        background = rounded(Ui.CARD, dp(12), dp(1), Ui.BORDER)
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }
@JvmName("editOf") fun edit(c: Context, hint: String, value: String = "", capWords: Boolean = false,
    big: Boolean = false) = c.edit(hint, value, capWords, big)

/** Le contenu d'une boîte de dialogue, en retrait des bords. */
fun Context.padded(v: View): View = FrameLayout(this).apply {
    setPadding(dp(24), dp(8), dp(24), dp(8)); addView(v)
}
@JvmName("paddedOf") fun padded(c: Context, v: View) = c.padded(v)

/** Un chiffre (tag "value", premier enfant) sur son libellé. */
fun Context.stat(value: String, label: String, size: Float = 22f) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    addView(big(value, size).apply { tag = "value" })
    addView(text(label, 12f, Ui.MUTED))
}

/** Pastille (libellé sous le tag "label"), pleine quand [accent] est donné. */
fun Context.chip(label: String, accent: Int? = null, onClick: (() -> Unit)? = null) = LinearLayout(this).apply {
    gravity = Gravity.CENTER; minimumHeight = dp(36)
    background = rounded(accent ?: Ui.CARD_HI, dp(18))
    setPadding(dp(12), 0, dp(12), 0)
    addView(text(label, 14f, if (accent != null) Ui.BG else Ui.TEXT, true).apply {
        tag = "label"; gravity = Gravity.CENTER
    })
    onClick?.let { f -> setOnClickListener { f() } }
}
