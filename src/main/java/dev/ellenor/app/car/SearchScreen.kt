/*
 * Shows a car search template whose submitted text starts a background geocoding request. The
 * main-thread reply merges matching favorites with the network places and invalidates the screen,
 * so onGetTemplate rebuilds from the shared fields. While results is null the template shows
 * loading, and the asked counter makes sure only the newest request's reply is applied.
 */
package dev.ellenor.app.car

import android.os.Handler
import android.os.Looper

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template

import dev.ellenor.app.Place
import dev.ellenor.app.Routing
import dev.ellenor.app.tr

/** Saisie clavier + liste de résultats. */
class SearchScreen(ctx: CarContext, private val session: DashCarSession) : Screen(ctx) {
    /**
     * Starts empty rather than null, so the first render shows an empty list instead of a spinner.
     */
    private var results: List<Place>? = emptyList()   // null = en cours
    private var query = ""
    private var error: String? = null
    private var asked = 0   // anti-course : réponse jetée si une nouvelle requête est partie

    private fun search(q: String) {
        if (q.isBlank()) return
        query = q
        // Each search takes a fresh token: if search A gets 1 and search B gets 2, A's late reply
        // sees myToken 1 ≠ asked 2 and is dropped.
        val myToken = ++asked
        results = null
        error = null
        invalidate()
        // Position and favorite matches are read on the main thread before the worker starts; a
        // missing service gives no position and no favorites.
        val near = session.service?.carState()?.fix?.point
        val favHits = session.service?.favorites?.matching(q) ?: emptyList()
        Thread {
            val res = runCatching { Routing.geocode(q, near) }
            // Posting to the main looper keeps every write to results and error, and every
            // invalidate, on the main thread.
            Handler(Looper.getMainLooper()).post {
                if (myToken != asked) return@post   // une recherche plus récente a été lancée
                // A failed geocode yields an empty list; distinctBy keeps the first place for each
                // name.
                val fromNet = res.getOrNull().orEmpty().distinctBy { it.name }
                // Favorites come first and are not deduplicated against the network places.
                results = favHits + fromNet
                error = res.exceptionOrNull()?.let { tr("Recherche impossible : %s", it.message) }
                invalidate()
            }
        }.start()
    }

    override fun onGetTemplate(): Template {
        val tpl = SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchSubmitted(searchText: String) = search(searchText)
        }).setHeaderAction(Action.BACK)
            .setSearchHint(tr("Ville, adresse, lieu"))
            .setInitialSearchText(query)
            .setShowKeyboardByDefault(query.isEmpty())

        val cur = results
        if (cur == null) return tpl.setLoading(true).build()

        // la voiture limite le nombre de lignes : on respecte sa limite, 6 par défaut
        val limit = runCatching {
            // If the constraint service call throws, the list is capped at 6 rows.
            carContext.getCarService(ConstraintManager::class.java).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        }.getOrDefault(6)
        val near = session.service?.carState()?.fix?.point
        val items = ItemList.Builder()
        cur.take(limit).forEach { items.addItem(placeRow(this, session, it, near)) }
        // The empty message only appears after at least one search and shows the failure text when
        // the last geocode threw.
        if (cur.isEmpty() && asked > 0) items.setNoItemsMessage(error ?: tr("Aucun résultat"))
        return tpl.setItemList(items.build()).build()
    }
}
