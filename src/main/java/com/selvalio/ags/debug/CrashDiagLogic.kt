package com.selvalio.ags.debug

/**
 * Logic thuần crash→diag: crash chỉ bị xoá khi đã gửi ít nhất 1 nơi
 * (diag cloud HOẶC gói debug).
 */
object CrashDiagLogic {

    /** Ghi chú cố định kèm mọi báo cáo crash. */
    const val CRASH_NOTE = "văng app"

    fun crashNote(): String = CRASH_NOTE

    /**
     * onResume chỉ cancel auth khi đang chờ OAuth, đang busy, callback chưa
     * xử lý (success/error) và đã qua ít nhất minWaitMs từ lúc resume.
     */
    fun shouldCancelBusyOnResume(
        pendingOAuth: Boolean,
        busy: Boolean,
        callbackAlreadyHandled: Boolean,
        msSinceResume: Long,
        minWaitMs: Long = 300L,
    ): Boolean {
        // All four conditions must hold. With the default 300, msSinceResume 299 gives false and
        // 300 gives true.
        return pendingOAuth && busy && !callbackAlreadyHandled && msSinceResume >= minWaitMs
    }

    /**
     * Có được XOÁ pending crash không.
     *  - phải CÓ pending thật (không thì xoá bậy);
     *  - phải ÍT NHẤT 1 trong 2 kênh báo thành công (diag cloud / debug).
     */
    fun shouldClearPending(diagOk: Boolean, debugOk: Boolean, hadPending: Boolean): Boolean =
        hadPending && (diagOk || debugOk)
}
