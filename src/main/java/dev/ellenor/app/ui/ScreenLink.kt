package dev.ellenor.app.ui

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dev.ellenor.app.BT_PERMISSIONS
import dev.ellenor.app.MainActivity
import dev.ellenor.app.RideService
import dev.ellenor.app.module.ModuleBluetooth
import dev.ellenor.app.module.ModuleManifest
import dev.ellenor.app.tr

/** Connexion de l'écran du module : recherche Bluetooth à portée et scan d'un QR code (SSID,
 * mot de passe et, si l'écran en a un, son Bluetooth), pilotés par le manifeste du module. */
class ScreenLink(private val a: MainActivity) {

    private val service: RideService? get() = a.service

    private fun toast(t: String) = Toast.makeText(a, t, Toast.LENGTH_LONG).show()

    /**
     * Returns false when any permission is missing, after asking for them. The caller stops there,
     * so the user has to start the action again once permissions are granted.
     */
    private fun btAllowed(): Boolean {
        if (BT_PERMISSIONS.all { a.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return true
        a.askPermissions(BT_PERMISSIONS)
        return false
    }

    /** Choix de l'écran parmi les appareils déjà appairés ; si le module sait le détecter,
     * propose aussi de chercher à portée, et cherche directement quand aucun n'est appairé.
     * « Aucun » rend une adresse vide. */
    fun pickBluetooth(detect: ModuleManifest.Detect?, done: (address: String) -> Unit) {
        if (!btAllowed()) return
        val bonded = a.getSystemService(BluetoothManager::class.java)?.adapter
            ?.bondedDevices?.toList().orEmpty().sortedBy { it.name ?: it.address }
        // A detect that is present but empty counts as unable to search.
        val canSearch = detect != null && !detect.empty
        // With nothing bonded, the range search opens straight away instead of an empty list.
        if (bonded.isEmpty() && canSearch) { search(detect, null, done); return }
        if (bonded.isEmpty()) {
            toast(tr("Aucun appareil appairé : appaire d'abord la moto dans les réglages Bluetooth d'Android"))
            return
        }
        val names = bonded.map { "${it.name ?: tr("(sans nom)")}  ${it.address}" }
        val builder = Dlg(a)
            .setTitle(tr("Appareil Bluetooth de la moto"))
            .setItems(names.toTypedArray()) { _, i -> done(bonded[i].address) }
            .setNeutralButton(tr("Aucun")) { _, _ -> done("") }
        if (canSearch) builder.setPositiveButton(tr("Chercher à portée")) { _, _ ->
            search(detect, null, done)
        }
        builder.show()
    }

    /** Recherche Bluetooth des écrans à portée, pendant 20 secondes au plus.
     *
     * Sans [wantedName] : recense les appareils à portée et l'utilisateur choisit le sien.
     * Avec [wantedName] (nom lu dans le QR code) : prend le premier appareil trouvé sous ce
     * nom ; si la recherche se termine sans l'avoir trouvé, prévient via [notFound]. */
    private fun search(detect: ModuleManifest.Detect, wantedName: String?,
                        done: (address: String) -> Unit, notFound: () -> Unit = {}) {
        val layout = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(20), a.dp(8), a.dp(20), 0)
        }
        val status = a.text(
            tr("Recherche des écrans à portée (moto allumée)…"), 14f, Ui.MUTED).also {
            layout.addView(it)
        }
        // Starts as a no-op because the scan only begins after the dialog exists. Its callbacks
        // need the dialog to dismiss it.
        var cancelScan: () -> Unit = {}
        val dialog = Dlg(a).setTitle(
            if (wantedName == null) tr("Écrans à portée") else tr("Écran %s", wantedName))
            .setView(layout)
            .setNegativeButton(tr("Annuler"), null)
            .setOnDismissListener { cancelScan() }
            .show()
        var found = false
        // The scan lasts 20 000 ms. With a wanted name, the first match closes the dialog and is
        // returned without asking.
        cancelScan = ModuleBluetooth.scan(a, detect, wantedName, SEARCH_MS, { f ->
            if (wantedName != null) { dialog.dismiss(); done(f.address) }
            else {
                found = true
                layout.addView(TextView(a).apply {
                    text = "${f.name ?: tr("(sans nom)")}  ${f.address}  ${f.rssi} dBm"
                    textSize = 16f; setTextColor(Ui.TEXT)
                    setPadding(0, a.dp(12), 0, a.dp(12))
                    setOnClickListener { dialog.dismiss(); done(f.address) }
                })
            }
        }, { reason ->
            if (dialog.isShowing) {
                // Acts only while the dialog is open, so a scan ending after a pick or a cancel
                // triggers nothing. A null reason means the scan ran to its end, and a non-null
                // one is shown as is.
                status.text = reason ?: if (found) tr("Choisis ton écran.")
                    else tr("Aucun écran trouvé : moto allumée, à portée ?")
                // A targeted search that ends normally without a match closes and reports
                // notFound. After a non-null reason the dialog stays open showing it.
                if (wantedName != null && reason == null) { dialog.dismiss(); notFound() }
            }
        })
    }

    /** Lecture du QR code de connexion affiché par l'écran (SSID, mot de passe et parfois
     * son nom Bluetooth), pris en photo ou choisi dans la galerie. */
    fun scanQr(m: ModuleManifest, done: () -> Unit) {
        // Nothing happens when the manifest gives no QR description for the screen.
        val qr = m.screen?.detect?.qr ?: return
        Dlg(a)
            .setTitle(tr("QR code de l'écran"))
            .setMessage(tr("Affiche le QR code de connexion sur l'écran de la moto, puis prends-le en photo, bien en face."))
            .setPositiveButton(tr("Prendre la photo")) { _, _ ->
                a.takePhoto { uri -> read(uri, qr, m, done) }
            }
            .setNeutralButton(tr("Choisir une image")) { _, _ ->
                a.pickPhoto { uri -> read(uri, qr, m, done) }
            }
            .setNegativeButton(tr("Annuler"), null).show()
    }

    private fun read(uri: Uri, qr: ModuleManifest.Qr, m: ModuleManifest, done: () -> Unit) {
        // Decoding a full photo runs off the main thread. Everything touching the UI or settings
        // goes back through runOnUiThread.
        Thread {
            // Un échec du décodage compte comme une image sans QR code.
            val text = runCatching { decodeQr(uri) }.getOrNull()
            a.runOnUiThread {
                if (text == null) {
                    toast(tr("Aucun QR code lu sur la photo : reprends-la plus près, sans reflet"))
                    return@runOnUiThread
                }
                // Content that qr.read rejects raises IllegalArgumentException, whose message is
                // shown to the user.
                val parsed = try { qr.read(text) }
                             catch (e: IllegalArgumentException) {
                                 toast(e.message ?: tr("QR code illisible")); return@runOnUiThread }
                val svc = service ?: return@runOnUiThread
                // The Wi-Fi settings are written before any Bluetooth search, so they are kept
                // even when the screen is not found.
                svc.settings.ssid = parsed.ssid
                svc.settings.password = parsed.password
                svc.settings.wpa3 = parsed.wpa3
                svc.settings.autoConnect = true
                svc.settings.noDash = false
                val btName = parsed.bluetoothName
                // Scan Bluetooth ciblé sur l'écran lu dans le QR : l'utilisateur ne choisit
                // rien, et s'il n'est pas à portée le Wi-Fi reste enregistré.
                if (btName != null && m.screen?.bluetooth == true && btAllowed()) {
                    search(m.screen.detect, btName, { addr ->
                        svc.settings.moduleBluetooth = addr
                        toast(tr("Wi-Fi et Bluetooth de l'écran %s enregistrés", parsed.ssid))
                        svc.connect(); done()
                    }, {
                        // This path calls done without connect.
                        toast(tr("Wi-Fi %s enregistré ; écran Bluetooth %s pas trouvé (moto allumée ?) : choisis-le plus tard", parsed.ssid, btName))
                        done()
                    })
                    return@runOnUiThread
                }
                toast(tr("Wi-Fi %s enregistré", parsed.ssid))
                svc.connect(); done()
            }
        }.start()
    }

    /** Décode un QR code dans une photo, sous-échantillonnée par puissances de deux sans
     * descendre sous 1600 px de long. */
    private fun decodeQr(uri: Uri): String? {
        // The first pass reads only the dimensions, and the stream is opened again for the real
        // decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        a.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles sample while the long side would stay at 1600 px or more. A 4000x3000 photo
        // gives sample 2 and decodes at 2000x1500, since 4 would drop it to 1000. If the size
        // could not be read, sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1600) sample *= 2
        val bitmap = a.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null,
                BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val hints = mapOf(DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
        // Plusieurs binarisations, locale et globale, et une sur l'image inversée pour
        // un QR code clair sur fond foncé.
        for (binarizer in listOf(HybridBinarizer(source),
                                 GlobalHistogramBinarizer(source),
                                 HybridBinarizer(source.invert()))) {
            // A binarizer that finds no QR code throws, and the next one is tried. Null is
            // returned when all three fail.
            try { return QRCodeReader().decode(BinaryBitmap(binarizer), hints).text }
            catch (_: Throwable) {}
        }
        return null
    }

    private companion object {
        const val SEARCH_MS = 20_000L
    }
}
