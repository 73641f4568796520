package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val PXanh = Color(0xFF0A84FF)

// Nút nhích: nhấn gửi một nấc, giữ thì lặp, gui nhận số nấc hiện tại.
@Composable fun NutNhich(icon: ImageVector, tag: String, gui: (Int) -> Unit) {
    var nac by remember { mutableIntStateOf(0) }
    val maPham = rememberCoroutineScope()
    Box(Modifier.size(52.dp, 40.dp).clip(RoundedCornerShape(8.dp))
        .background(if (nac > 0) PXanh.copy(alpha = 0.35f) else Color(0x26EBEBF5)).testTag(tag)
        .pointerInput(Unit) { awaitEachGesture {
            awaitFirstDown()
            nac = 1
            gui(nac)
            // Giữ lâu thì lặp, mỗi nhịp tăng thêm một nấc
            val lap = maPham.launch {
                delay(400)
                while (true) {
                    nac++
                    gui(nac)
                    delay(60)
                }
            }
            waitForUpOrCancellation()
            // Without this cancel the loop keeps sending after release or cancellation.
            lap.cancel()
            // Resetting to 0 also drops the highlight.
            nac = 0
        } }, Alignment.Center) {
        Icon(icon, null, Modifier.size(24.dp), tint = PXanh)
    }
}

// Dời phần tử đang chọn theo hướng (ux, uy), mỗi nấc 0.25% khung.
private fun sheetViTriMove(pt: PhanTuUI, m: AgsvSuaCloud, canh: Int, ux: Double, uy: Double, nac: Int) {
        val id = pt.sel ?: return
        val (w, h) = m.khungDA
        // For example, nac 4 gives 0.01, so with w 1920 and ux 1 the x offset is 19.2.
        val d = nac * 0.0025
        // When xyMoi returns null, no command is sent.
        m.xyMoi(canh, id, w * (ux * d), h * (uy * d))?.let { (nx, ny) ->
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.move", id,
                listOf("x:${AgsvUIDich.so(nx)}", "y:${AgsvUIDich.so(ny)}"))))
        }
}
