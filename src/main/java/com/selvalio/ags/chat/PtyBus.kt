package com.selvalio.ags.chat

import com.selvalio.ags.agsmem.AgsmemKQ
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewShow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Bus event one-shot, không trạng thái → [MutableSharedFlow].
 */
object PtyBus {
    /** Lời báo toast. */
    val toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Yêu cầu hiện view. */
    val viewShow = MutableSharedFlow<ViewShow>(extraBufferCapacity = 8)
    /** Yêu cầu đóng view. */
    val viewHide = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Kết quả chắt AGSMem của một máy (event `agsmem:ket-qua`). */
    val agsmemKQ = MutableSharedFlow<Pair<ConvTarget, AgsmemKQ>>(extraBufferCapacity = 8)

    /** Không chờ: phát lời báo, bỏ qua nếu buffer đầy. */
    fun toast(msg: String) {
        // This returns without suspending, and the message is lost if no one is collecting or 8
        // are already queued.
        toasts.tryEmit(msg)
    }
}
