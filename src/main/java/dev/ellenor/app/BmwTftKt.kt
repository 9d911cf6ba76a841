@file:JvmName("BmwTftKt")

package dev.ellenor.app

import android.Manifest
import android.os.Build

import com.zeroc.Ice.Communicator

import dev.ellenor.app.bmw.ice.NavigationView_App
import dev.ellenor.app.bmw.ice.NavigationView_VehiclePrx
import dev.ellenor.app.bmw.ice.SessionFactory_VehiclePrx
import dev.ellenor.app.link.Journal

/** Permissions Bluetooth ; avant l'API 31, la localisation fine. */
val BT_PERMISSIONS = if (Build.VERSION.SDK_INT >= 31)
    listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Ouvre une session NavigationView à travers la SessionFactory désignée par [proxy] ;
 * [onClosed] est appelé quand la connexion se ferme.
 */
fun openSession(c: Communicator, proxy: String, onClosed: () -> Unit): NavigationView_VehiclePrx {
    // uncheckedCast does not contact the bike. ice_getConnection opens the Bluetooth link, and its
    // failure propagates to the caller.
    val factory = SessionFactory_VehiclePrx.uncheckedCast(c.stringToProxy(proxy))
    val con = factory.ice_getConnection()
    // L'adaptateur reçoit les appels de la moto sur la même connexion.
    val adapter = c.createObjectAdapter("")
    adapter.add(BmwApp(), BmwApp.ID)
    adapter.activate()
    // Attached before createHMISession, so the bike's calls on this connection reach BmwApp.
    con.setAdapter(adapter)
    // prévient l'appelant quand la connexion se ferme
    con.setCloseCallback { onClosed() }
    val session = factory.createHMISession(
        BmwApp.ID, NavigationView_App.ice_staticId(), ByteArray(0))
    // A null proxy means the bike refused the session. error throws, which aborts this connection
    // attempt.
    val remote = session.returnValue ?: error(tr("session refusée"))
    Journal.log("TFT BMW : session ouverte, langue ${session.locale?.language}")
    // Le proxy de navigation passe par la même connexion.
    return NavigationView_VehiclePrx.uncheckedCast(
        con.createProxy(remote.ice_getIdentity()))
}
