package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

// Màu nền bottom sheet, HOÀN TOÀN ĐỤC (không trong suốt)
private val SHEET_CONTAINER_COLOR = Color(0xFF1C1C1E)

// --- Bottom sheet chọn font: thẻ preview Ag + lọc Tiếng Việt/Nhóm + tìm ---
@Composable
fun SheetChonFont(m: AgsvSuaCloud, ds: List<AgsvDanhMuc.Muc>, hien: String, chu: JSONObject?,
                  onDong: () -> Unit, chon: (String) -> Unit) {
    val ctx = LocalContext.current
    var tim by remember { mutableStateOf("") }
    var soVi by remember { mutableStateOf(true) }       // mặc định: tab Tiếng Việt
    var nhom by remember { mutableStateOf<Int?>(null) } // mặc định: Tất cả nhóm
    var rev by remember { mutableIntStateOf(0) }        // tăng khi danh sách font đổi → tính lại danh sách

    // Tải danh sách font Google một lần khi mở sheet, xong thì tăng rev → recompose.
    LaunchedEffect(Unit) { AgsvGoogleFonts.lamMoi(ctx); rev++ }
    // Mỗi 300ms xem rev của AgsvFontTai và AgsvGoogleFonts; khi tổng đổi thì tăng rev → danh sách font tính lại.
    LaunchedEffect(Unit) {
        // Starts at -1 so the first poll normally counts as a change and bumps rev once.
        var cuoi = -1
        // The loop never ends by itself; it stops only when the sheet leaves composition and
        // LaunchedEffect cancels it at the delay.
        while (true) {
            delay(300)
            // Only the sum is compared, so a change in one rev that is exactly offset by the other
            // in the same 300ms tick is not seen.
            val t = AgsvFontTai.rev + AgsvGoogleFonts.rev
            // Bumping rev re-keys the remember below, which is the only way tatCa is rebuilt while
            // the sheet stays open.
            if (t != cuoi) { cuoi = t; rev++ }
        }
    }

    val mauMau = AgsvChonLuoiLogic.rutGon(chu?.optString("t") ?: "")
    // Used when the shortened sample text is empty, so the preview never shows a blank card.
    val cau = mauMau.ifEmpty { "Xin chào AGS Việt Nam 123" }
    // optString gives "" for a missing key, so a missing or empty "mau" and a null chu all fall
    // back to white.
    val mauHex = chu?.optString("mau")?.ifEmpty { "#ffffff" } ?: "#ffffff"
    val mc = AgsvMau.color(mauHex)
    // Màu chữ tối (độ sáng cảm nhận < 0.3)
    val toi = (android.graphics.Color.red(mc) * 0.299 + android.graphics.Color.green(mc) * 0.587 +
            android.graphics.Color.blue(mc) * 0.114) / 255 < 0.3

    // Only rev and ds are keys, so changes to the font keys or AgsvGoogleFonts.ds show up only
    // after rev is bumped.
    val tat = remember(rev, ds) { AgsvChonFontLogic.tatCa(AgsvChuAnim.du.fonts.keys.toList(), AgsvGoogleFonts.ds, ds) }
    // Not remembered: the filter reruns on every recomposition, so typing, tab or group changes
    // apply at once.
    val dsH = AgsvChonFontLogic.loc(tat, soVi, nhom, tim, hien)

    val state = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDong, modifier = Modifier.testTag("chon-font-sheet"), sheetState = state,
        containerColor = SHEET_CONTAINER_COLOR, dragHandle = null) {
        // The fixed height gives the grid's weight(1f) a bounded space, so it scrolls inside 540dp
        // and does not grow.
        Column(Modifier.fillMaxWidth().height(540.dp).padding(horizontal = 16.dp)) {
            // Header: tiêu đề + nút X (góc phải trên)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Chọn phông", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).padding(start = 4.dp))
                IconButton(onClick = onDong, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, "Đóng", tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }
            Spacer(Modifier.height(10.dp))

            // Hàng chip VIỆT | NHÓM — ngăn cách bằng vách (1.dp nền trầm).
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1E2433))
                .height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
                Text("VIỆT", color = if (soVi) XvidJetsColors.consume else Color(0xFF94A3B8),
                    fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f).clickable { soVi = true }.padding(vertical = 12.dp), textAlign = TextAlign.Center)
                Box(Modifier.width(1.dp).fillMaxHeight().background(Color(0xFF3A4252)))
                // Tapping anywhere in this half switches to the group tab; choosing inside the
                // dropdown sets nhom.
                Box(Modifier.weight(1f).clickable { soVi = false }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                    NhomChonDrop(nhom, soVi = soVi, mau = XvidJetsColors.consume, mo = Color(0xFF94A3B8)) { nhom = it }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Thanh tìm — capsule tối viền mảnh
            BasicTextField(tim, { tim = it }, singleLine = true, cursorBrush = SolidColor(Color.White),
                textStyle = TextStyle(color = Color.White, fontSize = 11.sp),
                modifier = Modifier.fillMaxWidth().height(42.dp)
                    .border(1.dp, Color(0xFF333A4A), RoundedCornerShape(50))
                    .background(Color(0xFF141A28), RoundedCornerShape(50)).padding(horizontal = 14.dp),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Search, null, tint = Color(0xFF64748B), modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(6.dp))
                        if (tim.isEmpty()) Text("Tìm font", color = Color(0xFF5A6172), fontSize = 11.sp)
                        inner()
                    }
                })
            Spacer(Modifier.height(10.dp))

            // Lưới thẻ font (3 cột), cuộn được
            LazyVerticalGrid(columns = GridCells.Fixed(3), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
                // Keys are font ids, so ids in dsH must be unique; the lazy grid rejects duplicate
                // keys.
                itemsIndexed(dsH, key = { _, d -> d.id }) { _, d ->
                    val dyn = AgsvGoogleFonts.fontDongKhoa(LocalContext.current, d.fa, d.id)   // font Google tải động (có thể null)
                    val dangDung = hien == d.id
                    // For Cloud fonts, the colour, Cloud code and current path are written to m
                    // before chon runs; fonts with an empty maCloud only call chon.
                    Column(Modifier.height(98.dp).clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF161A24).copy(alpha = 0.55f))
                            .border(if (dangDung) 2.dp else 1.dp,
                                if (dangDung) XvidJetsColors.consume else Color(0xFF303848), RoundedCornerShape(10.dp))
                                // Font Cloud: lưu tạm maCloud vào m trước khi chọn.
                            .clickable { if (d.maCloud.isNotEmpty()) { m.mauTamChu = mc; m.fontCloudTam = d.maCloud; m.suaPathTam = hien; m.dongUngDungFont() }; chon(d.id) }
                            .padding(top = 12.dp)) {
                        // Takes whatever the 98dp card leaves after the divider and name row.
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            XvidAgPreview(m, d.hienPath(), dyn?.typeface, toi, 56.dp, mc)
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF2A3140)))
                        Text(d.hien, color = Color(0xFFE2E8F0), fontSize = 10.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 6.dp))
                    }
                }
            }
        }
    }
}
