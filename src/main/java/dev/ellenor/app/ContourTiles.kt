/*
 * Fetches zoom-12 WebP elevation tiles, first from the offline tile database and then over HTTP.
 * It decodes them into 256×256 float grids kept in a small access-ordered cache. grid is the
 * single path to tile data: elevationAt samples one grid bilinearly, and lines stitches several
 * grids into a mosaic for Contours.trace. The cache is locked only around lookup and store, so two
 * threads can fetch the same tile at once.
 */
package dev.ellenor.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.InflaterInputStream

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Reads zoom-12 Mapterhorn WebP tiles — the offline map DB first, the public host as
 *  fallback — and serves elevation grids and assembled contour lines. */
class ContourTiles(context: Context) {
    private val dbFile = File(context.filesDir, "mbgl-offline.db")
    private val cache = GridCache()

    /** 256×256 elevation grid decoded from a 512px WebP tile. Cache a few tiles only:
     *  misses store nothing. */
    fun grid(x: Int, y: Int): FloatArray? {
        val key = (x.toLong() shl 32) or y.toLong()
        // containsKey is used rather than a null check on get, because a stored null marks a tile
        // whose bytes failed to decode.
        synchronized(cache) { if (cache.containsKey(key)) return cache[key] }
        val bytes = runCatching { fromDb(x, y) }.getOrNull() ?: runCatching { fromWeb(x, y) }.getOrNull()
        val grid = bytes?.let {
            val bmp = BitmapFactory.decodeByteArray(it, 0, it.size) ?: return@let null
            val argb = IntArray(512 * 512)
            bmp.getPixels(argb, 0, 512, 0, 0, 512, 512)
            bmp.recycle()
            // Takes every second pixel of every second row. For i = 257, (257 / 256) shl 10 = 1024
            // and (257 % 256) shl 1 = 2, giving index 1026, which is pixel (2, 2) of the 512-wide
            // bitmap.
            FloatArray(256 * 256) { i -> Contours.elevation(argb[(i / 256 shl 10) + (i % 256 shl 1)]) }
        }
        // A decode failure caches null so it is not retried. When both sources fail, nothing is
        // stored and the next call tries again.
        synchronized(cache) { if (grid != null || bytes != null) cache[key] = grid }
        return grid
    }

    /** Bilinear ground elevation at a point, or null where no tile is available. */
    fun elevationAt(p: GeoPoint): Float? {
        val lat = Math.toRadians(p.lat)
        // Web Mercator tile coordinates at zoom 12, with 4096 tiles per side; the integer part
        // picks the tile and the fraction gives the position inside it.
        val tx = (p.lon + 180) / 360 * 4096
        val ty = (1 - ln(tan(lat) + 1 / cos(lat)) / Math.PI) / 2 * 4096
        val gx = floor(tx).toInt(); val gy = floor(ty).toInt()
        val grid = grid(gx, gy) ?: return null
        // Clamping to 254.999 keeps x0 + 1 and y0 + 1 inside the 256-sample grid, so no read
        // crosses into a neighbouring tile.
        val ix = ((tx - gx) * 256).coerceIn(0.0, 254.999)
        val iy = ((ty - gy) * 256).coerceIn(0.0, 254.999)
        val x0 = ix.toInt(); val y0 = iy.toInt()
        val fx = (ix - x0).toFloat(); val fy = (iy - y0).toFloat()
        val a = grid[y0 * 256 + x0]; val b = grid[y0 * 256 + x0 + 1]
        val c = grid[(y0 + 1) * 256 + x0]; val d = grid[(y0 + 1) * 256 + x0 + 1]
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy
    }

    private fun fromDb(x: Int, y: Int): ByteArray? {
        if (!dbFile.exists()) return null
        val db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            db.rawQuery(
                "SELECT data, compressed FROM tiles WHERE url_template = ? AND pixel_ratio = 1 AND z = ? AND x = ? AND y = ?",
                arrayOf("https://tiles.mapterhorn.com/{z}/{x}/{y}.webp", "12", x.toString(), y.toString()),
            ).use { c ->
                if (!c.moveToFirst() || c.isNull(0)) return null
                val blob = c.getBlob(0)
                // A nonzero compressed flag means the blob is zlib-deflated, and it is inflated
                // before decoding.
                return if (c.getInt(1) != 0) InflaterInputStream(ByteArrayInputStream(blob)).readBytes() else blob
            }
        } finally { db.close() }
    }

    @Throws(IOException::class)
    private fun fromWeb(x: Int, y: Int): ByteArray {
        val url = "https://tiles.mapterhorn.com/{z}/{x}/{y}.webp".replace("{z}", "12").replace("{x}", x.toString()).replace("{y}", y.toString())
        val conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 10000 }
        try { return conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    }

    companion object {
        const val N = 256
        const val STEP = 2 // 512px tile pixels per grid sample
    }

    /** Traces contour lines over zoom-12 tiles x0..x1 / y0..y1 and lands them in lat/lon. */
    fun lines(x0: Int, x1: Int, y0: Int, y1: Int, interval: Int): List<Pair<Int, List<GeoPoint>>> {
        val cols = x1 - x0 + 1; val rows = y1 - y0 + 1
        val w = cols * N; val h = rows * N
        // NaN remains wherever a tile could not be loaded.
        val grid = FloatArray(w * h) { Float.NaN }
        for (ty in 0 until rows) for (tx in 0 until cols) {
            val g = grid(x0 + tx, y0 + ty) ?: continue
            // Copies grid row v to mosaic row ty * N + v, at column offset tx * N.
            for (v in 0 until N) System.arraycopy(g, v * N, grid, ((ty * N + v) * w + tx * N), N)
        }
        return Contours.trace(grid, w, h, interval).map { (level, pts) ->
            level to List(pts.size / 2) { k ->
                Contours.geo((x0 * N + pts[k * 2]) * STEP.toDouble(), (y0 * N + pts[k * 2 + 1]) * STEP.toDouble())
            }
        }
    }
}
