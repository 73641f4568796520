package com.selvalio.ags.ui.speak

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.net.HostClient
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Máy nói câu trả lời.
 *
 *  • Giọng chọn được từ tab Nói (lưu SharedPreferences).
 *  • Tách câu, **đọc từng câu** để dừng được giữa chừng.
 */
class ReplySpeaker(internal val ctx: Context) {

    /** Báo lỗi ngắn lên UI (toast). */
    var onToast: ((String) -> Unit)? = null

    @Volatile var speaking = false
        internal set
    /** Audio đang làm gì (rảnh/ghi âm/đọc). */
    @Volatile var audioPhase: AudioPhase = AudioPhase.Idle
        private set
    /**
     * When set, synthesizeEdgeFile always returns null, which forces the device-voice fallback.
     */
    @Volatile var debugForceEdgeFail = false

    /** Các prompt đã đọc rồi — không đọc lại. */
    internal val spokenPromptIDs = HashSet<Int>()

    @Volatile var sentenceIndex = 0
        private set
    @Volatile var sentenceTotal = 0
        private set

    private var history: MutableList<Item> = ArrayList()

    /** Hàng đợi nói — bấm Hỏi là nối đuôi, không bắn cùng lúc. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val hangDoi = ArrayDeque<suspend () -> Unit>()
    @Volatile private var dangXửHangDoi = false

    /** Chế độ lái xe. */
    @Volatile var cheDoLaiXe = false
    /** Giữ hàng đợi nói khi [stop] (màn lái xe: dừng câu đang nói, các câu chờ vẫn đọc tiếp). */
    @Volatile var giuHangDoi = false

    // ── Clip lái xe đang phát (giây) ──
    @Volatile var isPlayingClip = false
    @Volatile var playingClipID: String? = null
    @Volatile var clipPosition = 0.0
        get() = if (isPlayingClip) player?.let { runCatching { it.currentPosition / 1000.0 }.getOrNull() } ?: field else field
    @Volatile var clipDuration = 0.0

    private val prefs: SharedPreferences get() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    enum class AudioPhase { Idle, Recording, Playback }

    private var player: MediaPlayer? = null
    private var choPhat: Continuation<Unit>? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false

    init {
        loadHistory()
        initTts()
    }

    fun markRecording(on: Boolean) {
        audioPhase = if (on) AudioPhase.Recording else AudioPhase.Idle
    }

    /**
     * Chỉ bản debug: nạp sẵn một câu lái xe vào lịch sử.
     */
    fun debugSeedLaiXe(conv: Int, question: String, answer: String) {
        // Release builds return here without seeding anything.
        if (!BuildConfig.DEBUG) return
        remember(9001, question, answer, conv)
    }

    // ── Cấu hình ────────────────────────────────────────────────────────────
    fun rate() = prefs.getFloat(RATE_KEY, 1.0f).coerceIn(0.5f, 1.8f)
    /**
     * A stored volume of zero or below means full volume rather than the minimum. A stored 0 gives
     * 1.0, while 0.05 gives 0.1.
     */
    fun volume() = prefs.getFloat(VOLUME_KEY, 1.0f).let { if (it <= 0f) 1f else it.coerceIn(0.1f, 1.0f) }
    fun voiceId() = prefs.getString(VOICE_KEY, "") ?: ""
    fun setRate(v: Float) = prefs.edit().putFloat(RATE_KEY, v.coerceIn(0.5f, 1.8f)).apply()
    fun setVolume(v: Float) = prefs.edit().putFloat(VOLUME_KEY, v.coerceIn(0.1f, 1.0f)).apply()
    fun setVoiceId(v: String) = prefs.edit().putString(VOICE_KEY, v).apply()

    fun history(): List<Item> = history.toList()

    /** Câu trả lời vừa hỏi xong — ghi vào lịch sử rồi đọc lên. */
    fun ganCauTraLoi(id: Int, text: String, quaHangDoi: Boolean = false) {
        val sạch = ReplySpeakerText.readable(text)
        // The exact text "DONE" counts as no answer and is neither stored nor spoken.
        if (sạch.isEmpty() || sạch == "DONE") return
        remember(id, "", sạch, null)
        spokenPromptIDs.add(id)   // đánh dấu đã đọc, đừng tra lại
        if (quaHangDoi) enqueueSpeak { speakText(sạch) }
        else {
            // Bỏ hàng đợi cũ rồi nói ngay, không nối đuôi.
            hangDoi.clear()
            scope.launch { speakText(sạch) }
        }
    }

    /** Nối đuôi hàng đợi nói — từng câu một, không đè nhau. */
    private fun enqueueSpeak(block: suspend () -> Unit) {
        hangDoi.addLast(block)
        if (dangXửHangDoi) return
        dangXửHangDoi = true
        scope.launch {
            // This drains blocks added while earlier ones are still running. The flag is cleared
            // only once the queue is empty, so the next enqueue starts a fresh loop.
            while (hangDoi.isNotEmpty()) hangDoi.removeFirst().invoke()
            dangXửHangDoi = false
        }
    }

    /** Đọc từ câu thứ `from` trở đi — có `client` thì qua host, không thì giọng máy. */
    suspend fun speakFromSentence(text: String, from: Int, client: HostClient? = null) {
        val sạch = ReplySpeakerText.readable(text)
        if (sạch.isEmpty() || sạch == "DONE") return
        val câu = ReplySpeakerText.sentences(sạch).ifEmpty { listOf(sạch) }
        sentenceTotal = câu.size
        // Clamping keeps a too-large or negative start inside the sentence list. For 3 sentences,
        // from = 7 starts at index 2.
        sentenceIndex = from.coerceIn(0, câu.lastIndex)
        val phần = câu.drop(sentenceIndex)
        if (client != null) {
            for ((i, s) in phần.withIndex()) {
                sentenceIndex = from.coerceIn(0, câu.lastIndex) + i
                speakViaHost(client, s)
            }
        } else speakDevice(phần)
    }

    /** Đọc một đoạn: có `client` → qua host, không thì giọng máy. */
    suspend fun speakText(text: String, client: HostClient? = null) {
        // With a client, the raw text is passed on. speakViaHost does its own cleaning and "DONE"
        // check.
        if (client != null) { speakViaHost(client, text); return }
        val sạch = ReplySpeakerText.readable(text)
        if (sạch.isEmpty() || sạch == "DONE") return
        val câu = ReplySpeakerText.sentences(sạch).ifEmpty { listOf(sạch) }
        speakDevice(câu)
    }

    /** Tạo clip lái xe từ một câu host vừa trả, rồi phát. `client` để đọc bằng đúng giọng với host. */
    suspend fun taoVaEnqueueClip(text: String, kind: String, conv: Int, promptID: Int?, itemID: Int?, client: HostClient? = null) {
        val store = VoiceClipStore.get(ctx)
        val treo = store.taoCho(conv, promptID, kind, text, itemID)
        val sạch = ReplySpeakerText.readable(text)
        // Nothing is readable, so the pending clip just created is removed.
        if (sạch.isEmpty()) { store.donClipTreo(); return }
        // Giọng Edge qua host nếu đã đồng ý.
        val edgeId = voiceId()
        val hostId = EdgeTTS.hostVoiceId(edgeId)
        if (EdgeTTS.consented(ctx) && hostId != null) {
            val file = synthesizeEdgeFile(client, sạch, hostId, edgeId)
            if (file != null) {
                // The clip keeps the synthesized file's extension and falls back to "wav" when it
                // has none.
                val tên = "clip-${treo.id}.${file.extension.ifEmpty { "wav" }}"
                VoiceClipStore.ghiAtomic(ctx, file.readBytes(), tên)?.let { đích ->
                    treo.fileName = tên; treo.fileReady = true; store.update(treo)
                    playFile(đích)
                    return
                }
            } else onToast?.invoke("Giọng Edge chưa đọc được — kiểm tra mạng")
        }
        // Không có file Edge thì đọc bằng giọng máy.
        treo.fileReady = true; store.update(treo)
        speakDevice(ReplySpeakerText.sentences(sạch).ifEmpty { listOf(sạch) })
    }

    /** Đổi mã tạm sang mã thật trong lịch sử và danh sách đã đọc. */
    fun doiMa(tam: Int, thanh: Int) {
        // Only the first entry with the temporary id is renamed.
        history.indexOfFirst { it.id == tam }.takeIf { it >= 0 }?.let { history[it] = history[it].copy(id = thanh); saveHistory() }
        spokenPromptIDs.remove(tam); spokenPromptIDs.add(thanh)
    }

    /**
     * Tra lịch sử host (agent_qa) tìm câu trả lời cho một câu hỏi, bỏ qua các mã trong `boQuaIDs`.
     * Trả (mã, text), hoặc null khi chưa thấy.
     */
    suspend fun timCauTraLoi(client: HostClient, conv: Int, question: String, boQuaIDs: Set<Int>): Pair<Int, String>? =
        withContext(Dispatchers.IO) {
            val hỏi = ReplySpeakerText.readable(question)
            // Only one entry is requested. Any failure of the call ends the lookup with null.
            val arr = runCatching { client.agentQa(conv, 1) }.getOrNull() ?: return@withContext null
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optInt("prompt_id", 0)
                if (id == 0 || id in boQuaIDs) continue
                // Both questions are compared in readable form, so formatting differences do not
                // block a match.
                if (ReplySpeakerText.readable(o.optString("cau_hoi")) != hỏi) continue
                val trảLời = ReplySpeakerText.readable(o.optString("tra_loi"))
                if (trảLời.isEmpty() || trảLời == "DONE") continue
                return@withContext id to trảLời
            }
            null
        }

    // ── Lịch sử câu trả lời đã đọc ─────────────────────────────────────────

    data class Item(val id: Int, var text: String, val at: Long, var question: String? = null, var conv: Int? = null)

    private fun loadHistory() {
        val raw = prefs.getString(HISTORY_KEY, null) ?: return
        /**
         * Unparseable stored history is ignored, and history stays empty.
         */
        runCatching {
            val arr = JSONArray(raw)
            history = MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Item(o.optInt("id"), o.optString("text"), o.optLong("at"),
                    o.optString("question").ifEmpty { null },
                    if (o.has("conv") && !o.isNull("conv")) o.optInt("conv") else null)
            }
        }
    }

    internal fun saveHistory() {
        val arr = JSONArray()
        for (it in history) arr.put(JSONObject()
            .put("id", it.id).put("text", it.text).put("at", it.at)
            .also { o -> it.question?.let { q -> o.put("question", q) } }
            .also { o -> it.conv?.let { c -> o.put("conv", c) } })
        prefs.edit().putString(HISTORY_KEY, arr.toString()).apply()
    }

    internal fun remember(id: Int, question: String, text: String, conv: Int?) {
        // Dropping any entry with the same id first moves a replayed answer to the top instead of
        // duplicating it.
        history.removeAll { it.id == id }          // re-play move-to-top, khỏi trùng
        history.add(0, Item(id, text, System.currentTimeMillis(), question.ifEmpty { null }, conv))
        // Only the 30 newest entries are kept. Index 0 is always the newest.
        if (history.size > 30) history = history.take(30).toMutableList()
        saveHistory()
    }

    // ── TTS hệ thống ────────────────────────────────────────────────────────

    private fun initTts() {
        tts = TextToSpeech(ctx) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) {
                // Ưu tiên tiếng Việt, không có thì rơi về tiếng Anh.
                val r = tts?.setLanguage(Locale("vi", "VN"))
                // If Vietnamese voice data is missing or unsupported, speech falls back to US
                // English.
                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(Locale.US)
                }
            }
        }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { speaking = true }
            override fun onDone(utteranceId: String?) { speaking = false }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { speaking = false }
        })
    }

    /** Dừng ngang — dừng TTS và clip đang phát. */
    fun stop() {
        // Clearing the flag lets the next enqueueSpeak start a new draining loop.
        if (!giuHangDoi) { hangDoi.clear(); dangXửHangDoi = false }   // bỏ cả những câu đang ngồi chờ
        tts?.stop()
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
        choPhat?.let { k -> choPhat = null; runCatching { k.resume(Unit) } }
        speaking = false; isPlayingClip = false; playingClipID = null
        sentenceIndex = 0; sentenceTotal = 0
        enterAudio(AudioPhase.Idle)
    }

    /** Vào phase audio — luôn trả true. */
    fun enterAudio(phase: AudioPhase): Boolean {
        audioPhase = phase
        return true
    }

    /** Nút preview ở tab Nói. */
    suspend fun preview() = speakText(PREVIEW)

    /**
     * Tự đọc câu trả lời mới nhất của cuộc trò chuyện `conv` qua host.
     * Trả text đã đọc, hoặc chuỗi rỗng nếu chưa có câu mới.
     */
    suspend fun speakLatest(client: HostClient, conv: Int): String = withContext(Dispatchers.IO) {
        // Thử tối đa 15 lần, cách nhau 2 giây, chờ host có câu trả lời.
        suspend fun oneShot(): JSONObject? {
            // There are up to 15 attempts with 2 s between them, about 28 s of waiting. A failed
            // agentQa call, or an object without a readable answer yet, counts as "not yet". The
            // first object with an answer ends the wait.
            for (a in 0 until 15) {
                if (a > 0) delay(2000)
                runCatching { client.agentQa(conv, 1).optJSONObject(0) }
                    .getOrNull()?.takeIf { ReplySpeakerText.readable(it.optString("tra_loi")).isNotEmpty() }?.let { return it }
            }
            return null
        }
        var q = oneShot() ?: return@withContext ""
        val promptID = q.optInt("prompt_id", 0)
        var text = ReplySpeakerText.readable(q.optString("tra_loi"))
        // A prompt answered with "DONE" is recorded as spoken. Later calls for the same prompt
        // then return "" without reading it. The set is only touched on the main thread.
        if (promptID == 0 || text.isEmpty() || text == "DONE") {
            // Chưa có câu trả lời thì thôi; DONE thì chỉ đánh dấu prompt này, không đọc.
            if (promptID != 0 && text == "DONE") withContext(Dispatchers.Main) { spokenPromptIDs.add(promptID) }
            return@withContext ""
        }
        // Đã đọc rồi thì thôi.
        if (!withContext(Dispatchers.Main) { spokenPromptIDs.add(promptID) }) return@withContext ""
        val question = ReplySpeakerText.readable(q.optString("cau_hoi"))
        // History and its prefs write go through the main thread, like every other caller of
        // remember.
        withContext(Dispatchers.Main) { remember(promptID, question, text, conv) }
        speakViaHost(client, text)
        return@withContext text
    }

    /** Đọc câu trả lời: nếu giọng chọn là Edge và đã đồng ý → đọc qua host; không thì giọng máy. */
    suspend fun speakViaHost(client: HostClient?, text: String) {
        val sạch = ReplySpeakerText.readable(text)
        if (sạch.isEmpty() || sạch == "DONE") return
        val ngôi = voiceId()
        val hostVoice = EdgeTTS.hostVoiceId(ngôi)
        if (hostVoice != null && EdgeTTS.consented(ctx)) {
            // Tổng hợp và phát từng câu một.
            for (câu in ReplySpeakerText.sentences(sạch).ifEmpty { listOf(sạch) }) {
                val file = synthesizeEdgeFile(client, câu, hostVoice, ngôi)
                if (file == null) {
                    // Báo lỗi rồi đọc câu này bằng giọng máy.
                    onToast?.invoke("Giọng Edge chưa đọc được — kiểm tra mạng")
                    // Only the sentence that failed uses the device voice. The next sentence tries
                    // Edge again.
                    speakDevice(listOf(câu))
                    continue
                }
                playFile(file)
            }
        } else {
            speakDevice(ReplySpeakerText.sentences(sạch).ifEmpty { listOf(sạch) })
        }
    }

    /** Tạo file âm thanh Edge qua host; null nếu không được. */
    private suspend fun synthesizeEdgeFile(client: HostClient?, text: String, hostVoice: String, ngôi: String): File? {
        if (debugForceEdgeFail) return null
        return withContext(Dispatchers.IO) {
            val cache = SharedAudioCache(ctx)
            // The cache key is "hum:" plus the host voice, then the first 16 hex characters of a
            // SHA-256 over the first 400 characters, a "|" and the full length. A 1000-character
            // text is hashed as its first 400 characters followed by "|1000".
            val liveId = "hum:$hostVoice|" + java.security.MessageDigest.getInstance("SHA-256")
                .digest("${text.take(400)}|${text.length}".toByteArray())
                .joinToString("") { "%02x".format(it) }.take(16)
            // Có trong cache thì dùng luôn, không thì nhờ host đọc.
            if (ngôi.isEmpty() || ngôi == "model") {
                cache.hit(liveId, "edge")?.let { return@withContext it }
                client?.speakBytes(text)?.let { cache.persistRawLive(liveId, it) }?.let { return@withContext it }
            }
            runCatching { cache.getOrRegister(text, client, EdgeTTS.voiceName(hostVoice)) }.getOrNull()
        }
    }

    /**
     * Nạp các câu hỏi/trả lời mới nhất của `conv` từ host vào lịch sử; câu chưa có trả lời (hoặc
     * "DONE") giữ text rỗng để màn lái xe canh tiếp.
     */
    suspend fun napMoiNhat(client: HostClient, conv: Int) {
        val arr = withContext(Dispatchers.IO) { client.agentQa(conv, 5) }
        // Oldest first, so the newest ends on top of the history.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            val pid = o.optInt("prompt_id", 0)
            if (pid == 0) continue
            val text = ReplySpeakerText.readable(o.optString("tra_loi")).takeIf { it != "DONE" }.orEmpty()
            napMoiNhatRemember(pid, ReplySpeakerText.readable(o.optString("cau_hoi")), text, conv)
        }
    }

    /** Phát clip lái xe `id` (file trong [VoiceClipStore]); chờ tới khi phát xong hoặc lỗi. */
    suspend fun playClip(id: String) = withContext(Dispatchers.Main) {
        val file = VoiceClipStore.get(ctx).clip(id)?.fileURL(ctx)?.takeIf { it.exists() } ?: return@withContext
        stop()
        enterAudio(AudioPhase.Playback); speaking = true
        isPlayingClip = true; playingClipID = id; clipPosition = 0.0; clipDuration = 0.0
        suspendCoroutine<Unit> { k ->
            runCatching {
                val mp = MediaPlayer()
                mp.setDataSource(file.absolutePath); mp.setVolume(volume(), volume())
                mp.setOnPreparedListener(PhatClipPreparedListener(this@ReplySpeaker, mp))
                mp.setOnCompletionListener(PhatClipCompletionListener(this@ReplySpeaker, k))
                mp.setOnErrorListener(PhatClipErrorListener(this@ReplySpeaker, k))
                player = mp; choPhat = k
                mp.prepareAsync()
            }.onFailure { speaking = false; isPlayingClip = false; playingClipID = null; enterAudio(AudioPhase.Idle); k.resume(Unit) }
        }
    }

    /** Tua clip đang phát tới `sec` giây. */
    fun seekClip(sec: Double) {
        val mp = player ?: return
        if (!isPlayingClip) return
        runCatching { mp.seekTo((sec * 1000).toInt()) }
        clipPosition = sec
    }

    /** Phát một file âm thanh bằng MediaPlayer, chờ phát xong. */
    private suspend fun playFile(file: File) = kotlinx.coroutines.withContext(Dispatchers.Main) {
        enterAudio(AudioPhase.Playback); speaking = true
        // The coroutine stays suspended until playback completes or errors. If setup or prepare
        // throws, it resumes at once and the file is skipped.
        suspendCoroutine<Unit> { k ->
            runCatching {
                // Any previous player is released before a new one takes its place.
                player?.release()
                val mp = MediaPlayer()
                player = mp; choPhat = k
                mp.setDataSource(file.absolutePath); mp.setVolume(volume(), volume())
                mp.setOnCompletionListener { speaking = false; k.resume(Unit) }
                mp.setOnErrorListener { _, _, _ -> speaking = false; k.resume(Unit); true }
                mp.prepare(); mp.start()
            }.onFailure { player?.let { p -> runCatching { p.release() } }; player = null; choPhat = null; speaking = false; enterAudio(AudioPhase.Idle); k.resume(Unit) }   // file hỏng → bỏ qua
        }
    }

    /** Đọc bằng máy — đọc từng câu. */
    private suspend fun speakDevice(parts: List<String>) {
        if (!ttsReady) {
            // Engine có thể chưa kịp nạp — đợi ngắn.
            repeat(30) { if (!ttsReady) delay(100) }
        }
        val engine = tts ?: return
        engine.setSpeechRate(rate())
        enterAudio(AudioPhase.Playback)
        speaking = true
        sentenceTotal = parts.size
        var dừng = false
        for (i in parts.indices) {
            sentenceIndex = i
            val uid = "ags-${UUID.randomUUID()}"
            // The first sentence flushes whatever the engine was still saying. Later sentences are
            // added, but each one starts only after the previous one finished.
            val mode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            // Chờ xong từng câu mới nói câu sau → dừng được ngang.
            suspendCoroutine<Unit> { cont ->
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    override fun onDone(id: String?) {
                        // Callbacks whose id does not match are ignored. A late onDone from a
                        // flushed utterance therefore cannot resume this wait a second time.
                        if (id == uid) cont.resume(Unit)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) {
                        if (id == uid) cont.resume(Unit)
                    }
                    override fun onStop(id: String?, interrupted: Boolean) {
                        if (id == uid) { dừng = true; cont.resume(Unit) }
                    }
                })
                if (engine.speak(parts[i], mode, null, uid) != TextToSpeech.SUCCESS) cont.resume(Unit)
            }
            if (dừng) break
        }
        speaking = false
        enterAudio(AudioPhase.Idle)
    }

    companion object {
        const val RATE_KEY = "ags.native.speakRate"
        const val VOLUME_KEY = "ags.native.speakVolume"
        const val VOICE_KEY = "ags.native.speakVoice"
        const val HISTORY_KEY = "ags.native.speakHistory"
        const val PREFS = "ags.native"
        const val SYNTH_TIMEOUT_MS = 20_000L
        const val PREVIEW = "Trăng Đen Ây Dừn Si. Biến Ây Ai thành nhân sự thật"
        @Volatile private var shared: ReplySpeaker? = null
        /**
         * Double-checked creation yields one shared instance. It holds the application context so
         * that no Activity is kept alive.
         */
        fun get(ctx: Context): ReplySpeaker =
            shared ?: synchronized(this) { shared ?: ReplySpeaker(ctx.applicationContext).also { shared = it } }
    }
}
