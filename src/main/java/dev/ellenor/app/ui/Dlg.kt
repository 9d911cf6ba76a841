package dev.ellenor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.TextView

/**
 * Dialogs in the app's style: condensed title, rounded card background inset
 * from the screen edges, restyled buttons and message.
 */
class Dlg(c: Context) : AlertDialog.Builder(c) {

    /** Builds on an inset card with the accent on the positive action. */
    override fun create(): AlertDialog {
        val dialog = super.create()
        // Sizes and fonts use the dialog's own context.
        val ctx = dialog.context
        val panel = ctx.dp(24)
        // The inset keeps the rounded card 16 dp from the sides and 24 dp from the top and bottom
        // of the window.
        dialog.window?.setBackgroundDrawable(
            InsetDrawable(
                rounded(Ui.CARD, panel, ctx.dp(1), Ui.BORDER),
                ctx.dp(16), ctx.dp(24), ctx.dp(16), ctx.dp(24)
            )
        )
        // The buttons and the message view exist only once the dialog content is installed, so
        // styling waits until the decor view attaches. A button that was not set on the builder
        // stays null and is skipped.
        dialog.window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                (listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)).forEach { which ->
                    dialog.getButton(which)?.let {
                        // accent on the positive button, muted on the others
                        it.setTextColor(if (which == AlertDialog.BUTTON_POSITIVE) Ui.ACCENT else Ui.MUTED)
                        it.typeface = Ui.font(ctx, 600)
                    }
                }
                v.findViewById<TextView>(android.R.id.message)?.let {
                    it.typeface = Ui.font(ctx)
                    // Keeps the text size and spaces lines at 1.15 times their height.
                    it.setLineSpacing(0f, 1.15f)
                }
            }
            // There is nothing to undo on detach.
            override fun onViewDetachedFromWindow(v: View) {}
        })
        return dialog
    }

    /** Title in the app's typography. */
    override fun setTitle(title: CharSequence?): AlertDialog.Builder = setCustomTitle(
        TextView(context).apply {
            // Only the CharSequence overload is replaced. setTitle with a resource id keeps the
            // platform title.
            text = title
            textSize = 24f
            setTextColor(Ui.TEXT)
            typeface = Ui.condensed(context)
            setPadding(context.dp(24), context.dp(20), context.dp(24), context.dp(4))
        }
    )
}
