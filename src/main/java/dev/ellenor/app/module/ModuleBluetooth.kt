package dev.ellenor.app.module

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import dev.ellenor.app.tr

import org.json.JSONArray
import org.json.JSONObject

/**
 * Accès Bluetooth passif pour les modules : découverte d'appareils (scan
 * BLE) et description d'un appareil (type, classe, UUID, état
 * d'appairage) — jamais de connexion, jamais de pairage.
 *
 * Les erreurs sont rendues lisibles plutôt que levées.
 */
object ModuleBluetooth {

    /** Appareil découvert par un scan. */
    data class Found(val address: String, val name: String?, val rssi: Int)

    /**
     * Any other state, BOND_NONE included, reads "none".
     */
    fun bond(state: Int) = when (state) {
        BluetoothDevice.BOND_BONDED -> "bonded"
        BluetoothDevice.BOND_BONDING -> "bonding"
        else -> "none"
    }

    private fun type(t: Int) = when (t) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
        BluetoothDevice.DEVICE_TYPE_LE -> "le"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
        else -> "unknown"
    }

    fun device(ctx: Context, address: String): BluetoothDevice? =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(address)

    /**
     * Décrit un appareil connu de l'adaptateur : type, classe, état
     * d'appairage et UUID de service connus. Jamais de connexion ni de
     * pairage — au pire une erreur lisible dans le champ `error`.
     */
    fun describe(ctx: Context, address: String): JSONObject {
        // The address goes in before the try so that a result holding only an error still names
        // its device.
        val o = JSONObject().put("type", "device").put("address", address)
        try {
            val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
                ?: throw IllegalStateException(tr("Bluetooth indisponible").toString())
            o.put("adapterOn", adapter.isEnabled)
            // getRemoteDevice throws IllegalArgumentException on a malformed address; the catch
            // below turns it into the error field.
            val dev = adapter.getRemoteDevice(address)
            o.put("name", dev.name ?: JSONObject.NULL)
                .put("bond", bond(dev.bondState))
                .put("deviceType", type(dev.type))
            // Classe : seulement si Android la connaît.
            dev.bluetoothClass?.let {
                o.put("majorClass", it.majorDeviceClass).put("deviceClass", it.deviceClass)
            }
            // Services connus du cache système ; liste vide s'il n'en a aucun.
            val uuids = dev.uuids?.map { it.uuid.toString() } ?: emptyList()
            o.put("uuids", JSONArray(uuids))
        } catch (e: Exception) {
            o.put("error", "${e.javaClass.simpleName}: ${e.message}")
        }
        return o
    }

    /** Démarre un scan BLE filtré (nom exact, ou critères [detect] d'un
     *  manifest), rend compte de chaque trouvaille, puis s'arrête seul
     *  après [ms]. Rend une fonction pour arrêter tôt. */
    fun scan(
        ctx: Context,
        detect: ModuleManifest.Detect,
        exactName: String?,
        ms: Long,
        onFound: (Found) -> Unit,
        onEnd: (String?) -> Unit,   // null = durée écoulée normalement ; sinon message d'erreur lisible
    ): () -> Unit {
        val main = Handler(Looper.getMainLooper())
        val scanner = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: run {
                onEnd(tr("Bluetooth éteint"))
                // No scan is started here: onEnd runs synchronously on the caller's thread, and
                // the returned stopper does nothing.
                return {}
            }
        var stopped = false
        val seen = HashSet<String>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val record = result.scanRecord
                val advName = record?.deviceName ?: result.device.name
                val uuids = record?.serviceUuids?.map { it.uuid } ?: emptyList()
                // Revérification côté code : le filtre matériel ne couvre pas
                // tous les critères du manifest. Chaque adresse n'est rendue qu'une fois.
                val ok = if (exactName != null) advName == exactName
                    else detect.matches(advName, uuids)
                if (ok && seen.add(result.device.address)) {
                    // Scan callbacks arrive off the main thread, so onFound is always posted to
                    // the main looper.
                    main.post { onFound(Found(result.device.address, advName, result.rssi)) }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                main.post {
                    stopped = true
                    onEnd(tr("recherche refusée par Android (code %s)", errorCode))
                }
            }
        }
        // Filtre matériel : le nom exact s'il est donné ; sinon les UUID de
        // service quand le manifest ne donne aucun nom ; sinon scan ouvert,
        // filtré dans onScanResult.
        val filters = when {
            exactName != null -> listOf(ScanFilter.Builder().setDeviceName(exactName).build())
            // An empty list means an open scan. That happens when the manifest gives names, or
            // gives neither names nor services.
            detect.bluetoothNames.isEmpty() ->
                detect.services.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
            else -> emptyList()
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanner.startScan(filters, settings, cb)
        } catch (e: Exception) {
            onEnd(tr("recherche impossible : %s", e.message))
            return {}
        }
        // Calling this more than once is harmless: the first call stops the scan and later calls
        // do nothing. An early stop also keeps the timer below from reporting onEnd(null).
        val stop = {
            if (!stopped) {
                stopped = true
                // A stopScan failure is ignored, since the scan counts as over either way.
                runCatching { scanner.stopScan(cb) }
            }
        }
        main.postDelayed({
            if (!stopped) {
                stop()
                onEnd(null)
            }
        }, ms)
        return { stop() }
    }

    /** Ligne de compte rendu d'une description d'appareil. */
    fun line(o: JSONObject): String {
        if (o.has("error")) return tr("appareil %s : %s", o.optString("address"), o.optString("error"))
        val sb = StringBuilder(tr("appareil %s %s, %s, appairage %s", o.optString("name"), o.optString("address"), o.optString("deviceType"), o.optString("bond")))
        if (o.has("majorClass"))
            // This is written only when the class is known. For example, deviceClass 1028 prints
            // ", classe 0x0404".
            sb.append(String.format(tr(", classe 0x%04x"), o.optInt("deviceClass")))
        sb.append(tr(", services %s", o.optJSONArray("uuids")?.let { arr ->
            (0 until arr.length()).joinToString { arr.optString(it) }.ifEmpty { tr("aucun connu") }
        }))
        // Marqueur : services relus sur l'appareil lui-même.
        if (o.optBoolean("sdp")) sb.append(tr(" (relus sur l'appareil)"))
        return sb.toString()
    }
}
