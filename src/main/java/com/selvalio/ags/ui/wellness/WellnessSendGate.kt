package com.selvalio.ags.ui.wellness

/** Cho bấm "Gửi cloud ngay" khi: (đồng ý bật VÀ có dữ liệu) hoặc (đồng ý tắt); luôn chặn lúc đang gửi hoặc đang khoá. */
object WellnessSendGate {
    /**
     * With consent off, missing data does not block the click.
     */
    fun canClick(consent: Boolean, hasData: Boolean, sending: Boolean, locked: Boolean): Boolean =
        (!consent || hasData) && !sending && !locked
}
