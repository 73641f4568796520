package com.selvalio.ags.data

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bộ trạng thái toàn cục của nội dung chia sẻ đang chờ gửi.
 * Nội dung tạm TRONG BỘ NHỚ — không lưu gì xuống đĩa.
 */
object SharePending {
    private val _pending = MutableStateFlow<PendingShare?>(null)
    val pending: StateFlow<PendingShare?> = _pending.asStateFlow()

    /** Tối đa số file kèm nội dung chia sẻ. */
    const val MAX_FILES = 20

    fun offer(text: String?, uris: List<Uri>) {
        if (text.isNullOrBlank() && uris.isEmpty()) return
        // Files beyond MAX_FILES are dropped. This replaces any earlier pending share, including
        // its chosen destination and chat.
        _pending.value = PendingShare(text = text, uris = uris.take(MAX_FILES))
    }

    /** Chọn đích "hội thoại". */
    fun chooseChat() { _pending.value = _pending.value?.copy(dest = ShareDest.CHAT) }

    /** Chọn hội thoại đích cho nội dung chia sẻ. */
    fun pick(chat: RecentChat) {
        // Does nothing when no share is pending.
        _pending.value = _pending.value?.copy(
            picked = chat,
            targetKey = chat.targetKey, convId = chat.convId
        )
    }

    /**
     * Returns the share and clears it, so a share is consumed once.
     */
    fun take(): PendingShare? { val v = _pending.value; _pending.value = null; return v }
    fun clear() { _pending.value = null }
}
