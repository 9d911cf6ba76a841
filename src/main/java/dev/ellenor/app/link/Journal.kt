package dev.ellenor.app.link

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** Journal persistant : RAM (affichage direct) + fichier.
 *  Observable via [listener]. */
object Journal {
    /**
     * Bounds only the in-memory copy; the file keeps every line.
     */
    private const val KEEP = 300
    private const val TAG = "ElleNor"
    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside synchronized log.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT)
    @Volatile var listener: (() -> Unit)? = null
    private var file: File? = null

    /** Dossier du journal (fichiers journal-*.txt), null tant que non ouvert. */
    val dir: File? get() = file?.parentFile

    fun init(context: Context) {
        // Calling init again keeps the first file.
        if (file != null) return
        val d = File(context.getExternalFilesDir(null) ?: context.filesDir, "journal")
        d.mkdirs()
        val f = File(d, "journal-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date()) + ".txt")
        // Les lignes déjà en mémoire (log() avant init) sont reprises dans le nouveau fichier.
        synchronized(this) {
            // Rewriting early lines and setting file under one lock keeps a concurrent log from
            // landing in between.
            runCatching { f.writeText(lines.joinToString("") { "$it\n" }) }
            file = f
        }
        log("Journal ouvert : ${f.name}")
    }

    @Synchronized fun log(msg: String) {
        runCatching { Log.i(TAG, msg) }
        val line = "${stamp.format(Date())}  $msg"
        lines.addLast(line)
        while (lines.size > KEEP) lines.removeFirst()
        runCatching { file?.appendText("$line\n") }
        // Called on the logging thread while the lock is held.
        listener?.invoke()
    }

    @Synchronized fun recent(n: Int = 80): List<String> = lines.toList().takeLast(n)
    val path: String? get() = file?.absolutePath

    /** Concatène les derniers caractères de tous les journaux (plus ancien→récent). */
    fun tail(maxChars: Int): String {
        val d = dir ?: return ""
        val files = d.listFiles { f -> f.name.startsWith("journal-") && f.name.endsWith(".txt") }
            ?.sortedByDescending { it.name } ?: return ""   // noms horodatés → plus récent d'abord
        val sb = ArrayDeque<String>(); var budget = maxChars
        for (f in files) {
            if (budget <= 0) break
            val t = runCatching { f.readText() }.getOrDefault("").let { if (it.length > budget) it.takeLast(budget) else it }
            sb.addFirst("===== ${f.name} =====\n$t"); budget -= t.length
        }
        return sb.joinToString("\n")
    }

    /** Exporte le journal dans Téléchargements via MediaStore.
     *  Retourne le nom du fichier, ou null sans journal ouvert ou si l'insertion échoue. */
    fun exportToDownloads(context: Context): String? {
        val f = file ?: return null
        val name = f.name
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        context.contentResolver.openOutputStream(uri)?.use { out -> FileInputStream(f).use { it.copyTo(out) } }
        return name
    }
}
