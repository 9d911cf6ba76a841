package dev.ellenor.app

/**
 * Lecture d'une tuile vectorielle (Mapbox Vector Tile, protobuf) : seule la couche
 * `transportation` est gardée, avec la `class` et la `surface` de chaque voie et ses lignes.
 */
object Mvt {
    /** La couche : son étendue (unités de tuile par côté) et ses voies. */
    class Layer(val extent: Int, val ways: List<Way>)

    /** Une voie ; chaque ligne est une suite x,y à plat, en unités de tuile. */
    class Way(val cls: String?, val surface: String?, val lines: List<IntArray>)

    /** La couche `transportation` de [pbf], null si la tuile n'en a pas. */
    fun transportation(pbf: ByteArray): Layer? {
        val tile = Pb(pbf, 0, pbf.size)
        while (tile.more()) {
            val (field, wire) = tile.key()
            if (field == 3 && wire == 2) layer(tile.sub())?.let { return it } else tile.skip(wire)
        }
        return null
    }

    private fun layer(pb: Pb): Layer? {
        var name = ""
        var extent = 4096
        val keys = ArrayList<String>()
        val values = ArrayList<String?>()
        val features = ArrayList<Pb>()
        while (pb.more()) {
            val (field, wire) = pb.key()
            when {
                field == 1 && wire == 2 -> name = pb.string()
                field == 2 && wire == 2 -> features += pb.sub()
                field == 3 && wire == 2 -> keys += pb.string()
                field == 4 && wire == 2 -> values += value(pb.sub())
                field == 5 && wire == 0 -> extent = pb.varint().toInt()
                else -> pb.skip(wire)
            }
        }
        if (name != "transportation") return null
        // Features are read last: the keys and values they point to may come after them.
        return Layer(extent, features.mapNotNull { way(it, keys, values) })
    }

    /** Valeur d'une propriété : le texte seul compte ici. */
    private fun value(pb: Pb): String? {
        var s: String? = null
        while (pb.more()) {
            val (field, wire) = pb.key()
            if (field == 1 && wire == 2) s = pb.string() else pb.skip(wire)
        }
        return s
    }

    private fun way(pb: Pb, keys: List<String>, values: List<String?>): Way? {
        var tags = IntArray(0)
        var type = 0
        var geometry = IntArray(0)
        while (pb.more()) {
            val (field, wire) = pb.key()
            when {
                field == 2 && wire == 2 -> tags = pb.packed()
                field == 3 && wire == 0 -> type = pb.varint().toInt()
                field == 4 && wire == 2 -> geometry = pb.packed()
                else -> pb.skip(wire)
            }
        }
        if (type != LINESTRING) return null
        val props = (0 until tags.size - 1 step 2).associate { keys[tags[it]] to values[tags[it + 1]] }
        return Way(props["class"], props["surface"], lines(geometry))
    }

    /** Commandes de tracé : MoveTo ouvre une ligne, LineTo la prolonge ; x,y en écarts zigzag. */
    private fun lines(g: IntArray): List<IntArray> {
        val out = ArrayList<IntArray>()
        var line = ArrayList<Int>()
        var x = 0
        var y = 0
        var i = 0
        while (i < g.size) {
            val id = g[i] and 7
            val count = g[i] ushr 3
            i++
            if (id == MOVE_TO) {
                if (line.size >= 4) out += line.toIntArray()
                line = ArrayList()
            }
            if (id != MOVE_TO && id != LINE_TO) continue
            repeat(count) {
                x += unzigzag(g[i]); y += unzigzag(g[i + 1]); i += 2
                line += x; line += y
            }
        }
        if (line.size >= 4) out += line.toIntArray()
        return out
    }

    private fun unzigzag(n: Int) = (n ushr 1) xor -(n and 1)

    private const val LINESTRING = 2
    private const val MOVE_TO = 1
    private const val LINE_TO = 2

    /** Lecteur protobuf sur [b] de [pos] à [end]. */
    private class Pb(val b: ByteArray, var pos: Int, val end: Int) {
        fun more() = pos < end

        fun varint(): Long {
            var r = 0L
            var shift = 0
            while (true) {
                val c = b[pos++].toInt()
                r = r or ((c and 0x7f).toLong() shl shift)
                if (c >= 0) return r
                shift += 7
            }
        }

        fun key(): Pair<Int, Int> = varint().toInt().let { (it ushr 3) to (it and 7) }

        fun sub(): Pb {
            val n = varint().toInt()
            return Pb(b, pos, pos + n).also { pos += n }
        }

        fun string() = sub().let { String(b, it.pos, it.end - it.pos, Charsets.UTF_8) }

        fun packed(): IntArray {
            val s = sub()
            val out = ArrayList<Int>()
            while (s.more()) out += s.varint().toInt()
            return out.toIntArray()
        }

        fun skip(wire: Int) {
            when (wire) {
                0 -> varint()
                1 -> pos += 8
                2 -> sub()
                5 -> pos += 4
                else -> throw IllegalArgumentException("wire type $wire")
            }
        }
    }
}
