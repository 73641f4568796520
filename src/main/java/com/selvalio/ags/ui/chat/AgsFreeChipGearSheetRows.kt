/*
 * Draws one row per tier in the settings sheet, each with the tier name, up and down buttons, and
 * a delete button for tiers whose loai is not "free". Every button reads the list through
 * gearSheetItems(thuTu), edits a copy using the row's idx, and passes it to a save function
 * launched on scope. The shared state holders and client pass unchanged to each save call, so all
 * three edits go through the same inputs.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- Bảng thứ tự tầng: có thể xóa + sắp xếp -----------

/** Các hàng tầng theo thứ tự hiện tại. Mỗi hàng có nút ▲/▼ đổi thứ tự và nút
 *  "Xóa" (chỉ khi loai != "free"). Nút ▲ vô hiệu ở hàng đầu, ▼ ở hàng cuối. */
@Composable
private fun gearSheetRows(
    thuTu: MutableState<List<AgsFreeTangItem>>,
    scope: CoroutineScope,
    debugSeed: Boolean,
    convId: String?,
    client: HostClient,
    hoTroPlaylist: MutableState<Boolean?>,
    playlists: MutableState<List<String>>,
    chonThem: MutableState<Boolean>,
    loiTT: MutableState<String?>,
) {
    // idx is fixed when the row is composed. Each click re-reads gearSheetItems(thuTu) and applies
    // idx to that fresh list.
    gearSheetItems(thuTu).forEachIndexed { idx, it ->
        if (idx > 0) {
            // A divider goes only before rows after the first, so three tiers get two dividers.
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tên tầng.
            Text(
                it.ten,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
            )
            // ▲ / ▼ đổi thứ tự: tráo hai hàng kề nhau rồi lưu danh sách mới.
            OutlinedButton(
                onClick = {
                    if (idx > 0) {
                        // toMutableList makes a new list, so the swap edits this copy and not the
                        // list held by thuTu.
                        val xem = gearSheetItems(thuTu).toMutableList()
                        // A swap with the previous row: for [A, B, C] and idx 1 the copy becomes
                        // [B, A, C].
                        val tmp = xem[idx - 1]; xem[idx - 1] = xem[idx]; xem[idx] = tmp
                        // The save runs in a coroutine on scope rather than inside the click
                        // handler itself.
                        scope.launch {
                            gearSheetUpSave(xem, debugSeed, convId, thuTu, hoTroPlaylist, playlists, chonThem, loiTT, client)
                        }
                    }
                },
                enabled = idx > 0,
                modifier = Modifier.testTag("nut-len-tang-ags-free-$idx"),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
            ) { Text("▲") }
            // enabled uses the same bound as the onClick check, so the last row, where idx equals
            // size - 1, cannot move down.
            OutlinedButton(
                onClick = {
                        if (idx < gearSheetItems(thuTu).size - 1) {
                            val xem = gearSheetItems(thuTu).toMutableList()
                            // A swap with the next row: for [A, B, C] and idx 1 the copy becomes
                            // [A, C, B].
                            val tmp = xem[idx + 1]; xem[idx + 1] = xem[idx]; xem[idx] = tmp
                            scope.launch {
                                gearSheetDownSave(xem, debugSeed, convId, thuTu, hoTroPlaylist, playlists, chonThem, loiTT, client)
                            }
                        }
                },
                modifier = Modifier.testTag("nut-xuong-tang-ags-free-$idx"),
                enabled = idx < gearSheetItems(thuTu).size - 1,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
            ) { Text("▼") }
            // Nút Xóa chỉ hiện với tầng có loai != "free"; lưu danh sách mới
            // sau khi cắt.
            if (it.loai != "free") {
                // This button has no enabled flag or index check. removeAt(idx) needs idx to be
                // inside the re-read list; for [A, B, C] and idx 0 the copy becomes [B, C].
                OutlinedButton(
                    onClick = {
                            val xem = gearSheetItems(thuTu).toMutableList()
                            xem.removeAt(idx)
                            scope.launch {
                                // The shortened copy goes to the save call with the same state
                                // holders and client as the move buttons.
                                gearSheetRemoveSave(xem, debugSeed, convId, thuTu, hoTroPlaylist, playlists, chonThem, loiTT, client)
                            }
                    },
                    modifier = Modifier.testTag("nut-xoa-tang-ags-free-$idx"),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
                ) { Text("Xóa") }
            }
        }
    }
}
