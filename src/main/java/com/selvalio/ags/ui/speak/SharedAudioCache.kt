package com.selvalio.ags.ui.speak

import android.content.Context
import com.selvalio.ags.net.HostClient
import java.io.File
import java.security.MessageDigest

/**
 * Âm thanh đã tổng hợp, dùng lại theo mã (cacheDir/SharedAudio, tên `<loại>-<băm mã>.audio`):
 * câu đã đọc một lần không phải nhờ host hay Edge đọc lại.
 */
class SharedAudioCache(private val ctx: Context) {
    private fun file(id: String, kind: String): File {
        val dir = File(ctx.cacheDir, "SharedAudio").apply { mkdirs() }
        val hash = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(dir, "$kind-${hash.take(32)}.audio")
    }

    /** Tệp đã có của `id`, hoặc null. */
    fun hit(id: String, kind: String): File? = file(id, kind).takeIf { it.length() > 0 }

    /** Ghi bytes host vừa đọc trực tiếp thành tệp "edge" của `id`; null nếu không có bytes hoặc ghi lỗi. */
    fun persistRawLive(id: String, bytes: ByteArray): File? {
        if (bytes.isEmpty()) return null
        val f = file(id, "edge")
        return runCatching { File(f.path + ".tmp").apply { writeBytes(bytes) }.renameTo(f); f }.getOrNull()?.takeIf { it.length() > 0 }
    }

    /**
     * Tệp của câu `text` bằng giọng Edge `voiceName`: có sẵn thì dùng, không thì nhờ host đọc
     * (qua [HostClient.voiceSynthToFile]) hoặc Edge trên máy, rồi giữ lại.
     */
    suspend fun getOrRegister(text: String, client: HostClient?, voiceName: String): File? {
        val id = "$voiceName|$text"
        hit(id, "edge")?.let { return it }
        val host = EdgeTTS.hostVoiceId(voiceName)
        val made = (if (client != null && host != null) client.voiceSynthToFile(text, host) else null)
            ?: EdgeTTS.synthesize(ctx, text, voiceName)
            ?: return null
        val f = file(id, "edge")
        return if (made.renameTo(f) || runCatching { made.copyTo(f, overwrite = true) }.isSuccess) f else made
    }
}
