package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NoFlash
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

// Dropdown-menu content for a topic row. Every item closes the menu before acting.
// copyText(ctx, text) is declared elsewhere in this file.

@Composable
private fun ColumnScope.TopicRowMenuContent(
    ctx: Context, model: MemoryTreeModel, t: MemTopic,
    haptic: HapticFeedback,
    onToast: (String) -> Unit, onAction: (TopicAction) -> Unit,
    menu: MutableState<Boolean>,
) {
    // Copying is handled here rather than through onAction, so the haptic feedback and the toast
    // both come from this menu.
    DropdownMenuItem(text = { Text("Cao chep duong dan nhanh") }, leadingIcon = { Icon(Icons.Default.ContentCopy, null, Modifier.size(18.dp)) }, onClick = {
        menu.value = false
        copyText(ctx, model.copyPath(t))
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onToast("Đã chép đường dẫn nhánh")
    })
    DropdownMenuItem(text = { Text("Them nhanh con") }, leadingIcon = { Icon(Icons.Default.CreateNewFolder, null, Modifier.size(18.dp)) }, onClick = { menu.value = false; onAction(TopicAction.AddChild(t)) })
    if (!t.isSystem) DropdownMenuItem(text = { Text("Doi ten") },
        leadingIcon = { Icon(Icons.Default.Edit, null, Modifier.size(18.dp)) },
        onClick = { menu.value = false; onAction(TopicAction.Rename(t)) })
    DropdownMenuItem(text = { Text("Cau hinh nhanh") }, leadingIcon = { Icon(Icons.Default.Tune, null, Modifier.size(18.dp)) }, onClick = { menu.value = false; onAction(TopicAction.Config(t)) })
    // System topics get no delete items and no rename item. Adding a child and configuring stay
    // available for every topic.
    if (!t.isSystem) {
        // The error tint marks both delete items as destructive.
        DropdownMenuItem(text = { Text("Xoa") },
            leadingIcon = { Icon(Icons.Default.Delete, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) },
            onClick = { menu.value = false; onAction(TopicAction.Delete(t, true)) })
        // This item passes no second argument, so it gets whatever default TopicAction.Delete
        // declares. It differs from the item above only in that argument.
        DropdownMenuItem(text = { Text("Xoa (khong gan co)") },
            leadingIcon = { Icon(Icons.Default.NoFlash, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) },
            onClick = { menu.value = false; onAction(TopicAction.Delete(t)) })
    }
}
