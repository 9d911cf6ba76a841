/*
 * Keeps the user's tips in tips.json inside dir, and stores each tip's photo beside it as
 * "<id>.jpg". The id prefix marks where a tip came from: "p" for a tip kept locally, "r" for one
 * received directly, and "b<code>_<serverId>" for one on the friends' board, including the user's
 * own published tips. Every change goes through save, which sorts the list newest first, replaces
 * all and rewrites the file. sync runs on a background thread: it first takes in tips addressed to
 * the user and deletes them from the server, then mirrors the board, skipping hidden ids and
 * dropping board tips that are no longer listed.
 */
package dev.ellenor.app

import android.graphics.Bitmap
import android.util.Base64
import dev.ellenor.app.link.Journal
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Carnet des bons plans : les miens, ceux reçus et ceux de la galerie des amis,
 * enregistrés dans tips.json avec leurs photos à côté.
 */
class TipBook(private val dir: File) {
    private val file = File(dir, "tips.json")

    /** Bons plans, du plus récent au plus ancien. */
    @Volatile
    var all: List<Tip> = load()
        private set

    /** Bons plans que l'utilisateur a lui-même retirés de la carte : ne pas les reprendre. */
    private val hiddenFile = File(dir, "hidden.txt")
    /**
     * A missing or unreadable file gives an empty set, and blank lines are ignored, so the file
     * holds one id per line.
     */
    private var hidden: Set<String> =
        runCatching { hiddenFile.readLines().filter { it.isNotBlank() }.toSet() }.getOrDefault(emptySet())

    /**
     * sync sets this before starting its thread and clears it at the thread's end; a call made
     * while it is true returns without doing anything.
     */
    private var syncing = false

    /**
     * Property initializers run before this block, so on a first run load and the hidden read find
     * no directory and fall back to empty.
     */
    init {
        dir.mkdirs()
    }

    /**
     * Any read or parse failure, including a missing file, gives an empty list instead of an
     * error.
     */
    private fun load(): List<Tip> = runCatching {
        val array = JSONArray(file.readText())
        (0 until array.length()).map { Tip.fromJson(array.getJSONObject(it)) }
    }.getOrElse { emptyList() }

    @Synchronized
    private fun save(list: List<Tip>) {
        // Sorting on at keeps the newest first, for example 100, 300, 200 becomes 300, 200, 100.
        all = list.sortedByDescending { it.at }
        file.writeText(JSONArray(all.map { it.toJson() }).toString())
    }

    /**
     * Returns null when the tip has no photo or its file is gone.
     */
    fun photo(t: Tip): File? = File(dir, "${t.id}.jpg").takeIf { t.hasPhoto && it.exists() }

    /** Bon plan venu de la galerie d'un ami. */
    fun fromBoard(t: Tip): Boolean = t.id.startsWith("b") && !t.mine

    /**
     * Retire un bon plan de la carte : mémorisé comme masqué, photo effacée,
     * jamais repris depuis la galerie.
     */
    @Synchronized
    fun hide(t: Tip) {
        // The id stays in hidden even after the board drops it, so no later sync adds it back from
        // the board.
        hidden = hidden + t.id
        hiddenFile.writeText(hidden.joinToString("\n"))
        File(dir, "${t.id}.jpg").delete()
        save(all.filterNot { it.id == t.id })
    }

    /**
     * Supprime un bon plan ; s'il est à moi et publié, il est aussi retiré de
     * la galerie partagée.
     */
    fun remove(cloud: Cloud, t: Tip) {
        // For "bABC_42" the part after the first underscore, "42", is the server id. Kept "p" tips
        // and received tips are only deleted locally.
        if (t.mine && t.id.startsWith("b")) cloud.unpublishTip(t.id.substringAfter('_'))
        File(dir, "${t.id}.jpg").delete()
        synchronized(this) { save(all.filterNot { it.id == t.id }) }
    }

    fun send(
        cloud: Cloud, friends: List<String>, myCode: String, me: String,
        point: GeoPoint, place: String?, text: String, photo: Bitmap?,
        kind: TipKind? = null,
    ) {
        // The photo is compressed to JPEG at quality 75 and sent as base64 without line breaks.
        val jpg = photo?.let { ByteArrayOutputStream().also { o -> it.compress(Bitmap.CompressFormat.JPEG, 75, o) }.toByteArray() }
        val then = cloud.publishTip(
            friends, JSONObject()
                .put("lat", point.lat).put("lon", point.lon)
                .put("place", place).put("text", text).put("kind", kind?.id)
                .put("fromName", me)
                .put("photo", jpg?.let { Base64.encodeToString(it, Base64.NO_WRAP) }),
        )
        // The id is built from the server's id in the same form sync gives a board entry whose
        // fromCode is myCode, so the next sync finds it already present.
        val mine = Tip("b" + myCode + "_" + then.getString("id"), myCode, me, point, place, text,
            then.getLong("sentAt"), hasPhoto = jpg != null, mine = true, kind = kind)
        jpg?.let { File(dir, "${mine.id}.jpg").writeBytes(it) }
        synchronized(this) { save(all + mine) }
    }

    /** Bon plan gardé pour soi, sans destinataire. */
    fun keep(
        myCode: String, point: GeoPoint, place: String?, text: String, photo: Bitmap?,
        kind: TipKind? = null,
    ) {
        val jpg = photo?.let { ByteArrayOutputStream().also { o -> it.compress(Bitmap.CompressFormat.JPEG, 75, o) }.toByteArray() }
        val now = System.currentTimeMillis()
        // The "p" prefix keeps this tip out of board cleanup and unpublishing, which only touch
        // "b" ids.
        val tip = Tip("p$now", myCode, "", point, place, text,
            now, hasPhoto = jpg != null, mine = true, kind = kind)
        jpg?.let { File(dir, "${tip.id}.jpg").writeBytes(it) }
        synchronized(this) { save(all + tip) }
    }

    fun sync(
        cloud: Cloud, friends: List<String>, myCode: String, done: (Int) -> Unit,
    ) {
        // Un seul passage à la fois.
        if (syncing || !cloud.enabled) return
        syncing = true
        kotlin.concurrent.thread {
            var reçues = 0
            // Envois adressés à moi : effacés du serveur une fois repris.
            runCatching {
                val array = cloud.tips()
                for (i in 0 until array.length()) {
                    val t = array.getJSONObject(i)
                    val id = "r" + t.getString("id")
                    if (all.none { it.id == id }) {
                        // If the photo download fails, continue skips both the save and deleteTip,
                        // so the tip stays on the server and the next sync retries it.
                        if (t.optBoolean("hasPhoto") && runCatching {
                                File(dir, "$id.jpg").writeBytes(cloud.tipPhoto(t.getString("id")))
                            }.isFailure) continue              // pas de photo : on retentera
                        val from = t.optString("fromCode").ifEmpty { null }
                        // This runs off the main thread, so all is read again inside the lock and
                        // changes made meanwhile by send, keep or hide are not lost.
                        synchronized(this@TipBook) { save(all + Tip(id, from, t.optString("fromName"),
                            GeoPoint(t.getDouble("lat"), t.getDouble("lon")),
                            t.optString("place").ifEmpty { null }, t.getString("text"),
                            t.getLong("sentAt"), t.optBoolean("hasPhoto"), mine = false,
                            kind = TipKind.of(t.optString("kind")))) }
                        reçues++
                    }
                    // Also runs for ids already in the list, clearing server copies left over from
                    // an earlier pass.
                    cloud.deleteTip(t.getString("id"))
                }
            }.onFailure { Journal.log("serveur : lecture des bons plans impossible (${it.message})") }
            // Galerie des amis ; un bon plan qui n'y figure plus est retiré du carnet.
            runCatching {
                val array = cloud.board(friends)
                val vus = HashSet<String>()
                for (i in 0 until array.length()) {
                    val t = array.getJSONObject(i)
                    val from = t.getString("fromCode")
                    val sid = t.getString("id")
                    val id = "b${from}_$sid"
                    // The id is recorded before the hidden and present checks, so those tips still
                    // count as listed and are not removed below.
                    vus.add(id)
                    if (id in hidden) continue
                    if (all.any { it.id == id }) continue
                    if (t.optBoolean("hasPhoto") && runCatching {
                            File(dir, "$id.jpg").writeBytes(cloud.boardPhoto(from, sid))
                        }.isFailure) continue
                    synchronized(this@TipBook) { save(all + Tip(id, from, t.optString("fromName"),
                        GeoPoint(t.getDouble("lat"), t.getDouble("lon")),
                        t.optString("place").ifEmpty { null }, t.getString("text"),
                        t.getLong("sentAt"), t.optBoolean("hasPhoto"), mine = from == myCode,
                        kind = TipKind.of(t.optString("kind")))) }
                    reçues++
                }
                // This is reached only if the whole board was read; any earlier failure jumps to
                // onFailure, so a failed fetch never empties the list.
                val retirés = all.filter { it.id.startsWith("b") && it.id !in vus }.toSet()
                if (retirés.isNotEmpty()) {
                    retirés.forEach { File(dir, "${it.id}.jpg").delete() }
                    synchronized(this@TipBook) { save(all - retirés) }
                }
            }.onFailure { Journal.log("serveur : lecture des bons plans des amis impossible (${it.message})") }
            // Both passes catch their own failures, so this always runs; done receives, on the
            // worker thread, the count of tips newly added by both passes.
            syncing = false
            done(reçues)
        }
    }
}
