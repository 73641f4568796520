/*
 * Supports a dialog through helpers that change caller-owned MutableState values. Choosing a
 * different CuuHoNha clears the stored link and phien. The stored link can then be opened or
 * copied. The action handler chooses the next step from the current CuuHoMan screen.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

private fun selectNha(
    x: CuuHoNha,
    nha: MutableState<CuuHoNha?>, link: MutableState<String>, phien: MutableState<String>,
) {
    if (nha.value != x) { link.value = ""; phien.value = "" }   // đổi nhà thì xoá sạch dấu nhà cũ
    nha.value = x
}

private fun openLinkThenDan(uri: UriHandler, link: MutableState<String>, moDan: () -> Unit) {
    // moDan runs only after openUri returns normally; if openUri throws, moDan is skipped.
    uri.openUri(link.value); moDan()
}

private fun copyLink(clip: ClipboardManager, link: MutableState<String>, noi: (String) -> Unit) {
    clip.setText(AnnotatedString(link.value)); noi("✓ Đã chép")
}

private fun onNhaAction(
    nha: CuuHoNha?, man: MutableState<CuuHoMan>, viec: MutableState<Job?>,
    moDan: () -> Unit, moHuongDan: () -> Unit,
) {
    // The HUONG_DAN check comes first, so that screen always cancels the running job and returns
    // to CHON. Otherwise the DAN screen or an oauth house calls moHuongDan, and a null house on
    // any other screen falls through to moDan.
    when {
        man.value == CuuHoMan.HUONG_DAN -> { viec.value?.cancel(); man.value = CuuHoMan.CHON } // ← đổi nhà
        man.value == CuuHoMan.DAN || (nha != null && nha.oauth) -> moHuongDan()
        else -> moDan()
    }
}

/** Hộp cảnh báo: chữ đậm trong khung viền cam bo góc. */
@Composable
private fun HopCanhBao(chu: String) {
    Text(
        text = chu,
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, Color(0xFFE8912D), RoundedCornerShape(8.dp)).padding(10.dp),
        fontWeight = FontWeight.SemiBold,
    )
}
