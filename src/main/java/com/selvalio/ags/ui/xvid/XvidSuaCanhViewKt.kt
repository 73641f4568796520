package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Tách nền ảnh cảnh trên luồng IO rồi thay nguồn cảnh bằng ảnh PNG đã tách; luôn tắt cờ đang tách khi xong. */
private suspend fun tachNenVaThayNguon(
    cloud: AgsvSuaCloud,
    canh: Int,
    fAnh: File,
    dangTach: MutableState<Boolean>,
) {
    try {
        val png = withContext(Dispatchers.IO) { AgsvTachNen.tachFile(cloud.ctx, fAnh) }
        // The extracted PNG is deleted whether the replacement succeeds, fails or throws.
        try {
            if (!thayNguonCanh(cloud, png, "anh", null, canh)) {
                val trangThai = cloud.lenh.trangThaiLenh
                // The fixed message is used only when the command status is empty.
                cloud.baoLenh(if (trangThai.isEmpty()) "Không thay được nguồn sau tách nền." else trangThai)
            }
        } finally {
            png.delete()
        }
    } catch (e: Exception) {
        // Catches failures from both extraction and replacement.
        cloud.baoLenh(AgsvTachNen.chu(e))
    } finally {
        dangTach.value = false
    }
}

/** Chờ một chút rồi cuộn danh sách tới cảnh đang sửa, nếu có. */
private suspend fun cuonDenSuaCanh(ls: LazyListState) {
    // Without a stored scene index, nothing scrolls.
    val cuonSuaCanh = AgsvSuaLab.cuonSuaCanh ?: return
    delay(500)
    ls.scrollToItem(cuonSuaCanh)
}
