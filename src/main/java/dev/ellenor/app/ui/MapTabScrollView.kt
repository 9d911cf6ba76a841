package dev.ellenor.app.ui

import android.view.MotionEvent
import android.widget.ScrollView
import dev.ellenor.app.MainActivity

/** Geste tactile sur la feuille : signale le glissement à onSheetSwipe, consomme l'événement pour éviter les conflits. */
class MapTabScrollView(
    private val tab: MapTab,
    activity: MainActivity,
) : ScrollView(activity) {
    private var y0 = 0f
    private var done = false // la feuille a été tirée (évite plusieurs déclenchements par geste)
    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                y0 = e.rawY; done = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Pas de tirage de feuille en mise en page large, ni deux fois par geste.
                if (!done && !tab.wideRef) {
                    val dy = e.rawY - y0
                    // Vers le bas (liste en haut) : replie la feuille ; vers le haut : la déplie.
                    val collapse: Boolean? = when {
                        // Collapsing also requires the list to be scrolled to its top, so
                        // scrolling back up the list is not taken as a pull.
                        dy > dp(tab.a, 48) && !tab.sheetCollapsed && !canScrollVertically(-1) -> true
                        dy < -dp(tab.a, 48) && tab.sheetCollapsed -> false
                        else -> null
                    }
                    if (collapse != null) {
                        done = true
                        tab.onSheetSwipe?.invoke(collapse)
                        // A copy marked as cancelled tells the scroll view and its children that
                        // the gesture has ended, so a press or scroll in progress is dropped.
                        val cancel = MotionEvent.obtain(e)
                        cancel.action = MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                        return true // consomme le reste du geste (puis ignore les MOVE avec done=true)
                    }
                }
            }
        }
        // After a pull, the rest of the gesture is swallowed, including the lift. The next press
        // resets done.
        if (done) return true
        return super.dispatchTouchEvent(e)
    }
}
