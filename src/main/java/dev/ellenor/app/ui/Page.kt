package dev.ellenor.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dev.ellenor.app.MainActivity
import dev.ellenor.app.R
import dev.ellenor.app.RideService
import dev.ellenor.app.tr

/**
 * Une page de l'appli : construite dans une colonne par [build], empilée sur l'onglet courant
 * par MainActivity, rafraîchie chaque seconde.
 */
abstract class Page(val a: MainActivity) {
    /** Le service, null tant qu'il n'est pas lié. */
    val s: RideService? get() = a.service

    /** Racine d'un onglet : jamais dépilée, la barre d'onglets reste visible. */
    open val isTab = false
    /** Occupe tout l'écran, sans défilement (carte). */
    open val fullScreen = false
    /** Le retour passe par [backPressed] au lieu de fermer la page. */
    open val wantsBack = false

    private val refreshers = ArrayList<() -> Unit>()

    abstract fun build(col: LinearLayout)

    open fun onResume() {}
    open fun onPause() {}
    open fun onClose() {}
    open fun backPressed() {}

    /** Relance les mises à jour inscrites par [onRefresh]. */
    open fun refresh() {
        // A snapshot, because a callback may register new ones while it runs.
        refreshers.toList().forEach { it() }
    }

    fun onRefresh(block: () -> Unit) { refreshers += block }

    /** Vide la colonne et la reconstruit, sans les mises à jour de la construction d'avant. */
    internal fun rebuildInto(col: LinearLayout) {
        refreshers.clear()
        col.removeAllViews()
        build(col)
    }

    /** Texte tenu à jour à chaque rafraîchissement. */
    fun live(v: TextView, text: () -> String) {
        v.text = text()
        onRefresh { v.text = text() }
    }

    /** Titre de page avec la flèche de retour ; [sub] se place dessous. */
    fun header(col: LinearLayout, title: String, sub: View? = null) {
        val back = a.icon(R.drawable.ic_back, Ui.TEXT, 28).apply {
            contentDescription = tr("Retour")
            setOnClickListener { if (wantsBack) backPressed() else a.closePage() }
        }
        val head = a.row(back, a.title(title).apply { setPadding(a.dp(10), 0, 0, 0) },
            equal = false).apply { gravity = Gravity.CENTER_VERTICAL }
        col.add(head, if (sub == null) 14 else 2)
        sub?.let { col.add(it, 14) }
    }

    /** Titre d'onglet : une action facultative, puis l'accès aux réglages. */
    fun tabHeader(col: LinearLayout, title: String, action: View? = null) {
        val name = a.title(title).apply { setPadding(0, 0, 0, 0) }
        val settings = a.icon(R.drawable.ic_settings, Ui.MUTED, 28).apply {
            contentDescription = tr("Réglages")
            setOnClickListener { a.openPage(SettingsPage(a)) }
        }
        val head = a.row(*listOfNotNull(name, action, settings).toTypedArray(), equal = false)
            .apply { gravity = Gravity.CENTER_VERTICAL }
        (name.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        action?.let { (it.layoutParams as LinearLayout.LayoutParams).rightMargin = a.dp(12) }
        col.add(head, 14)
    }
}
