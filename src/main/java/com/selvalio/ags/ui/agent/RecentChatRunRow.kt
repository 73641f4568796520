/*
 * Composable callable object that draws one recent chat's run control and feeds it the chat's busy
 * flag and current run state.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.selvalio.ags.data.RecentChat

// Nút chạy/dừng, bên dưới là ID cuộc trò chuyện (nếu có).
class RecentChatRunRow(
    private val run: Boolean?,
    private val busy: Map<Int, Boolean>,
    private val chat: RecentChat,
    private val onToggleRun: (RecentChat, Boolean) -> Unit,
) {

    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A convId absent from busy counts as not busy.
            RunStopButton(run, busy[chat.convId] == true, chat.title, {
                // Passes the state before the tap, and a null run counts as not running.
                onToggleRun(chat, run == true)
            })
            // IDs of zero or below show no label.
            if (chat.convId > 0) FitIdText(chat.convId.toString())
        }
    }
}
