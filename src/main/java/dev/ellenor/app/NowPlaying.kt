/*
 * Finds the active media session through the notification-listener grant and turns its metadata
 * into a Track. track calls controller, and controller first checks hasAccess, so a missing grant,
 * no session or no title yields null rather than an exception.
 */
package dev.ellenor.app

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings

object NowPlaying {

    fun hasAccess(ctx: Context): Boolean {
        // The secure setting lists every enabled listener component in one string. A null value
        // means none are enabled, so access is false.
        val enabled = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
        return enabled.contains(ComponentName(ctx, MediaAccessService::class.java).flattenToString())
    }

    fun controller(ctx: Context): MediaController? {
        if (!hasAccess(ctx)) return null
        // A failing getActiveSessions becomes an empty list. A session in STATE_PLAYING wins over
        // the first one listed, and with no sessions the result is null.
        return runCatching {
            ctx.getSystemService(MediaSessionManager::class.java)
                .getActiveSessions(ComponentName(ctx, MediaAccessService::class.java))
        }.getOrNull().orEmpty()
         .let { list -> list.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING } ?: list.firstOrNull() }
    }

    fun track(ctx: Context): Track? {
        val c = controller(ctx) ?: return null
        val md = c.metadata ?: return null
        // Without a title or display title no Track is built. The subtitle falls back through
        // three keys to an empty string, and art may stay null.
        val title = md.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: return null
        val sub = md.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            ?: md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) ?: ""
        val art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        // If the label lookup fails, the package name is shown instead.
        val app = runCatching {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
        }.getOrDefault(c.packageName)
        val playing = c.playbackState?.state == PlaybackState.STATE_PLAYING
        return Track(title, sub, app, art, playing)
    }
}
