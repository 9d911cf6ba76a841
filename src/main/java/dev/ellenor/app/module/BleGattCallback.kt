/*
 * Drives the GATT side of one BLE link for ModuleHost. On a successful connection it sets the
 * connection priority and then requests an MTU or starts service discovery. During setup,
 * onMtuChanged records the MTU and starts discovery, and onServicesDiscovered marks the link up or
 * stores a failure. Either way, the setup waiter blocked on link.ready is then released. After
 * setup, notifications go to link.changed and operation completions go to link.done, while a
 * disconnect closes the GATT and reports the loss to the host.
 */
package dev.ellenor.app.module

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import dev.ellenor.app.tr
import java.io.IOException

/**
 * Les rappels GATT d'un lien BLE de [ModuleHost].
 */
@SuppressLint("MissingPermission")
internal class BleGattCallback(
    private val host: ModuleHost,
    private val link: ModuleHost.BleLink,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, state: Int) {
        host.listener.onLog(tr("BLE %s : état %s, GATT %s", link.ch,
            if (state == BluetoothProfile.STATE_CONNECTED) tr("connecté") else tr("déconnecté"), status))
        // Setup only proceeds when the state is connected and the status is GATT_SUCCESS; a
        // connected state with an error status falls into the failure branches.
        if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // Maps the configured priority to a platform constant: "high" gives
            // CONNECTION_PRIORITY_HIGH, "low" gives LOW_POWER, and any other string, including an
            // unknown one, gives BALANCED.
            gatt.requestConnectionPriority(
                when (link.c.priority) {
                    "high" -> BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    "low" -> BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                    else -> BluetoothGatt.CONNECTION_PRIORITY_BALANCED
                }
            )
            // Avec un MTU demandé, onMtuChanged lance ensuite la découverte
            if (link.c.mtu > 0) gatt.requestMtu(link.c.mtu) else gatt.discoverServices()
        } else if (!link.up) {
            // Échec pendant la mise en route : l'attente reçoit l'erreur
            link.failure = IOException(tr("connexion BLE refusée, GATT %s", status))
            // Wakes the setup waiter, which finds the failure stored just above.
            link.ready.countDown()
        } else {
            // Rupture en pleine session
            link.up = false
            // Errors from close are swallowed so that host.lost still runs.
            try {
                gatt.close()
            } catch (_: Throwable) {
            }
            host.lost(link.ch, IOException(tr("BLE déconnecté, GATT %s", status)), "read")
        }
    }

    /**
     * While link.up is true this callback does nothing, so mtuNow keeps the value negotiated
     * during setup.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // Seule la négociation de la mise en route lance la découverte
        if (!link.up) {
            host.listener.onLog(tr("BLE %s : MTU %s (GATT %s)", link.ch, mtu, status))
            link.mtuNow = mtu
            gatt.discoverServices()
        }
    }

    /**
     * The latch is counted down on success and on failure, so the setup waiter is released in both
     * cases. On failure, link.up stays false.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            link.failure = IOException(tr("découverte des services : GATT %s", status))
        } else link.up = true
        link.ready.countDown()
    }

    // Les réponses de lecture et les notifications arrivent par ces deux rappels
    // propres à l'API 33, les autres par leur déclinaison ci-dessous.

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray,
    ) {
        link.changed(characteristic, value)
    }

    @Deprecated("Android 11 et 12 seulement")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
    ) {
        // On older APIs the value is read from the characteristic itself, and a null value becomes
        // an empty array.
        link.changed(characteristic, characteristic.value ?: byteArrayOf())
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
        value: ByteArray, status: Int,
    ) {
        link.done(status, value)
    }

    @Deprecated("Android 11 et 12 seulement")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
    ) {
        link.done(status, characteristic.value ?: byteArrayOf())
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
    ) {
        // Writes carry no payload, so link.done receives null instead of bytes.
        link.done(status, null)
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int,
    ) {
        link.done(status, null)
    }
}
