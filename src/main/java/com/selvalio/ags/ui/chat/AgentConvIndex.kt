package com.selvalio.ags.ui.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chỉ-mục hội thoại agent — giữ số cuộc đang chạy / chưa dừng kèm ghi chú trạng thái dùng chung.
 */
object AgentConvIndex {
    // Vòng đời ghi chú:
    //   null / NOTE_EMPTY = đếm xong, hiện số
    //   NOTE_LOADING      = đang tải
    //   ghi chú LỖI       = không đếm được -> không được hiện "0"
    private val _note = MutableStateFlow<String?>(NOTE_LOADING)
    /**
     * Starts as NOTE_LOADING, so countState is Loading until the first report or error.
     */
    val note: StateFlow<String?> = _note.asStateFlow()
    @Volatile private var loadedAt: Long? = null

    /**
     * Resetting the note too means stale counts show as Loading, not as old numbers.
     */
    fun markStale() { loadedAt = null; _note.value = NOTE_LOADING }

    /** true = chưa tải hoặc lần tải trước đã cũ hơn maxAgeMs. */
    fun isStale(maxAgeMs: Long = 60_000L): Boolean =
        loadedAt?.let { System.currentTimeMillis() - it >= maxAgeMs } ?: true

    sealed class CountState {
        data object Loading : CountState()
        data object Unknown : CountState()
        data class Known(val running: Int, val stopped: Int) : CountState()
    }

    /** Nhãn đếm phải PHÂN BIỆT được 3 thứ, không gộp: đang tải / không đếm được / đếm ra 0. */
    fun countState(): CountState {
        val n = _note.value
        return when {
            n == NOTE_LOADING -> CountState.Loading
            // Any other note, including the error notes or a custom note passed to report, gives
            // Unknown rather than a count.
            n != null && n != NOTE_EMPTY -> CountState.Unknown  // ghi chu LOI -> khong bi hieu la 0
            else -> CountState.Known(_running.value, _stopped.value)
        }
    }
    fun statusLabel() = _note.value

    fun report(running: Int, stopped: Int, note: String? = null) {
        // Negative counts are clamped, so -2 becomes 0.
        _running.value = running.coerceAtLeast(0)
        _stopped.value = stopped.coerceAtLeast(0)
        _note.value = note
        loadedAt = System.currentTimeMillis()
    }

    /** Lỗi loại câu dịch sang thao tác khắc phục — không hiện nguyên thông báo kỹ thuật. */
    fun reportError(message: String?) {
        val m = message.orEmpty()
        _note.value = when {
            // Substrings are checked in order, so a message with both phrases maps to NOTE_GATE. A
            // null message gives NOTE_FAIL.
            m.contains("cổng") -> NOTE_GATE
            m.contains("đăng nhập") || m.contains("Cần đăng nhập") -> NOTE_NO_LOGIN
            else -> NOTE_FAIL
        }
        // Failures also count as loaded, so isStale stays false until maxAgeMs passes.
        loadedAt = System.currentTimeMillis()
    }

    const val NOTE_LOADING = "đang tải…"
    const val NOTE_EMPTY = "không có cuộc chat"
    const val NOTE_FAIL = "không tải được"
    const val NOTE_GATE = "cần mật khẩu cổng"
    const val NOTE_NO_LOGIN = "chưa đăng nhập Trăng Đen"

    private val _running = MutableStateFlow(0)
    val running = _running.asStateFlow()
    private val _stopped = MutableStateFlow(0)
    val stopped = _stopped.asStateFlow()
}
