package com.selvalio.ags.ui.xvid

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Mục danh sách: chọn một hàng sẽ mở phiên sửa đó.
@Composable
private fun LazyItemScope.agsvCloudDsViewItem(
    phien: AgsvCloudDs.PhienSua,
    ds: MutableState<List<AgsvCloudDs.Hang>>,
    mo: MutableState<AgsvCloudDs.Hang?>,
) {
    DanhSach(
        agsvCloudDsViewLambda1(ds),
        remember(phien) { { hang: AgsvCloudDs.Hang -> mo.value = hang } },
    )
}

// Ô nhập tên: hiện gợi ý khi tên còn trống.
@Composable
private fun agsvCloudDsViewInner(
    goiY: String,
    tenMoi: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        if (agsvCloudDsViewLambda14(tenMoi).isEmpty()) {
            Text(goiY, fontSize = 15.sp, color = Color(0x4DEBEBF5))
        }
        // Drawn after the hint, so the field sits above it in the Box.
        inner()
    }
}

// Đóng hộp hỏi tên rồi tạo phiên sửa mới trong coroutine.
private fun agsvCloudDsViewOnClick(
    scope: CoroutineScope,
    hoiTen: MutableState<Boolean>,
    tenMoi: MutableState<String>,
    dangTao: MutableState<Boolean>,
    ctx: Context,
    session: AGSSession,
    trang: MutableState<Int>,
    ds: MutableState<List<AgsvCloudDs.Hang>>,
    phien: AgsvCloudDs.PhienSua,
    mo: MutableState<AgsvCloudDs.Hang?>,
) {
    // The dialog closes before the coroutine starts, so it stays closed even if creation fails.
    agsvCloudDsViewLambda12(hoiTen, false)
    scope.launch {
        dangTao.value = true
        try {
            val moi = phien.tao(ctx, session, agsvCloudDsViewLambda14(tenMoi).trim())
            // Reloads the current page so the new entry is listed before it opens.
            ds.value = phien.danhSach(ctx, session, trang.value)
            // Runs only if both calls above succeed; on failure the typed name is kept and nothing
            // opens.
            mo.value = moi
            tenMoi.value = ""
        } finally {
            // In finally so the busy flag clears even when creation or the reload throws; the
            // exception still reaches the scope.
            dangTao.value = false
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(AgsColors.cell),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
