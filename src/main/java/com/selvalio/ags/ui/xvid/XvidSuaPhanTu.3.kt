package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Title
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PDo = Color(0xFFFF453A)

/** Dải nút hành động cho phần tử đang chọn. */
@Composable
fun ChipKhiChon(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // A locked chip (khoa != null) shows the reason instead of running its action.
    @Composable
    fun chip(t: String, icon: ImageVector, mau: Color = LocalContentColor.current, khoa: String? = null, f: () -> Unit) {
        Column(
            Modifier.clip(RoundedCornerShape(10.dp)).background(Color(khoa?.let { 0xFF101820 } ?: 0xFF17232D)).clickable {
                if (khoa != null) {
                    agsvToastLoi(khoa)
                } else f()
            }.padding(vertical = 8.dp, horizontal = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, t, tint = if (khoa != null) Color(0xFF6B7785) else mau, modifier = Modifier.size(22.dp))
            Spacer(Modifier.height(3.dp)); Text(t, color = if (khoa != null) Color(0xFF8A96A3) else Color(0xFFCFE0EE), fontSize = 10.sp)
            khoa?.let { Text("Khóa", color = Color(0xFFFFD60A), fontSize = 8.sp) }
        }
    }

    // No strip is drawn when nothing is selected, when the selected id has no matching box, or
    // when itemCua finds no item.
    val id = pt.sel ?: return
    val hop = cacHop(m, canh, pt).firstOrNull { it.id == id } ?: return
    val item = itemCua(m, canh, id) ?: return
    // Horizontal scrolling keeps every chip reachable when they are wider than the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        chip("Chuyển động", Icons.Filled.AutoFixHigh) { pt.luoi = "cd" }
        val kfN = AgsvItem.dsItem(item.opt("kf")).size
        // The keyframe chip appears only when the item has at least one keyframe.
        if (kfN > 0) chip("◆ Keyframe $kfN", Icons.Filled.Diamond) { pt.luoi = "kf" }
        if (hop.loai == "chu") {
            chip("Sửa chữ", Icons.Filled.Edit) { pt.suaChu = true }
            // Font stays locked until the catalogue holds at least one "font" entry; tapping it
            // meanwhile only shows the toast.
            val font = m.cat.none { it.loai == "font" }
            chip("Font", Icons.Filled.Title,
                khoa = if (font) "Chưa có danh sách font — cần kết nối máy tính, đợi vài giây rồi thử lại." else null,
            ) { pt.luoi = "font" }
            val kieu = m.cat.none { it.loai == "style" }
            chip("Kiểu", Icons.Filled.Brush,
                khoa = if (kieu) "Chưa có danh sách kiểu chữ — cần kết nối máy tính, đợi vài giây rồi thử lại." else null,
            ) { pt.luoi = "kieu" }
            // Any catalogue entry whose type starts with "anim_" unlocks text effects.
            val anim = m.cat.none { it.loai.startsWith("anim_") }
            chip("Hiệu ứng", Icons.Filled.AutoAwesome,
                khoa = if (anim) "Chưa có danh sách hiệu ứng chữ — cần kết nối máy tính, đợi vài giây rồi thử lại." else null,
            ) { pt.luoi = "anim" }
        } else {
            chip("Hiệu ứng", Icons.Filled.AutoAwesome) { pt.luoi = "huh" }
        }
        chip("Vị trí", Icons.Filled.OpenWith) { pt.viTri = true }
        chip("Nhân đôi", Icons.Filled.ContentCopy) {
            // Duplicate sends nothing when idMay is null or idMoi() returns null. Otherwise the
            // new id travels as an "id:<new>" argument.
            m.lenh.idMay?.idMoi()?.let {
                m.lenh.guiLenh(listOf(AgsvLenhUI("item.duplicate", id, listOf("id:$it"))))
            }
        }
        chip("Xoay", Icons.Filled.RotateRight) {
            // Each tap rotates text by -15 and every other kind of item by 90, so four taps bring
            // a non-text item back to its starting angle.
            val x = if (hop.loai == "chu") -15 else 90
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.rotate", id, listOf(x.toString()))))
        }
        chip("Xoá", Icons.Filled.Delete, PDo) {
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.remove", id, emptyList())))
            // Clearing the selection after sending the remove makes the whole strip disappear on
            // the next composition, because an empty sel returns early.
            pt.sel = null
        }
    }
}
