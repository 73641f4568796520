package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Sec       = Color(0xFF8E8E93)
val Ter       = Color(0xFF636366)
private val Gray2     = Color(0xFF8E8E93)
private val Yellow    = Color(0xFFFFD60A)

// ════════════════════════════════════════════════════════════════════
// TOPIC ROW
// ════════════════════════════════════════════════════════════════════

@Composable
fun TopicRow(
    model: MemoryTreeModel,
    t: MemTopic,
    depth: Int,
    isOpen: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onAction: (TopicAction) -> Unit,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val hasKids = model.hasChildren(t)
    var menu by remember { mutableStateOf(false) }

    // The outer Box wraps both the row and the DropdownMenu, so the menu takes this row's bounds
    // as its anchor.
    Box {
    Row(
        Modifier.fillMaxWidth().combinedClickable(
            onClick = onOpen,
            onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); menu = true }
        ).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indents 14dp per tree level, so depth 3 gives 42dp. At depth 0 this is zero width, but
        // spacedBy still adds its 8dp gap after it.
        Box(Modifier.width((depth * 14).dp))
        if (hasKids) {
            // This tap is handled here and calls onToggle, so the row's onOpen does not fire.
            Text(if (isOpen) "⊟" else "⊞", color = Gray2, fontSize = 20.sp,
                modifier = Modifier.width(24.dp).clickable(onClick = onToggle),
                textAlign = TextAlign.Center)
        } else Box(Modifier.width(24.dp))
        Icon(
            if (hasKids) Icons.Filled.Folder else Icons.Filled.Description,
            null, modifier = Modifier.size(20.dp),
            tint = if (hasKids) Yellow else Sec
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t.name,
                    color = Color.White,
                    fontWeight = if (depth == 0) FontWeight.SemiBold else FontWeight.Normal,
                    fontSize = 17.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                // A null sysKind counts as 0, so the lock appears only for positive values.
                if ((t.sysKind ?: 0) > 0) Icon(Icons.Filled.Lock, null, tint = Ter, modifier = Modifier.size(12.dp))
            }
            if (!t.description.isNullOrEmpty()) {
                // The check above guarantees description is non-null here.
                Text(t.description!!, color = Sec, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // unseen badge (red)
        if (model.unseenCount(t) > 0) {
            Text("${model.unseenCount(t)}",
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).background(Color.Red)
                    .padding(horizontal = 6.dp, vertical = 2.dp))
        }
        // count
        if (model.count(t) > 0) {
            Text("${model.count(t)}", color = Sec, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Chi tiết nhánh", tint = Sec, modifier = Modifier.size(18.dp))
    }
    // Long-press → DropdownMenu anchored at the row
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
        // Every menu entry runs its action and then closes the menu.
        val lp: @Composable (String, () -> Unit) -> Unit = { lbl, fn ->
            DropdownMenuItem(text = { Text(lbl) }, onClick = { fn(); menu = false })
        }
        // Edit, move, enable/disable and delete appear only when the model reports the topic as
        // manageable. Copy and tag are always offered.
        if (model.manageable(t)) lp("✏️ Sửa") { onAction(TopicAction.Create(t)) }
        lp("📋 Copy tên") {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("topic", t.name))
            onToast("✅ Đã sao chép: ${t.name}")
        }
        if (model.manageable(t)) lp("🔀 Di chuyển…") { onAction(TopicAction.Move(t)) }
        lp("🏷 Tạo tag") { onAction(TopicAction.CreateTag(t)) }
        if (model.manageable(t)) {
            // Only the toggle that changes the current enabled state is shown.
            if (t.enabled) lp("⏸ Tắt") { onAction(TopicAction.Disable(t)) }
            else lp("▶ Bật") { onAction(TopicAction.Enable(t)) }
            lp("🗑 Xóa") { onAction(TopicAction.Delete(t)) }
        }
    }
    } // Box
}
