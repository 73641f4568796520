package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ChatSearchRecent
import com.selvalio.ags.ui.theme.AgsColors

/// A representative agent ID for a group: a fixed sample for the bemam
/// family, the ID taken from the group key, or the first shown member.
private fun sampleOf(shown: List<AGSConversation>, g: String): String? = when {
    g == "family:bemam" -> "bemam-mini"
    // An "agent-" key yields the ID after the prefix, and "default" passes through unchanged as
    // its own ID.
    g.startsWith("agent-") || g == "default" -> g.removePrefix("agent-").takeIf { it != g || g == "default" }
    else -> shown.firstOrNull { AgentLogos.groupKey(it.agentID) == g }?.agentID
}

/// Tear down all search state and drop the keyboard.
private fun closeSearch(
    focusManager: FocusManager,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    agentFilter: MutableState<String?>,
    fieldFocused: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
) {
    searching.value = false
    query.value = ""
    // Clearing the filter and the submitted flag means the next search opens unfiltered and
    // unsubmitted.
    agentFilter.value = null
    fieldFocused.value = false
    submitted.value = false
    focusManager.clearFocus()
}

/// Search-submit handler: mark the query as submitted and drop the keyboard.
private fun KeyboardActionScope.onSearchSubmit(
    focusManager: FocusManager, submitted: MutableState<Boolean>,
) {
    // Marks the query as submitted separately from typing, and clearing focus hides the keyboard.
    submitted.value = true
    focusManager.clearFocus()
}

/// Search-open action: enter search mode and load the persisted
/// recent-keyword chips.
private fun onSearchOpened(
    ctx: Context,
    searching: MutableState<Boolean>,
    recentKw: MutableState<List<String>>,
) {
    searching.value = true
    // Reloaded on every open, so the chips include keywords saved since the last search.
    recentKw.value = ChatSearchRecent.load(ctx)
}

/// One equal-width cell of the summary grid row.
@Composable
private fun RowScope.Cell(
    icon: ImageVector, desc: String, text: String, spinner: Boolean = false,
    onClick: () -> Unit,
) {
    // weight(1f) gives every cell an equal share of the row. Padding after clickable keeps the
    // padded area inside the touch target.
    Row(
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (spinner) {
            CircularProgressIndicator(
                Modifier.size(12.dp), strokeWidth = 1.5.dp,
            )
        } else {
            Icon(
                icon, desc, Modifier.size(14.dp),
                tint = AgsColors.blue_0d7,
            )
        }
        Spacer(Modifier.width(4.dp))
        // Dropping font padding lets the 15sp line height sit level with the 14dp icon.
        Text(
            text, color = AgsColors.blue_0d7, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 15.sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}
