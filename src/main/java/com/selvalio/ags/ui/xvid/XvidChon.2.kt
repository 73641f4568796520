package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Alpha 0x4D is about 30% opacity.
 */
private val dimWhite = Color(0x4DEBEBF5)
private val blue = Color(0xFF0A84FF)

/** Chọn nhóm [k] trong sheet chọn lưới. */
private fun chonNhom(nhom: MutableState<String>, k: String) {
    nhom.value = k
}

/**
 * Nội dung lưới của sheet chọn: ô "không có" (khi có [khongCo], chưa tìm và không phải anim),
 * rồi một ô cho mỗi mục trong [dsH].
 */
private fun LazyGridScope.luoiChon(
    khongCo: String?, loai: LoaiLuoi, dsH: List<AgsvDanhMuc.Muc>, tim: MutableState<String>,
    m: AgsvSuaCloud, hien: String, nguon: NguonXemTruoc, chu: JSONObject,
    chon: (String) -> Unit, onDong: () -> Unit,
) {
    // The empty-id "none" cell is offered only while the search text is empty and the grid is not
    // anim. Picking it passes "" to chon.
    if (khongCo != null && tim.value.isEmpty() && loai != LoaiLuoi.anim) {
        item {
            // The click lambda is remembered against chon and onDong, so it is rebuilt only when
            // those change.
            OLuoi(m, loai, "", khongCo, hien, nguon, chu, remember(chon, onDong) { { chon(""); onDong() } })
        }
    }
    // Keys must be unique ids, since a lazy grid throws on duplicate keys. Keying by id also keeps
    // each cell's state with its item when the list is filtered.
    items(dsH, key = { it.id }) { muc ->
        OLuoi(m, loai, muc.id, muc.ten, hien, nguon, chu, remember(chon, onDong, muc.id) { { chon(muc.id); onDong() } })
    }
}

/** Ô tìm dùng chung (corner 8): hiện gợi ý [goi] khi ô trống, [tag] gán làm testTag cho ô nhập. */
@Composable fun OTim(goi: String, gt: String, tag: String, dat: (String) -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        .clip(RoundedCornerShape(8.dp)).background(Color(0xFF2C2C2E)).padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart) {
        // The hint is drawn at the same top-start spot under the field and disappears once any
        // text is entered.
        if (gt.isEmpty()) Text(goi, color = dimWhite, fontSize = 17.sp)
        BasicTextField(value = gt, onValueChange = dat,
            textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
            singleLine = true, cursorBrush = SolidColor(blue),
            modifier = Modifier.fillMaxWidth().testTag(tag))
    }
}
