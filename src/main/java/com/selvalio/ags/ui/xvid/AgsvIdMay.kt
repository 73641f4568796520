/*
 * Issues ids from a hashed machine-code prefix and a counter, saving the counter to an optional
 * file after each increment.
 */
package com.selvalio.ags.ui.xvid

import java.io.File

class AgsvIdMay(
    private val tep: File?,
    maMay: String,
) {
    // 32-bit FNV-1a hash of the machine code; its low byte becomes the id prefix.
    val tienTo: String = run {
        var h = 2166136261L
        for (b in maMay.toByteArray()) {
            h = ((b.toLong() and 0xFFL) xor h) * 16777619L and 0xFFFFFFFFL
        }
        "%02x".format(h and 0xFFL)
    }

    var dem = 0
        private set

    init {
        val d = tep
        if (d != null && d.isFile) dem = d.readText().trim().toIntOrNull() ?: 0
    }

    fun idMoi(): String {
        dem += 1
        // Write failures are ignored, so the id is still returned.
        tep?.let { runCatching { it.parentFile?.mkdirs(); it.writeText(dem.toString()) } }
        // E.g. dem 35 gives suffix 00000z; past 36^6 - 1 ids grow longer.
        return "i" + tienTo + dem.toString(36).padStart(6, '0')
    }
}
