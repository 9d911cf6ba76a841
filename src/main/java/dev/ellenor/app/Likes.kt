package dev.ellenor.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les cœurs des pages publiées, gardés sur le téléphone, et la veille de fond (environ toutes les
 * 15 min) : nouveaux cœurs, réponses aux signalements, annonce du serveur et, avec la clé
 * d'administration, signalements à traiter.
 */
object Likes {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ellenor_likes", Context.MODE_PRIVATE)

    /** Relit du serveur les cœurs de la page [pubId] : photo ou vidéo → nombre. */
    fun refresh(ctx: Context, cloud: Cloud, pubId: String) {
        val likes = JSONObject(cloud.call("GET", "/carnets/$pubId/likes")).getJSONObject("likes")
        prefs(ctx).edit().putString("counts_$pubId", likes.toString()).apply()
    }

    /** Les cœurs de la page tels que lus la dernière fois ; vide sans page publiée. */
    fun counts(ctx: Context, pubId: String?): Map<String, Int> {
        if (pubId == null) return emptyMap()
        val o = JSONObject(prefs(ctx).getString("counts_$pubId", null) ?: "{}")
        return o.keys().asSequence().associateWith { o.getInt(it) }
    }

    /** La page a été regardée : ses cœurs actuels ne sont plus nouveaux. */
    fun seen(ctx: Context, pubId: String) {
        prefs(ctx).edit().putInt("seen_$pubId", counts(ctx, pubId).values.sum()).apply()
    }

    /**
     * Nombre de signalements à traiter, lu avec la clé d'administration ; prévient quand il en
     * est arrivé depuis la dernière fois. Lève une exception si la clé est refusée.
     */
    fun adminAlerts(ctx: Context, cloud: Cloud, settings: Settings): Int {
        val o = cloud.callWith("GET", "/admin/alerts", mapOf("X-Admin-Key" to settings.adminKey))
        val count = o.getInt("count")
        val latest = o.optLong("latest")
        if (count > 0 && latest > settings.adminSeen) {
            notify(ctx, "admin", tr("Signalements"), tr("%s signalement(s) à traiter", count))
            settings.adminSeen = latest
        }
        return count
    }

    /** Programme la veille de fond ; la reprogrammer remplace la précédente. */
    fun schedule(ctx: Context) {
        val alarm = ctx.getSystemService(AlarmManager::class.java) ?: return
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES, PendingIntent.getBroadcast(ctx, 0, Intent(ctx, Receiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /** Un passage de la veille ; chaque partie qui échoue laisse les autres se faire. */
    fun check(ctx: Context) {
        val settings = Settings(ctx)
        val cloud = Cloud({ settings.serverUrl }, settings.deviceId)
        if (!cloud.enabled) return
        // The pages published from the trip book that RideService keeps in trips.json.
        for (id in TripBook(File(ctx.filesDir, "trips.json")).trips.values.mapNotNull { it.pubId }) runCatching {
            refresh(ctx, cloud, id)
            val total = counts(ctx, id).values.sum()
            val told = maxOf(prefs(ctx).getInt("seen_$id", 0), prefs(ctx).getInt("told_$id", 0))
            if (total > told) {
                notify(ctx, "likes$id", tr("Nouveaux cœurs"), tr("%s cœur(s) de plus sur ta page", total - told))
                prefs(ctx).edit().putInt("told_$id", total).apply()
            }
        }
        if (settings.feedbackAt > 0) runCatching {
            val replies = JSONArray(cloud.call("GET", "/feedback/replies"))
            for (r in (0 until replies.length()).map { replies.getJSONObject(it) }.filter { it.getLong("at") > settings.replySeen }) {
                notify(ctx, "reply${r.optString("id")}", tr("Réponse à ton signalement"), r.getString("text"))
                settings.replySeen = maxOf(settings.replySeen, r.getLong("at"))
            }
        }
        runCatching {
            val n = JSONObject(cloud.call("GET", "/notice"))
            val id = n.optString("id")
            if (id.isNotEmpty() && id != settings.noticeSeen) {
                notify(ctx, "notice", tr("Annonce"), n.getString("text"))
                settings.noticeSeen = id
            }
        }
        if (settings.adminKey.isNotEmpty()) runCatching { adminAlerts(ctx, cloud, settings) }
    }

    private fun notify(ctx: Context, tag: String, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel("news", tr("Nouvelles"), NotificationManager.IMPORTANCE_DEFAULT))
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        nm.notify(tag.hashCode(), Notification.Builder(ctx, "news")
            .setSmallIcon(R.drawable.logo_mono)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .apply { if (open != null) setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE)) }
            .build())
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, i: Intent) {
            // goAsync keeps the broadcast alive while the network calls run.
            val pending = goAsync()
            Thread { try { check(ctx) } finally { pending.finish() } }.start()
        }
    }
}
