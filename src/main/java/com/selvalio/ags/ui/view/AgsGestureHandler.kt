package com.selvalio.ags.ui.view

import com.selvalio.ags.ui.agent.PanelSwipe

/**
 * Giữ hoặc nhả khoá vuốt panel theo yêu cầu từ web.
 */
class AgsGestureHandler {

    /**
     * Last state passed to PanelSwipe; starts unlocked.
     */
    var giu = false
        private set

    /** Đọc body khoá vuốt; body không hợp lệ thì bỏ qua. */
    fun nhan(body: Any?) {
        val t = AgsGestureKhoa.doc(body) ?: return
        dat(t)
    }

    /** Nhả khoá vuốt. */
    fun nha() = dat(false)

    private fun dat(on: Boolean) {
        // Repeats are ignored so PanelSwipe only hears real changes.
        if (on == giu) return
        giu = on
        PanelSwipe.suppressed = on
    }
}
