package dev.ellenor.app.link

/** Découpe un buffer d'encodeur (plusieurs NAL préfixés 00 00 (00) 01) en NAL bruts. */
fun splitAnnexB(data: ByteArray): List<ByteArray> {
    val starts = mutableListOf<Pair<Int, Int>>() // (offset du start code, offset NAL)
    var i = 0
    // The 3-byte form is tested first; a 4-byte code is recognised only when the third byte is 0.
    while (i + 3 <= data.size) {
        if (data[i] == 0.toByte() && data[i + 1] == 0.toByte()) {
            when {
                data[i + 2] == 1.toByte() -> { starts += i to i + 3; i += 3 }
                i + 4 <= data.size && data[i + 2] == 0.toByte() && data[i + 3] == 1.toByte() ->
                    { starts += i to i + 4; i += 4 }
                else -> i++
            }
        } else i++
    }
    // A buffer with no start code is returned whole as a single NAL.
    if (starts.isEmpty()) return if (data.isEmpty()) emptyList() else listOf(data)
    return starts.mapIndexed { idx, (_, nalStart) ->
        val nalEnd = if (idx + 1 < starts.size) starts[idx + 1].first else data.size
        data.copyOfRange(nalStart, nalEnd)
    }.filter { it.isNotEmpty() }
}
