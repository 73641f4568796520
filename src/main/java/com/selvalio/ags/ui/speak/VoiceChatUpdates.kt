/*
 * Collects mid-run updates for one voice prompt and turns them into speech. choCapNhat polls the
 * updates endpoint every 2.5 s, and nhanTuWS accepts pushed updates. Both paths go through nhan,
 * which drops duplicates using prompt:id keys that are also saved in shared preferences. A "done"
 * update passes its text to ReplySpeaker and ends the wait; "progress" and "start" text becomes
 * clips only while docTienDo returns true. After 15 minutes with no done, choDuongLui takes over
 * and searches for the final answer once the PTY pool reports the conversation idle. cauHinh must
 * run first.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Bộ thu cập nhật giữa tiến trình của prompt voice qua
 * `GET /api/cloud/voice-chat/updates`.
 */
class VoiceChatUpdates(private val appContext: Context) {
    /**
     * A SupervisorJob keeps one failed child launch from cancelling the whole scope. With
     * Main.immediate, the poll loops touch these fields on the main thread and switch to IO only
     * for network work.
     */
    private val job: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)

    private var target: ConvTarget? = null
    private var conv: Int = 0
    private var session: AGSSession? = null

    private var pollJob: Job? = null
    private var luiJob: Job? = null

    /** Cursor theo prompt; cache tiến trình đã đọc để dedupe. */
    private var conTroKeo: Int = 0
    /**
     * Highest update id handled for the current prompt. choCapNhat resets it to 0.
     */
    private var idLonNhatDaXuLy: Int = 0

    private var promptID: Int = 0
    private var itemID: Int = 0
    private var cauHoi: String = ""
    /**
     * Checked for each progress or start update. It is reset to always-false on stop, so an old
     * caller cannot keep clips being queued.
     */
    private var docTienDo: () -> Boolean = { false }
    private var onXong: (() -> Unit)? = null
    private var onHetHan: (() -> Unit)? = null
    /**
     * Starts as true, so nhanTuWS ignores everything until the first choCapNhat.
     */
    private var daKetThuc = true
    private var daPhatDone = false
    private var daXuLyKeys: MutableSet<String> = mutableSetOf()

    /**
     * Volatile so other threads can read whether a wait is running. Only this class writes it.
     */
    @Volatile var dangCho: Boolean = false
        private set

    /**
     * Must run before choCapNhat or choDuongLui. Without a target and session, polling returns
     * early and the fallback calls onHetHan at once.
     */
    fun cauHinh(target: ConvTarget, conv: Int, session: AGSSession) {
        this.target = target
        this.conv = conv
        this.session = session
    }

    /**
     * Bắt đầu đường chính theo `prompt_id`; khi hết hạn chuyển sang đường lùi.
     */
    fun choCapNhat(
        promptID: Int,
        itemID: Int,
        cauHoi: String,
        docTienDo: () -> Boolean = { false },
        onXong: () -> Unit = {},
        onHetHan: () -> Unit = {}
    ) {
        // Cancels any earlier wait and unregisters from the hub. This also sets daKetThuc to true,
        // which the assignments below turn back to false.
        dungNoiBo()
        this.promptID = promptID
        this.itemID = itemID
        this.cauHoi = cauHoi
        this.docTienDo = docTienDo
        this.onXong = onXong
        this.onHetHan = onHetHan
        this.daKetThuc = false
        this.dangCho = true
        conTroKeo = 0
        idLonNhatDaXuLy = 0
        daPhatDone = false
        // Loads keys saved by earlier sessions, so a restart does not replay updates already
        // spoken.
        daXuLyKeys = taiDaXuLy().toMutableSet()
        target?.let { VoiceUpdatesHub.dangKy(this, it.cacheKey) }

        val han = System.currentTimeMillis() + TRAN_CHO_MS
        pollJob = scope.launch {
            // The deadline is checked before each 2.5 s delay, so the last poll can happen up to
            // one interval after the deadline.
            pollMotLan() // poll ngay lần đầu
            while (isActive && !daKetThuc) {
                if (System.currentTimeMillis() >= han) { hetHanDuongChinh(); return@launch }
                delay(NHIP_POLL_MS)
                if (!isActive || daKetThuc) return@launch
                pollMotLan()
            }
        }
    }

    private suspend fun pollMotLan() {
        val t = target ?: return
        val s = session ?: return
        if (promptID == 0) return
        // since_id asks the server only for updates after the cursor.
        val path = "api/cloud/voice-chat/updates?prompt_id=$promptID&since_id=$conTroKeo&limit=100"
        val root = withContext(Dispatchers.IO) {
            runCatching { HostClient(appContext, s, t).rawGet(path) }
                .mapCatching { JSONObject(it) }.getOrNull()
        } ?: return
        val dap = VoiceContract.parsePollResponse(root)
        // Phát theo thứ tự id trước khi xử lý done.
        for (u in dap.updates.sortedBy { it.id }) {
            nhan(u)
            // A done update inside this batch has already ended the wait, so the rest of the batch
            // is skipped.
            if (daKetThuc) return
        }
        // The cursor moves to lastID only when the batch had updates. Example: with the cursor at
        // 5, lastID 9 and two updates, the cursor becomes 9; an empty batch keeps it at 5.
        dap.lastID?.takeIf { dap.updates.isNotEmpty() }?.let { conTroKeo = maxOf(conTroKeo, it) }
        // The server can mark the prompt finished without sending a done update; that still counts
        // as success.
        if (dap.done && !daKetThuc) ketThuc(xong = true)
    }

    /** Nhận gói update đẩy qua WebSocket ngoài vòng poll. */
    fun nhanTuWS(u: VoiceContract.VoiceUpdate) {
        if (!dangCho || daKetThuc || promptID == 0) return
        nhan(u)
    }

    fun nhan(u: VoiceContract.VoiceUpdate): Boolean {
        if (u.promptID != promptID || promptID == 0) return false
        // The cursor moves forward even for duplicates or updates after done, so later polls skip
        // them.
        conTroKeo = maxOf(conTroKeo, u.id)
        if (daPhatDone) return false
        // Bỏ qua id cũ hơn id lớn nhất đã xử lý; cache lưu trong prefs vẫn dedupe qua các lần kết nối lại.
        if (u.id < idLonNhatDaXuLy) return false
        val key = "${u.promptID}:${u.id}"
        if (!daXuLyKeys.add(key)) return false
        luuDaXuLy(key)
        idLonNhatDaXuLy = maxOf(idLonNhatDaXuLy, u.id)
        when (u.kind) {
            "progress" -> {}
            "done" -> {
                // Set before speaking, so any later update for this prompt returns false above.
                daPhatDone = true
                if (u.text.trim().isNotEmpty()) {
                    ReplySpeaker.get(appContext).ganCauTraLoi(itemID, u.text, true)
                    AgsLog.d("voice đã phát id=${u.id} kind=${u.kind}")
                }
                ketThuc(xong = true)
                return true
            }
            "start" -> {}
            else -> return true
        }
        // Values are copied into locals first, so a new choCapNhat before the launch runs cannot
        // change which prompt the clip belongs to. An itemID of 0 or below is sent as null.
        if (docTienDo() && u.text.trim().isNotEmpty()) {
            val kind = u.kind
            val text = u.text
            val pid = promptID
            val iid = itemID
            val c = conv
            scope.launch {
                ReplySpeaker.get(appContext).taoVaEnqueueClip(text, kind, c, pid, iid.takeIf { it > 0 })
            }
            AgsLog.d("voice đã phát id=${u.id} kind=${u.kind}")
        }
        return true
    }

    private fun hetHanDuongChinh() {
        if (daKetThuc) return
        AgsLog.d("voice hết 15 phút chờ update prompt $promptID")
        // The callbacks are copied here because dungNoiBo inside choDuongLui clears the fields.
        val xong = onXong
        val het = onHetHan
        choDuongLui(itemID, cauHoi, "hết hạn chờ update, đọc kết quả cuối", xong ?: {}, het ?: {})
    }

    /**
     * Đường lùi: chờ PTY rảnh rồi tìm kết quả cuối cho câu hỏi.
     */
    fun choDuongLui(
        itemID: Int,
        cauHoi: String,
        lyDo: String,
        onXong: () -> Unit = {},
        onHetHan: () -> Unit = {}
    ) {
        val t = target; val s = session
        // With no configuration it reports expiry right away and starts nothing.
        if (t == null || s == null) { onHetHan(); return }
        dungNoiBo()
        this.itemID = itemID
        this.cauHoi = cauHoi
        this.onXong = onXong
        this.onHetHan = onHetHan
        this.daKetThuc = false
        this.dangCho = true
        AgsLog.d("voice đường lui: $lyDo")

        PtyPool.get(appContext, s, t)
        val convID = conv
        val han = System.currentTimeMillis() + TRAN_CHO_MS
        val batDau = System.currentTimeMillis()
        luiJob = scope.launch {
            var daIdle = false
            var daPollSongSong = false
            while (isActive && !daKetThuc) {
                if (System.currentTimeMillis() >= han) {
                    AgsLog.d("voice đường lui: hết hạn")
                    ketThuc(xong = false); return@launch
                }
                val cur = PtyPool.get(appContext, s, t)
                // The conversation counts as idle when its id, as a string, is in the pool's idle
                // set. Once seen, idle stays latched for the rest of the loop.
                val idleNow = cur.idle.value.contains(convID.toString())
                if (idleNow) daIdle = true
                // Chưa đồng bộ sau 30s => poll song song.
                val noSyncConfirmed = !cur.synced.value
                // Example: if the loop started at t0, then at t0+31 s with the pool not synced and
                // not idle, the search still runs.
                val canFallbackPoll = !daIdle && noSyncConfirmed && System.currentTimeMillis() - batDau > 30_000L
                if (canFallbackPoll && !daPollSongSong) {
                    daPollSongSong = true
                    AgsLog.d("voice đường lui: poll agent-qa song song")
                }
                if (!daIdle && !canFallbackPoll) { delay(2_000); continue }

                // Bỏ qua các mục đã có câu trả lời trong lịch sử của conv này khi tìm kết quả.
                val speaker = ReplySpeaker.get(appContext)
                // Ids that already have answer text in this conversation's history are excluded,
                // so an old answer is not taken as the new one.
                val cacheCu = speaker.history().filter { it.conv == convID && it.text.isNotBlank() }.map { it.id }.toSet()
                val hit = withContext(Dispatchers.IO) {
                    speaker.timCauTraLoi(HostClient(appContext, s, t), convID, cauHoi, cacheCu)
                }
                if (hit != null) {
                    // Moves the pending item to the id that was found, then attaches the answer to
                    // it.
                    speaker.doiMa(itemID, hit.first)
                    speaker.ganCauTraLoi(hit.first, hit.second, true)
                    AgsLog.d("voice đường lui: đã đọc kết quả cuối prompt ${hit.first}")
                    ketThuc(xong = true); return@launch
                }
                // A failed search retries after 3 s until the deadline.
                delay(3_000)
            }
        }
    }

    fun dung() = dungNoiBo()

    private fun dungNoiBo() {
        pollJob?.cancel(); pollJob = null
        luiJob?.cancel(); luiJob = null
        target?.let { VoiceUpdatesHub.huyDangKy(it.cacheKey, this) }
        dangCho = false; daKetThuc = true
        onXong = null; onHetHan = null
        docTienDo = { false }
    }

    /**
     * The daKetThuc guard makes repeat calls harmless. Callbacks are cleared before invoking, so a
     * callback that starts a new wait keeps its own callbacks.
     */
    private fun ketThuc(xong: Boolean) {
        if (daKetThuc) return
        daKetThuc = true; dangCho = false
        pollJob?.cancel(); pollJob = null; luiJob?.cancel(); luiJob = null
        target?.let { VoiceUpdatesHub.huyDangKy(it.cacheKey, this) }
        val cb = if (xong) onXong else onHetHan
        onXong = null; onHetHan = null; docTienDo = { false }
        cb?.invoke()
    }

    /**
     * Returns an empty list when nothing has been saved yet.
     */
    private fun taiDaXuLy(): List<String> =
        appContext.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
            .getStringSet(PROCESSED_KEY, emptySet())?.toList().orEmpty()

    private fun luuDaXuLy(key: String) {
        val prefs = appContext.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
        val cur = prefs.getStringSet(PROCESSED_KEY, emptySet())?.toMutableSet() ?: mutableSetOf()
        // A key that is already stored causes no write.
        if (!cur.add(key)) return
        // Giữ kích thước bounded để reconnect không trả trùng nhưng cache không phình vô hạn.
        val pruned = if (cur.size > PROCESSED_MAX) cur.sortedWith(compareBy<String>({ it.substringBefore(':').toLongOrNull() ?: 0L }, { it.substringAfter(':').toLongOrNull() ?: 0L })).takeLast(PROCESSED_MAX).toSet() else cur
        prefs.edit().putStringSet(PROCESSED_KEY, pruned).apply()
    }

    companion object {
        const val NHIP_POLL_MS = 2_500L
        /** Giới hạn thời gian chờ của đường chính. */
        const val TRAN_CHO_MS = 15L * 60L * 1000L
        private const val PROCESSED_KEY = "ags.voice.daXuLy.v1"
        private const val PROCESSED_MAX = 200
    }
}
