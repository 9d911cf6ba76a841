/*
 * Builds a bug report form, then posts the text, app version, device description and optionally
 * the app journal to /feedback through service.cloud. The send button's click handler validates
 * the input, disables itself and runs the network call on a background thread. The result is
 * handed back to the UI thread, which either closes the page or restores the button. The report
 * text and the journal toggle are read when the button is pressed, not when the page is built.
 */
package dev.ellenor.app.ui

import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import dev.ellenor.app.Likes
import dev.ellenor.app.MainActivity
import dev.ellenor.app.link.Journal
import dev.ellenor.app.tr
import org.json.JSONObject

/** Bug report sent to the server; replies come back as notifications. */
class FeedbackPage(a: MainActivity) : Page(a) {
    override fun build(col: LinearLayout) {
        val service = s ?: return
        header(col, tr("Signaler un problème"))
        col.add(a.text(tr("Décris ce qui s'est passé, et quand si possible. Ton message arrive directement au développeur."),
            15f, Ui.MUTED), 12)
        val message = a.edit(tr("Ex. : la trace d'hier reste affichée sur la carte"))
        message.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        message.minLines = 4
        message.gravity = Gravity.TOP
        col.add(message, 12)
        // Starts true to match the toggle's initial state; the toggle's callback updates it and
        // the send handler reads it at click time.
        var withJournal = true
        col.add(a.listGroup(
            a.toggleRow(tr("Joindre le journal de l'appli"),
                tr("Il aide à trouver la cause. Il contient des positions GPS de tes derniers trajets. Gardé 30 jours, lu seulement par le développeur."),
                true) { withJournal = it }), 12)
        // Version and device model are sent with the report.
        val packageInfo = a.packageManager.getPackageInfo(a.packageName, 0)
        // Computed once at build time and reused for both the on-screen line and the request's
        // phone field, so the shown text matches what is sent.
        val device = tr("%s %s · Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)
        col.add(a.text(tr("Envoyé avec : version %s · %s", packageInfo.versionName, device),
            13f, Ui.MUTED), 12)
        // Declared lateinit because the click lambda changes the button's own state, and the
        // button does not exist until a.button returns.
        lateinit var send: Button
        send = a.button(tr("Envoyer"), primary = true) {
            val text = message.text.toString().trim()
            // Trimmed text shorter than 3 characters, such as "ok", is rejected before the server
            // check.
            if (text.length < 3) {
                Toast.makeText(a, tr("Décris le problème en quelques mots"), Toast.LENGTH_LONG).show()
                return@button
            }
            if (!service.cloud.enabled) {
                Toast.makeText(a, tr("Serveur non configuré (Réglages › Appli › Serveur et développeur)"), Toast.LENGTH_LONG).show()
                return@button
            }
            // Disabling the button keeps repeated taps from starting a second request while this
            // one runs.
            send.isEnabled = false
            send.text = tr("Envoi…")
            Journal.log("signalement de problème : envoi (journal ${if (withJournal) "joint" else tr("non joint")})")
            // runCatching turns any exception thrown by cloud.call into a failed Result, so the
            // thread always reaches runOnUiThread.
            Thread {
                val result = runCatching {
                    service.cloud.call("POST", "/feedback", JSONObject()
                        .put("text", text)
                        .put("version", packageInfo.versionName)
                        .put("phone", device)
                        .also { if (withJournal) it.put("journal", Journal.tail(400_000)) })
                }
                a.runOnUiThread {
                    result.onSuccess {
                        // feedbackAt records the time of this successful send, and Likes.schedule
                        // is then called with the activity.
                        service.settings.feedbackAt = System.currentTimeMillis()
                        Likes.schedule(a)
                        Toast.makeText(a,
                            tr("Merci, c'est envoyé. Tu recevras une notification quand on t'aura répondu."),
                            Toast.LENGTH_LONG).show()
                        a.closePage()
                    }.onFailure {
                        // On failure the button returns to its idle label, so the user can retry
                        // with the same text still in the field.
                        send.isEnabled = true
                        send.text = tr("Envoyer")
                        Toast.makeText(a, tr("Envoi impossible : %s", it.message), Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
        col.add(send, 8)
    }
}
