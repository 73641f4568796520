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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LTim = Color(0xFFBF5AF2)
private val LSec = Color(0x99EBEBF5)

/**
 * Body of the font-picking bottom sheet: search box, the Vietnamese-only switch,
 * the font-group chips and the font list.
 */
@Composable
private fun SheetChonFontNoiDung(
    onDong: () -> Unit,
    dsH: List<AgsvChonFontLogic.Muc>, m: AgsvSuaCloud, cau: String,
    mc: Int, toi: Boolean, hien: String,
    chon: (String) -> Unit,
    timState: MutableState<String>, soViState: MutableState<Boolean>,
    nhomState: MutableState<Int?>, revState: MutableIntState,
) {
    // The state is owned by the caller, so the search text, switch and chosen group stay with
    // whoever holds these states.
    var tim by timState
    var soVi by soViState
    var nhom by nhomState
    val rev by revState
    NavToi()
    DauSheet("Chọn font", xong = "Xong", onXong = onDong)
    Column(Modifier.fillMaxWidth().background(Color(0xFF1C1C1E)).navigationBarsPadding()) {
        OTim("Tìm font", tim, "chon-font-tim", { tim = it })
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Có tiếng Việt", color = Color.White, fontSize = 13.sp)
            Spacer(Modifier.size(8.dp))
            Switch(soVi, { soVi = it }, Modifier.testTag("chon-font-vi"),
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF30D158),
                                               uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0x52787880),
                                               uncheckedBorderColor = Color.Transparent))
            Spacer(Modifier.weight(1f))
            // This counts the list as passed in, not every font.
            Text("${dsH.size} font", color = LSec, fontSize = 12.sp)
        }
        // Hàng nhóm font (Tất cả + các nhóm).
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // null stands for the "Tất cả" chip, meaning no group is picked; every other chip
            // carries its index into AgsvGoogleFonts.tenNhom, so the third name gets idxN 2.
            val nhoms = listOf<Pair<String, Int?>>("Tất cả" to null) +
                AgsvGoogleFonts.tenNhom.mapIndexed { i, t -> t to i }
            for ((tenN, idxN) in nhoms) {
                // A null nhom matches only the "Tất cả" chip, so exactly one chip is highlighted
                // at a time.
                val isN = nhom == idxN
                // Modifier order matters: clip comes before background and clickable so the fill
                // and the ripple stay inside the pill, and padding comes last so the whole pill
                // takes taps.
                Text(tenN, Modifier.clip(RoundedCornerShape(50))
                    .background(if (isN) LTim.copy(alpha = .85f) else Color(0x26EBEBF5))
                    .clickable { nhom = idxN }
                    .padding(horizontal = 10.dp, vertical = 5.dp)
                    .testTag("chon-font-nhom-${idxN ?: "tatca"}"), color = Color.White, fontSize = 13.sp)
            }
        }
        LazyColumn(Modifier.fillMaxWidth().height(560.dp)) {
            // Keys come from the font id, so ids in dsH must be unique; LazyColumn throws on a
            // duplicate key.
            items(dsH, key = { it.id }) { fnt ->
                Row(Modifier.padding(horizontal = 2.dp).padding(bottom = 7.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(AgsvColors.N3, RoundedCornerShape(10.dp))
                        .clickable { chon(fnt.id) }.padding(10.dp).testTag("chon-font-row-${fnt.id}"),
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the name whatever width the 192.dp preview leaves, and long
                    // names end in an ellipsis.
                    Column(Modifier.weight(1f)) {
                        Text(fnt.ten, color = Color.White, fontSize = 13.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // rev is read from revState above and passed in, so a change to revState
                    // recomposes every preview chip.
                    LocChipFont(
                        tenF = fnt.id, bold = false, italic = false, cau = cau, mc = mc, cau2 = "", mc2 = mc,
                        hien2 = OverlayNhanVoi.CanhBen, o2 = OverlayNhanVoi.OffsetBu(1), dong2 = mc,
                        ext = fnt.ext, cy = 26.dp, co = 192.dp, chuHoa = false, toi = toi, rev = rev,
                        aRaw = m.cwMoTa, hexMoTa = CH_MO_TA_DEFAULT,
                        muiTen = m.cwMuiTen, hexMuiTen = CH_MUI_TEN_DEFAULT)
                }
            }
        }
    }
}
