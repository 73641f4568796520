package com.selvalio.ags.ui.xvid

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Phần thuần của upload theo khúc: chia khúc 8 MiB, thời gian nghỉ giữa các lần thử lại, SHA-256 của tệp.
 */
object AgsvUpKhuc {
    const val KHUC = 8L * 1024 * 1024
    val NGHI = longArrayOf(1, 3, 9) // thời gian nghỉ giữa các lần thử lại

    /**
     * Ceiling division: a 20 MiB file gives 3 chunks, and 0 bytes gives 0 chunks.
     */
    fun soKhuc(n: Long): Int = ((n + KHUC - 1) / KHUC).toInt()
    /**
     * Only the last chunk is shorter: for i = 2 of a 20 MiB file it is 4 MiB.
     */
    fun coKhuc(i: Int, n: Long): Int = minOf(KHUC, n - i * KHUC).toInt()

    /** SHA-256 của tệp, dạng hex thường. */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(1 shl 20)
        FileInputStream(f).use { fi ->
            while (true) { val n = fi.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Each byte gives two hex digits, so the result is 64 characters long.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
