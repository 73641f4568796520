package com.selvalio.ags.net

// Dọn trạng thái xác nhận khi continuation bị hủy.
private object HoiDongYErrorCallback : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Clears both fields together so no stale question or continuation stays pending.
        HostUpdateCenter.confirmResume = null; HostUpdateCenter.confirmAsk = null
    }
}
