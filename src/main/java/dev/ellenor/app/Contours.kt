package dev.ellenor.app

import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sinh
import kotlin.math.tan

/**
 * DEM → contour lines (marching squares) in Web-Mercator global pixel space.
 */
object Contours {
    /**
     * Global pixel width at this level is TILE_PX shl Z = 512 * 4096 = 2_097_152, the divisor geo
     * uses.
     */
    const val Z = 12     // single detail level
    const val TILE_PX = 512      // rendered tile edge in pixels

    /**
     * Marching-squares segments at every interval level inside the grid, chained into
     * polylines per level.
     */
    fun trace(g: FloatArray, w: Int, h: Int, interval: Int): List<Pair<Int, FloatArray>> {
        // Segments per level, each packed as two edge ids (cell index * 2 + edge) in one long.
        val byLevel = HashMap<Int, MutableList<Long>>()
        // Packs a in the high 32 bits and b in the low 32; the mask keeps b from sign-extending
        // over a.
        fun seg(level: Int, a: Int, b: Int) {
            byLevel.getOrPut(level) { ArrayList() }
                .add((a.toLong() shl 32) or (b.toLong() and 0xffffffffL))
        }
        for (y in 0 until h - 1) {
            for (x in 0 until w - 1) {
                val i = y * w + x
                val nw = g[i]; val ne = g[i + 1]; val se = g[i + w + 1]; val sw = g[i + w]
                // Any no-data corner drops the whole cell, so lines break around gaps.
                if (nw.isNaN() || ne.isNaN() || se.isNaN() || sw.isNaN()) continue
                val lo = min(min(nw, ne), min(se, sw))
                val hi = max(max(nw, ne), max(se, sw))
                // First level strictly above this cell's minimum.
                var level = (ceil(lo / interval) * interval).toInt()
                // Example: lo = 100, interval 50 gives ceil(2) * 50 = 100, equal to lo, so the
                // first level is 150.
                if (level.toFloat() == lo) level += interval
                // Levels are whole numbers, so level <= floor(hi) matches level <= hi.
                val top = floor(hi.toDouble()).toFloat()
                // Even ids are edges from a vertex to its right neighbour, odd ids to the one
                // below; a neighbouring cell reuses the same id for the same edge, which is what
                // lets segments chain.
                val sN = (i shl 1) + 1            // left edge (i → i + w)
                val sE = ((i + 1) shl 1) + 1      // right edge
                val sS = (i + w) shl 1            // bottom edge
                val sW = i shl 1                  // top edge (i → i + 1)
                while (level.toFloat() <= top) {
                    val v = level.toFloat()
                    // Corner bits are nw 8, ne 4, se 2, sw 1; a code and 15 minus it cut the same
                    // edges.
                    val code = (if (nw >= v) 8 else 0) or (if (ne >= v) 4 else 0) or
                               (if (se >= v) 2 else 0) or (if (sw >= v) 1 else 0)
                    when (code) {
                        1, 14 -> seg(level, sN, sS)       ; 2, 13 -> seg(level, sS, sE)
                        3, 12 -> seg(level, sN, sE)       ; 4, 11 -> seg(level, sW, sE)
                        6, 9  -> seg(level, sW, sS)       ; 7, 8  -> seg(level, sN, sW)
                        // Saddle: the cell's mean height decides which opposite corners join.
                        5 -> if ((nw + ne + se + sw) / 4f >= v) { seg(level, sN, sW); seg(level, sE, sS) }
                             else { seg(level, sW, sE); seg(level, sN, sS) }
                        10 -> if ((nw + ne + se + sw) / 4f >= v) { seg(level, sW, sE); seg(level, sN, sS) }
                              else { seg(level, sN, sW); seg(level, sE, sS) }
                    }
                    level += interval
                }
            }
        }
        val out = mutableListOf<Pair<Int, FloatArray>>()
        for ((level, packed) in byLevel) {
            // Each edge id touches at most two cells, so it has at most two neighbours; -1 marks a
            // free end.
            val adj = HashMap<Int, IntArray>(packed.size shl 1)
            for (l in packed) {
                // toInt keeps only the low 32 bits, giving back b.
                val a = (l shr 32).toInt(); val b = l.toInt()
                fun link(x: Int, y: Int) {
                    val arr = adj.getOrPut(x) { intArrayOf(-1, -1) }
                    if (arr[0] == -1) arr[0] = y else arr[1] = y
                }
                link(a, b); link(b, a)
            }
            val used = HashSet<Int>(adj.size shl 1)
            fun subPt(idx: Int, pts: MutableList<Float>) {
                // Points are in grid-cell units. Example: a = 95, b = 105, level 100 gives t =
                // 0.5, midway along the edge.
                val c = idx / 2; val x = c % w; val y = c / w
                val (nx, ny) = if (idx % 2 == 0) (x + 1) to y else x to (y + 1)
                val i0 = y * w + x; val i1 = ny * w + nx
                val a = g[i0]; val b = g[i1]
                val t = ((level - a) / (b - a)).coerceIn(0f, 1f)
                if (idx % 2 == 0) { pts.add(x + t); pts.add(y.toFloat()) }
                else { pts.add(x.toFloat()); pts.add(y + t) }
            }
            fun walk(start: Int) {
                val pts = mutableListOf<Float>()
                var cur = start; var prev = -1; var next: Int
                while (true) {
                    subPt(cur, pts); used.add(cur)
                    val n = adj[cur]!!
                    // Follows the unvisited neighbour that is not the one just left; none left
                    // ends the chain.
                    val cand = if (n[0] != prev && n[0] != -1 && n[0] !in used) n[0]
                               else if (n[1] != prev && n[1] != -1 && n[1] !in used) n[1] else -1
                    if (cand == -1) break
                    prev = cur; cur = cand
                }
                // End next to start with more than two points is a ring.
                if (start in adj[cur]!! && prev != -1 && pts.size > 4) {
                    // Closed ring: repeat the start vertex.
                    subPt(start, pts)
                }
                // Drop polylines whose extent stays under half a grid cell.
                val xs = pts.filterIndexed { k, _ -> k % 2 == 0 }
                val ys = pts.filterIndexed { k, _ -> k % 2 == 1 }
                if (pts.size >= 4 && max(xs.max() - xs.min(), ys.max() - ys.min()) >= 0.5f) {
                    out.add(level to pts.toFloatArray())
                }
            }
            // Open polylines first, starting from their free ends.
            for ((sub, nb) in adj) if (sub !in used && (nb[0] == -1 || nb[1] == -1)) walk(sub)
            // Then the closed rings.
            for (sub in adj.keys) if (sub !in used) walk(sub)
        }
        return out
    }

    /** Mercator → WGS84 (lat, lon), with [px] in global pixels at [Z]. */
    fun geo(px: Double, py: Double): GeoPoint = GeoPoint(
        Math.toDegrees(atan(sinh(Math.PI * (1 - 2 * py / 2_097_152.0)))),
        px / 2_097_152.0 * 360.0 - 180.0
    )

    /** Slippy-map tile a point falls in at [Z]. */
    fun tileOf(p: GeoPoint): Pair<Int, Int> {
        val latRad = Math.toRadians(p.lat)
        // 4096 tiles per side at Z = 12.
        val n = (1 shl Z).toDouble()
        val x = floor((p.lon + 180.0) / 360.0 * n).toInt()
        val y = floor((1 - ln(tan(latRad) + 1 / cos(latRad)) / Math.PI) / 2 * n).toInt()
        return x to y
    }

    /** Terrarium RGB → metres. */
    fun elevation(argb: Int): Float =
        (((argb shr 16) and 0xFF) * 256f + ((argb shr 8) and 0xFF) + (argb and 0xFF) / 256f) - 32768f

    /** Interval by zoom. */
    fun intervalFor(zoom: Double): Int = when {
        // Coarser spacing when zoomed out.
        zoom < 13.0 -> 50
        zoom < 14.0 -> 20
        else -> 10
    }
}
