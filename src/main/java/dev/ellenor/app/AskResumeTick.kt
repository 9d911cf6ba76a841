package dev.ellenor.app

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

// Compte à rebours de la boîte de reprise : reprend automatiquement à zéro.
class AskResumeTick(
    private val dlg: AlertDialog, private val service: RideService, private val left: Ref.IntRef,
    private val resume: () -> Unit, private val activity: MainActivity,
) : Runnable {
    override fun run() {
        if (!dlg.isShowing) return                      // boîte déjà fermée
        // The ride is no longer resumable, so the dialog closes without resuming.
        if (service.resumable == null) { dlg.dismiss(); return }
        // Starting from N, the button shows N down to 1, and resume happens one second after 1.
        if (left.element == 0) { dlg.dismiss(); resume(); return }
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.text = tr("Reprendre (%s)", left.element)
        left.element--
        activity.ui.postDelayed(this, 1_000)
    }
}
