/*
 * Records microphone audio for the inbox into an AAC file under the app cache, driven by a small
 * state machine of Idle, Recording, Paused and Finishing. start leaves Idle, pause and resume
 * switch between Recording and Paused, and stopToFile or cancel release the MediaRecorder and go
 * back to Idle. The caller must call tick repeatedly while recording to refresh elapsedMs and the
 * rolling levels list. AppBackground is told when recording begins and ends, under the "inbox"
 * key.
 */
package com.selvalio.ags.ui.inbox

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.selvalio.ags.chat.AppBackground
import com.selvalio.ags.data.AgsInbox
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Ghi âm trong hộp thư: trạng thái, tạm dừng, mức âm lượng và đồng hồ.
 * Mức âm lấy từ `MediaRecorder.getMaxAmplitude()` mỗi lần gọi [tick].
 * Tạm dừng dùng `MediaRecorder.pause()`/`resume()`.
 */
class InboxRecorder(private val ctx: Context) {

    enum class Phase { Idle, Recording, Paused, Finishing }

    var phase = Phase.Idle; private set
    /**
     * Paused counts as recording, so tick keeps running and RecordingDisposable still cancels
     * while paused.
     */
    val isRecording: Boolean get() = phase == Phase.Recording || phase == Phase.Paused
    fun statusText(): String =
        when (phase) {
            Phase.Idle -> "Chạm micro để ghi"
            Phase.Recording -> "Đang ghi…"
            Phase.Paused -> "Tạm dừng"
            Phase.Finishing -> "Đang lưu…"
        }
    var startedAt = 0L; private set
    var elapsedMs = 0L; private set
    var levels: List<Float> = emptyList(); private set
    var errorText: String? = null; private set

    private var rec: MediaRecorder? = null
    private var outFile: File? = null

    fun start(): Boolean {
        // Only one session at a time: a call while a session is active returns false and leaves
        // the current recording untouched.
        if (phase != Phase.Idle) return false
        errorText = null
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(ctx.cacheDir, "InboxRec/rec-$stamp.m4a").apply { parentFile?.mkdirs() }
        try {
            // API 31 and later use the Context constructor; older versions use the deprecated
            // no-argument one.
            val mediaRec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            rec = mediaRec
            mediaRec.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono audio at 16 kHz and 24 kbit/s keeps voice files small.
            mediaRec.setAudioChannels(1)
            mediaRec.setAudioSamplingRate(16000)
            mediaRec.setAudioEncodingBitRate(24000)
            mediaRec.setOutputFile(file.absolutePath)
            mediaRec.prepare(); mediaRec.start()
            rec = mediaRec; outFile = file
            startedAt = System.currentTimeMillis(); elapsedMs = 0L; levels = emptyList()
            phase = Phase.Recording
            AppBackground.recordingBegan("inbox")
        } catch (error: Throwable) {
            errorText = "Không bắt đầu ghi được: ${error.message}"
            release(); file.delete()
            return false
        }
        return true
    }

    /** Tạm dừng ghi âm. */
    fun pause() {
        if (phase != Phase.Recording) return
        // Errors from pause are ignored, and phase changes regardless.
        try { rec?.pause() } catch (_: Throwable) { }
        phase = Phase.Paused
    }

    fun resume() {
        if (phase != Phase.Paused) return
        try { rec?.resume() } catch (_: Throwable) { }
        phase = Phase.Recording
    }

    fun togglePause() = when (phase) { Phase.Recording -> pause(); Phase.Paused -> resume(); else -> {} }

    /** Cập nhật đồng hồ và thêm mức âm mới từ getMaxAmplitude (giữ 60 mẫu gần nhất). */
    fun tick() {
        if (!isRecording) return
        // This is wall-clock time since start, so it keeps growing while paused.
        elapsedMs = System.currentTimeMillis() - startedAt
        // maxAmplitude is the peak since the previous call, scaled to 0..1. For example, 16384
        // gives about 0.5.
        val next = try { (rec?.maxAmplitude ?: 0) / 32767f } catch (_: Throwable) { 0f }
        levels = (levels + next.coerceIn(0f, 1f)).takeLast(60)
    }

    /** Dừng ghi & trả file (null nếu quá ngắn hoặc không có file); luôn về Idle. */
    fun stopToFile(): File? {
        if (phase == Phase.Idle) return null
        phase = Phase.Finishing
        // Duration includes paused time. Under 800 ms, the file is deleted, null is returned, and
        // errorText is set.
        val seconds = System.currentTimeMillis() - startedAt
        try { rec?.stop() } catch (_: Throwable) { }
        release()
        AppBackground.recordingEnded("inbox")
        phase = Phase.Idle
        val file = outFile; outFile = null
        // A missing output file also returns null, but without an error message.
        return if (file != null && file.isFile && seconds >= 800) file else null.also {
            file?.delete()
            if (seconds < 800) errorText = "Ghi âm quá ngắn"
        }
    }

    fun cancel() {
        try { rec?.stop() } catch (_: Throwable) { }
        release()
        outFile?.delete(); outFile = null
        phase = Phase.Idle; levels = emptyList()
        AppBackground.recordingEnded("inbox")
    }

    /** Tạo mục ghi âm thử từ dữ liệu cho sẵn. */
    fun finishLab(bytes: ByteArray = ByteArray(2048) { 1 }): AgsInbox.Item? {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // Builds an audio item tagged "record" straight from the given bytes, without using the
        // recorder.
        return AgsInbox.importBytes("ghi-am-$stamp.m4a", bytes, sourceTag = "record", kind = "audio")
    }

    private fun release() { try { rec?.release() } catch (_: Throwable) { }; rec = null }

    companion object {
        fun elapsedText(ms: Long): String {
            // Negative input clamps to zero. For example, 125000 ms is 125 seconds, shown as
            // "02:05".
            val seconds = (ms / 1000).toInt().coerceAtLeast(0)
            return "%02d:%02d".format(seconds / 60, seconds % 60)
        }
    }
}
