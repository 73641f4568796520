package com.selvalio.ags.chat.gotmux

/**
 * Quyết định đệm phím — PURE, không Android ⇒ test được JVM.
 */
object GotmuxDefer {
    /** Tuổi đệm tối đa (giây); từ mốc này không đệm nữa. */
    const val MAX_AGE: Double = 1.0

    /**
     * @param touching     đang chạm/kéo.
     * @param histEmpty    lịch sử rỗng.
     * @param deferredAge  tuổi (giây) nếu có phím đang đệm, ngược lại null.
     * @return true ⇒ đệm phím.
     */
    fun shouldDefer(touching: Boolean, histEmpty: Boolean, deferredAge: Double?): Boolean {
        if (!(touching && !histEmpty)) return false
        // Defers only while touching with non-empty history. A key aged 1.0 s or more is no longer
        // deferred.
        return deferredAge == null || !(deferredAge >= MAX_AGE)
    }
}
