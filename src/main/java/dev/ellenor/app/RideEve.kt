/*
 * Schedules an alarm for the evening before each upcoming ride and, when it fires, fetches the
 * ride's weather from the server and posts any alerts as a notification. scheduleAll takes each
 * ride's start time through eveOf and registers a broadcast PendingIntent carrying the ride code
 * and name. Receiver handles both that broadcast and boot completion; on boot it reschedules every
 * ride from RideHistory. The network fetch runs on its own thread under goAsync, so the broadcast
 * stays alive until the request ends.
 */
package dev.ellenor.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Annonce la veille au soir les alertes météo d'une sortie prévue le lendemain, telles que
 * le serveur les renvoie.
 */
object RideEve {
    const val EVE_HOUR = 19

    /** 19 h, la veille du jour de départ, heure du téléphone. */
    fun eveOf(startAt: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = startAt
        // Going back by DAY_OF_YEAR crosses month and year boundaries, so a start on 1 January at
        // 08:00 gives 31 December of the previous year at 19:00.
        c.add(Calendar.DAY_OF_YEAR, -1)
        c.set(Calendar.HOUR_OF_DAY, EVE_HOUR)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /**
     * Programme une alarme la veille au soir de chaque sortie à venir, ni commencée ni finie.
     * Les alarmes se perdent au redémarrage du téléphone : le Receiver les reprogramme donc
     * aussi au boot.
     */
    fun scheduleAll(ctx: Context, rides: List<CreatedRide>, now: Long = System.currentTimeMillis()) {
        val alarm = ctx.getSystemService(AlarmManager::class.java) ?: return
        for (r in rides) {
            val startAt = r.startAt ?: continue
            if (r.ended || r.started) continue
            val at = eveOf(startAt)
            // An eve already past is skipped, so a ride scheduled after 19:00 the day before its
            // start never gets an alarm.
            if (at <= now) continue
            // The 30-minute window lets the system deliver the alarm anywhere between 19:00 and
            // 19:30.
            alarm.setWindow(AlarmManager.RTC_WAKEUP, at, 30 * 60_000L, intent(ctx, r.code, r.name))
        }
    }

    /**
     * The request code depends only on the ride code, so scheduling the same ride again yields the
     * same PendingIntent and replaces its earlier alarm. FLAG_UPDATE_CURRENT refreshes the name
     * extra.
     */
    private fun intent(ctx: Context, code: String, name: String) = PendingIntent.getBroadcast(
        ctx, ("eve$code").hashCode(),
        Intent(ctx, Receiver::class.java).putExtra("code", code).putExtra("name", name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) {
            if (i.action == Intent.ACTION_BOOT_COMPLETED) {
                scheduleAll(ctx, RideHistory.of(ctx).all)
                return
            }
            val code = i.getStringExtra("code") ?: return
            val name = i.getStringExtra("name") ?: tr("Sortie")
            val server = Settings(ctx).serverUrl
            // goAsync lets work continue after onReceive returns; finish must run on every path,
            // hence the outer finally.
            val pending = goAsync()
            Thread {
                try {
                    val conn = (URL("${server.trimEnd('/')}/rides/$code/weather")
                        .openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000; readTimeout = 20_000
                        setRequestProperty("Accept-Language", I18n.lang)
                    }
                    try {
                        // Any response other than 200 ends the work without a notification.
                        if (conn.responseCode != 200) return@Thread
                        val body = conn.inputStream.bufferedReader().readText()
                        val weather = JSONObject(body).optJSONObject("weather")
                        val alerts = weather?.optJSONArray("alerts") ?: JSONArray()
                        // No notification is posted when the weather object is missing or the
                        // alerts list is empty.
                        if (weather == null || alerts.length() == 0) return@Thread
                        val list = (0 until alerts.length()).joinToString("\n") { alerts.getString(it) }
                        // The first alert is the collapsed text; all alerts, one per line, go in
                        // the expanded text.
                        val n = Notification.Builder(ctx, "group")
                            .setSmallIcon(R.drawable.logo_mono)
                            .setContentTitle(tr("Demain, « %s » : %s", name, weather.optString("title")))
                            .setContentText(alerts.getString(0))
                            .setStyle(Notification.BigTextStyle().bigText(
                                tr("%s\n\nPrévision à confirmer demain matin.", list)))
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(
                                ctx, "groupe".hashCode(),
                                Intent(ctx, MainActivity::class.java).putExtra("open", "groupe"),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                            .build()
                        // The notification id matches the alarm's request code, so a later notice
                        // for the same ride replaces the earlier one.
                        ctx.getSystemService(NotificationManager::class.java)
                            .notify(("eve$code").hashCode(), n)
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) { } finally { pending.finish() }
            }.start()
        }
    }
}
