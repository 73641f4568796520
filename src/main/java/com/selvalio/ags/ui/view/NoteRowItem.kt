/*
 * Draws one note as a full-width row: a tap expands or collapses it, a long press opens an action
 * menu, and a red countdown overlay appears while a deletion is pending. The class is itself a
 * composable function value, so callers build it with the note, shared state and callbacks, then
 * invoke it. The expanded-id list and the menu flag belong to the caller and are changed here, so
 * rows that share one list keep at most one note expanded. The overlay's button passes the note id
 * to NoteDeleteQueue.cancel.
 */
package com.selvalio.ags.ui.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNoteFull

/** Một dòng ghi chú trong danh sách: hiển thị nội dung, ghim, menu khi nhấn giữ, huỷ lệnh xoá.
 *  params: left=số giây còn lại trước khi xoá (null = không có), menu=trạng thái mở menu,
 *  expanded=id các ghi chú đang mở rộng, mock=đang mock. */
internal class NoteRowItem(
    private val left: Int?,
    private val note: QNoteFull,
    private val menu: MutableState<Boolean>,
    private val expanded: SnapshotStateList<Long>,
    private val session: AGSSession,
    private val mock: Boolean,
    private val onToast: (String) -> Unit,
    private val onPin: (QNoteFull) -> Unit,
    private val onEdit: (QNoteFull) -> Unit,
    private val onDelete: (QNoteFull) -> Unit,
    private val onReExtract: (QNoteFull) -> Unit,
    private val onSummary: (QNoteFull) -> Unit,
    private val onTags: (QNoteFull) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // While a deletion is pending, the 80.dp minimum height gives the overlay room for its
        // message and button, since the overlay takes its size from this box.
        Box(Modifier.fillMaxWidth().heightIn(min = if (left != null) 80.dp else 0.dp)) {
            // Only this inner box handles clicks, so the separator and the overlay sit beside it
            // as siblings rather than inside the clickable area.
            Box(Modifier.fillMaxWidth()
                .background(if (note.pinned) Color(0xFFFF9F0A).copy(alpha = 0.07f) else Color.Transparent)
                .combinedClickable(
                    onClick = {
                        if (note.id in expanded) { // collapse note đang mở
                            // Tapping the note that is already open removes only its id, which
                            // leaves no note expanded.
                            expanded.remove(note.id)
                        } else {
                            // The loop walks a copy, so removals do not change the list it is
                            // walking; with expanded = [3, 7], tapping note 5 removes 3 and 7 and
                            // then adds 5, giving [5].
                            for (id in expanded.toList()) expanded.remove(id) // một hộp mở tại một thời (accordion)
                            expanded.add(note.id)
                        }
                    },
                    onLongClick = {
                        if (left == null) menu.value = true // đang có note hẹn xoá — không mở menu
                    },
                )) {
                // The expanded flag is read again from the shared list on each recomposition, so
                // another row's tap collapses this one.
                NoteRowContent(note, session, note.id in expanded, mock, onToast)
                if (note.pinned) {
                    // The pin icon is placed at the top-end corner, rotated 40 degrees, and uses
                    // the same orange as the pinned background.
                    Icon(Icons.Default.PushPin, "Đã ghim", modifier = Modifier.align(Alignment.TopEnd)
                        .padding(start = 0.dp, top = 6.dp, end = 8.dp, bottom = 0.dp).size(14.dp)
                        .graphicsLayer { rotationZ = 40f }, tint = Color(0xFFFF9F0A))
                }
            }
            // This 1.dp separator is inset 16.dp on each side and aligned to the bottom edge of
            // the outer box.
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).align(Alignment.BottomStart)
                .background(Color.White.copy(alpha = 0.08f)))
            if (left != null) {
                // matchParentSize makes the overlay cover the whole row, separator included; the
                // overlay stays until the caller passes a null left.
                Box(Modifier.matchParentSize().background(Color.Red.copy(alpha = 0.7f)).clickable(enabled = false) { }, contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The "tnum" font feature gives every digit the same width, so the text
                        // does not shift as the count drops, for example from 10s to 9s.
                        Text(
                            "Ghi chú sẽ bị xoá sau ${left}s",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            style = TextStyle(fontFeatureSettings = "tnum"),
                        )
                        Text(
                            "Huỷ lệnh xoá",
                            modifier = Modifier
                                .height(30.dp)
                                .border(1.5.dp, Color.White, RoundedCornerShape(9.dp))
                                .clickable { NoteDeleteQueue.cancel(note.id) }
                                .padding(horizontal = 16.dp, vertical = 5.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The menu's visibility follows the shared flag, and dismissing the menu sets the flag
            // back to false.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // NoteListDropdownContent returns a function, which is then called with this
                // menu's content scope as its receiver.
                NoteListDropdownContent(menu, onPin, note, onEdit, onDelete, onReExtract, onSummary, onTags)(this)
            }
        }
    }
}
