package com.selvalio.ags.ui.view

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag

/**
 * Hộp báo khi gửi form chạy ngầm bị lỗi: [FormGuiNen] đẩy lỗi về khi form không gửi được; hộp này
 * kèm nút “Mở lại form” để mở lại chính form đó. Không hiện gì khi không có lỗi.
 */
@Composable
fun FormGuiNenDialog() {
    val loi by FormGuiNen.loiHien.collectAsState()
    // With no error, return before the effect and dialog are composed, so nothing is shown and
    // nothing vibrates.
    val l = loi ?: return
    // Có lỗi để báo → rung phản hồi xúc giác một lần cho mỗi lỗi.
    val haptic = LocalHapticFeedback.current
    // Keyed on the error itself, so recomposing the dialog does not vibrate again; only a new
    // error value in loiHien restarts the effect.
    LaunchedEffect(l) { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
    AlertDialog(
        // Đóng → bỏ trạng thái lỗi.
        onDismissRequest = { FormGuiNen.dismissLoi() },
        title = { Text("Form chưa gửi được") },
        text = { Text("Chưa gửi được form ${l.ten}: ${l.loi}") },
        // Nút “Mở lại form”: chỉ hiện khi biết tab gốc.
        confirmButton = {
            if (l.tab != null) {
                // Without a tab, the confirm slot stays empty and only “Đóng” is offered.
                TextButton(
                    onClick = { FormGuiNen.moLai(l) },
                    modifier = Modifier.testTag("nút Mở lại form ở hộp báo gửi form lỗi"),
                ) { Text("Mở lại form") }
            }
        },
        dismissButton = {
            TextButton(onClick = { FormGuiNen.dismissLoi() }) { Text("Đóng") }
        },
        modifier = Modifier.testTag("hộp báo gửi form lỗi / mở lại form"),
        containerColor = Color(0xFF1C1C1E),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = .88f),
    )
}
