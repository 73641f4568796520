/*
 * Records meeting notes from the microphone into AAC m4a chunk files, one session folder per
 * recording under filesDir/RecordingSessions, and joins the chunks into a single file in
 * filesDir/rec-out. start() requests audio focus and opens the first chunk. A main-looper Handler
 * then closes and reopens a chunk every CHUNK_SECONDS. Losing focus closes the current chunk and
 * moves to Interrupted, and regaining focus or onAppActive() opens a new chunk in the same
 * session. stop() and recoverLeftovers() both end in finalizeSessionSimple, which deletes the
 * session folder only after a non-empty output exists. Every phase change is reported through
 * AgentStatusBridge.onPhase.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.selvalio.ags.chat.AppBackground
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ln

/**
 * Ghi âm cho GHI CHÚ HỌP: mic thường MediaRecorder (AAC m4a) xuống thư mục riêng trong filesDir.
 *
 *   - ghi theo CHUNK 60 giây → app bị kill giữa chừng chỉ mất tối đa khúc đang dở;
 *   - giữ **AudioFocus**: mất focus → DỪNG GHI + đánh dấu NGẮT (không ghi im);
 *     có lại focus → TIẾP TỤC bằng chunk MỚI trong cùng phiên;
 *   - `stop()` ghép các chunk ra `filesDir/rec-out`;
 *   - `recoverLeftovers()` ghép các phiên bỏ dở;
 *   - trạng thái ghi + chunkCount được báo sang `AgentStatusBridge`.
 *
 * KHÔNG có upload server / cloud / SD — chỉ local.
 */
class NoteRecorder(private val ctx: Context) {

    /** Các pha trong vòng đời ghi. */
    enum class Phase { Idle, Recording, Paused, Interrupted, Finishing }

    /**
     * The handler runs on the main looper, so the chunk roll and the retry runnables run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var rec: MediaRecorder? = null
    private var currentChunk: File? = null
    private var sessionDir: File? = null
    /**
     * This keeps the exact request object, because abandonAudioFocusRequest must be given the same
     * request that was granted.
     */
    private var focusReq: AudioFocusRequest? = null

    // --- Giao diện cho ViewModel (đọc / gọi) ---
    var phase: Phase = Phase.Idle
        /**
         * Only this class writes the phase. Every public method checks it first, so calls made in
         * the wrong phase do nothing instead of throwing.
         */
        private set
    var errorText: String? = null
        private set
    /**
     * This counts chunks opened in the current session and also numbers the chunk files.
     * openNewChunk increments it before naming a file and decrements it again if the recorder
     * fails to start.
     */
    var chunkCount = 0
        private set
    var interruptions = 0
        private set
    var startedAt = 0L
        private set
    /**
     * This holds at most LEVEL_HISTORY (90) values, and each call to level() appends one.
     */
    var levels: List<Float> = emptyList()
        private set
    /**
     * This is true in every phase except Idle, so a paused or interrupted session still counts as
     * recording.
     */
    val recording: Boolean get() = phase != Phase.Idle

    private val am get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Mất focus khi đang ghi → đóng chunk, đánh dấu ngắt; có lại focus → tự mở lại.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Ducking is handled like a full loss. Recording stops rather than continuing at a
            // lower volume. Only the Recording phase reacts, so a paused session stays Paused.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS,
            -> if (phase == Phase.Recording) {
                closeCurrentChunk()
                interruptions++
                phase = Phase.Interrupted
                AgentStatusBridge.onPhase(ctx, phase, chunkCount)
            }
            // A gain resumes only an Interrupted session. It never resumes a session the user
            // paused.
            AudioManager.AUDIOFOCUS_GAIN -> if (phase == Phase.Interrupted) {
                resumeAfterInterrupt()
            }
        }
    }

    // --- Điều khiển ---

    fun start(): Boolean {
        if (phase != Phase.Idle) return false
        errorText = null
        // The second-resolution timestamp becomes both the session folder name and, later, the
        // output name "Ghi-am-<stamp>.m4a".
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val dir = File(sessionsRoot(ctx), stamp).apply { mkdirs() }
        sessionDir = dir
        chunkCount = 0
        interruptions = 0
        levels = emptyList()
        startedAt = System.currentTimeMillis()
        // Focus is requested before the recorder is created. On failure the empty session folder
        // is removed, so recoverLeftovers will not find it.
        if (!requestFocus()) {
            errorText = "Không bắt đầu ghi được: không giữ được micro."; dir.deleteRecursively();
            sessionDir = null
            return false
        }
        // abandonFocus is needed here because focus was already granted before the chunk failed to
        // open.
        if (!openNewChunk()) {
            errorText = "Không tìm thấy micro."
            abandonFocus();
            dir.deleteRecursively();
            sessionDir = null
            return false
        }
        // The phase must be Recording before scheduleRoll, because rollRunnable does nothing in
        // any other phase.
        phase = Phase.Recording
        scheduleRoll()
        // Chỉ báo SAU khi mọi thứ sẵn sàng.
        AppBackground.recordingBegan("note")
        AgentStatusBridge.onPhase(ctx, phase, chunkCount)
        return true
    }

    /** Tạm dừng — giữ chunk và phiên hiện tại. */
    fun pause() {
        if (phase != Phase.Recording) return
        // MediaRecorder.pause can throw, and runCatching swallows the error. The phase still
        // becomes Paused, and the roll timer is cancelled so a paused chunk is not split.
        runCatching { rec?.pause() }
        cancelRoll()
        phase = Phase.Paused
        AgentStatusBridge.onPhase(ctx, phase, chunkCount)
    }

    /** Tiếp tục sau tạm dừng (cùng phiên, cùng chunk). */
    fun resume() {
        if (phase != Phase.Paused) return
        runCatching { rec?.resume() }
        phase = Phase.Recording
        // The 60-second timer restarts from the resume. For example, 20 s of audio before a pause
        // becomes about 80 s in that chunk.
        scheduleRoll()
        AgentStatusBridge.onPhase(ctx, phase, chunkCount)
    }

    /**
     * Mức âm 0f..1f theo thang log từ maxAmplitude; giữ tối đa [LEVEL_HISTORY] giá trị gần nhất trong [levels].
     */
    fun level(): Float {
        // maxAmplitude is the peak since the previous call, scaled to 0..1 by dividing by 32767.
        // It is 0 when no recorder is open.
        val r = (runCatching { rec?.maxAmplitude ?: 0 }.getOrDefault(0) / 32767f).coerceIn(0f, 1f)
        // The log curve lifts quiet input. For r = 0.1 it gives ln(3)/ln(21) ≈ 0.36, and r = 1
        // gives exactly 1.
        val s = (ln(20 * r + 1.0) / ln(21.0)).toFloat().coerceIn(0f, 1f)
        levels = (levels + s).takeLast(LEVEL_HISTORY)
        return s
    }

    /** Dừng hẳn → ghép các chunk + copy ra thư mục LƯU THÔ (rec-out), xoá tạm → File bản ghi hoàn chỉnh. */
    fun stop(): File? {
        if (phase == Phase.Idle) return null
        cancelRoll()
        phase = Phase.Finishing
        AgentStatusBridge.onPhase(ctx, phase, chunkCount)
        // The chunk is closed and focus is released before the phase returns to Idle. A focus
        // callback that arrives later sees Idle and does nothing.
        closeCurrentChunk(); abandonFocus()
        val dir = sessionDir; sessionDir = null
        // The duration is wall-clock time since start(), so paused and interrupted time count
        // toward the one-second minimum.
        val duration = System.currentTimeMillis() - startedAt
        phase = Phase.Idle
        AppBackground.recordingEnded("note")
        return when {
            dir == null -> null
            duration < 1_000L -> { dir.deleteRecursively(); null }   // quá ngắn → bỏ luôn
            else -> finalizeSessionSimple(dir)                       // ghép + copy ra rec-out, xoá tạm
                ?: {
                    // An earlier error message is kept if one exists. The session folder is left
                    // on disk, so recoverLeftovers can try the join again.
                    errorText = errorText ?: "Không ghép được bản ghi — các chunk vẫn còn, lần mở sau app sẽ thử lại."
                    null
                }()
        }
    }

    /** Huỷ trong lúc ghi → bỏ cả phiên. */
    fun cancel() {
        // This stops the recorder and deletes the whole session folder, including chunks that were
        // already closed. Nothing is passed to finalizeSessionSimple.
        cancelRoll()
        runCatching { rec?.stop() }; releaseRec(); abandonFocus()
        sessionDir?.deleteRecursively(); sessionDir = null; currentChunk = null
        phase = Phase.Idle; levels = emptyList()
        AppBackground.recordingEnded("note")
    }

    /** App lên foreground: tự mở lại nếu bị ngắt. */
    fun onAppActive() {
        // Apart from focus regain, this is the only retry path after the backoff in
        // resumeAfterInterrupt has run out.
        if (phase == Phase.Interrupted) resumeAfterInterrupt()
    }

    // --- Chunking ---

    private val rollRunnable = Runnable {
        // If pause, stop or an interruption happened before the timer fired, the check fails and
        // the runnable does nothing.
        if (phase == Phase.Recording) {           // hết CHUNK_SECONDS: đóng chunk cũ, mở chunk mới
            closeCurrentChunk()
            if (openNewChunk()) {
                AgentStatusBridge.onPhase(ctx, phase, chunkCount)
                scheduleRoll()
            } else {                              // mở chunk mới lỗi → ngắt, KHÔNG ghi im
                phase = Phase.Interrupted
                AgentStatusBridge.onPhase(ctx, phase, chunkCount)
                resumeAfterInterrupt()            // thử tự mở lại theo backoff
            }
        }
    }

    /**
     * Cancelling first guarantees that at most one roll is pending, even when scheduleRoll is
     * called repeatedly.
     */
    private fun scheduleRoll() {
        cancelRoll()
        handler.postDelayed(rollRunnable, CHUNK_SECONDS * 1000L)
    }

    private fun cancelRoll() = handler.removeCallbacks(rollRunnable)

    private fun openNewChunk(): Boolean {
        val ok = runCatching {
            val dir = sessionDir ?: return false
            // The four-digit zero padding makes name order match chunk order up to 9999.
            // finalizeSessionSimple relies on this when it sorts by name.
            val name = "chunk-%04d.m4a".format(++chunkCount)
            val f = File(dir, name)
            // API 31 and later use the constructor that takes a Context. Older releases fall back
            // to the deprecated no-argument one.
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            rec = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(SAMPLE_RATE)
            r.setAudioEncodingBitRate(24_000)     // giọng, ~24kbps/mono/16k ổn
            r.setOutputFile(f.absolutePath)
            r.prepare(); r.start()
            rec = r; currentChunk = f; true
        }.getOrDefault(false)
        // Any exception from setup, prepare or start lands here. The half-built recorder is
        // released and the number is handed back, so the next file reuses it.
        if (!ok) { releaseRec(); currentChunk = null; chunkCount = (chunkCount - 1).coerceAtLeast(0) }
        return ok
    }

    /** Đóng chunk hiện tại; chunk nhỏ hơn [MIN_CHUNK_BYTES] bị xoá. */
    private fun closeCurrentChunk() {
        // The fields are cleared before stopping. Later roll or focus code therefore never sees a
        // recorder that has been stopped or released.
        val r = rec; val f = currentChunk
        rec = null; currentChunk = null
        r?.let { runCatching { it.stop() }; runCatching { it.release() } }
        // Chunk quá nhỏ (rỗng / hỏng) → bỏ, không đưa vào bản ghép.
        if (f != null && f.length() < MIN_CHUNK_BYTES) f.delete()
    }

    /**
     * This releases without calling stop(). It is used after a failed setup and in cancel(), where
     * stop() has already been attempted.
     */
    private fun releaseRec() { runCatching { rec?.release() }; rec = null }

    // --- Audio focus (không ghi im khi bị app khác giành micro) ---

    private fun requestFocus(): Boolean {
        // The request asks for permanent focus with speech attributes. The listener is attached
        // here, so focusListener drives every later loss and gain.
        val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(focusListener).build()
        focusReq = r
        return am.requestAudioFocus(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonFocus() { focusReq?.let { am.abandonAudioFocusRequest(it) }; focusReq = null }

    /**
     * A first attempt happens at once. After that, retries come at 500, 1000, 2000 and 4000 ms, so
     * there are five tries in about 7.5 s before it gives up.
     */
    private fun resumeAfterInterrupt() {
        // Chỉ mở lại khi đang bị ngắt (Interrupted).
        if (phase != Phase.Interrupted) return
        if (openNewChunk()) {
            phase = Phase.Recording; errorText = null; scheduleRoll()
            AgentStatusBridge.onPhase(ctx, phase, chunkCount)
            return
        }
        // Backoff có giới hạn; còn lỗi thì onAppActive() sẽ thử lại.
        val delays = longArrayOf(500, 1_000, 2_000, 4_000)
        var i = 0
        val r = object : Runnable {
            override fun run() {
                if (phase != Phase.Interrupted) return       // đã ngừng/đã phục hồi → dừng chuỗi thử
                if (openNewChunk()) {
                    phase = Phase.Recording; errorText = null; scheduleRoll()
                    AgentStatusBridge.onPhase(ctx, phase, chunkCount)
                } else if (i < delays.size) {
                    // The index i grows with each retry. Once all four delays are used, no further
                    // retry is posted.
                    handler.postDelayed(this, delays[i++])
                }
            }
        }
        // This schedules the first delayed try at 500 ms, and each failure within run() posts the
        // next one.
        handler.postDelayed(r, delays[i++])
    }

    companion object {
        const val CHUNK_SECONDS = 60
        const val SAMPLE_RATE = 16_000
        const val LEVEL_HISTORY = 90
        // File chunk dưới ngưỡng này được xem là hỏng và bị bỏ, không ghép vào output.
        const val MIN_CHUNK_BYTES = 8_000
        /** Số phiên dở đã được phục hồi, cộng dồn bởi [recoverLeftovers]. */
        @Volatile var pendingRecoverCount: Int = 0
        /** Thư mục gốc chứa các phiên ghi (filesDir/RecordingSessions). */
        fun sessionsRoot(ctx: Context) = File(ctx.filesDir, "RecordingSessions").apply { mkdirs() }

        /** mm:ss hoặc h:mm:ss. Âm ⇒ 00:00. */
        fun elapsedText(ms: Long): String {
            // Negative input is clamped to 0. For example, 65000 ms gives "01:05", and 3725000 ms
            // gives "1:02:05".
            val s = (ms / 1000).coerceAtLeast(0)
            return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
            else "%02d:%02d".format(s / 60, s % 60)
        }

        /**
         * Ghép các phiên còn dở trong RecordingSessions ra `filesDir/rec-out`. [excluding] = phiên bị BỎ QUA.
         * Trả về danh sách File bản ghi phục hồi được và cộng số đó vào [pendingRecoverCount].
         */
        fun recoverLeftovers(ctx: Context, excluding: File? = null): List<File> {
            // A missing or unreadable root yields an empty list. excluding lets the caller skip
            // the session that is still being recorded.
            val sessions = sessionsRoot(ctx).listFiles()?.filter {
                it.isDirectory && it.absolutePath != excluding?.absolutePath
            } ?: emptyList()
            // Each folder is joined separately, and a failed folder is left on disk for a later
            // call.
            val recovered = sessions.mapNotNull { finalizeSessionSimple(it) }
            if (recovered.isNotEmpty()) pendingRecoverCount += recovered.size
            return recovered
        }

        /**
         * Ghép `chunk-*.m4a` của một phiên thành MỘT file trong `filesDir/rec-out` (cạnh RecordingSessions).
         * Thư mục phiên được XOÁ sau khi ghép thành công; không có chunk hợp lệ thì xoá phiên và trả null.
         */
        fun finalizeSessionSimple(dir: File): File? {
            // The size filter matches the one in closeCurrentChunk, so chunks left by a killed
            // process below MIN_CHUNK_BYTES are also skipped.
            val chunks = dir.listFiles { f -> f.name.startsWith("chunk-") && f.extension == "m4a" && f.length() >= MIN_CHUNK_BYTES }
                ?.sortedBy { it.name } ?: emptyList()
            if (chunks.isEmpty()) { dir.deleteRecursively(); return null }
            // dir sits inside RecordingSessions, so going up two levels reaches filesDir and
            // rec-out ends up beside RecordingSessions.
            val rawOut = File(dir.parentFile!!.parentFile, "rec-out").apply { mkdirs() }
            val out = File(rawOut, "Ghi-am-${dir.name}.m4a")     // dir.name = stamp của phiên
            // A single chunk is copied byte for byte, and any existing output with the same name
            // is overwritten.
            val ok = if (chunks.size == 1) { chunks[0].copyTo(out, overwrite = true); true }   // chỉ 1 chunk → copy, khỏi mux
             else concatM4a(chunks.filter { hasAudioTrack(it) }, out)
            // A failed join removes the partial output and keeps the chunks, so the same session
            // can be joined on a later run.
            if (!ok || out.length() == 0L) { out.delete(); return null }
            dir.deleteRecursively()                           // xong mới dọn tạm → không mất gì
            return out
        }

        private fun hasAudioTrack(f: File): Boolean = runCatching {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(f.absolutePath)
                (0 until ex.trackCount).any {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }
            } finally { ex.release() }
        }.getOrDefault(false)

        /**
         * Ghép nhiều file AAC/MP4 thành 1 bằng MediaExtractor→MediaMuxer, GIỮ CODEC (không re-encode).
         * true nếu thành công.
         */
        fun concatM4a(inputs: List<File>, output: File): Boolean = runCatching {
            output.parentFile?.mkdirs(); if (output.exists()) output.delete()
            val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
            var muxerTrack = -1; var started = false; var offsetUs = 0L
            // A 1 MiB buffer holds one compressed sample at a time, and it is reused for every
            // sample of every input.
            val buf = ByteBuffer.allocate(1 shl 20); val info = MediaCodec.BufferInfo()
            for (f in inputs) {
                val ex = MediaExtractor().apply { setDataSource(f.absolutePath) }
                val tIdx = (0 until ex.trackCount).firstOrNull {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: run { ex.release(); return false }
                ex.selectTrack(tIdx)
                val format = ex.getTrackFormat(tIdx)
                // The muxer track takes its format from the first input that has an audio track.
                // Later inputs are written into that same track.
                if (!started) { muxerTrack = muxer.addTrack(format); muxer.start(); started = true }
                var endUs = 0L
                while (true) {
                    val sz = ex.readSampleData(buf, 0); if (sz < 0) break
                    // Each chunk's own timestamps start near zero, so they are shifted by
                    // offsetUs. For example, if the first chunk ends at 59,990,000 µs, the next
                    // one starts at 60,000,000 µs.
                    info.offset = 0; info.size = sz; info.presentationTimeUs = ex.sampleTime + offsetUs
                    info.flags = ex.sampleFlags
                    muxer.writeSampleData(muxerTrack, buf, info); endUs = info.presentationTimeUs; ex.advance()
                }
                // The next offset is this file's last sample time plus 10 ms, so timestamps keep
                // increasing from one chunk to the next.
                offsetUs = endUs + 10_000; ex.release()
            }
            // When no input reached muxer.start(), the muxer is released without stop().
            if (!started) { muxer.release(); return false }
            muxer.stop(); muxer.release(); true
            } finally { runCatching { muxer.release() } }
        }.getOrDefault(false)
    }
}
