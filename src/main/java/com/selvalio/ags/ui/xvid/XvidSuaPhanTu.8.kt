package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PSec = Color(0x99EBEBF5)
val PXanh = Color(0xFF0A84FF)
private val PNenO = Color(0xFF1C1C1E)
@Composable
fun SheetViTri(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // Rows run top to bottom and codes left to right, so the grid draws in screen order.
    val neo = listOf(listOf("tl","t","tr"), listOf("l","c","r"), listOf("bl","b","br"))
    // Every code in neo needs a key here, because getValue throws on a missing one.
    val ten = mapOf("tl" to "↖", "t" to "↑", "tr" to "↗", "l" to "←", "c" to "Giữa", "r" to "→", "bl" to "↙", "b" to "↓", "br" to "↘")
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing only clears pt.viTri. remember(pt) keeps the same lambda across recompositions.
    ModalBottomSheet(
        onDismissRequest = remember(pt) { { pt.viTri = false } },
        modifier = Modifier.testTag("sua-sheet-vi-tri"), sheetState = sheetState, containerColor = PNenO,
    ) {
        NavToi()
        // Lưới 3×3 neo (↖↑↗/←Giữa→/↙↓↘ → neo:tl…br) và hàng nút nhích ◀▲▼▶.
        Column(Modifier.fillMaxWidth().heightIn(min = 330.dp).navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Text("Vị trí", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                neo.forEach { hang -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A tap sends one "item.move" command carrying "neo:<code>" for the selected
                    // item. With nothing selected, no command is sent, but the sheet still closes.
                    hang.forEach { dn ->
                        Box(Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x3D787880)).clickable(onClick = remember(pt, m, dn) { { pt.sel?.let { m.lenh.guiLenh(listOf(AgsvLenhUI("item.move", it, listOf("neo:$dn")))) }; pt.viTri = false } }).testTag("vi-tri-$dn"), contentAlignment = Alignment.Center) { Text(ten.getValue(dn), color = PXanh, fontSize = 20.sp) }
                    }
                } }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Nhích", color = PSec, fontSize = 13.sp)
                // Each Triple is an icon with its x and y step. A y of -1 points up, matching
                // ExpandLess. Test tags come from the whole-number steps, e.g. "nhich--1-0" for
                // left. The Int that NutNhich supplies is passed with canh to sheetViTriPick.
                listOf(Triple(Icons.Filled.ChevronLeft, -1.0, 0.0), Triple(Icons.Filled.ExpandLess, 0.0, -1.0),
                       Triple(Icons.Filled.ExpandMore, 0.0, 1.0), Triple(Icons.Filled.ChevronRight, 1.0, 0.0)).forEach { (ic, ux, uy) ->
                    NutNhich(ic, "nhich-${ux.toInt()}-${uy.toInt()}", remember(pt, m, canh, ux, uy) { { sb: Int -> sheetViTriPick(pt, m, canh, ux, uy, sb) } })
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
