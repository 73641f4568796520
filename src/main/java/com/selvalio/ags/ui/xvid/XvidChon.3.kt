package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

private val LSec = Color(0x99EBEBF5)
private val LTim = Color(0xFFBF5AF2)

@Composable
private fun OLuoi(
    m: AgsvSuaCloud,
    loai: LoaiLuoi,
    id: String,
    ten: String,
    hien: String,
    nguon: NguonXemTruoc,
    chu: JSONObject,
    onChon: () -> Unit,
) {
    val chonRoi = id == hien
    // Frames are keyed on id, so switching to another item clears them and the spinner shows until
    // the new frames arrive.
    var khung by remember(id) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Not keyed, so the index can outlive a shorter frame list; the image lookup clamps it.
    var i by remember { mutableIntStateOf(0) }
    val a = nguon.a
    val tr = nguon.truoc
    // The key uses a != null rather than a itself, so only a source appearing or disappearing
    // restarts loading, not each new bitmap.
    LaunchedEffect(loai, id, nguon.ky, a != null, AgsvChonLuoiLogic.khoaChu(chu)) {
        // Without a source or tr, frames stay empty and the spinner keeps showing.
        if (a == null || tr == null) return@LaunchedEffect
        // Joins the same values the effect is keyed on, so a change in any of them gives a
        // different key.
        val k = loai.name + "|" + id + "|" + nguon.ky + "|" + AgsvChonLuoiLogic.khoaChu(chu)
        khung = AgsvXemTruoc.lay(k) {
            AgsvChonLuoiLogic.khungXemTruoc(loai, a, id, tr, m, chu)
        }.map { it.asImageBitmap() }
    }
    // Cycle through the preview frames while there is more than one.
    LaunchedEffect(khung.size) {
        while (khung.size > 1) {
            // At 120 ms per frame, this runs at about 8 frames per second.
            delay(120L)
            // Wraps around, e.g. with 4 frames: 0, 1, 2, 3, 0.
            i = (i + 1) % khung.size
        }
    }
    val tiLe = if (loai == LoaiLuoi.kieu || loai == LoaiLuoi.anim) {
        16f / 9f
    } else {
        // Floored at 0.4, so a 300x1000 source (0.3) is drawn at 0.4; no source gives 16/9, and a
        // zero height counts as 1.
        maxOf(0.4f, (a?.width ?: 16).toFloat() / maxOf(1, a?.height ?: 9))
    }
    Column(
        modifier = Modifier
            .clickable(onClick = onChon)
            .testTag("chon-luoi-" + id.ifEmpty { "none" }),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(tiLe)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x1FEBEBF5))
                .border(
                    if (chonRoi) 3.dp else 1.dp,
                    if (chonRoi) LTim else Color(0x40EBEBF5),
                    RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (khung.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = LSec,
                    strokeWidth = 2.dp,
                )
            } else {
                Image(
                    khung[i.coerceIn(0, khung.size - 1)],
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (chonRoi) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = LTim)
                }
            }
        }
        Text(
            ten,
            color = Color.White,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
