package dev.ellenor.app

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.telephony.SmsManager
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess

/**
 * La commande de démarrage : MainActivity sous Robolectric, pilotée par des commandes tapées
 * (screen, tap TEXTE, type TEXTE, back, wait N, shot FICHIER, gps LAT LON [KMH], pick FICHIER, quit).
 */
fun main() {
    exitProcess(if (JUnitCore.runClasses(StartSession::class.java).wasSuccessful()) 0 else 1)
}

/**
 * Ce que l'exploitant du serveur publie : la version de l'appli comme la dernière, son module Chrono au
 * catalogue (non signé : le serveur de remplacement n'a pas la clé), et une compétition du jour autour de
 * Lyon ; rend le code de la compétition.
 */
private fun publish(a: MainActivity, server: standin.AppServer): String {
    val info = a.packageManager.getPackageInfo(a.packageName, 0)
    server.release = JSONObject().put("code", info.longVersionCode)
    // Stored entries with their sizes up front, as the package reader asks.
    val pkg = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { z ->
        for (name in a.assets.list("modules/chrono")!!) {
            val b = a.assets.open("modules/chrono/$name").use { it.readBytes() }
            z.putNextEntry(ZipEntry(name).apply { method = ZipEntry.STORED; size = b.size.toLong(); crc = CRC32().apply { update(b) }.value })
            z.write(b)
        }
    } }.toByteArray()
    server.addModule(pkg, "")
    val day = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
    fun wp(n: Int, name: String, lat: Double, lon: Double) = JSONObject().put("n", n).put("name", name).put("lat", lat).put("lon", lon)
    return server.addContest(JSONObject().put("name", "Raid des Monts").put("organizer", "Moto-club")
        .put("startsAt", day).put("endsAt", day + 86_400_000L)
        .put("hours", JSONObject().put("open", "00:00").put("close", "23:59")
            .put("windows", JSONArray().put(JSONArray().put(day).put(day + 86_340_000L))))
        .put("trace", JSONArray("[[45.764,4.8357],[45.80,4.75],[45.76,4.62]]"))
        .put("waypoints", JSONArray().put(wp(1, "Croix de Montrottier", 45.80, 4.75)).put(wp(2, "Col de la Luère", 45.76, 4.62))))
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
        println("contest: " + publish(a, Host.server))
        // The phone lies in the centre of Lyon, its GPS on, until `gps` sends it riding in a straight line
        // to [to] at [speed] m/s, one step a second of `wait`; it joins the Wi-Fi the app asks for.
        var at = GeoPoint(45.7640, 4.8357); var to = at; var speed = 0.0
        val here = { Host.gps(a, at.lat, at.lon, if (at == to) 0f else speed.toFloat(), Geo.bearing(at, to)); Host.wifi() }
        here()
        println("ready: screen, tap TEXT, type TEXT, back, wait N, shot FILE, gps LAT LON [KMH], pick FILE, quit")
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
                "wait" -> repeat(arg.toIntOrNull() ?: 1) {
                    val left = Geo.distance(at, to)
                    at = if (left <= speed) to
                        else GeoPoint(at.lat + (to.lat - at.lat) * speed / left, at.lon + (to.lon - at.lon) * speed / left)
                    here()
                    repeat(10) { Host.wifi(); Host.idle(100, real = true) }
                }
                "gps" -> arg.split(' ').mapNotNull { it.toDoubleOrNull() }.let { n ->
                    to = GeoPoint(n[0], n[1]); speed = n.getOrElse(2) { 0.0 } / 3.6
                    if (speed == 0.0) at = to
                }
                // Android answers the picker or camera the app opened last: the file's uri, or the file written where asked.
                "pick" -> generateSequence { shadowOf(a).nextStartedActivityForResult }.lastOrNull { it.requestCode >= 0 }?.intent?.let { opened ->
                    val out = opened.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
                    out?.let { a.contentResolver.openOutputStream(it)!!.use { o -> File(arg).inputStream().use { i -> i.copyTo(o) } } }
                    shadowOf(a).receiveResult(opened, Activity.RESULT_OK, if (out != null) null else Intent().setData(Uri.fromFile(File(arg))))
                } ?: println("no picker open")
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
