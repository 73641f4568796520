package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Theaters
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors

/**
 * Alpha 0x99 is 153/255, about 60% opacity.
 */
private val Sec = Color(0x99EBEBF5)
private val Purple = Color(0xFFBF5AF2)

/** Card listing the video products; tapping a row opens it. */
@Composable
private fun DanhSach(ds: List<AgsvCloudDs.Hang>, onMo: (AgsvCloudDs.Hang) -> Unit) {
    Card {
        // An empty list shows this hint in the card, and the loop below draws nothing.
        if (ds.isEmpty()) {
            Text(
                "Chưa có video — bấm ＋ Tạo mới",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp), color = Sec, fontSize = 17.sp,
            )
        }
        // The separator is drawn only before rows after the first, so no line sits above the first
        // row or below the last. Its 50dp start inset equals 16dp row padding plus the 22dp icon
        // plus 12dp spacing, so the line starts under the title text.
        ds.forEachIndexed { i, hang ->
            if (i > 0) {
                // Separator between rows, indented past the icon.
                Box(
                    Modifier.fillMaxWidth().padding(start = 50.dp, end = 16.dp).height(0.5.dp)
                        .background(AgsColors.separator)
                )
            }
            // clickable comes before padding, so the padded area is part of the tap target too.
            Row(
                Modifier.fillMaxWidth().clickable { onMo(hang) }
                    .padding(horizontal = 16.dp, vertical = 11.dp)
                    .testTag("xvid-hang-" + hang.pid),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Theaters, null, Modifier.size(22.dp), tint = Purple)
                // weight(1f) gives the title all width left after the icon and rev label, so long
                // names wrap to two lines and then truncate rather than push the label off the
                // row.
                Text(
                    hang.ten, modifier = Modifier.weight(1f), color = AgsColors.blue, fontSize = 17.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // The "tnum" feature uses fixed-width digits, so rev numbers of different lengths
                // line up across rows.
                Text(
                    "rev " + hang.rev, color = AgsColors.blue.copy(alpha = 0.55f), fontSize = 12.sp,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

/** Shown while xVid is not yet enabled for the account. */
@Composable
private fun ChuaMoView() {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp).testTag("xvid-chua-mo"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.VideoLibrary, null, Modifier.size(50.dp), tint = Purple)
        Text("xVid đang thử nghiệm", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Dựng và sửa video ngay trên điện thoại bằng lời nói với agent: phụ đề, hiệu ứng, chuyển cảnh, chữ động, xuất MP4 lưu vào Thư viện ảnh.",
            color = Sec, fontSize = 16.sp, textAlign = TextAlign.Center,
        )
        Text(
            "Hiện mới mở cho nhóm dùng thử. AGS sẽ báo trong Xóm AGS khi mở rộng cho tài khoản của bạn.",
            color = Sec, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}
