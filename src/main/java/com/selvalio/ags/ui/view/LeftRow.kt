package com.selvalio.ags.ui.view

import com.selvalio.ags.data.UIQueueItem
import com.selvalio.ags.data.ViewItem

/** Một hàng của danh sách: LỊCH SỬ (id "h:") hoặc TAB (id "t:"). */
sealed class LeftRow(val id: String) {
    /**
     * Prefixes keep history and tab ids distinct even when raw ids coincide.
     */
    class Hist(val it: UIQueueItem) : LeftRow("h:${it.id}")
    class Tab(val tab: ViewItem) : LeftRow("t:${tab.key}")
}
