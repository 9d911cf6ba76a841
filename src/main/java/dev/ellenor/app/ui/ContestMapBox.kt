package dev.ellenor.app.ui

import android.view.MotionEvent
import android.widget.FrameLayout
import dev.ellenor.app.MainActivity

/** La carte se pince : à deux doigts, le parent ne reprend plus le geste. */
class ContestMapBox internal constructor(activity: MainActivity) : FrameLayout(activity) {
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.pointerCount >= 2) parent?.requestDisallowInterceptTouchEvent(true)
        // Never takes events from the map. With two or more fingers down, it only stops the parent
        // from taking the gesture.
        return false
    }
}
