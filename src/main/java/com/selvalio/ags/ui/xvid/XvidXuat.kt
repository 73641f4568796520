/*
 * Shows a bottom sheet that runs one MP4 export through an AgsvExporter and mirrors its state. The
 * body picks one of four views in a fixed order: waiting for sources, rendering progress, finished
 * result with save and share, or the resolution picker with the start button. Local flags record
 * an interrupted earlier run, a successful save to Photos, and whether the user acted on the
 * result; only that last flag makes closing call AgsvExporter.don. Closing is refused while
 * exporter.ban is true, and a keyed effect at the end saves each new result automatically.
 */
package com.selvalio.ags.ui.xvid

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.tkd.TkdGiuSangEffect
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Bottom-sheet xuất MP4.
@Composable
fun AgsvXuatSheet(
    m: AgsvSuaCloud,
    onDong: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on m, so a different AgsvSuaCloud gets a fresh exporter. It is built from the
    // application context, not the composable's context.
    val exporter = remember(m) { AgsvExporter(ctx.applicationContext) }
    // gian holds AgsvExporter.gianDoan's answer and switches the banner and the button label.
    // daLuu disables Save and stops the auto-save from saving twice. daXong is set after a save or
    // a share.
    var gian by remember { mutableStateOf(false) }
    var daLuu by remember { mutableStateOf(false) }
    var daXong by remember { mutableStateOf(false) }

    TkdGiuSangEffect()

    // Có cờ gián đoạn → hiện banner + nút "Xuất lại".
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs once each time the sheet enters composition, not on
        // every recomposition.
        gian = AgsvExporter.gianDoan(ctx)
        // Chỉ bản debug.
        if (BuildConfig.DEBUG) AgsvSuaLab.xuatLabEp?.let { exporter.labEp(it) }
    }

    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        modifier = Modifier.testTag("xuat-sheet"),
        sheetState = state,
        containerColor = Color(0xFF1C1C1E),
        onDismissRequest = {
            if (!exporter.ban) {
                // Same rule as the Close button: nothing happens while the exporter is busy, and
                // don runs only after the result was saved or shared.
                if (daXong) AgsvExporter.don(ctx)
                onDong()
            }
        },
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Xuất video", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(
                    modifier = Modifier.testTag("xuat-dong"),
                    enabled = !exporter.ban,
                    onClick = {
                        if (!exporter.ban) {
                            // Closing without saving or sharing skips don.
                            if (daXong) AgsvExporter.don(ctx)
                            onDong()
                        }
                    },
                ) { Text("Đóng") }
            }

            if (gian) {
                Text("Lần xuất trước bị gián đoạn — bấm Xuất lại.", color = AgsColors.orange, fontSize = 14.sp)
            }

            when {
                // Branch order matters. If dangCho and dang are both true, the waiting view wins,
                // and a result shows only when neither is set. The label falls back to the default
                // text until the wait loop writes cho.
                exporter.dangCho -> { // CHỜ nguồn tải xong TRONG NỀN (tới 60s rồi báo hết hạn)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = AgsColors.blue, strokeWidth = 2.dp)
                        Text(exporter.cho.ifEmpty { "Đang kiểm nguồn…" }, color = Color.White, fontSize = 14.sp)
                    }
                    TextButton(onClick = { exporter.huy() }) { Text("Hủy") }
                }
                exporter.dang -> {
                    // tienDo is read as a fraction. For example, 0.427 times 100 is 42.7, and
                    // roundToInt makes it 43%. The bar gets the same value as a Float.
                    Text("${exporter.trang} ${(exporter.tienDo * 100).roundToInt()}%", color = AgsColors.secondaryLabel, fontSize = 13.sp)
                    LinearProgressIndicator(
                        progress = { exporter.tienDo.toFloat() },
                        modifier = Modifier.fillMaxWidth().testTag("xuat-tien-do"),
                        color = AgsColors.blue,
                    )
                    TextButton(onClick = { exporter.huy() }) { Text("Hủy") }
                }
                exporter.ketQua != null -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Filled.CheckCircle, null, tint = AgsColors.green)
                        Text("Xuất xong", color = AgsColors.green, fontWeight = FontWeight.SemiBold)
                    }
                    // The button is marked as saved only when luuVaoAnh returns true. A failed
                    // save leaves it enabled for another try.
                    Button(
                        modifier = Modifier.testTag("xuat-luu"),
                        enabled = !daLuu,
                        colors = ButtonDefaults.buttonColors(containerColor = AgsColors.blue),
                        onClick = {
                            val f = exporter.ketQua
                            if (f != null && exporter.luuVaoAnh(f)) { daLuu = true; daXong = true }
                        },
                    ) { Text(if (daLuu) "Đã lưu vào Ảnh" else "Lưu vào Ảnh") }
                    // daXong is set before the chooser opens, so a cancelled share still makes a
                    // later close call don. The read-URI flag lets the chosen app open the shared
                    // uri.
                    TextButton(
                        modifier = Modifier.testTag("xuat-chia-se"),
                        onClick = {
                            val f = exporter.ketQua ?: return@TextButton
                            daXong = true
                            val uri = exporter.uriChiaSe(f)
                            ctx.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    "Chia sẻ",
                                ),
                            )
                        },
                    ) { Text("Chia sẻ") }
                }
                else -> {
                    Text("Độ phân giải", color = AgsColors.secondaryLabel, fontSize = 13.sp)
                    Row(Modifier.fillMaxWidth().testTag("xuat-canh"), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // There is one radio per CAC_MUC entry. Both the row and the radio call
                        // datCanh, so tapping the label or the circle selects the same level.
                        AgsvExporter.CAC_MUC.forEach { muc ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .selectable(selected = exporter.canh == muc.canh, onClick = { exporter.datCanh(muc.canh) })
                                        .padding(4.dp),
                            ) {
                                RadioButton(selected = exporter.canh == muc.canh, onClick = { exporter.datCanh(muc.canh) })
                                Text(muc.ten, color = Color.White, fontSize = 12.sp)
                            }
                        }
                    }

                    // Disabled when the project has no clips. The lambda handed to bat returns
                    // true once every source is local, and false after the 60-second deadline.
                    Button(
                        modifier = Modifier.fillMaxWidth().testTag("xuat-nut-chay"),
                        enabled = m.clips.isNotEmpty(),
                        colors = ButtonDefaults.buttonColors(containerColor = AgsColors.blue),
                        onClick = {
                            gian = false
                            val ten = m.duAn.optString("ten").ifEmpty { "video" }
                            exporter.bat(scope, m.engine, m.duAn, ten) {
                                // Chờ nguồn tải xong trong nền, tối đa 60s.
                                val nguon = AgsvDung.nguon(m.duAn)
                                // With no sources there is nothing to wait for, so it reports
                                // ready at once.
                                if (nguon.isEmpty()) return@bat true
                                // The deadline is fixed once per start, so the loop makes at most
                                // about 60 checks, one second apart.
                                val het = System.currentTimeMillis() + 60_000L
                                while (System.currentTimeMillis() < het) {
                                    // This counts sources with a local copy. For example, 5
                                    // sources with 3 local gives the text "Còn 2/5 nguồn đang
                                    // tải", then keoNguonHost is called and the loop waits one
                                    // second before counting again.
                                    val co = nguon.count { m.engine.store.local(it) != null }
                                    if (co >= nguon.size) return@bat true
                                    exporter.cho = "Còn ${nguon.size - co}/${nguon.size} nguồn đang tải"
                                    m.keoNguonHost()
                                    delay(1000)
                                }
                                // Recounting after the deadline means the message uses the final
                                // missing count, not the one from the last loop pass.
                                val thieu = nguon.count { m.engine.store.local(it) == null }
                                exporter.loi = AgsvXuatChu.hetHan(thieu, nguon.size)
                                // hetHan turns the start button's label into "Thử lại" on the next
                                // recomposition.
                                exporter.hetHan = true
                                false
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Movie, null, Modifier.size(18.dp))
                        Spacer(Modifier.size(8.dp))
                        // Label priority: an expired wait beats an interrupted earlier run, and
                        // that beats the plain label.
                        Text(if (exporter.hetHan) "Thử lại" else if (gian) "Xuất lại" else "Xuất")
                    }
                }
            }

            // The error line sits outside the when, so an error shows under whichever view is
            // active.
            exporter.loi?.let { Text(it, color = AgsColors.red, fontSize = 13.sp, modifier = Modifier.testTag("xuat-loi")) }
            Text(
                "Bản xuất = đúng cái đang xem thử: chữ, lọc màu, hiệu ứng hình, chuyển cảnh, hình/sticker, nhạc nền.",
                color = AgsColors.secondaryLabel,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(16.dp))
        }
    }

    // Có kết quả → tự lưu vào Ảnh.
    // Re-keyed theo `ketQua` (LaunchedEffect mặc định không chạy lại khi state đổi sau lần đầu).
    val ketQua = exporter.ketQua
    // A new value of ketQua restarts this effect. A null value exits at once, and the daLuu guard
    // skips the save if the Save button already stored the file.
    LaunchedEffect(ketQua) {
        val f = exporter.ketQua ?: return@LaunchedEffect
        if (!daLuu && exporter.luuVaoAnh(f)) { daLuu = true; daXong = true }
    }
}
