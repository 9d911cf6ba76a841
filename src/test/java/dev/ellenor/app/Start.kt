package dev.ellenor.app

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.SmsManager
import android.widget.EditText
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * La commande de démarrage : MainActivity sous Robolectric, pilotée par des commandes tapées
 * (screen, tap TEXTE, type TEXTE, back, wait N, shot FICHIER, quit).
 */
fun main() {
    exitProcess(if (JUnitCore.runClasses(StartSession::class.java).wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w411dp-h891dp", shadows = [StartSms::class])
class StartSession {
    @Test fun session() {
        val a = Host.launch(onboarded = false).get()
        // Bluetooth is on and a BMW bike is bonded: its RFCOMM socket leads to the bike stand-in.
        val bluetooth = a.getSystemService(BluetoothManager::class.java).adapter.also { shadowOf(it).setEnabled(true) }
        Host.bondBike(bluetooth)
        Host.sms()
        // The phone lies still in the centre of Lyon, its GPS on; it joins the Wi-Fi the app asks for.
        val here = { Host.gps(a, 45.7640, 4.8357); Host.wifi() }
        here()
        println("ready: screen, tap TEXT, type TEXT, back, wait N, shot FILE, quit")
        var toast: String? = null
        var asked: ShadowActivity.PermissionsRequest? = null
        while (true) {
            val line = readLine()?.trim() ?: break
            val (cmd, arg) = line.substringBefore(' ') to line.substringAfter(' ', "")
            when (cmd) {
                "screen" -> Host.screen(a).forEach(::println)
                "tap" -> if (!Host.tap(Host.top(a), arg)) println("no view shows \"$arg\"")
                "type" -> (Host.top(a).findFocus() as? EditText)?.append(arg) ?: println("no focused field")
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.dismiss() ?: a.onBackPressed()
                "wait" -> repeat((arg.toIntOrNull() ?: 1) * 10) { here(); Host.idle(100, real = true) }
                "shot" -> Host.top(a).let { v ->
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    File(arg).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("saved $arg")
                }
                "quit" -> break
                "" -> {}
                else -> println("unknown command: $cmd")
            }
            here()
            // The rider allows what the app asks for, as on the phone's permission dialog.
            shadowOf(a).lastRequestedPermission?.takeIf { it !== asked }?.let { r ->
                asked = r
                shadowOf(a.application).grantPermissions(*r.requestedPermissions)
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
            }
            Host.idle()
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("toast: $it") }
        }
    }
}

/** Le service SMS de Robolectric, qui écrit aussi chaque SMS envoyé (numéro et texte), comme les toasts. */
@Implements(SmsManager::class)
class StartSms : ShadowSmsManager() {
    @Implementation override fun sendMultipartTextMessage(to: String, service: String?, parts: ArrayList<String>,
        sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) {
        super.sendMultipartTextMessage(to, service, parts, sent, delivered)
        println("sms to $to: ${parts.joinToString("")}")
    }
}
