package com.selvalio.ags.ui.agent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selvalio.ags.data.ConvSortMode
import com.selvalio.ags.ui.theme.AgsColors

/**
 * Cụm nút ở đầu mỗi hàng dự án — gồm 2 nút, mỗi nút có menu riêng:
 *  • [+ Thêm nhanh]: thêm **cuộc chat** hoặc thêm **dự án con**.
 *  • [⋮ Menu dự án]: Sắp xếp / Bật-tắt cây thư mục / Kéo-thả / Tìm hội thoại / Cấu hình dự án.
 *
 * Mỗi Box bọc nút và menu của nó, để [DropdownMenu] neo đúng dưới nút đó.
 * [menu] = menu đang mở (null = không có menu nào mở).
 */
@Composable
fun ProjectHeaderButtons(
    menu: ProjectMenu?,
    onMenu: (ProjectMenu?) -> Unit,
    mode: ConvSortMode,
    treeOn: Boolean,
    onAddChat: () -> Unit,
    onAddSub: () -> Unit,
    onMode: (ConvSortMode) -> Unit,
    onDrag: () -> Unit,
    onSearch: () -> Unit,
    onConfig: () -> Unit,
) {
    val tint = AgsColors.blue.copy(alpha = 0.55f)   // cả 2 nút cùng màu cho đồng nhất
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // ── Thêm nhanh ──────────────────────────────────────────────────────────────────────
        Box {
            // Keyed on onMenu so the click lambda keeps its identity across recompositions and is
            // rebuilt only when onMenu changes.
            val onClick = remember(onMenu) { { onMenu(ProjectMenu.ADD) } }
            Box(
                Modifier.size(34.dp)
                    .testTag("nút + thêm nhanh bên trái nút ⋮ ở đầu dự án")
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Add, contentDescription = "Thêm nhanh", Modifier.size(20.dp), tint = tint)
            }
            // Any dismissal sets menu to null, which closes whichever menu is open.
            val onDismiss = remember(onMenu) { { onMenu(null) } }
            DropdownMenu(
                expanded = menu == ProjectMenu.ADD,
                onDismissRequest = onDismiss,
            ) {
                // Keyed on both callbacks; without onAddChat as a key, a new onAddChat from the
                // caller would be ignored and the old one invoked.
                val onAddChatClick = remember(onMenu, onAddChat) { { addChatItemAction(onAddChat, onMenu) } }
                MenuRow("mục Thêm cuộc chat trong menu + dự án", "Thêm cuộc chat", Icons.Default.AddComment, onClick = onAddChatClick)
                // Same keying as above, with onAddSub in place of onAddChat.
                val onAddSubClick = remember(onMenu, onAddSub) { { addSubItemAction(onAddSub, onMenu) } }
                MenuRow("mục Thêm dự án con trong menu + dự án", "Thêm dự án con", Icons.Default.CreateNewFolder, onClick = onAddSubClick)
            }
        }

        // ── Menu dự án ⋮ ────────────────────────────────────────────────────────────────────
        Box {
            // Same stable-lambda keying as the add button, but opens KEBAB.
            val onClick = remember(onMenu) { { onMenu(ProjectMenu.KEBAB) } }
            Box(
                Modifier.size(34.dp)
                    .testTag("nút ⋮ menu dự án ở danh sách dự án")
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Menu dự án", Modifier.size(20.dp), tint = tint)
            }
            val onDismiss = remember(onMenu) { { onMenu(null) } }
            DropdownMenu(
                expanded = menu == ProjectMenu.KEBAB || menu == ProjectMenu.SORT,
                onDismissRequest = onDismiss,
            ) {
                kebabMenuContent(menu, onMenu, onMode, treeOn, onDrag, onSearch, onConfig, mode)
            }
        }
    }
}
