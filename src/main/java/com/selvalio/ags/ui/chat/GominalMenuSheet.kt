/*
 * Builds two Compose dialogs for the gominal chat screen: a menu with font-size step buttons above
 * a list of actions, and a configuration sheet for the scroll step and per-device size pinning.
 * Both dialogs hold no state of their own. Every value shown arrives as a parameter, and every
 * change leaves through a callback (onBuocCo, onAction, onNutDongChange, onGhim), so the caller
 * must keep the state and pass the new values back for the dialog to redraw. The menu takes its
 * item list from ManChatMenu.muc and picks each item's icon through menuIconFor. Dismissal is only
 * reported through onDismiss, and the caller decides when to stop showing either dialog.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerticalAlignBottom
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.selvalio.ags.chat.gominal.GominalCoTT
import com.selvalio.ags.chat.gominal.ManChatMenu

import kotlin.math.roundToInt

/**
 * Menu ⚙ của gominal: hàng cỡ chữ A−/A+ ở trên, bên dưới là các mục lấy từ
 * [ManChatMenu] theo trạng thái hiện tại.
 */
@Composable
fun GominalMenuDialog(
    gmSan: Boolean,
    nhay: Boolean,
    cung: Boolean,
    coGhim: Boolean,
    ghimCua: Boolean,
    fontSp: Float,
    maxFontSp: Float = 28f,
    onBuocCo: (huong: Int) -> Unit,
    onAction: (id: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is rebuilt on every recomposition from the five flags and is not wrapped in
    // remember, so a change to any flag in the caller's state changes which items appear and
    // whether they are enabled.
    val mucList = ManChatMenu.muc(gmSan, nhay, cung, coGhim, ghimCua)

    // usePlatformDefaultWidth = false lets the dialog window span the screen width. The Box below
    // then sets its own 20 dp side margins, and the Column caps the card at 330 dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order matters here. Clip comes before background so the fill follows the
            // rounded corners. The padding comes after the border so it insets the content inside
            // the border line.
            Column(
                modifier = Modifier
                    .widthIn(max = 330.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF161C2B))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                    .padding(vertical = 8.dp)
                    .testTag("menu ⚙ dải tên chat / menu chung GoTMUX gominal"),
            ) {
                // Hàng cỡ chữ A−/A+ nằm trên các mục menu; mỗi nút tự tắt khi đã chạm giới hạn.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("hàng cỡ chữ A− A+ trong ⚙ dải tên chat"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The lower limit is fixed at 8 pt, and it is checked against the rounded
                    // size. For example, 8.4 rounds to 8 and disables A−, while 8.6 rounds to 9
                    // and leaves A− enabled.
                    val voHan = fontSp.roundToInt() <= 8
                    // The upper limit is maxFontSp rounded and raised to at least 8, so a
                    // maxFontSp below 8 still gives a ceiling of 8. With the default 28f, a fontSp
                    // of 27.6 rounds to 28 and disables A+. With fontSp 8 and maxFontSp 8, both
                    // buttons are disabled.
                    val troiHan = fontSp.roundToInt() >= maxFontSp.roundToInt().coerceAtLeast(8)
                    // A− only reports a step of -1 through onBuocCo, and the new size must come
                    // back in fontSp. When disabled, the button dims both its background (0.04
                    // alpha) and its label (0.35 alpha).
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(Color.White.copy(alpha = if (voHan) 0.04f else 0.10f))
                            .clickable(enabled = !voHan) { onBuocCo(-1) }
                            .padding(vertical = 8.dp)
                            .testTag("mục A− trong ⚙ dải tên chat"),
                        contentAlignment = Alignment.Center,
                    ) { Text("A−", color = Color.White.copy(alpha = if (voHan) 0.35f else 0.95f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    // The label uses the same rounding as the two limit checks, so the number
                    // shown matches the point where a button turns off. The fixed 66 dp width
                    // keeps the two weighted buttons equal in width whatever the number of digits.
                    Text(
                        text = "${fontSp.roundToInt()} pt",
                        color = Color(0xFFB4F06A),
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(66.dp).testTag("số cỡ chữ hiện tại trong ⚙ dải tên chat"),
                    )
                    // A+ mirrors A− and reports a step of +1. It turns off once the rounded size
                    // reaches the ceiling computed above.
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(Color.White.copy(alpha = if (troiHan) 0.04f else 0.10f))
                            .clickable(enabled = !troiHan) { onBuocCo(1) }
                            .padding(vertical = 8.dp)
                            .testTag("mục A+ trong ⚙ dải tên chat"),
                        contentAlignment = Alignment.Center,
                    ) { Text("A+", color = Color.White.copy(alpha = if (troiHan) 0.35f else 0.95f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))

                // Each item's bat flag sets both the row alpha (full, or 0.38 when off) and
                // whether the row accepts taps at all, so a disabled row looks dimmed and ignores
                // clicks.
                mucList.forEach { muc ->
                    val icon: ImageVector = menuIconFor(muc.id)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (muc.bat) 1f else 0.38f)
                            .clickable(enabled = muc.bat) {
                                // onAction runs before onDismiss, so the caller receives the
                                // action while the menu is still shown. Items whose dong is false
                                // leave the menu open after the tap.
                                onAction(muc.id)
                                if (muc.dong) onDismiss()
                            }
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The icon has no content description because the text beside it already
                        // names the item.
                        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.88f))
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = muc.chu,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps menu item ids to icons. "ghim" and "boghim" share the pin icon. Any id not listed here,
 * including new ones from ManChatMenu, falls back to the settings icon instead of failing.
 */
private fun menuIconFor(id: String): ImageVector = when (id) {
    "len" -> Icons.Filled.KeyboardArrowUp
    "sau" -> Icons.Filled.VerticalAlignBottom
    "cuon" -> Icons.Filled.ViewAgenda
    "truoc" -> Icons.Filled.VerticalAlignTop
    "xuong" -> Icons.Filled.KeyboardArrowDown
    "ghim", "boghim" -> Icons.Filled.PushPin
    else -> Icons.Filled.Settings
}

/** Bảng cấu hình gominal: số dòng cuộn và ghim cỡ chữ theo máy. */
@Composable
fun GominalCfgSheet(
    nutDong: Int,
    onNutDongChange: (Int) -> Unit,
    co: GominalCoTT?,
    may: String,
    loi: String,
    onGhim: (hanhDong: String, gioHon: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // One red is shared by the button that removes another device's pin and by the error text at
    // the bottom.
    val dangerRed = Color(0xFFF87171)

    // Same full-width window approach as the menu, here with 16 dp side margins and a 380 dp cap
    // on the card.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
    Column(
        modifier = Modifier
            .widthIn(max = 380.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF111623))
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(18.dp))
            .padding(16.dp)
            .testTag("bảng cấu hình gominal"),
    ) {
        // The Xong button only calls onDismiss and saves nothing itself. Every change has already
        // been sent through the callbacks as it happened.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Cấu hình gominal", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onDismiss) { Text("Xong", color = Color(0xFFB4F06A), fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(8.dp))

        // Nhóm số dòng cuộn: 0 = cuộn 1 trang (Switch bật); > 0 thì chỉnh số dòng mỗi lần bấm (1..200).
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1A2234))
                .padding(14.dp)
                .testTag("nhóm số dòng cuộn trong cấu hình gominal"),
        ) {
            Text("SỐ DÒNG CUỘN", color = Color(0xFF9CA3AF), fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("Trang lên/xuống (Mềm, màn phụ) cuộn 1 trang", modifier = Modifier.weight(1f).padding(end = 10.dp), color = Color(0xFFE5E7EB), fontSize = 13.5.sp, lineHeight = 18.sp)
                // The switch reads as on for any nutDong of 0 or below, negatives included.
                // Turning it on sends 0. Turning it off always sends 5, so an earlier count is
                // lost. For example: 12, then switch on gives 0, then switch off gives 5.
                Switch(
                    checked = nutDong <= 0,
                    onCheckedChange = { tat ->
                        // Tắt cuộn 1 trang thì về mặc định 5 dòng.
                        onNutDongChange(if (tat) 0 else 5)
                    },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = Color(0xFFB4F06A)),
                )
            }
            // The stepper is shown only for a positive count, so it disappears while the switch is
            // on.
            if (nutDong > 0) {
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Mỗi lần bấm Trang lên/xuống: $nutDong dòng", modifier = Modifier.weight(1f), color = Color(0xFFE5E7EB), fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Minus turns off at 1, so it can never send 0, which would switch on
                        // one-page mode. coerceIn keeps the value sent within 1..200 even if
                        // nutDong arrived above 200.
                        Box(
                            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = if (nutDong > 1) 0.12f else 0.04f))
                                .clickable(enabled = nutDong > 1) { onNutDongChange((nutDong - 1).coerceIn(1, 200)) },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Filled.Remove, contentDescription = "Giảm dòng", modifier = Modifier.size(16.dp), tint = Color.White) }
                        // Plus turns off at 200. For example, 199 steps to 200, and then the
                        // button is disabled.
                        Box(
                            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = if (nutDong < 200) 0.12f else 0.04f))
                                .clickable(enabled = nutDong < 200) { onNutDongChange((nutDong + 1).coerceIn(1, 200)) },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Filled.Add, contentDescription = "Tăng dòng", modifier = Modifier.size(16.dp), tint = Color.White) }
                    }
                }
            }
        }

        // Nhóm ghim cỡ chữ theo máy, chỉ hiện khi có thông tin ghim.
        if (co != null && co.coGhim) run {
            // This whole group renders only when co is non-null and co.coGhim is true. Otherwise
            // the error text loi at its end is hidden as well.
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1A2234))
                    .padding(14.dp)
                    .testTag("nhóm ghim cỡ theo máy trong cấu hình gominal"),
            ) {
                Text("GHIM CỠ THEO MÁY", color = Color(0xFF9CA3AF), fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
                Spacer(Modifier.height(8.dp))
                // Both the status text and the ghimCua check below depend on the device id may
                // passed in by the caller.
                Text(co.ghimTT(may), color = Color(0xFFCBD5E1), fontSize = 13.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(10.dp))
                // When ghimCua(may) is true, only an unpin button is shown, and it sends ("bo",
                // false). Otherwise a pin button is shown, and it sends ("ghim", false).
                if (co.ghimCua(may)) {
                    // Máy này đang ghim -> chỉ hiện nút bỏ ghim
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.10f))
                            .clickable { onGhim("bo", false) }.padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("Bỏ ghim", color = Color(0xFFB4F06A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                } else {
                    // Máy khác đang ghim hoặc chưa ghim ai -> ghim cho máy NÀY luôn
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFB4F06A).copy(alpha = 0.18f))
                            .border(1.dp, Color(0xFFB4F06A).copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                            .clickable { onGhim("ghim", false) }.padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("Ghim cỡ theo máy này", color = Color(0xFFB4F06A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    // This extra button appears only when co.ghim is non-null while ghimCua(may)
                    // is false. It is the only place that sends true as the second onGhim
                    // argument, with the action "bo".
                    if (co.ghim != null) {
                        // Máy khác đang ghim -> bỏ ghim đó ngay tại đây
                        Spacer(Modifier.height(8.dp))
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(dangerRed.copy(alpha = 0.14f))
                                .border(1.dp, dangerRed.copy(alpha = 0.45f), RoundedCornerShape(10.dp))
                                .clickable { onGhim("bo", true) }.padding(horizontal = 12.dp, vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("Bỏ ghim của máy khác", color = dangerRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
                // An empty loi shows no error line. A non-empty one appears below the buttons in
                // either branch.
                if (loi.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(loi, color = dangerRed, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
        }
    }
    }
    }
}
