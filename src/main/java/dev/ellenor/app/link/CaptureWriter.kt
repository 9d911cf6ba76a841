/*
 * Records protocol traffic into one timestamped text file per session. init picks the folder,
 * start opens the file and writes header notes, frame appends one line per frame with milliseconds
 * since start, and stop closes it. The writing methods synchronize on the object, so lines from
 * different threads do not interleave, and before a successful start they write nothing.
 */
package dev.ellenor.app.link

import android.content.Context
import android.os.Build

import dev.ellenor.app.tr
import dev.ellenor.protocol.CapturedFrame

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Écrit chaque session protocolaire dans un fichier texte. */
object CaptureWriter {
    /** Dossier des captures, null tant que non initialisé. */
    var dir: File? = null
        private set
    private var out: BufferedWriter? = null
    private var t0 = 0L

    fun init(ctx: Context) {
        dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "captures")
    }

    @Synchronized fun start(ssid: String) {
        // Closes any previous capture first, so a second start always begins a new file.
        stop()
        // Before init this returns with out already null, so later frames and notes are dropped.
        val d = dir ?: return
        d.mkdirs()
        val now = Date()
        val f = File(d, "capture-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(now) + ".txt")
        t0 = System.currentTimeMillis()
        // If the file cannot be opened, out stays null and the header notes and frames become
        // no-ops.
        out = runCatching { BufferedWriter(OutputStreamWriter(FileOutputStream(f), Charsets.UTF_8)) }.getOrNull()
        note("date: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now))
        note("ssid: $ssid")
        note(tr("téléphone: %s %s, Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE))
        Journal.log("capture : ${f.name}")
    }

    /**
     * Header lines are prefixed "# " and flushed at once; write errors are swallowed.
     */
    @Synchronized fun note(text: String) = runCatching { out?.write("# $text\n"); out?.flush() }.let {}

    /** Une trame ; celles d'un module nomment leur liaison ([channel]), avant les octets. */
    @Synchronized fun frame(incoming: Boolean, bytes: ByteArray, channel: String? = null) {
        val o = out ?: return
        runCatching {
            val line = CapturedFrame(System.currentTimeMillis() - t0, incoming, bytes).line()
            // With a channel, the link name is inserted before the last tab-separated field, so a
            // line ending in "\tX" becomes "...\t<channel>\tX".
            o.write(if (channel == null) line else line.substringBeforeLast('\t') + "\t$channel\t" + line.substringAfterLast('\t'))
            o.write("\n")
            // Outgoing frames stay buffered until the next incoming frame, a note or stop.
            if (incoming) o.flush()   // flush à chaque trame entrante
        }
    }

    @Synchronized fun stop() { runCatching { out?.close() }; out = null }
}
