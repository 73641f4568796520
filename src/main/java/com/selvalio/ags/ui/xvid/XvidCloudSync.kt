/*
 * Renders a status banner for cloud sync from the current state of an AgsvCloudSync.
 * AgsvCloudBanner reads c.trang and picks a layout per state: nothing, a one-line synced or error
 * row built by BannerRow, or a conflict card with two choice buttons. Those buttons are the only
 * way the banner calls back into the sync object. Each one launches c.chon on a coroutine scope
 * owned by the banner, passing true to keep this device's copy and false to take the cloud copy.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.AgsColors

import kotlinx.coroutines.launch

/** Banner trang thai dong bo cloud: da dong bo / loi / xung dot. Khi xung dot,
 *  nguoi dung chon giu ban may nay hay dung ban cloud. */
@Composable
fun AgsvCloudBanner(c: AgsvCloudSync) {
    // chon is called inside a coroutine, so the clicks need a scope. rememberCoroutineScope ties
    // that scope to this composable, so a pending choice is cancelled if the banner leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Shared muted tint for the synced row and the conflict hint text.
    val mo = Color(0x99EBEBF5)
    // Binding the state to a local val lets each is-branch smart-cast it and read rev, x or s from
    // the same value.
    when (val trang = c.trang) {
        // With no sync state yet, nothing is drawn and the banner takes no space.
        AgsvCloudSync.Trang.ChuaCo -> {}
        is AgsvCloudSync.Trang.DaDongBo -> BannerRow(
            icon = Icons.Outlined.Cloud,
            text = "Đã đồng bộ cloud (rev ${trang.rev})" +
                if (c.soNguonMayKhac > 0) " · ${c.soNguonMayKhac} ngu\u1ed3n n\u1eb1m \u1edf m\u00e1y kh\u00e1c" else "",
            tint = mo,
        )
        is AgsvCloudSync.Trang.XungDotT -> {
            // The conflict card repeats BannerRow's outer padding, clip and background so it lines
            // up with the single-line rows, but stacks its content vertically to fit the buttons.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp)).background(AgsColors.cell)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(18.dp), tint = AgsColors.orange)
                    // winnerDevice and winnerRev come from the conflict payload x and name the
                    // device whose edit the cloud copy now carries, and at which revision.
                    Text(
                        text = "Dự án trên cloud đã được máy «${trang.x.winnerDevice}» sửa (rev ${trang.x.winnerRev})",
                        color = AgsColors.orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Text("Chưa có gì bị đè. Chọn bản muốn giữ:", color = mo, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Passing true keeps the local version; the click only launches chon and
                    // changes no state here itself.
                    Text(
                        "Giữ bản của tôi",
                        modifier = Modifier.clip(CircleShape).background(AgsColors.blue)
                            .clickable { scope.launch { c.chon(true) } }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = Color.White, fontSize = 15.sp,
                    )
                    // Passing false selects the cloud version; the lighter, translucent background
                    // marks it as the secondary action.
                    Text(
                        "Dùng bản cloud",
                        modifier = Modifier.clip(CircleShape).background(AgsColors.blue.copy(alpha = 0.2f))
                            .clickable { scope.launch { c.chon(false) } }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = AgsColors.blue, fontSize = 15.sp,
                    )
                }
            }
        }
        is AgsvCloudSync.Trang.Loi -> BannerRow(
            Icons.Outlined.CloudOff, "Cloud: ${trang.s} — sẽ thử lại lần Lưu sau",
            AgsColors.orange,
        )
    }
}

/**
 * Shared single-line row for the synced and error states; icon and text use the same tint so the
 * row reads as one colour.
 */
@Composable
private fun BannerRow(icon: ImageVector, text: String, tint: Color) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(10.dp)).background(AgsColors.cell)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so screen readers get the state only from the
        // text beside it.
        Icon(icon, null, Modifier.size(16.dp), tint = tint)
        Text(text, color = tint, fontSize = 13.sp)
    }
}
