package com.selvalio.ags.ui.personal

/** Mục "Admin" chỉ hiện trên bản debug, khi có phiên seed/mock HOẶC báo cáo usage OK. */
object AdminGate {
    /**
     * Non-debug builds always get false, whatever the other two flags say.
     */
    fun visible(debug: Boolean, seedOrMock: Boolean, usageReportOk: Boolean): Boolean =
        debug && (seedOrMock || usageReportOk)
}
