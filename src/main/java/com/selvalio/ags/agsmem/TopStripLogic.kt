package com.selvalio.ags.agsmem

// Logic thuần cho scaffold — không phụ thuộc androidx/Compose/Android.
object TopStripLogic {
    const val TTL_MS = 10_000L

    /** Thứ tự chồng: Update TRÊN, Agsmem DƯỚI, mỗi cái theo điều kiện của nó. */
    fun order(updateShown: Boolean, kqPresent: Boolean): List<Strip> {
        return buildList {
            if (updateShown) add(Strip.Update)
            if (kqPresent) add(Strip.Agsmem)
        }
    }

    enum class Strip { Update, Agsmem }

    /** Thời gian còn lại trước khi tự tắt; <=0 = hết hạn. */
    fun remaining(shownAt: Long, now: Long): Long = TTL_MS - (now - shownAt)

    fun expired(shownAt: Long, now: Long): Boolean = remaining(shownAt, now) <= 0

    /** KQ mới = id kết quả khác với cái đang hiện → khởi động lại timer. */
    fun restartTimer(oldId: String?, newId: String): Boolean = oldId != newId
}
