package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.diag.AppToast

val PXanh = Color(0xFF0A84FF)

// Chip lệnh: nếu có khoa thì chỉ báo lý do bị khoá, ngược lại chạy onClick.
@Composable
private fun chip(
    text: String, icon: ImageVector, mau: Color = Color.White,
    khoa: String? = null, onClick: () -> Unit
) {
    // Only the default white counts as xanh. Then the text stays white and just the icon turns
    // PXanh; any other mau colours icon and text alike.
    val xanh = mau == Color.White
    // The test tag is built from the label, so two chips with the same text share one tag. Any
    // non-null khoa blocks onClick, whatever its text.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x26EBEBF5))
            .clickable { if (khoa != null) AppToast.show(khoa) else onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("sua-lenh-$text"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (xanh) PXanh else mau)
        Text(
            text = text,
            color = mau,
            fontSize = 13.sp
        )
    }
}

// Gửi lệnh item.rotate cho phần tử đã chọn, góc tính từ góc hiện tại với bước 15.
private fun chipKhiChonLambda(cloud: AgsvSuaCloud, id: String, hit: AgsvCham.Hop) {
    // The rotation goes out as a single command wrapped in a one-element list.
    cloud.lenh.guiLenh(listOf(
        AgsvLenhUI("item.rotate", id, listOf(AgsvUIDich.so(AgsvKeoItem.goc(hit.goc, 15.0))))))
}
