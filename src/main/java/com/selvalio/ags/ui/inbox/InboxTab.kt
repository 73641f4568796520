package com.selvalio.ags.ui.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget

/**
 * Tab Inbox: kho tệp trên máy ([InboxPane]). Máy đang chọn ở tab Agent là nơi form JSONF của trình
 * xem lưu về; chưa chọn máy nào thì là một máy cloud trống.
 */
@Composable
fun InboxTab(session: AGSSession, store: AgentServerStore, mockMode: Boolean) {
    val selected by store.selected.collectAsState()
    InboxPane(session, selected ?: ConvTarget.Cloud(""), mockMode)
}
