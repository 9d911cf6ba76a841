/*
 * Watches the accelerometer for a crash, runs a spoken and vibrating countdown, then warns the
 * emergency contacts by SMS, or the competition organisers during a contest. Accelerometer samples
 * go to CrashDetector; a hit posts start, which chains once-a-second step calls on the main
 * handler until cancel, sendNow or time running out ends it in fire. fire fills pending and
 * pendingText, and sendPending sends one round whose per-part SENT broadcasts land in
 * sentReceiver. sentReceiver shares parts, failed, pending and delivered with sendPending and
 * roundDone, which either reports the outcome or schedules another round a minute later.
 */
package dev.ellenor.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.SmsManager
import dev.ellenor.app.link.Journal
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** The system Vibrator: via VibratorManager on API 31+, the single service before.
 *  Null when the service is unavailable. */
fun vibrator(c: Context): Vibrator? = if (Build.VERSION.SDK_INT >= 31) {
    // Either lookup may return null, which passes through as a null result.
    c.getSystemService(VibratorManager::class.java)?.defaultVibrator
} else {
    @Suppress("DEPRECATION") c.getSystemService(Vibrator::class.java)
}

/** The crash alert chain. */
class CrashGuard(
    private val service: RideService,
    private val say: (Level, String) -> Unit,
    private val position: () -> CrashSpot?,
    private val liveUrl: () -> String?,
) : SensorEventListener {
/**
 * Holds the enabled flag, the contacts as a JSON array, the medical profile and the shareProfile
 * flag.
 */
private val prefs = service.getSharedPreferences("ellenor_safety", Context.MODE_PRIVATE)
/**
 * Countdown ticks and SMS retries are posted here, so release can drop all of them with one call.
 */
private val main = Handler(Looper.getMainLooper())
private val detector = CrashDetector()
private val sensors = service.getSystemService(SensorManager::class.java)
/**
 * True only when registerListener reported success, so a failed registration is tried again on the
 * next sync.
 */
private var listening = false
/** Who still has to be warned. */
private var pending: MutableList<EmergencyContact> = mutableListOf()
/**
 * Built once in fire, so every retry round resends the same time and position.
 */
private var pendingText = ""
/**
 * Counts rounds started by sendPending; roundDone gives up once it reaches MAX_ATTEMPTS.
 */
private var attempts = 0
/** Names of the contacts warned so far. */
private val delivered = mutableListOf<String>()
/** Parts still awaiting their SENT callback per number, and numbers with a refused part. */
private val parts = mutableMapOf<String, Int>()
/**
 * Cleared for a number once its last part is counted, so each round starts with no refusals.
 */
private val failed = mutableSetOf<String>()
/**
 * Time and number of contacts reached, set only when a round leaves nobody pending.
 */
var lastSent: Pair<Long, Int>? = null
private set
/**
 * The setter calls sync, so turning detection on or off registers or drops the sensor listener at
 * once.
 */
var enabled: Boolean
get() = prefs.getBoolean("crash", false)
set(value) { prefs.edit().putBoolean("crash", value).apply(); sync() }
/**
 * Any malformed stored JSON yields an empty list, which fire then treats as having no contacts.
 */
var contacts: List<EmergencyContact>
get() = runCatching {
val array = JSONArray(prefs.getString("contacts", "[]"))
(0 until array.length()).map { i ->
val o = array.getJSONObject(i)
EmergencyContact(o.getString("name"), o.getString("number"))
}
}.getOrDefault(emptyList())
set(value) {
prefs.edit().putString("contacts", JSONArray(value.map {
JSONObject().put("name", it.name).put("number", it.number)
}).toString()).apply()
}
/** Medical data, only carried in the fragment of the alert page link. */
var profile: RescueProfile
get() = runCatching { RescueProfile.fromJson(JSONObject(prefs.getString("profile", "{}") ?: "{}")) }
.getOrDefault(RescueProfile())
set(value) { prefs.edit().putString("profile", value.toJson().toString()).apply() }
/** Whether the medical profile goes into the alert link. */
var shareProfile: Boolean
get() = prefs.getBoolean("shareProfile", false)
set(value) { prefs.edit().putBoolean("shareProfile", value).apply() }
/**
 * Creates a loud alarm channel and a low-importance channel for when the app is on screen.
 */
init {
val nm = service.getSystemService(NotificationManager::class.java)
val channel = NotificationChannel(CHANNEL, tr("Alerte de chute"), NotificationManager.IMPORTANCE_HIGH)
channel.enableVibration(true)
nm.createNotificationChannel(channel)
nm.createNotificationChannel(NotificationChannel(CHANNEL_QUIET, tr("Alerte de chute (appli ouverte)"),
NotificationManager.IMPORTANCE_LOW))
}
/** Not persisted. */
var armed = true
set(value) { field = value; sync() }
init { sync() }
// ── Detection ──────────────────────────────────────────────────────────────
fun sync() {
// Listening needs both the persisted enabled flag and the non-persisted armed flag.
val wanted = enabled && armed
if (wanted && !listening) {
// With no sensor service or no accelerometer this returns quietly, leaving listening false.
val manager = sensors ?: return
val accel = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
listening = manager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME)
} else if (!wanted && listening) {
sensors?.unregisterListener(this)
listening = false
// Clears the detector so samples from before the stop don't count toward the next detection.
detector.reset()
}
}
fun onSpeed(t: Long, speed: Float) {
detector.onSpeed(t, speed)
}
/**
 * Uses wall-clock time, the same clock as crashAt and countdownEndsAt. No detection is attempted
 * while a countdown runs, and start runs later as a main-handler message, where it checks counting
 * again.
 */
override fun onSensorChanged(e: SensorEvent) {
val now = System.currentTimeMillis()
if (!counting && detector.onAccel(now, e.values[0], e.values[1], e.values[2])) {
main.post { start(false) }
}
}
override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
// ── Countdown ──────────────────────────────────────────────────────────────
@Volatile
var countdownEndsAt: Long? = null
private set
var countdownS = COUNTDOWN_S
private set
/**
 * cancel and fire set countdownEndsAt to null, which is what ends counting.
 */
val counting get() = countdownEndsAt != null
val canSms get() = service.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
/** When and how hard it hit, for the SMS. */
private var crashAt = 0L
private var crashG = 0f
/** Test countdown: never sends anything and says so. */
var testing = false
private set
/**
 * A second call during a countdown does nothing, so a repeated hit never restarts it. A test takes
 * no shock data: crashAt becomes now and crashG 0, so alertUrl leaves out the c parameter.
 */
fun start(test: Boolean) {
if (counting) return
testing = test
val shock = detector.lastCrash.takeUnless { test }
crashAt = shock?.first ?: System.currentTimeMillis()
crashG = shock?.second ?: 0f
// 60 seconds normally, 3 minutes on a trail.
countdownS = if (service.controller.state.profile == Profile.OFFROAD) TRAIL_COUNTDOWN_S else COUNTDOWN_S
// On a trail: 180 × 1000 = 180 000 ms, which is three minutes.
val endsAt = System.currentTimeMillis() + countdownS * 1000
countdownEndsAt = endsAt
Journal.log(if (test) "chute : essai du compte à rebours" else "chute détectée : compte à rebours")
if (!test) service.group.callHelp("chute")
// For 180 s the spoken delay is 180 / 60 = 3 minutes.
say(Level.N1, if (countdownS > COUNTDOWN_S) tr("Chute détectée. Alerte dans %s minutes", countdownS / 60)
else tr("Chute détectée. Alerte dans une minute"))
vibrate()
notifyCountdown()
service.bringToFront()
// Each countdown's tick chain holds its own endsAt, so a chain left over from a cancelled
// countdown stops at its next tick and never runs beside a newer one.
var spoken: String? = null
fun step() {
// Stops once this countdown is cancelled or replaced by another one.
val end = countdownEndsAt ?: return
if (end != endsAt) return
// Whole seconds left, truncated: 59 600 ms left gives 59.
val s = ((end - System.currentTimeMillis()) / 1000).toInt()
if (s <= 0) { fire(); return }
// Minute warning only for the trail countdown.
val warning = if (countdownS > COUNTDOWN_S && s in 58..62) tr("Alerte dans une minute")
else if (s in 28..32) tr("Alerte dans 30 secondes")
else if (s in 9..11) tr("Alerte dans 10 secondes") else null
if (warning != null && warning != spoken) { spoken = warning; say(Level.N1, warning) }
// Extra buzz whenever the seconds left are a multiple of ten.
if (s % 10 == 0) vibrate()
main.postDelayed({ step() }, 1000)
}
main.postDelayed({ step() }, 1000)
}
/**
 * Clearing countdownEndsAt is enough to stop the tick chain at its next step.
 */
fun cancel() {
if (!counting) return
countdownEndsAt = null
say(Level.N1, tr("Alerte annulée"))
Journal.log("chute : alerte annulée")
// The competition organisation is told of the fall even when cancelled.
if (!testing && inContest()) service.contest.alert("fall", position()?.point)
service.getSystemService(NotificationManager::class.java).cancel(NOTIF_ID)
}
private fun inContest(): Boolean {
val contest = service.contest
return contest.active && !contest.ended && !contest.abandoned
}
/**
 * Skips the rest of the countdown; fire clears countdownEndsAt, so the tick chain ends too.
 */
fun sendNow() { if (counting) fire() }
private fun fire() {
// Cleared first so the tick chain stops and a new start is accepted.
countdownEndsAt = null
val nm = service.getSystemService(NotificationManager::class.java)
nm.cancel(NOTIF_ID)
if (testing) {
say(Level.N1, tr("Essai terminé"))
Journal.log("chute : essai terminé, aucun SMS")
return
}
// During a competition the alert goes to the organisers, not the emergency contacts.
if (inContest()) {
Journal.log("chute : alerte à l'organisation de la compétition, pas de SMS aux contacts")
service.contest.alert("crash", position()?.point)
nm.notify(NOTIF_ID, Notification.Builder(service, CHANNEL)
.setSmallIcon(android.R.drawable.stat_sys_warning)
.setContentTitle(tr("Alerte de chute envoyée à l'organisation"))
.setContentText(tr("Compétition en cours : tes contacts d'urgence ne sont pas prévenus. Urgence vitale : 112"))
.setAutoCancel(true)
.build())
return
}
val data = contacts
if (data.isEmpty() || !canSms) {
say(Level.N1, tr("Alerte impossible"))
Journal.log("chute : aucun SMS possible (${data.size} contacts, SMS " +
(if (canSms) tr("autorisés") else tr("refusés")) + ")")
notifyResult(tr("Alerte de chute non envoyée"),
if (data.isEmpty()) tr("Aucun contact d'urgence : appelle les secours (112)")
else tr("SMS refusés : appelle les secours (112)"))
return
}
// Starts a fresh alert: every contact is pending, and the attempt count and delivered names are
// reset.
pending = data.toMutableList()
pendingText = message()
attempts = 0
delivered.clear()
say(Level.N1, tr("Envoi de l'alerte"))
sendPending()
}
/** SENT callbacks, one per SMS part. A contact is struck off only once every
 *  part of its message went out. */
private val sentReceiver = object : BroadcastReceiver() {
override fun onReceive(context: Context, intent: Intent) {
val number = intent.getStringExtra("n") ?: return
// Per part: OK on the first one and nothing on the others would strike the
// contact off a message whose rest never reached anyone.
if (resultCode != Activity.RESULT_OK) failed += number
// A number with no entry in parts is ignored.
val left = parts[number]?.minus(1) ?: return
if (left > 0) { parts[number] = left; return }
parts.remove(number)
pending.firstOrNull { it.number == number }?.let {
if (it.number in failed) {
Journal.log("chute : SMS vers ${it.name} non parti (code $resultCode)")
} else {
pending.remove(it)
delivered += it.name
Journal.log("chute : SMS vers ${it.name} parti")
}
}
failed.remove(number)
// The round ends when no number still awaits parts.
if (parts.isEmpty()) roundDone()
}
}
/**
 * Registered when the object is built and unregistered in release.
 */
private val sentRegistered = service.registerReceiver(sentReceiver, IntentFilter(ACTION_SENT),
Context.RECEIVER_NOT_EXPORTED)
/**
 * Each part gets its own broadcast, request code number.hashCode() × 31 + i, so the parts of one
 * contact don't share a PendingIntent. parts is set before sending so that every callback finds
 * its count.
 */
private fun sendPending() {
attempts++
val sms = service.getSystemService(SmsManager::class.java)
// Delivery is counted from the SENT callbacks, per part.
for (contact in pending.toList()) {
runCatching {
val split = sms.divideMessage(pendingText)
parts[contact.number] = split.size
sms.sendMultipartTextMessage(contact.number, null, split,
ArrayList((split.indices).map { i ->
PendingIntent.getBroadcast(service,
contact.number.hashCode() * 31 + i,
Intent(ACTION_SENT).setPackage(service.packageName).putExtra("n", contact.number),
PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}), null)
}.onFailure {
// Nothing was sent, so no callback will come: close it here.
parts.remove(contact.number)
Journal.log("SMS vers ${contact.name} impossible : ${it.message}")
}
}
// Closes the round here when every send threw, since no callback will come.
if (parts.isEmpty()) roundDone()
}
/**
 * Three outcomes: everyone reached, out of attempts, or another round in a minute. With 30
 * attempts 60 s apart, tries go on for about half an hour.
 */
private fun roundDone() {
if (pending.isEmpty()) {
lastSent = System.currentTimeMillis() to delivered.size
say(Level.N1, tr("Alerte envoyée"))
notifyResult(tr("Alerte de chute envoyée"), tr("SMS envoyé à %s", delivered.joinToString()))
return
}
if (attempts >= MAX_ATTEMPTS) {
say(Level.N1, tr("Alerte non envoyée. Appelle les secours"))
notifyResult(tr("Alerte de chute non envoyée"),
tr("Pas de réseau pour %s : appelle les secours (112)", pending.joinToString { it.name }))
pending.clear()
return
}
// Only the first failed round is spoken; later ones just update the notification.
if (attempts == 1) say(Level.N1, tr("Pas de réseau. Nouvel essai chaque minute"))
notifyResult(tr("Alerte de chute en attente de réseau"),
tr("Nouvel essai chaque minute") + if (delivered.isEmpty()) "" else
tr(" · déjà prévenus : %s", delivered.joinToString()))
// Retries only if someone is still pending; release removes this callback.
main.postDelayed({ if (pending.isNotEmpty()) sendPending() }, 60_000)
}
/**
 * Uses NOTIF_ID, so it replaces the countdown notification or the previous result.
 */
private fun notifyResult(title: String, text: String) {
service.getSystemService(NotificationManager::class.java).notify(NOTIF_ID,
Notification.Builder(service, CHANNEL)
.setSmallIcon(android.R.drawable.stat_sys_warning)
.setContentTitle(title)
.setContentText(text)
.setStyle(Notification.BigTextStyle().bigText(text))
.setAutoCancel(true)
.build())
}
// ── Message ────────────────────────────────────────────────────────────────
/** The text sent to the contacts. Medical data is not here: only the alert
 *  page link carries it. */
fun message(test: Boolean = false): String {
val name = service.settings.riderName.ifBlank { tr("Ton proche") }
val now = System.currentTimeMillis()
val shockMs = crashAt.takeIf { !test && it > 0 && now - it < 30 * 60_000 }
val time = SimpleDateFormat("HH:mm", I18n.locale).format(Date(shockMs ?: now))
val spot = position()
return buildString {
if (test) append("[ESSAI] ")
append(tr("{app} : chute de moto détectée pour %s à %s, sans réponse depuis %s.", name, time, durationWords(countdownS)))
if (spot != null) {
append(tr(" Lieu exact et infos pour les secours : %s", alertUrl(spot, shockMs ?: now, test)))
// Locale.ROOT keeps a dot as decimal separator in every language, with five decimals.
append(" GPS " + "%.5f, %.5f".format(Locale.ROOT, spot.point.lat, spot.point.lon))
if (spot.approx) append(" (approximatif)")
append(".")
} else {
append(tr(" Position inconnue."))
}
append(tr(" Urgences : 112."))
}
}
/** The page a crash SMS links to. The medical profile rides in the fragment,
 *  not in the query. */
fun alertUrl(spot: CrashSpot, at: Long, test: Boolean): String {
val q = mutableListOf<String>()
q += "p=" + "%.5f,%.5f".format(Locale.ROOT, spot.point.lat, spot.point.lon)
q += "t=" + (at / 1000)
spot.fixAt?.let { if (it < at) q += "f=" + (it / 1000) }
spot.accuracyM?.let { q += "r=" + it.roundToInt() }
if (spot.approx) q += "q=1"
if (crashG > 0f && !test) q += "c=" + CrashDetector.shockLevel(crashG)
// No heading on an approximate fix.
spot.bearing?.takeIf { !spot.approx }?.let { raw ->
q += "h=" + (((raw % 360f) + 360f) % 360f).roundToInt()
}
spot.altitude?.let { q += "z=" + it.roundToInt() }
// Battery level, read live.
runCatching {
service.getSystemService(BatteryManager::class.java)
.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
}.getOrNull()?.takeIf { it in 0..100 }?.let { q += "b=" + it }
service.settings.riderName.trim().takeIf { it.isNotEmpty() }
?.let { q += "n=" + URLEncoder.encode(it.take(40), "UTF-8") }
// Live share code, if any.
liveUrl()?.substringAfterLast("/s/", "")?.takeIf { it.matches(Regex("[2-9A-Z]{12}")) }
?.let { q += "l=" + it }
if (test) q += "x=1"
// Empty sheet = nothing to share.
val p = profile.takeUnless { !shareProfile || it.isEmpty() }
// trimEnd('/') avoids a double slash before "a?".
return service.settings.serverUrl.trimEnd('/') + "/a?" + q.joinToString("&") +
(p?.fragment()?.let { "#$it" } ?: "")
}
/**
 * Sends straight away with no countdown and no SENT tracking.
 */
fun sendTest(): Int = sendSms(contacts, message(true))
/** One message per contact; returns how many went out. */
private fun sendSms(list: List<EmergencyContact>, text: String): Int {
if (!canSms || list.isEmpty()) return 0
val sms = service.getSystemService(SmsManager::class.java) ?: return 0
var sent = 0
for (contact in list) runCatching {
// sent counts calls that didn't throw, not confirmed sends.
sms.sendMultipartTextMessage(contact.number, null, sms.divideMessage(text), null, null); sent++
}.onFailure { Journal.log("SMS vers ${contact.name} impossible : ${it.message}") }
return sent
}
// ── Notification and alarm ──────────────────────────────────────────────────
private fun notifyCountdown() {
// The "Je vais bien" action sends CRASH_OK to RideService; the request codes 7 and 8 keep the two
// PendingIntents distinct.
val stop = PendingIntent.getService(service, 7,
Intent(service, RideService::class.java).setAction("dev.ellenor.app.CRASH_OK"),
PendingIntent.FLAG_IMMUTABLE)
val open = PendingIntent.getActivity(service, 8, Intent(service, MainActivity::class.java)
.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
PendingIntent.FLAG_IMMUTABLE)
val nm = service.getSystemService(NotificationManager::class.java)
// The quiet channel is used while the app is visible.
val quiet = service.uiVisible
// Text priority: test first, then competition, then no contacts, then the normal alert.
val builder = Notification.Builder(service, if (quiet) CHANNEL_QUIET else CHANNEL)
.setSmallIcon(android.R.drawable.stat_sys_warning)
.setContentTitle(tr("Chute détectée"))
.setContentText(if (testing) tr("Essai : rien ne sera envoyé")
else if (inContest()) tr("Alerte à l'organisation dans %s", durationWords(countdownS))
else if (contacts.isEmpty()) tr("Aucun contact d'urgence : rien ne partira")
else tr("Alerte à tes contacts dans %s", durationWords(countdownS)))
.setCategory(Notification.CATEGORY_ALARM)
.setFullScreenIntent(open, true)
.setContentIntent(open)
// Ongoing, so it cannot be swiped away until fire, cancel or a result notification replaces it.
nm.notify(NOTIF_ID, builder
.addAction(Notification.Action.Builder(null, tr("Je vais bien"), stop).build())
.setOngoing(true)
.build())
}
private fun vibrate() {
runCatching {
// Waveform: start at once, 400 ms on, 200 ms off, 400 ms on; −1 means no repeat.
vibrator(service)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
}
}
/**
 * Removing every handler message also stops a running countdown and any pending retry round.
 */
fun release() {
sensors?.unregisterListener(this)
listening = false
// Wrapped so that a receiver already unregistered doesn't throw.
runCatching { service.unregisterReceiver(sentReceiver) }
main.removeCallbacksAndMessages(null)
}
companion object {
const val CHANNEL = "crash"
/** Low importance, used while the app is visible. */
const val CHANNEL_QUIET = "crash_quiet"
const val COUNTDOWN_S = 60L
/** 3 minutes on a trail. */
const val TRAIL_COUNTDOWN_S = 180L
/** Private broadcast for SMS_SENT: registered RECEIVER_NOT_EXPORTED and sent
 *  package-scoped. */
private const val ACTION_SENT = "dev.ellenor.app.CRASH_SMS_SENT"
private const val MAX_ATTEMPTS = 30
/**
 * Shared by the countdown and result notifications so each replaces the last.
 */
const val NOTIF_ID = 77
/**
 * 180 gives "3 minutes", 90 gives "1 minute", 45 gives "45 secondes".
 */
fun durationWords(s: Long) = when {
s >= 120 -> "${s / 60} minutes"
s >= 60 -> tr("1 minute")
else -> "$s secondes"
}
}
}
