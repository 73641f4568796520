/*
 * Shows a dialog that lists the tasks in gear.tasksXep, each with a checkbox and a ⚙ menu, and
 * sends rename, background, delete and merge requests through onTask. Every request goes through
 * gui, which resets local editing state, stores the affected ids in ban and records the current
 * ketQua.n. While ban is non-empty, the checkboxes, gears and action buttons are disabled. They
 * unlock when onTask returns a non-empty string, when the LaunchedEffect sees a new ketQua.n, or
 * after a two-minute timeout. The luot counter lets only the latest request unlock the controls or
 * set the error text.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.chat.AgsMamxGear
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Popup quản lý task: tick chọn, ⚙ đổi tên · chạy nền · xoá, gộp các task đã chọn.
 */
@Composable
fun AgsQuanLyTaskDialog(
    gear: AgsMamxGear?,
    onTask: suspend (viec: String, ids: List<Int>, ten: String?) -> String?,
    onDong: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Ids the user has ticked. Every gui call clears them.
    val tick = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Id of the row whose ⚙ menu is expanded, or null. Each row compares its own id against this,
    // so at most one menu is open.
    val menu = remember { mutableStateOf<Int?>(null) }
    // Id of the row shown as an inline rename field, or null. tenMoi holds the draft, which is
    // capped at 60 characters.
    val sua = remember { mutableStateOf<Int?>(null) }
    val tenMoi = remember { mutableStateOf("") }
    // When non-empty, a delete confirmation is pending: the confirm buttons replace the
    // merge/delete buttons and the prompt shows the count.
    val hoiXoa = remember { mutableStateOf<List<Int>>(emptyList()) }
    // Ids of the request in flight. While non-empty, controls are disabled and those rows show the
    // in-progress label.
    val ban = remember { mutableStateOf<List<Int>>(emptyList()) }
    // ketQua.n captured at send time, so the effect can tell a new result from the one already
    // present.
    val nTruoc = remember { mutableStateOf<Int?>(null) }
    // Raised once per request. A coroutine acts only while its own number still matches, so the
    // timer from request 1 does nothing once request 2 has started.
    val luot = remember { mutableStateOf(0) }
    val loi = remember { mutableStateOf("") }

    val mo = gear
    // Mở khoá các nút khi kết quả mang số lượt mới.
    LaunchedEffect(mo?.ketQua?.n) {
        val k = mo?.ketQua ?: return@LaunchedEffect
        // A null capture counts as new. For example, if 4 was captured and a result arrives with n
        // 5, ban clears and, if ok is false, chu becomes the error text. Results that arrive while
        // nothing is pending are ignored.
        if (ban.value.isNotEmpty() && (nTruoc.value == null || k.n != nTruoc.value)) {
            ban.value = emptyList()
            loi.value = if (k.ok) "" else k.chu
        }
    }

    // Clears the rename field, the delete prompt, the selection and the error first, so none of
    // them survives into the locked state.
    fun gui(viec: String, ids: List<Int>, ten: String? = null) {
        sua.value = null
        hoiXoa.value = emptyList()
        tick.value = emptySet()
        loi.value = ""
        ban.value = ids
        // Captured before launching so that the result already on screen is not taken as the
        // answer.
        nTruoc.value = mo?.ketQua?.n
        val luotNay = ++luot.value
        scope.launch {
            // A non-empty return is shown at once as an error and lifts the lock, but only if no
            // newer request has started. An empty return falls through to the timeout.
            val l = onTask(viec, ids, ten)
            if (!l.isNullOrEmpty() && luotNay == luot.value) {
                ban.value = emptyList()
                loi.value = l
                return@launch
            }
            // Không xịt mà cũng chẳng trả lời → mở khoá sau 2 phút, để không bị kẹt.
            delay(120_000)
            // Acts only if this is still the latest request and neither the effect nor an error
            // has already cleared ban.
            if (luotNay == luot.value && ban.value.isNotEmpty()) {
                ban.value = emptyList(); loi.value = "Chưa thấy Mầm X trả lời — mở lại hộp để xem."
            }
        }
    }

    // Without gear the list is empty and the placeholder text is shown.
    val ds = (mo?.getTasksXep() ?: emptyList())
    // Built by filtering the current list rather than copying tick, so ticked ids that are no
    // longer listed do not count toward merge or delete.
    val chon = ds.filter { it.id in tick.value }.map { it.id }
    AlertDialog(
        onDismissRequest = onDong,
        title = { Text("Task đang biết") },
        modifier = Modifier.testTag("popup-quan-ly-task"),
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                ) {
                    if (ds.isEmpty()) Text("Chưa có task nào", fontSize = 12.sp)
                    ds.forEach { v ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = v.id in tick.value,
                                enabled = ban.value.isEmpty(),
                                onCheckedChange = { b -> tick.value = if (b) tick.value + v.id else tick.value - v.id },
                                modifier = Modifier.testTag("tick-task-${v.id}"),
                            )
                            // The row being renamed swaps its name and stats for the text field
                            // and a save button.
                            if (sua.value == v.id) {
                                OutlinedTextField(
                                    value = tenMoi.value,
                                    onValueChange = { m -> tenMoi.value = m.take(60) },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f).testTag("o-ten-task"),
                                )
                                // Blank drafts are ignored, and the name is trimmed before it is
                                // sent as the ten argument.
                                TextButton(
                                    onClick = {
                                        if (tenMoi.value.isNotBlank()) gui("ten", listOf(v.id), ten = tenMoi.value.trim())
                                    },
                                ) { Text("Lưu") }
                            } else {
                                Column(
                                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                                ) {
                                    // The task whose id equals gear.taskDang is drawn bold.
                                    Text(v.ten, fontSize = 13.sp,
                                        fontWeight = if (mo?.taskDang == v.id) FontWeight.Bold else FontWeight.Normal)
                                    // Rows in the pending request show the in-progress label
                                    // instead of soLieu().
                                    Text(if (v.id in ban.value) "Đang làm…" else v.soLieu(),
                                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                            // Mỗi hàng tự giữ menu ⚙ của mình.
                            Box {
                                Text(
                                    "⚙",
                                    modifier = Modifier.clickable(enabled = ban.value.isEmpty()) { menu.value = v.id }
                                        .padding(10.dp)
                                        .testTag("gear-task-${v.id}"),
                                    fontSize = 18.sp,
                                )
                                DropdownMenu(expanded = menu.value == v.id, onDismissRequest = { menu.value = null }) {
                                    // Rename only opens the inline field, prefilled with the
                                    // current name. Nothing is sent until save is pressed.
                                    DropdownMenuItem(text = { Text("🏷 Đổi tên") }, onClick = {
                                        menu.value = null; sua.value = v.id; tenMoi.value = v.ten
                                    })
                                    // Background runs immediately for this single row, with no
                                    // confirmation.
                                    DropdownMenuItem(text = { Text("📥 Chạy nền") }, onClick = {
                                        menu.value = null; gui("nen", listOf(v.id))
                                    })
                                    // Delete from the menu reuses the shared confirmation by
                                    // setting hoiXoa to this one id.
                                    DropdownMenuItem(text = { Text("🗑 Xoá", color = MaterialTheme.colorScheme.error) },
                                        onClick = { menu.value = null; hoiXoa.value = listOf(v.id) })
                                }
                            }
                        }
                    }
                }
                // Shows the latest error from onTask, a failed result or the timeout. gui clears
                // it on the next request.
                if (loi.value.isNotEmpty()) {
                    Text(loi.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("loi-quan-ly-task"))
                }
                if (hoiXoa.value.isNotEmpty()) {
                    Text("Xoá ${hoiXoa.value.size} task? Hỏi-đáp của nó ra khỏi ngữ cảnh — chữ trên màn hình chat vẫn còn.",
                        fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Đang hỏi xoá thì hiện nút thôi/xác nhận, không thì nút gộp/xoá.
                when {
                    hoiXoa.value.isNotEmpty() -> {
                        // Cancelling only drops the prompt. The ticked selection stays.
                        TextButton(onClick = { hoiXoa.value = emptyList() }) { Text("Thôi") }
                        // Sends every id in hoiXoa, whether it came from one row's menu or from
                        // the ticked set. gui then clears the prompt.
                        TextButton(modifier = Modifier.testTag("nut-xac-nhan-xoa-task"),
                            onClick = { gui("xoa", hoiXoa.value) }) { Text("Xác nhận xoá") }
                    }
                    else -> {
                        // Merge needs at least two listed ticked tasks. Delete needs one and only
                        // opens the confirmation.
                        TextButton(enabled = ban.value.isEmpty() && chon.size >= 2, modifier = Modifier.testTag("nut-gop-task"),
                            onClick = { gui("gop", chon) }) { Text("🔗 Gộp") }
                        TextButton(enabled = ban.value.isEmpty() && chon.isNotEmpty(), modifier = Modifier.testTag("nut-xoa-task"),
                            onClick = { hoiXoa.value = chon }) { Text("🗑 Xoá") }
                    }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDong) { Text("Đóng") } },
    )
}
