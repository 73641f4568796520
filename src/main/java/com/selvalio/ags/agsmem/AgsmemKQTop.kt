package com.selvalio.ags.agsmem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Giữ 1 kq duy nhất cho top-strip (app-scope) cùng các callback Xem / Đóng. */
object AgsmemKQTop {
    /** KQ đang hiện. null = không có gì. */
    var kq by mutableStateOf<AgsmemKQ?>(null)
        private set
    /** Mốc (ms, wall-clock) bắt đầu hiện kq hiện tại. null = không có mốc. */
    var shownAt: Long? by mutableStateOf<Long?>(null)
        private set
    private var onXem: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null

    /** Hiện kq [e]; chỉ neo lại [shownAt] khi [TopStripLogic.restartTimer] (id cũ, id mới) trả về true. */
    fun show(e: AgsmemKQ, onXem: () -> Unit, onClose: () -> Unit) {
        // The old kq id must be read here, before kq is replaced below.
        if (TopStripLogic.restartTimer(kq?.id, e.id)) shownAt = System.currentTimeMillis()
        kq = e
        this.onXem = onXem
        this.onClose = onClose
    }

    /** Bấm "Xem": xóa trạng thái rồi gọi callback Xem. */
    fun xem() {
        // Keep the callback before clear() nulls it. It runs after the state is cleared, so it can
        // call show() again without that being wiped.
        val r = onXem
        clear()
        r?.invoke()
    }

    fun close() {
        // Same order as xem(): keep the callback, clear, then invoke.
        val r = onClose
        clear()
        r?.invoke()
    }

    /** Xóa kq, mốc và các callback. */
    fun clear() {
        kq = null
        shownAt = null
        onXem = null
        onClose = null
    }
}
