package com.selvalio.ags.chat

import android.content.Context
import com.selvalio.ags.data.ConvTarget

/**
 * Nháp mỗi hội thoại — lưu **tự động**, không thanh gạt.
 * Gõ → [schedulePut] là lưu ngay qua [LocalDrafts] (đồng bộ, không vòng sống coroutine).
 * Mở lại hội thoại → [pull] trả lại nháp đã lưu.
 * Gửi xong → [deleteAfterSend] xoá. Mỗi hội thoại một khoá riêng.
 */
class ComposerDraft(
    private val appContext: Context,
    private val target: ConvTarget,
    /** Mã hội thoại — mỗi hội thoại một bản nháp. */
    private val conversationId: Int,
) {
    /**
     * The key joins the target's cacheKey and the conversation id, so the same id on two targets
     * keeps separate drafts.
     */
    private val localKey = target.cacheKey + "#" + conversationId

    /** Lưu ngay, mỗi lần gõ. */
    fun schedulePut(text: String) {
        LocalDrafts.save(appContext, localKey, text)
    }

    /** Việc lưu đã đồng bộ ở [schedulePut]; ở đây chỉ dọn nháp cũ. */
    fun flushNow() {
        LocalDrafts.prune(appContext)
    }

    /** Không còn bộ đếm trễ, nên không gì để hủy. */
    fun cancelDebounce() {}

    /** Trả về bản nháp đã lưu (null nếu không có hoặc trống). */
    fun pull(): String? {
        // Old drafts are pruned before every read, not only in flushNow.
        LocalDrafts.prune(appContext)
        return LocalDrafts.load(appContext, localKey)?.takeIf { it.isNotBlank() }
    }

    /** Xoá sau khi gửi. */
    fun deleteAfterSend() {
        // Clearing saves an empty string, which pull treats as no draft because blank text is
        // dropped.
        LocalDrafts.save(appContext, localKey, "")
    }
}
