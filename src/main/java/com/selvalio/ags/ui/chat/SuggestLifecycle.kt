package com.selvalio.ags.ui.chat

/**
 * Vòng đời TEMP của gợi ý (cache-only).
 *
 * Quy tắc:
 *  - Nhả gợi ý KHI expire / người dùng tự tắt → XÓA NGAY.
 *  - Nhả vì lý do khác (chèn / ghi chú / sửa) → XÓA SAU 1 PHÚT ([DELETE_LATER_MS]).
 *  - Gợi ý không phải của mình → không đụng.
 *
 * Pure → không cần Android.
 */
object SuggestLifecycle {

    /** Trễ xóa cache — 1 phút. */
    const val DELETE_LATER_MS = 60_000L

    sealed class Action {
        object None : Action()
        /** Xóa gợi ý khỏi cache ngay. */
        object DeleteNow : Action()
        /** Xóa sau [ms]. */
        data class DeleteLater(val ms: Long) : Action()
    }

    enum class Reason { Expired, Dismissed, Inserted, Noted, Edited }

    /**
     * Quyết định khi gợi ý bị NHẢ.
     *  - expire / đóng tay → xóa ngay.
     *  - Insert/Note/Edit → xóa sau [DELETE_LATER_MS].
     *  - gợi ý không thuộc mình ([owned] = false) → không đụng.
     */
    fun onRelease(owned: Boolean, reason: Reason): Action = when {
        // Ownership is checked first, so a suggestion that is not ours is never deleted, whatever
        // the reason.
        !owned -> Action.None
        // Only Expired and Dismissed delete at once; Inserted, Noted, Edited and any reason added
        // later fall through to the delayed delete.
        reason == Reason.Expired || reason == Reason.Dismissed -> Action.DeleteNow
        else -> Action.DeleteLater(DELETE_LATER_MS)
    }

    /** Số giây tự đóng = [config], tối thiểu 5, KHÔNG vượt [maxSeconds] (nếu có). */
    fun seconds(config: Int, maxSeconds: Int?): Int =
        config.coerceAtLeast(5).coerceAtMost(maxSeconds ?: Int.MAX_VALUE)
}
