package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import kotlinx.coroutines.flow.FlowCollector

/**
 * Khi một conv bị xoá: nếu convId khớp cuộc chat cuối đã lưu (LastConversation)
 * hoặc cuộc chat đang mở → đóng chat, fallback EmptyState với message hint.
 */
internal class AgentTabConversationDeletedCollector(
    private val ctx: Context,
    private val emptyTitle: MutableState<String>,
    private val openChat: MutableState<Pair<AGSProject, AGSConversation>?>,
    private val openKey: () -> String?,
) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(value: Pair<Int, String>) {
        val (convId, projectKey) = value
        val lastSaved = LastConversation.load(ctx)
        // Both checks match convId and the machine's key: the open chat is on the selected machine.
        val matchLast = lastSaved != null && lastSaved.convId == convId &&
            lastSaved.targetKey == projectKey
        val matchOpen = openChat.value?.second?.id == convId && openKey() == projectKey
        // Only a match on the saved entry clears it from storage. The open-chat branch leaves it
        // stored. If neither matches, nothing changes.
        if (matchLast) {
            LastConversation.clear(ctx)
            emptyTitle.value = "Cu\u1ed9c chat v\u1eeba b\u1ecb xo\u00e1"
            openChat.value = null
        } else if (matchOpen) {
            // Đang mở convId bị xoá (nhưng không phải last).
            // Đóng chat + hint.
            emptyTitle.value = "Cu\u1ed9c chat v\u1eeba b\u1ecb xo\u00e1"
            openChat.value = null
        }
    }
}
