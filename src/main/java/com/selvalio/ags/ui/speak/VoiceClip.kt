/*
 * Holds the metadata for one voice conversation clip, resolves its audio file inside the store's
 * clips directory, and derives a repeatable decorative waveform from its id.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import java.io.File

/**
 * Một đoạn trò chuyện bằng giọng.
 */
data class VoiceClip(
    val id: String,
    var conv: Int,
    var promptID: Int?,
    var kind: String,
    var text: String,
    var fileName: String?,
    var fileReady: Boolean,
    var duration: Double,
    var at: Long,
    var itemID: Int?,
) {
    /**
     * Returns null when fileName is null or empty.
     */
    fun fileURL(ctx: Context): File? = fileName?.takeIf { it.isNotEmpty() }?.let { File(VoiceClipStore.clipsDir(ctx), it) }

    /* Sóng trang trí tạo từ id — băm FNV-1 rồi sinh bằng LCG. */
    fun songTrangTri(mau: Int = 40): FloatArray = companionSong(id, mau)

    companion object {
        fun companionSong(id: String, mau: Int = 40): FloatArray {
            var h = 2166136261uL
            for (c in id) { h *= 16777619uL; h = h xor c.code.toULong() }
            val s = FloatArray(mau); var x = h
            for (i in 0 until mau) {
                x = x * 6364136223846793005uL + 1uL
                // Only the high bits of the state are used, so v ranges from 0 to 0.999 and each
                // sample falls between 0.22 and about 0.999.
                val v = ((x shr 33) % 1000uL).toFloat() / 1000f
                s[i] = 0.22f + 0.78f * v
            }
            return s
        }
    }
}
