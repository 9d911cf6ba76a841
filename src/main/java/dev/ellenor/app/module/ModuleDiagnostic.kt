package dev.ellenor.app.module

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.PowerManager
import dev.ellenor.app.tr

/**
 * Le diagnostic de connexion et le compteur de trous dans un flux.
 */
object ModuleDiagnostic {

    /** Trous plus longs que ça, en millisecondes. */
    const val GAP_MS = 1500L

    /**
     * Une ligne décrivant le téléphone : Wi-Fi de l'écran, état de l'écran,
     * économies d'énergie et réseau par défaut.
     */
    fun phone(ctx: Context, network: Network?): String {
        val parts = mutableListOf<String>()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        if (network != null) {
            // A failing lookup becomes null, which is then reported as the screen's Wi-Fi being
            // absent.
            val cap = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
            val wifi = cap?.transportInfo as? WifiInfo
            if (wifi != null) {
                // Rounds the RSSI to the nearest 5 dBm, e.g. -67 / 5.0 = -13.4 rounds to -13,
                // giving -65; -68 gives -13.6, so -14 and -70.
                val dbm = Math.round(wifi.rssi / 5.0) * 5
                // wifiStandard only exists from API 30, so older systems get the generic label.
                val norme = if (Build.VERSION.SDK_INT >= 30) standard(wifi.wifiStandard)
                            else tr("norme inconnue")
                parts += tr(
                    "Wi-Fi %s dBm, %s MHz, %s/%s Mb/s, %s", dbm, wifi.frequency,
                    mbps(wifi.txLinkSpeedMbps), mbps(wifi.rxLinkSpeedMbps), norme
                )
            } else {
                // Null capabilities mean nothing is known of the network; capabilities without a
                // WifiInfo give no radio details.
                parts += if (cap == null) tr("Wi-Fi de l'écran absent") else tr("Wi-Fi sans détails")
            }
        }
        val pm = ctx.getSystemService(PowerManager::class.java)
        parts += tr("écran %s", if (pm.isInteractive) tr("allumé") else tr("éteint"))
        if (pm.isDeviceIdleMode) parts += tr("Doze")
        if (pm.isPowerSaveMode) parts += tr("économiseur de batterie")
        parts += tr("optimisation batterie %s",
            if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) tr("désactivée") else "active")

        val active = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        parts += tr("réseau par défaut %s",
            when {
                active == null -> "aucun"
                // Cellular is tested before Wi-Fi, so a network carrying both transports reads as
                // mobile.
                active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                else -> "autre"
            })
        return parts.joinToString(", ")
    }

    /**
     * A negative speed means unknown and prints as "?".
     */
    private fun mbps(v: Int): String = if (v < 0) "?" else v.toString()

    private fun standard(s: Int): String = when (s) {
        ScanResult.WIFI_STANDARD_11AX -> "802.11ax"
        ScanResult.WIFI_STANDARD_11AC -> "802.11ac"
        ScanResult.WIFI_STANDARD_11N -> "802.11n"
        ScanResult.WIFI_STANDARD_11AD -> "802.11ad"
        ScanResult.WIFI_STANDARD_11BE -> "802.11be"
        ScanResult.WIFI_STANDARD_LEGACY -> "802.11a/b/g"
        else -> "norme $s"
    }

    /**
     * Repère les trous. Instance à garder pour chaque flux surveillé.
     */
    class Gaps {
        private var last = 0L
        private var count = 0

        /**
         * À appeler à l'arrivée d'un message du flux, rend la durée du trou s'il y en a
         * un ; le silence ne commence à compter qu'une fois le flux accroché.
         */
        fun packet(now: Long): Long? {
            // On the first call last is 0, so the gap equals now; the first ten calls return null
            // and hide this. A gap of exactly 1500 ms is not reported, 1501 ms is.
            val gap = now - last
            last = now
            // Les dix premiers messages ne signalent aucun trou
            return if (count++ < 10) null else gap.takeIf { it > GAP_MS }
        }
    }
}
