package dev.ellenor.app

import android.view.KeyEvent
import android.widget.FrameLayout

// Intercepte les touches avant l'IME, pour que la télécommande agisse même quand un champ de saisie a le focus.
class RemoteKeyLayout(private val activity: MainActivity) : FrameLayout(activity) {
    /**
     * When remoteKey returns true, the event is consumed and neither the IME nor the focused field
     * receives it.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent) =
        activity.remoteKey(event) || super.dispatchKeyEventPreIme(event)
}
