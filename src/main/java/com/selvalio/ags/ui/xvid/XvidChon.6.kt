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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun DongFont(
    m: AgsvSuaCloud, d: AgsvChonFontLogic.Muc, cau: String, mau: Color, nen: Color,
    dangDung: Boolean, rev: Int, onChon: () -> Unit,
) {
    // Bundled fonts and the empty id count as available at once, so they never show a spinner and
    // never start a download.
    val goiSan = AgsvChuAnim.du.fonts.containsKey(d.id) || d.id.isEmpty()
    val tt = AgsvFontTai.trang(d.id)
    // When the row leaves composition or d.id changes, huy is called for the old id. The
    // LaunchedEffect below is cancelled at the same moment, so a row scrolled past within its 250
    // ms wait never calls batDau.
    DisposableEffect(d.id) { onDispose { AgsvFontTai.huy(d.id) } }
    // font chưa có sẵn: đợi 250ms rồi mới bắt đầu tải
    LaunchedEffect(d.id) { if (!goiSan) { delay(250); AgsvFontTai.batDau(d.id, uuTien = false) } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onChon)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("chon-font-${d.id}"),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(d.ten, color = LSec, fontSize = 12.sp)
            // goiSan is tested first, so a bundled font renders whatever status AgsvFontTai
            // reports. Any status other than XONG or LOI shows the spinner.
            when {
                goiSan || tt == AgsvFontTai.TT.XONG -> {
                    // Keyed on tt too, so the typeface is fetched again once the status turns
                    // XONG.
                    val tf = remember(d.id, tt) { m.engine.typeface(d.id) }
                    Text(cau, color = mau, fontSize = 22.sp, fontFamily = FontFamily(tf), maxLines = 2,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(nen)
                            .padding(horizontal = 8.dp, vertical = 4.dp))
                    // một chip không vẽ nổi tiếng Việt = font thiếu chữ này, không lỗi tải
                    val dayDu = remember(d.id, tt) { AgsvFontTai.coDauViet(tf) }
                    if (!dayDu) Text("thiếu dấu tiếng Việt", color = LSec, fontSize = 11.sp)
                }
                tt == AgsvFontTai.TT.LOI -> {
                    Text(cau, color = LTer, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top) {
                        Text("không tải được", color = LSec, fontSize = 11.sp)
                        Text("Thử lại", color = LXanh, fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                // The retry passes buocThu = true, unlike the first start above.
                                AgsvFontTai.batDau(d.id, buocThu = true, uuTien = false)
                            }.testTag("chon-font-thu-lai-${d.id}"))
                    }
                }
                else -> Box(Modifier.height(28.dp), contentAlignment = Alignment.CenterStart) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = LSec, strokeWidth = 2.dp)
                }
            }
        }
        if (dangDung) Icon(Icons.Filled.Check, null, tint = LTim)
    }
}

/**
 * Alpha 0x99 is about 60% opacity (153/255) and 0x4D about 30% (77/255).
 */
private val LSec = Color(0x99EBEBF5); private val LTer = Color(0x4DEBEBF5); private val LXanh = Color(0xFF0A84FF); private val LTim = Color(0xFFBF5AF2)
