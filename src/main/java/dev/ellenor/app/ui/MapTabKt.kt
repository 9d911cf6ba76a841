/*
 * Shows the current GPS position in a dialog that can share it. Reverse geocoding runs on a
 * background thread, then updates both the dialog text and the text to share.
 */
package dev.ellenor.app.ui

import android.content.Intent
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.Routing
import dev.ellenor.app.tr

/** Dialogue « Mon adresse » : coordonnées GPS, adresse par géocodage inverse en arrière-plan, partage. */
fun showAddress(a: MainActivity, s: RideService) {
    // With no fix yet, a toast is shown and no dialog opens.
    val point = s.controller.state.fix?.point ?: run {
        android.widget.Toast.makeText(a,
            tr("Position GPS pas encore trouvée : réessaie à l'extérieur"),
            android.widget.Toast.LENGTH_SHORT).show()
        return
    }
    // Locale.ROOT keeps the decimal point whatever the device locale, giving text like "48.85661,
    // 2.35222".
    val coords = String.format(java.util.Locale.ROOT, "%.5f, %.5f", point.lat, point.lon)
    // Texte partagé : les coordonnées, précédées de l'adresse une fois trouvée.
    var shareText = coords
    val dialog = Dlg(a)
        .setTitle(tr("Mon adresse"))
        .setMessage(tr("Recherche de l'adresse…\n\n%s", coords))
        .setPositiveButton(tr("Partager")) { _, _ ->
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            // The space is removed, so the query becomes q=48.85661,2.35222.
            val link = "https://maps.google.com/?q=${coords.replace(" ", "")}"
            a.startActivity(Intent.createChooser(
                send.putExtra(Intent.EXTRA_TEXT, "$shareText\n$link"),
                tr("Partager ma position")))
        }
        .setNegativeButton(tr("Fermer"), null)
        .show()
    // Any failure from Routing.reverse becomes a null address; the UI changes go back to the main
    // thread.
    Thread {
        val address = runCatching { Routing.reverse(point).text }.getOrNull()
        a.runOnUiThread {
            // Share reads shareText when it is tapped, so sharing before the address arrives sends
            // only the coordinates.
            if (address != null) shareText = "$address\n$coords"
            dialog.setMessage(address?.let { "$it\n\n$coords" }
                ?: tr("Adresse introuvable (pas de réseau ?)\n\n%s", coords))
        }
    }.start()
}
