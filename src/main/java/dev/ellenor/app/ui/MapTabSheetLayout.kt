package dev.ellenor.app.ui

import android.view.View
import android.widget.LinearLayout
import dev.ellenor.app.MainActivity

/** Limite la hauteur de la feuille à une fraction de la hauteur disponible, sauf en mise en page large. */
class MapTabSheetLayout(
    private val wide: Boolean,
    private val tab: MapTab,
    activity: MainActivity,
) : LinearLayout(activity) {
    override fun onMeasure(w: Int, h: Int) {
        val fix = if (wide) h
        else View.MeasureSpec.makeMeasureSpec((View.MeasureSpec.getSize(h) * if (tab.sheetTall) 0.88 else 0.6).toInt(), View.MeasureSpec.AT_MOST)
        super.onMeasure(w, fix)
    }
}
