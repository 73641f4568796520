/*
 * Records microphone audio to an AAC .m4a file in a per-session cache folder, then turns the
 * recorded segments into text on the device. start opens a MediaRecorder and sets the shared state
 * (rec, startedAt, sessionDir, segmentFiles) that tick, stop and huy read, and the caller must
 * call tick repeatedly to refresh elapsedMs and level. stop collects the session's .m4a files into
 * segmentFiles, which transcribe consumes: each file is decoded, cut into speech chunks of at most
 * 50 seconds, and each chunk is played through an AudioTrack while a one-shot recognizer listens.
 * Chunk files go into a temporary split folder that is deleted when transcription ends.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build

import com.selvalio.ags.chat.AppBackground
import com.selvalio.ags.service.AgentStatusService

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Ghi âm AGS Speak — AAC 16kHz mono ra file .m4a bằng [android.media.MediaRecorder].
 * Gọi [start] khi đang ghi thì không làm gì thêm.
 */
class VoiceRecorder(private val ctx: Context) {

  // ── State ─────────────────────────────────────────────────────
  @Volatile var isRecording: Boolean = false
    private set
  var elapsedMs: Long = 0; private set
  var errorText: String? = null; private set
  val hasFiles: Boolean get() = segmentFiles.isNotEmpty()
  /**
   * Returns a copy, so callers cannot change the internal list.
   */
  val segmentURLs: List<File> get() = segmentFiles.toList()

  /**
   * Non-null from recorder creation in start until releaseRec.
   */
  private var rec: MediaRecorder? = null
  private var startedAt: Long = 0
  private val segmentFiles = mutableListOf<File>()
  private var sessionDir: File? = null
  var level: Float = 0f; private set
  private var levelTick: Long = 0

  companion object {

    /**
     * Negative input shows as 00:00; for example, 125000 ms gives s = 125 and "02:05".
     */
    fun elapsedText(ms: Long): String {
      val s = maxOf(ms / 1000, 0)
      return String.format("%02d:%02d", s / 60, s % 60)
    }
  }

  // ── Start / Stop / Cancel ───────────────────────────────────────

  fun start(): Boolean {
    // A second start while recording reports success without touching the running recorder.
    if (isRecording) return true
    errorText = null

    // Each start gets a fresh timestamped folder and clears the previous segment list.
    val dir = File(ctx.cacheDir, "VoiceSpeak/voice-${System.currentTimeMillis()}")
    dir.mkdirs()
    sessionDir = dir
    segmentFiles.clear()
    elapsedMs = 0
    level = 0f

    val out = File(dir, "seg-000.m4a")

    try {
      val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
      rec = r
      // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
      r.setAudioSource(MediaRecorder.AudioSource.MIC)
      r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      r.setAudioChannels(1)
      r.setAudioSamplingRate(16000)
      r.setAudioEncodingBitRate(24000)
      r.setOutputFile(out.absolutePath)
      r.prepare()
      r.start()
      // Recording state is set only after start succeeds, so a throw leaves isRecording false.
      rec = r
      startedAt = System.currentTimeMillis()
      isRecording = true
      AgentStatusService.start(ctx, "AGS Speak đang nghe", "Chạm để mở Speak")
      AppBackground.recordingBegan("voice")
      return true
    } catch (e: Throwable) {
      // The message is kept for the caller to show, and start returns false.
      errorText = "Không bắt đầu ghi được: ${e.message}"
      releaseRec()
      return false
    }
  }

  /** Gọi định kỳ — cập nhật elapsed + mic level. */
  fun tick() {
    if (!isRecording) return
    elapsedMs = System.currentTimeMillis() - startedAt
    // Mic level throttled ~100ms
    val now = System.currentTimeMillis()
    // Amplitude is sampled at most every 100 ms, while elapsedMs updates on every call.
    if (now - levelTick >= 100) {
      levelTick = now
      // Any failure reading the amplitude counts as silence; 16384 maps to a level of about 0.5,
      // and the value is clamped to 0–1.
      val amp = try { rec?.maxAmplitude ?: 0 } catch (e: Throwable) { 0 }
      level = (amp / 32767f).coerceIn(0f, 1f)
    }
  }

  /** Stop recording → trả danh sách segment file. */
  fun stop(): List<File> {
    // When not recording, this returns the last known list without touching the recorder.
    if (!isRecording) return segmentFiles.toList()
    isRecording = false
    level = 0f
    val files: List<File>? = try {
      rec?.stop()
      // Sorting by name keeps seg-000 first; a throw leaves files null so segmentFiles keeps its
      // old contents.
      sessionDir?.listFiles()?.filter { it.extension == "m4a" }?.sortedBy { it.name }
    } catch (e: Throwable) {
      null
    }
    releaseRec()
    AppBackground.recordingEnded("voice")
    // Ends the status service with finish, while huy uses stop.
    AgentStatusService.finish(ctx)
    if (files != null) {
      segmentFiles.clear(); segmentFiles.addAll(files)
    }
    return segmentFiles.toList()
  }

  /** Huỷ ghi âm, giữ nguyên các file đã có. */
  fun huy() {
    // This still runs when recording has ended but files remain, so teardown calls repeat.
    if (!isRecording && segmentFiles.isEmpty()) return
    isRecording = false
    level = 0f
    try { rec?.stop() } catch (e: Throwable) { /* ignore */ }
    releaseRec()
    AppBackground.recordingEnded("voice")
    AgentStatusService.stop(ctx)
  }

  /**
   * Removes the whole session folder, including every segment, and resets the counters.
   */
  fun discardFiles() { sessionDir?.deleteRecursively(); sessionDir = null; segmentFiles.clear(); elapsedMs = 0 }

  fun stopForHostFail(toast: (String) -> Unit) {
    // A host failure during recording cancels the recording and keeps its files.
    if (isRecording) { huy(); toast("Mất kết nối host — đã dừng ghi Speak") }
    else AgentStatusService.stop(ctx)
  }

  // ── Split: tách đoạn nói ≤ 50s ────────────────────

  fun speechChunks(of: File, into: File): List<File> {
    into.mkdirs()
    val decoded = VoicePcm.decodeToPcm(of)
    val ranges = speechRanges(decoded.samples, decoded.sampleRate)
    // No speech ranges means the file produces no chunks.
    if (ranges.isEmpty()) return emptyList()

    val base = of.nameWithoutExtension
    val sr = decoded.sampleRate

    // One range spanning the whole file means no silence was trimmed, so a clip of 50 s or less is
    // returned unchanged instead of being rewritten.
    if (ranges.size == 1 && ranges[0].from == 0L && ranges[0].count == decoded.samples.size.toLong()) {
      val durSec = decoded.samples.size.toDouble() / sr
      return if (durSec <= VoiceSplitLogic.MAX_CHUNK_GIAY) listOf(of) else splitPcm(decoded, into, base)
    }

    val out = mutableListOf<File>()
    for ((i, r) in ranges.withIndex()) {
      val dur = r.count.toDouble() / sr
      if (dur <= VoiceSplitLogic.MAX_CHUNK_GIAY) {
        // For example, base "seg-000" and the first range give "seg-000-s1.wav".
        val dst = File(into, "$base-s${i + 1}.wav")
        VoicePcm.writeWavMono16(decoded.samples, sr, r.from.toInt(), r.count.toInt(), dst)
        out.add(dst)
      } else {
        // The end is clamped to the array size before copying a long range for further splitting.
        val slice = decoded.samples.copyOfRange(
          r.from.toInt(),
          minOf((r.from + r.count).toInt(), decoded.samples.size),
        )
        // Sub-parts are named like "seg-000-s2-p1.wav".
        out.addAll(splitPcm(VoicePcm.Decoded(slice, sr), into, "$base-s${i + 1}"))
      }
    }
    return out
  }

  fun speechRanges(samples: FloatArray, sampleRate: Int): List<VoiceSplitLogic.FrameRange> {
    if (samples.isEmpty() || sampleRate <= 0) return emptyList()
    // Blocks are 0.1 s long; at 16000 Hz, 4000 samples give 3 blocks of 1600, 1600 and 800
    // samples.
    val block = maxOf(1, (sampleRate * 0.1).toInt())
    val nBlocks = (samples.size + block - 1) / block
    val rmsBlocks = DoubleArray(nBlocks) { t ->
      val s0 = t * block
      val n = minOf(block, samples.size - s0)
      VoiceSplitLogic.rms(samples, s0, n)
    }
    return VoiceSplitLogic.speechRangesFromRmsBlocks(rmsBlocks, sampleRate, samples.size.toLong())
  }

  // ── On-device STT ──────────────────────────────────────────

  /**
   * Chuyển giọng sang chữ trên máy qua [VoiceOnDeviceSpeech]: tách từng segment
   * thành đoạn nói rồi nhận dạng từng đoạn. Không có chữ nào → throw Empty.
   */
  suspend fun transcribe(): String = withContext(Dispatchers.IO) {
    if (segmentFiles.isEmpty()) throw VoiceOnDeviceSpeech.VoiceSpeechError.Empty()
    // This separate split folder keeps chunk WAVs out of the session folder.
    val tmp = File(ctx.cacheDir, "VoiceSpeak/split-${System.currentTimeMillis()}").apply { mkdirs() }
    try {
      val out = mutableListOf<String>()
      for (seg in segmentFiles) {
        if (!seg.exists()) throw Exception("Không đọc được file ghi âm.")
        // If splitting fails, the whole segment is recognized as one chunk.
        val chunks = try { speechChunks(of = seg, into = tmp) } catch (_: Exception) { listOf(seg) }
        if (chunks.isEmpty()) continue
        for (ch in chunks) {
          try {
            val t = recognizeChunk(ch)
            if (t.isNotBlank()) out.add(t.trim())
          } catch (e: VoiceOnDeviceSpeech.VoiceSpeechError.Denied) {
            throw e
          } catch (e: VoiceOnDeviceSpeech.VoiceSpeechError.Unsupported) {
            throw e
          } catch (_: VoiceOnDeviceSpeech.VoiceSpeechError.Empty) {
            /* bỏ qua chunk lặng */
          } catch (e: CancellationException) {
            throw e
          } catch (_: Exception) {
            /* bỏ qua chunk lỗi */
          }
        }
      }
      // Texts are joined with spaces; an empty result throws Empty.
      out.joinToString(" ").trim().ifEmpty { throw VoiceOnDeviceSpeech.VoiceSpeechError.Empty() }
    } finally {
      // Runs on success and on failure, so temporary chunks never outlive the call.
      tmp.deleteRecursively()
    }
  }

  private suspend fun recognizeChunk(chunk: File): String {
    if (!VoiceOnDeviceSpeech.isAvailable(ctx)) {
      throw VoiceOnDeviceSpeech.VoiceSpeechError.Unsupported()
    }
    // Only wav and m4a are decoded; otherwise, or when decoding yields no samples, recognition
    // falls back to live listening.
    val pcm = if (chunk.extension.equals("wav", true) || chunk.extension.equals("m4a", true)) {
      runCatching { VoicePcm.decodeToPcm(chunk) }.getOrNull()
    } else null
    if (pcm != null && pcm.samples.isNotEmpty()) return recognizeByPlayback(pcm)
    return VoiceOnDeviceSpeech.listenOnce(ctx)
  }

  private suspend fun recognizeByPlayback(pcm: VoicePcm.Decoded): String = coroutineScope {
    // The recognizer runs on the main thread with a 25 s limit while playback blocks an IO thread.
    val srJob = async(Dispatchers.Main) {
      VoiceOnDeviceSpeech.listenOnce(ctx, timeoutMs = 25_000)
    }
    // This wait lets listening start before audio plays.
    delay(400)
    withContext(Dispatchers.IO) { playPcmBlocking(pcm) }
    try {
      // If the recognizer throws, its job is cancelled and the error is passed on.
      srJob.await()
    } catch (e: Exception) {
      srJob.cancel()
      throw e
    }
  }

  /** Phát PCM ra loa qua [android.media.AudioTrack]; chặn đến khi ghi xong dữ liệu. */
  private fun playPcmBlocking(pcm: VoicePcm.Decoded) {
    val sr = pcm.sampleRate
    // Convert float → 16-bit PCM
    val frameCount = pcm.samples.size
    val pcmData = ShortArray(frameCount)
    for (i in 0 until frameCount) {
      val v = pcm.samples[i]
      // Floats are scaled to 16-bit, so 0.5 becomes 16383 and 1.2 is clamped to 32767.
      pcmData[i] = (v * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    // The buffer uses the minimum size, so writes block and follow playback.
    val minBuf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val track = AudioTrack.Builder()
      .setAudioAttributes(attrs)
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(sr)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build(),
      )
      .setBufferSizeInBytes(minBuf)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    try {
      track.play()
      // Write in chunks of 2048 samples
      val tmp = ShortArray(2048)
      var o = 0
      while (o < pcmData.size) {
        // Writes in 2048-sample pieces; the last piece may be shorter.
        val n = minOf(tmp.size, pcmData.size - o)
        System.arraycopy(pcmData, o, tmp, 0, n)
        track.write(tmp, 0, n)
        o += n
      }
      Thread.sleep(200) // small fixed grace
    } catch (e: Throwable) {
      // On failure the track is stopped and released before the error is rethrown.
      try { track.stop() } catch (_: Throwable) {}
      track.release()
      throw e
    }
    try { track.stop() } catch (_: Throwable) {}
    track.release()
  }

  private fun splitPcm(decoded: VoicePcm.Decoded, into: File, base: String): List<File> {
    val sr = decoded.sampleRate
    val total = decoded.samples.size.toLong()
    val out = mutableListOf<File>()
    var cursor = 0L
    var idx = 0
    while (true) {
      // A null cut means the rest fits, and the rms lambda returns null outside the sample array.
      val cut = VoiceSplitLogic.nextSplitCut(
        rmsOfBlock = { at, count ->
          val i = at.toInt(); val c = count.toInt()
          if (i < 0 || i >= decoded.samples.size) null
          else VoiceSplitLogic.rms(decoded.samples, i, minOf(c, decoded.samples.size - i))
        },
        sampleRate = sr,
        totalFrames = total,
        offset = cursor,
      )
      idx++
      val end = cut ?: total
      // Parts are numbered from p1, each running from the cursor to the cut.
      val dst = File(into, "$base-p$idx.wav")
      VoicePcm.writeWavMono16(decoded.samples, sr, cursor.toInt(), (end - cursor).toInt(), dst)
      out.add(dst)
      // The final part reaches the total length, which ends the loop.
      if (cut == null) break
      cursor = cut
    }
    return out
  }

  private fun releaseRec() {
    // Release errors are ignored, so rec is always cleared.
    try { rec?.release() } catch (e: Throwable) { /* ignore */ }
    rec = null
  }
}
