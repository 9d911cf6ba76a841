/*
 * Builds the destination list pushed from the map screen. Favorites come first, each prefixed with
 * a star. Recent places follow, except those within 150 m of any favorite. The combined list is
 * cut to the row count the host allows. Each row comes from placeRow, with the current fix as
 * origin, which may be null. The header's search action pushes SearchScreen.
 */
package dev.ellenor.app.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Template
import dev.ellenor.app.Geo
import dev.ellenor.app.tr

/**
 * "Où va-t-on ?" : favorites, then recent destinations, as one list.
 */
class PlacesScreen(ctx: CarContext, private val session: DashCarSession) : Screen(ctx) {

    override fun onGetTemplate(): Template {
        val s = session.service
        // the head unit tells us how many rows this template really takes
        val max = runCatching {
            carContext.getCarService(ConstraintManager::class.java)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
        }.getOrDefault(6)
        val origin = s?.carState()?.fix?.point
        val favs = s?.favorites?.all ?: emptyList()
        // recents within 150 m of a favorite are hidden
        val recents = (s?.recents?.all ?: emptyList())
            .filter { place -> favs.none { Geo.distance(it.point, place.point) < 150.0 } }
        val list = ItemList.Builder()
        (favs.map { placeRow(this, session, it, origin, "★ ") } +
            recents.map { placeRow(this, session, it, origin) })
            .take(max).forEach { list.addItem(it) }
        // This is checked before truncation, so it shows only when both lists are truly empty.
        if (favs.isEmpty() && recents.isEmpty()) list.setNoItemsMessage(
            tr("Aucun favori ni destination récente. Touche « Rechercher »."))

        return ListTemplate.Builder()
            .setHeader(
                Header.Builder().setTitle(tr("Où va-t-on ?"))
                    .setStartHeaderAction(Action.BACK)
                    .addEndHeaderAction(
                        Action.Builder().setTitle(tr("Rechercher"))
                            .setOnClickListener { screenManager.push(SearchScreen(carContext, session)) }.build()
                    ).build()
            )
            .setSingleList(list.build())
            .build()
    }
}
