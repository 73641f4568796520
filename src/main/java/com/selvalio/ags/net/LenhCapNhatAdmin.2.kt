/*
 * Two composables show an admin update command held in LenhCapNhatAdmin.man: a full-screen dialog
 * when man.hop is set and a red top strip when man.bang is set, each independent of the other.
 * Both get the seconds left from chuDem, which re-samples the clock every 500 ms and passes the
 * deadline to LenhCapNhatLogic.conLai, and both format that number with LenhCapNhatLogic.chu. Taps
 * go back to LenhCapNhatAdmin, updateNgay to start the update and dongThongBao to close the
 * notice. While the command's dangGui flag is set, the countdown reads 0 and the update controls
 * are disabled.
 */
package com.selvalio.ags.net

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay

/** Màu đỏ đậm của dải đếm ngược và nút "Update ngay". */
private val DoDam = Color(0xFFC62828)

/**
 * Số giây còn lại của lệnh, đo lại đồng hồ mỗi 500 ms.
 * Lệnh đang gửi (dangGui) thì trả về 0.
 */
@Composable
private fun chuDem(l: LenhCapNhatAdmin.Lenh): Int {
    // The sampled time survives recomposition, and each write to this state recomposes whoever
    // read it through chuDem.
    val nay = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on key and id, so a different command restarts the ticker; the loop is cancelled when
    // the caller leaves composition.
    LaunchedEffect(l.key, l.id) {
        while (true) {
            nay.longValue = System.currentTimeMillis()
            // Sampling twice a second means the shown whole-second count lags the real clock by at
            // most about half a second.
            delay(500)
        }
    }
    // While sending, the result is 0 whatever hanMs says, so the countdown text stops moving.
    return if (l.dangGui) 0 else LenhCapNhatLogic.conLai(l.hanMs, nay.longValue)
}

/**
 * Hộp toàn màn hình đếm ngược lệnh admin yêu cầu cập nhật,
 * có nút "Update ngay" và nút đóng thông báo.
 */
@Composable
fun HopCapNhatAdmin() {
    // Recomposes on every emission of man; a null hop draws no dialog at all.
    val man by LenhCapNhatAdmin.man.collectAsState()
    // The lambda captures l, so both buttons and the dismiss request act on the same command
    // instance that was drawn.
    man.hop?.let { l ->
        Dialog(
            onDismissRequest = { LenhCapNhatAdmin.dongThongBao(l) },
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Bỏ lớp tối mặc định của cửa sổ Dialog; nền mờ được vẽ bên dưới.
            (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
            // With usePlatformDefaultWidth false the dialog spans the screen, and this Box paints
            // the 85% black backdrop itself. Taps on the backdrop do nothing because
            // dismissOnClickOutside is false, while a back press still reaches dongThongBao
            // through onDismissRequest.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The card is capped at 360 dp and centred by the Box, so on narrow screens it
                // takes the full padded width.
                Column(
                    modifier = Modifier
                        .widthIn(max = 360.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(20.dp)
                        .testTag("hộp đếm ngược admin yêu cầu cập nhật"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // l.may is shown as a dimmed small header above the countdown.
                    Text(
                        l.may,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                    )
                    // Calling chuDem here makes this text change on each 500 ms tick.
                    Text(
                        LenhCapNhatLogic.chu(chuDem(l)),
                        modifier = Modifier.testTag("chữ đếm ngược admin yêu cầu cập nhật"),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // enabled follows !dangGui, so once sending starts the button cannot call
                    // updateNgay again until the flag clears.
                    Button(
                        onClick = { LenhCapNhatAdmin.updateNgay(l) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .testTag("nút update ngay ở hộp admin yêu cầu cập nhật"),
                        enabled = !l.dangGui,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DoDam,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            if (l.dangGui) "Đang cập nhật…" else "Update ngay",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // This button has no enabled condition, so the notice can be closed even while
                    // an update is being sent.
                    OutlinedButton(
                        onClick = { LenhCapNhatAdmin.dongThongBao(l) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .testTag("nút đóng thông báo ở hộp admin yêu cầu cập nhật"),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text("Đóng thông báo")
                    }
                }
            }
        }
    }
}

/** Dải đỏ đếm ngược trên cùng; chạm vào để Update ngay. */
@Composable
fun BangLenhCapNhat() {
    val man by LenhCapNhatAdmin.man.collectAsState()
    // A null bang ends the function early and the strip takes no space.
    val l = man.bang ?: return
    val bm = chuDem(l)
    // For bm = 30 the strip reads chu(30) plus the tap hint; for bm = 0, including while sending,
    // only chu(0) is shown.
    val p = LenhCapNhatLogic.chu(bm) +
        (if (bm > 0) " — bấm để Update ngay" else "")
    // clickable comes before padding, so the whole padded strip is the touch target, and it
    // ignores taps while dangGui is set.
    Text(
        p,
        modifier = Modifier
            .fillMaxWidth()
            .background(DoDam)
            .clickable(enabled = !l.dangGui) { LenhCapNhatAdmin.updateNgay(l) }
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("băng đỏ admin yêu cầu cập nhật / dải đỏ đếm ngược trên cùng"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
    )
}
