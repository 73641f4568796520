package com.selvalio.ags.ui.chat

/** Thuần: cắt snapshot tới byte ESC đầu tiên và chia buffer thành các khối
 *  tối đa CHUNK byte. */
object SnapshotFeed {
    const val CHUNK = 128 * 1024

    fun trimToFirstEsc(bytes: ByteArray): ByteArray {
        val i = bytes.indexOf(0x1b.toByte())
        // With no ESC (-1) or ESC already first, the same array is returned uncopied.
        return if (i <= 0) bytes else bytes.copyOfRange(i, bytes.size)
    }

    fun chunks(bytes: ByteArray, chunk: Int = CHUNK): List<ByteArray> {
        if (bytes.isEmpty()) return emptyList()
        // The single-chunk case returns the input array itself, not a copy.
        if (bytes.size <= chunk) return listOf(bytes)
        // Ceiling division: 300 KiB in 128 KiB chunks gives 3.
        val out = ArrayList<ByteArray>((bytes.size + chunk - 1) / chunk)
        var off = 0
        while (off < bytes.size) {
            val n = minOf(chunk, bytes.size - off)
            out.add(bytes.copyOfRange(off, off + n))
            off += n
        }
        return out
    }
}
