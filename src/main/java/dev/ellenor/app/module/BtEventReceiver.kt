/*
 * Listens to Bluetooth broadcasts and ignores any that lack a device, come from another address
 * (compared without regard to case), or arrive while the host is not running. An SDP UUID result
 * is added to the device description, logged and sent as an event. A bond change is logged and
 * sent as a "bond" event.
 */
package dev.ellenor.app.module

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.ellenor.app.tr
import org.json.JSONArray
import org.json.JSONObject

/**
 * Suit les événements Bluetooth d'une adresse : services SDP reçus et changements
 * d'appairage, transmis au journal et en événements.
 */
internal class BtEventReceiver(
    private val addr: String,
    private val host: ModuleHost,
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val dev = i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (dev == null || !dev.address.equals(addr, true) || !host.running) return
        when (i.action) {
            BluetoothDevice.ACTION_UUID -> {
                val uuids = i.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID)
                // Marks the description as coming from an SDP result. The uuids array is added
                // only when the extra is present.
                val out = ModuleBluetooth.describe(host.ctx, addr)
                    .put("sdp", true)
                if (uuids != null) out.put("uuids", JSONArray(uuids.map { it.toString() }))
                host.listener.onLog(tr("Bluetooth : ") + ModuleBluetooth.line(out))
                host.event(out)
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // When an extra is missing, ModuleBluetooth.bond receives -1.
                val state = ModuleBluetooth.bond(
                    i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1))
                val prev = ModuleBluetooth.bond(
                    i.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1))
                // The reason is read under a literal extra key. A value of -1 means it is absent,
                // and then it is left out of both the log line and the event.
                val reason = i.getIntExtra(
                    "android.bluetooth.device.extra.REASON", -1)
                host.listener.onLog(tr("Bluetooth : appairage %s → %s%s", prev, state,
                    if (reason >= 0) tr(", raison %s", reason) else ""))
                host.event(JSONObject().put("type", "bond")
                    .put("state", state).put("previous", prev)
                    .apply { if (reason >= 0) put("reason", reason) })
            }
        }
    }
}
