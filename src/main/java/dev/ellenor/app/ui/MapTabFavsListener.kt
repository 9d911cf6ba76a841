/*
 * Toggles the favourites strip as children come and go in the view group this listener is attached
 * to. Any added child hides the strip. A removal repaints the favourites only once the results
 * list is empty.
 */
package dev.ellenor.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import dev.ellenor.app.RideService

/** Cache/montre les favoris selon que la liste de recherche contient des résultats. */
class MapTabFavsListener(
    private val favScroll: HorizontalScrollView,
    private val results: LinearLayout,
    private val favRow: LinearLayout,
    private val service: RideService,
    private val tab: MapTab,
    private val routeBox: LinearLayout,
) : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewAdded(parent: View, child: View) {
        favScroll.visibility = View.GONE
    }

    override fun onChildViewRemoved(parent: View, child: View) {
        // While other results remain, the strip stays hidden; only the last removal, at childCount
        // 0, repaints the favourites.
        if (results.childCount == 0) paintFavs(favRow, service, favScroll, tab, routeBox)
    }
}
