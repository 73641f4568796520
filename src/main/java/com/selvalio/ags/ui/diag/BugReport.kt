package com.selvalio.ags.ui.diag

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.view.NoteDeleteQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * Trạng thái ý kiến gửi (dùng chung): lịch sử cục bộ, trạng thái modal hỏi, ảnh chụp màn.
 * Gửi nền qua [sendInBackground].
 */
object BugReport {
    // --- Lịch sử gần đây (cục bộ, tối đa [HISTORY_MAX]) ---
    const val HISTORY_MAX = 30

    data class Entry(val code: String, val atMs: Long, val note: String, val build: String,
                     val error: String?) {                 // error != null → gửi lỗi
        fun toJson() = JSONObject().put("code", code).put("at", atMs).put("note", note)
            .put("build", build).put("error", error ?: JSONObject.NULL)
        companion object {
            fun parse(o: JSONObject) = Entry(o.optString("code"), o.optLong("at"), o.optString("note"),
                o.optString("build"), if (o.isNull("error")) null else o.optString("error"))
        }
    }

    private const val KEY = "ags.bugreport.history"
    val history = mutableStateListOf<Entry>()
    private var loaded = false

    /** [e] lên đầu, cắt về [HISTORY_MAX]. Hàm thuần. */
    fun addTo(list: List<Entry>, e: Entry): List<Entry> = (listOf(e) + list).take(HISTORY_MAX)

    /** Nạp lịch sử cũ một lần. An toàn gọi nhiều lần. */
    fun load(ctx: Context) {
        if (loaded) return
        // Set before parsing, so a bad stored value is not read again. If any entry fails to
        // parse, the list is left empty.
        loaded = true
        runCatching {
            val a = JSONArray(ctx.applicationContext.getSharedPreferences("ags_bug", Context.MODE_PRIVATE)
                .getString(KEY, "[]"))
            history.clear()
            history.addAll((0 until a.length()).map { Entry.parse(a.getJSONObject(it)) })
        }
    }

    /** Ghi vào list rồi lưu vào SharedPreferences (apply). */
    internal fun remember(ctx: Context, e: Entry) {
        // The list holds at most 30 entries. With 30 already stored, the new entry goes first and
        // the oldest is dropped.
        val n = addTo(history.toList(), e)
        history.clear(); history.addAll(n)
        ctx.applicationContext.getSharedPreferences("ags_bug", Context.MODE_PRIVATE).edit()
            .putString(KEY, JSONArray(n.map { it.toJson() }).toString()).apply()
    }

    /** "31 thg 7, 2025 23:04" — render lúc hiện, theo máy đang xem. */
    fun whenText(iso: String?): String {
        if (iso.isNullOrEmpty()) return ""
        // Text that isn't a valid ISO instant gives "" instead of throwing.
        val ms = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return ""
        return SimpleDateFormat("dd 'thg' M, yyyy HH:mm", Locale("vi", "VN")).format(Date(ms))
    }

    // ----- trạng thái chung -----
    /** Modal hỏi loại + ghi chú đang mở. */
    var asking by mutableStateOf(false)
    /** Loại đang chọn trong ô hỏi. */
    var loaiChon by mutableStateOf("bao_loi")
    /** Đang soạn ý kiến. */
    var composing by mutableStateOf(false)
    /** Ảnh chụp màn chưa gửi (file tạm; [clearScreen] xoá cả thư mục chứa nó). */
    var screen by mutableStateOf<File?>(null)
    /** Số ý kiến đang gửi nền. */
    var sendingCount by mutableIntStateOf(0)

    /** A confirmed shake: gives haptic feedback, captures the screen and raises the bug-report asker. */
    fun onShake(bugActivity: Activity?) {
        // Vibrate only on a confirmed shake, never on raw sensor samples.
        bugActivity?.window?.decorView?.let { Haptics.tap(it) }
        // Never re-trigger while the report panel is being written.
        if (composing) return
        if (!asking && bugActivity != null) {
            // Drops any earlier screenshot before the new capture arrives.
            clearScreen()
            ScreenCapture.capture(bugActivity) { f ->
                // A capture arriving after the asker closed is stale: drop its files.
                if (!asking && !composing) {
                    f?.parentFile?.deleteRecursively()
                } else {
                    screen = f
                }
            }
        }
        // Set even when no capture started, so later shakes skip capturing while the asker is
        // open.
        asking = true
    }

    fun clearScreen() {
        // Deletes the whole parent folder, so the screenshot must sit in a temp folder of its own.
        screen?.parentFile?.let { runCatching { it.deleteRecursively() } }
        screen = null
    }

    /** Scope sống suốt app cho việc gửi nền. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Gửi 1 ý kiến NỀN: toast "đang gửi…" ngay, xong toast "đã gửi · mã".
     * Lỗi → toast + vẫn lưu vào lịch sử để xem sau.
     */
    fun sendInBackground(ctx: Context, session: AGSSession, note: String,
                         images: List<ByteArray>, loai: String) {
        // Counted on the caller's thread before launching; the finally block always takes it back,
        // whether the send succeeds or fails.
        sendingCount++
        AppToast.show("Đang gửi ý kiến…")
        val app = ctx.applicationContext
        scope.launch {
            try {
                // Compression and the upload run on IO. Saving to history and the toast run back
                // on Main, where the snapshot list is changed.
                val code = withContext(Dispatchers.IO) {
                    val ready = images.mapNotNull { jpegUnder(it, 1_000_000) }   // mỗi ảnh dưới 1MB; ảnh không nén được thì bỏ
                    DiagApi.send(app, session, note, ready, loai)
                }
                remember(app, Entry(code, System.currentTimeMillis(), note, "191", null))
                AppToast.show("Đã gửi ý kiến · mã $code")
            } catch (e: Exception) {
                val why = NoteDeleteQueue.friendly(e.message)
                // A failed send is stored with an empty code and a non-null error, which marks it
                // as a failure in the history.
                remember(app, Entry("", System.currentTimeMillis(), note, "191", why))   // lưu cả lần lỗi vào lịch sử
                AppToast.show("Chưa gửi được ý kiến: $why")
            } finally {
                sendingCount--
            }
        }
    }
}
