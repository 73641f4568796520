package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.ui.view.SidePanelOpen
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collect SidePanelOpen.Req để mở panel phải với tab được yêu cầu.
 * Khi mở bên phải thì đóng bên trái.
 */
internal class ChatWithLeftPanelSidePanelCollector(
    private val hasChat: Boolean,
    private val ctxEmpty: Context,
    private val showHomePanel: Boolean,
    private val onShowHomePanel: (Boolean) -> Unit,
    private val showRight: MutableState<Boolean>
) : FlowCollector<SidePanelOpen.Req> {
    override suspend fun emit(value: SidePanelOpen.Req) {
        // Requests are dropped while a chat is shown. The tab goes into private prefs "ags_side"
        // under "ags.side.tab" before the right panel is shown.
        if (!hasChat) {
            // Lưu tab được yêu cầu.
            ctxEmpty.getSharedPreferences("ags_side", 0).edit()
                .putString("ags.side.tab", value.tab).apply()
            showRight.value = true
            // Đóng bên trái.
            if (showHomePanel) onShowHomePanel(false)
        }
    }
}
