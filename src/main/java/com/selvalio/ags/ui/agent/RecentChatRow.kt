/*
 * Lays out one chat row: a run/stop button wired to a remembered toggle callback, with the
 * conversation id shown beneath it only when positive.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.selvalio.ags.data.RecentChat

/**
 * Passes true only when run is exactly false; true and null both send false, e.g. run = null gives
 * onToggleRun(chat, false).
 */
private fun toggleRunAction(
  onToggleRun: (RecentChat, Boolean) -> Unit,
  chat: RecentChat,
  run: Boolean?,
): () -> Unit = { onToggleRun(chat, run == false) }

// Run/stop button with the chat id printed under it.
@Composable
internal fun RecentChatRow(
  run: Boolean?,
  busy: Map<Int, Boolean>,
  chat: RecentChat,
  onToggleRun: (RecentChat, Boolean) -> Unit,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(1.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // A missing entry counts as not busy.
    val convBusy = busy[chat.convId] == true
    // Stable callback identity per (chat, run, onToggleRun).
    val toggle = remember(onToggleRun, chat, run) { toggleRunAction(onToggleRun, chat, run) }
    RunStopButton(run, convBusy, chat.title, toggle)
    // Ids of zero or below get no id text.
    if (chat.convId > 0) {
      FitIdText(chat.convId.toString())
    }
  }
}
