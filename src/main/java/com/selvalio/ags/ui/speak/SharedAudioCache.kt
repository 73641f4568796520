package com.selvalio.ags.ui.speak

import android.content.Context
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.SharedCache
import java.io.File
import java.security.MessageDigest

/** Tệp âm thanh đã đọc, giữ theo khoá trong cache chia sẻ ([SharedCache], thư mục `audio`). */
class SharedAudioCache(private val ctx: Context) {
    private fun file(id: String, kind: String): File {
        val h = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(SharedCache.dir(ctx, "audio"), "${h.take(32)}.$kind")
    }

    /** Tệp đã có của [id] (loại [kind]); null khi chưa có. */
    fun hit(id: String, kind: String): File? = file(id, kind).takeIf { it.length() > 0 }

    /** Ghi [bytes] vừa đọc thành tệp của [id]; rỗng → null. */
    fun persistRawLive(id: String, bytes: ByteArray): File? =
        if (bytes.isEmpty()) null else file(id, "edge").apply { writeBytes(bytes) }

    /** Tệp của [text] bằng giọng Edge [voiceName]: có thì dùng, chưa có thì nhờ host đọc (không được thì Edge trên máy) rồi giữ lại. */
    suspend fun getOrRegister(text: String, client: HostClient?, voiceName: String): File? {
        val id = "reg:$voiceName|$text"
        hit(id, "edge")?.let { return it }
        val v = EdgeTTS.voices.firstOrNull { it.short == voiceName }
        val made = v?.let { client?.voiceSynthToFile(text, it.hostVoiceId) } ?: EdgeTTS.synthesize(ctx, text, v?.id)
        return made?.let { f -> file(id, "edge").also { f.copyTo(it, overwrite = true) } }
    }
}
