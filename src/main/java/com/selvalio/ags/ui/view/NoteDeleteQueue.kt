package com.selvalio.ags.ui.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Undo-style delayed deletion. A queued note isn't deleted on the server
 * straight away: the real delete only fires after [SECONDS] s. Undo inside
 * that window simply cancels it.
 *
 * Failures surface back through [error] instead of dying in a coroutine
 * log line.
 */
object NoteDeleteQueue {
    const val SECONDS = 10

    /** noteId -> seconds left. */
    val pending = mutableStateMapOf<Long, Int>()

    /** Notes deleted on the server this session. */
    var done by mutableIntStateOf(0)
        private set

    /** One-shot failure message; whoever shows it must set it back to null. */
    var error by mutableStateOf<String?>(null)

    /**
     * SupervisorJob keeps one failed delete from cancelling other countdowns; Main keeps state
     * writes on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** noteId -> its countdown, so an undo stops that countdown and not a later one. */
    private val jobs = HashMap<Long, Job>()

    fun start(id: Long, delete: suspend () -> Unit) {
        // A second start for a queued id is ignored, so only one countdown runs per note.
        if (id in pending) return
        pending[id] = SECONDS
        jobs[id] = scope.launch {
            // Shows 10, then 9 … 0 one second apart; the loop breaks after writing 0, about 10 s
            // in.
            var left = SECONDS - 1
            delay(1000)
            // cancel removing the id ends the loop early.
            while (pending[id] != null) {
                pending[id] = left
                if (left-- <= 0) break
                delay(1000)
            }
            // Undone while we were counting down → nothing to delete.
            if (pending.remove(id) == null) return@launch
            try {
                // Only the delete call leaves Main; the state updates after it run on Main again.
                withContext(Dispatchers.IO) { delete() }
                done++
            } catch (e: Exception) {
                // Tell the user why, in plain words.
                error = "Chưa xoá được: ${friendly(e.message)}"
            }
        }
    }

    fun cancel(id: Long) { pending.remove(id); jobs.remove(id)?.cancel() }

    /** Debug builds only — push the countdown out so a test can hold the bar. */
    fun debugHold(id: Long, seconds: Int = SECONDS) {
        if (!BuildConfig.DEBUG) return
        pending[id] = seconds
    }

    /** Turn an API error into what a user can act on. */
    fun friendly(msg: String?): String {
        // "HTTP 404 Not Found" gives 404; no three-digit code after "HTTP " gives null.
        val code = Regex("HTTP (\\d{3})").find(msg.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
        return when {
            code == 401 || code == 403 -> "chưa đăng nhập hoặc không đủ quyền"
            code == 404 -> "ghi chú không còn trên máy chủ"
            code != null && code >= 500 -> "máy chủ đang gặp lỗi, thử lại sau"
            code != null -> "máy chủ từ chối (mã $code)"
            // Network-layer failures don't say so themselves and read as
            // app exceptions — name them outright.
            msg != null && msg.contains(Regex(
                "unable to resolve host|timeout|timed out|failed to connect|connection (refused|reset|closed)|" +
                "software caused|unexpected end of stream|network is unreachable|no route to host|" +
                "ssl|handshake|certificate|eof",
                RegexOption.IGNORE_CASE,
            )) -> "không kết nối được máy chủ"
            // Raw exception text is swapped for a generic retry message.
            msg != null && (msg.contains("Exception") || msg.contains("java.") ||
                msg.contains("android.") || msg.contains("kotlin.")) -> "có lỗi xảy ra, thử lại sau"
            else -> msg?.takeIf { it.isNotBlank() } ?: "không kết nối được máy chủ"
        }
    }
}
