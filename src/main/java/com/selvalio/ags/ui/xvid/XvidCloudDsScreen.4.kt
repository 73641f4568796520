package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors

/**
 * Alpha 0x99 is 153/255, about 60% opacity.
 */
internal val Sec = Color(0x99EBEBF5)
private val Purple = Color(0xFFBF5AF2)

/** Màn sửa video của một dự án: thanh trên có tên dự án + nút "Đóng", khung xem tuỳ chọn và phần giữ chỗ. */
@Composable
fun XvidSuaChoGiu(
    h: AgsvCloudDs.Hang,
    xem: (@Composable () -> Unit)? = null,
    onDong: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .testTag("xvid-sua-cho-giu"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Thanh trên: tên dự án giữa + nút Đóng bên phải.
        Box(Modifier.fillMaxWidth().height(56.dp)) {
            Text(
                h.ten, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp),
            )
            // clickable comes before padding, so the 16×8 dp padding is part of the touch area and
            // not just the glyphs.
            Text(
                "Đóng",
                color = AgsColors.blue,
                fontSize = 17.sp,
                modifier = Modifier.align(Alignment.CenterEnd).clickable(onClick = onDong).padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        // Khung xem-mẫu 16:9.
        if (xem != null) Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).testTag("xvid-sua-xem"), content = { xem() })
        // Giữ chỗ: icon, tiêu đề và thông tin dự án.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Outlined.Movie, null, Modifier.size(48.dp), tint = Purple)
            Text("Sửa video", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // take(8) shows at most the first 8 characters of pid, so "a1b2c3d4e5" becomes
            // "a1b2c3d4…". A shorter pid is shown whole, but the ellipsis is still added.
            Text("Dự án ${h.pid.take(8)}… · rev ${h.rev}", color = Sec, fontSize = 13.sp)
        }
    }
}
