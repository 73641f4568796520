package com.selvalio.ags.ui.tools

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.ui.personal.GroupSection
import com.selvalio.ags.ui.personal.PersonalPage
import com.selvalio.ags.ui.personal.secondary
import kotlinx.coroutines.delay

/** Công cụ: Bộ AI offline (Cài/Huỷ/Xoá).
 *  Gọi AIPack.install/cancel/remove. Sau mỗi lệnh tăng tick để vẽ lại.
 *  Debug hook (intent extra, chỉ bản DEBUG): ags.debug.seedToolsProgress → đang tải · seedToolsInstalled → đã cài. */
@Composable
fun ToolModelsView(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val tick = remember { mutableIntStateOf(0) }   // tăng để buộc recompose sau install/remove
    val confirmingDelete = remember { mutableStateOf(false) }

    fun refresh() { tick.intValue++ }

    LaunchedEffect(Unit) {
        // The debug hooks never run in release builds.
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        // If the context is not an Activity, act is null and neither debug branch runs.
        val act = ctx as? Activity
        // Tải dở: cài lại từ đầu để thấy thanh tiến độ + nút Huỷ.
        if (act?.intent?.getBooleanExtra("ags.debug.seedToolsProgress", false) == true) {
            AIPack.resetForTest(); AIPack.install { refresh() }
        }
        // Đã cài: cài lại, chờ 800 ms rồi vẽ lại.
        else if (act?.intent?.getBooleanExtra("ags.debug.seedToolsInstalled", false) == true) {
            AIPack.resetForTest()
            // The callback redraws on each update; the delay below adds one more redraw.
            AIPack.install { refresh() }
            delay(800); refresh()
        }
    }
    // Reading tick here makes this composable depend on it, so each refresh() triggers a recompose
    // and the AIPack fields below are read again.
    tick.intValue   // đọc tick để refresh() gây recompose
    val pack = AIPack

    PersonalPage(title = "Công cụ", onBack = onBack) {
        if (!pack.supported) {
            // Thiết bị không hỗ trợ: chỉ hiện lời hướng dẫn.
            GroupSection {
                Text(
                    "Bộ AI offline (nhận biết giọng, đọc mã QR nhiều ảnh, dịch tiếng Trung/Anh/Nhật, sửa chính tả) chỉ chạy trên app Android. Trên máy này hãy dùng AGS Android để AI xử lý, dữ liệu giữ trên thiết bị của bạn.",
                    color = Color.White, fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.padding(16.dp),
                )
            }
        } else GroupSection { Column(Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Bộ AI offline", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("${pack.totalGB.gbText()} · máy còn trống 12,4 GB", color = secondary, fontSize = 13.sp)

            // Tải dở: cài dở cũng giữ tiến độ, có thể Tiếp tục thay vì tải lại từ đầu.
            if (pack.partial) {
                LinearProgressIndicator(
                    progress = { pack.doneFraction },
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color = Color(0xFF0A84FF), trackColor = Color.White.copy(alpha = 0.12f))
                // The percentage is truncated, not rounded; e.g. 0.999 shows 99%.
                Text("Đã tải ${(pack.doneFraction * 100).toInt()}% — bấm Tiếp tục để tải nốt",
                    color = secondary, fontSize = 12.sp)
            }

            pack.progress?.let { f ->   // đang cài → % + thanh + được phép Huỷ
                LinearProgressIndicator(
                    progress = { f },
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color = Color(0xFF0A84FF), trackColor = Color.White.copy(alpha = 0.12f))
                Text("Đang tải ${(f * 100).toInt()}% — có thể làm việc khác nhưng đừng đóng app AGS.",
                    color = secondary, fontSize = 12.sp)
            }
            pack.error?.let { Text(it, color = Color(0xFFFF9F0A), fontSize = 12.sp) }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Only one of Cancel or Install/Continue can show: Cancel while a download is in
                // progress, otherwise Install only when the pack is not fully installed.
                if (pack.progress != null) {
                    Pill("Huỷ", Color.White.copy(alpha = 0.12f)) { AIPack.cancel { refresh() } }
                } else if (!pack.installed) {
                    Pill(if (pack.partial) "Tiếp tục" else "Cài", Color(0xFF0A84FF)) { AIPack.install { refresh() } }
                }
                // Xoá khi không còn tải dở — bộ đã cài hoặc còn phần tải dở.
                if (pack.progress == null && (pack.anyInstalled)) {
                    // Deleting takes two taps: the first only shows this confirm row.
                    if (confirmingDelete.value) {
                        Text("Xoá ${pack.totalGB.gbText()}?", color = Color.White, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold)
                        // The confirm state is cleared before removing, so the row is back to its
                        // normal state when refresh() redraws it.
                        Pill("Xoá", Color(0xFFFF453A)) { confirmingDelete.value = false; AIPack.remove { refresh() } }
                        Pill("Huỷ", Color.White.copy(alpha = 0.12f)) { confirmingDelete.value = false }
                    } else {
                        // Đã cài: chữ "Xoá bộ AI"; chỉ còn tải dở (đã có nút Tiếp tục)
                        // → rút gọn thành thùng rác, không lặp chữ dài.
                        Text(if (pack.installed) "Xoá bộ AI" else "🗑",
                            Modifier.clip(RoundedCornerShape(8.dp)).clickable { confirmingDelete.value = true }.padding(horizontal = 10.dp, vertical = 8.dp),
                            color = Color(0xFFFF453A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Takes up the remaining width, so the buttons stay at the start of the row.
                Spacer(Modifier.weight(1f))
            }
        } }
    }
}

/**
 * A rounded, filled button with bold white text; the whole padded box is clickable.
 */
@Composable
private fun Pill(label: String, bg: Color, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center) { Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Formats to one decimal, then swaps any '.' for ','; e.g. 4.0 gives "4,0 GB". If the locale
 * already formats with a comma, the replace changes nothing.
 */
private fun Double.gbText(): String = "%.1f GB".format(this).replace('.', ',')
