package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.util.fmtUS

import org.json.JSONObject

private val PTim = Color(0xFFBF5AF2)

internal fun fmtUS1(v: Double): String = fmtUS("%.1f", v)

// Name of the selected element (or its id when it has none), else the name of the canvas.
fun tenHienTai(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI): String? {
    pt.sel?.let { return AgsvLenhAp.tenDay(m.duAn)[it] ?: it }
    return AgsvLenhAp.tenCanh(m.duAn, canh)
}

@Composable
fun ChipPhanTu(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    val hops = cacHop(m, canh, pt)
    // With no elements, no row is drawn at all.
    if (hops.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (hop in hops) {
            // An id with no stored item falls back to an empty object, so the chip still shows a
            // default label.
            val it = itemCua(m, canh, hop.id) ?: JSONObject()
            val co = AgsvItem.dsItem(it.opt("kf")).size
            // Text chips show at most 10 characters of "t". The keyframe count is added only when
            // nonzero; for example, "Hello world!" with 2 keyframes shows "Hello worl ◆2".
            val nhan = (when (hop.loai) { "chu" -> AgsvItem.s(it, "t").take(10)
                "sticker" -> "Sticker"; else -> "Hình" }) + (if (co == 0) "" else " ◆$co")
            val dangChon = pt.sel == hop.id
            val tint = if (dangChon) PTim else Color(0xFFAEAEB2)
            Row(Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (dangChon) PTim.copy(alpha = .25f) else Color(0x29787880))
                    .clickable(remember(pt, dangChon, hop) { { pt.sel = if (dangChon) null else hop.id } })
                    .padding(horizontal = 7.dp, vertical = 3.dp).testTag("sua-chip-pt-${hop.id}"),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(if (hop.loai == "chu") Icons.Filled.TextFields else Icons.Filled.Photo, null,
                    Modifier.size(12.dp), tint = tint)
                Text(nhan, color = tint, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
